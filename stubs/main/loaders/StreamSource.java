// Stand-in for an image library's model type: a source read as a stream.
package loaders;

public final class StreamSource {
}
