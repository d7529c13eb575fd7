// Stand-in for the media library's load-error info: what failed and how many attempts were made.
package retry;

public final class RetryInfo {
    public final Throwable cause;
    public final int attemptCount;

    public RetryInfo(Throwable cause, int attemptCount) {
        this.cause = cause;
        this.attemptCount = attemptCount;
    }
}
