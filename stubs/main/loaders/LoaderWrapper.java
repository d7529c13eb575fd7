// Stand-in for an image library's wrapping loader: another loader, used for one kind of model.
package loaders;

public final class LoaderWrapper implements Loader {
    public final Loader wrapped;
    public final int kind;

    public LoaderWrapper(Loader wrapped, int kind) {
        this.wrapped = wrapped;
        this.kind = kind;
    }
}
