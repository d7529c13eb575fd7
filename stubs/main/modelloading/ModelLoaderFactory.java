// Stand-in for a library's factory of configured objects, handed out on demand.
package modelloading;

public interface ModelLoaderFactory {
    Object get();
}
