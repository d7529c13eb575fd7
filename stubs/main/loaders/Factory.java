// Stand-in for an image library's loader factory: builds its loader from the registry of loaders.
package loaders;

public interface Factory {
    Loader build(Registry registry);
}
