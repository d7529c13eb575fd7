// Stand-in for the transport library's per-priority job settings.
package scheduling;

import java.util.Set;

public final class JobSpec {
    public final long delayMs;
    public final long maxDelayMs;
    public final Set<Trigger> flags;

    public JobSpec(long delayMs, long maxDelayMs, Set<Trigger> flags) {
        this.delayMs = delayMs;
        this.maxDelayMs = maxDelayMs;
        this.flags = flags;
    }
}
