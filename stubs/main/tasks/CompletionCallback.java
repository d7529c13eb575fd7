// Stand-in for the Google Play services task completion source: completes a task with a result or an exception.
package tasks;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class CompletionCallback {
    public final Task task = new Task();

    public void complete(Object result) {
        task.finish(result, null);
    }

    /** The task the callback completes; success listeners run once it has a result. */
    public static final class Task {
        private final List<Function1> listeners = new ArrayList<>();
        private boolean done;
        private Object result;
        private Exception exception;

        public void setException(Exception exception) {
            finish(null, exception);
        }

        /**
         * Success listeners run inline here, on the thread that adds them or completes the task,
         * unlike Play services, which runs them on the main thread.
         */
        public void addOnSuccessListener(Function1 listener) {
            synchronized (this) {
                if (!done) {
                    listeners.add(listener);
                    return;
                }
            }
            if (exception == null) {
                listener.invoke(result);
            }
        }

        private void finish(Object result, Exception exception) {
            List<Function1> waiting;
            synchronized (this) {
                if (done) {
                    throw new IllegalStateException("Task is already complete");
                }
                done = true;
                this.result = result;
                this.exception = exception;
                waiting = new ArrayList<>(listeners);
                listeners.clear();
            }
            if (exception == null) {
                for (Function1 listener : waiting) {
                    listener.invoke(result);
                }
            }
        }
    }
}
