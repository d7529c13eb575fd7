// Stand-in for an image library's loader registry: the loader from one model class to one data class.
package loaders;

public interface Registry {
    Loader build(Class modelClass, Class dataClass);
}
