// Stand-in for the media library's fallback selection: which kind of fallback to take and for how long.
package decision;

public final class RetryDecision {
    public final int kind;
    public final long durationMs;

    public RetryDecision(int kind, long durationMs) {
        this.kind = kind;
        this.durationMs = durationMs;
    }
}
