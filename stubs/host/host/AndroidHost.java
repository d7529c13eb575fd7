// Stand-in for the part of Android that Robolectric only records: it carries out service starts and
// stops and intents for the running MainActivity, as the system would.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.example.na_svyazi_mobile.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Drives the Robolectric-built MainActivity and its services. launch sets up the activity, then
 * settle idles the main looper and replays the recorded service starts, stops, self-stops and
 * activity starts, repeating until a pass finds none. services holds one controller per service
 * class. An intent for the running MainActivity reaches it as a new intent; any other started
 * activity is kept in startedActivities.
 */
public final class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Activities started that are not the running MainActivity (settings pages, choosers, ...). */
    public final List<Intent> startedActivities = new ArrayList<>();
    public ActivityController<MainActivity> activity;
    private int startId;

    /** Launches MainActivity with the intent (or a plain launch) and carries out what it started. */
    public MainActivity launch(Intent intent) {
        activity = intent == null
            ? Robolectric.buildActivity(MainActivity.class)
            : Robolectric.buildActivity(MainActivity.class, intent);
        activity.setup();
        settle();
        return activity.get();
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and carries out recorded starts and stops until nothing is left. */
    public void settle() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean again = true;
        while (again) {
            again = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                again = true;
                startService(started);
            }
            Intent stopped;
            while ((stopped = shadowApp.getNextStoppedService()) != null) {
                again = true;
                destroy(classOf(stopped));
            }
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                    again = true;
                    destroy(type);
                }
            }
            Intent next;
            while ((next = shadowApp.getNextStartedActivity()) != null) {
                again = true;
                Activity running = activity == null ? null : activity.get();
                if (running != null && !running.isFinishing() && next.getComponent() != null
                        && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    activity.newIntent(next);
                } else {
                    startedActivities.add(next);
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startService(Intent intent) {
        Class type = classOf(intent);
        ServiceController controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // One counter numbers the starts of all services, unlike Android, which numbers each
        // service's starts separately. The flags passed are always 0.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void destroy(Class<?> type) {
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
