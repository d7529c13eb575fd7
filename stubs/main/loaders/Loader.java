// Stand-in for an image library's loader: turns a model into data.
package loaders;

public interface Loader {
}
