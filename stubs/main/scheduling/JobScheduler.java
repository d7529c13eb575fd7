// Stand-in for the transport library's scheduler settings: the clock and a job spec per priority.
package scheduling;

import java.util.Map;

import lifecycle.Lifecycle;
import priority.Priority;

public final class JobScheduler {
    public final Lifecycle clock;
    public final Map<Priority, JobSpec> specs;

    public JobScheduler(Lifecycle clock, Map<Priority, JobSpec> specs) {
        this.clock = clock;
        this.specs = specs;
    }
}
