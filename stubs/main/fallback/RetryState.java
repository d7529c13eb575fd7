// Stand-in for the media library's fallback options: how many alternatives of each kind are left.
package fallback;

public final class RetryState {
    // left[kind - 1]: alternatives of that kind still untried.
    private final int[] left;

    public RetryState(int... left) {
        this.left = left.clone();
    }

    /** Whether a retry of this kind (1, 2, ...) has an alternative left to try. */
    public boolean allowsAttempt(int kind) {
        return kind >= 1 && kind <= left.length && left[kind - 1] > 0;
    }
}
