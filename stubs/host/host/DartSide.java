// Stand-in for the Dart side of the Flutter app, hosted by Robolectric: reads lines (a file named by
// -Dexec.args, or standard input), passes each to the app's registered channel or to Android/the
// host, and prints what came back and the notifications posted or removed.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.example.na_svyazi_mobile.MainActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import io.flutter.plugin.common.BinaryMessenger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Devices.Microphone.class)
public class DartSide {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("dartside.input", args[0]);
        }
        Result result = JUnitCore.runClasses(DartSide.class);
        result.getFailures().forEach(failure -> System.out.println("FAILED: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    final AndroidHost host = new AndroidHost();
    /** Words a line may use ($NAME), filled in by the host's setup. */
    final Map<String, String> vars = new HashMap<>();
    Map<String, String> shown = new LinkedHashMap<>();
    int activitiesShown;

    @Test
    public void session() throws Exception {
        String input = System.getProperty("dartside.input");
        BufferedReader reader = new BufferedReader(input == null || input.isEmpty()
            ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
            : new FileReader(input, StandardCharsets.UTF_8));
        Devices.knowRingtone(host.app);
        // host setup: servers and the other party
        host.launch(null);
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            for (Map.Entry<String, String> entry : vars.entrySet()) {
                line = line.replace("$" + entry.getKey(), entry.getValue());
            }
            System.out.println("> " + line);
            String[] words = line.split(" ", 3);
            try {
                System.out.println(handle(words, line));
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
            host.settle();
            report();
        }
    }

    String handle(String[] words, String line) throws Exception {
        MainActivity activity = host.activity.get();
        switch (words[0]) {
            case "background":
                host.activity.pause();
                return "app in the background";
            case "foreground":
                host.activity.resume();
                return "app in the foreground";
            case "wait":
                waitFor(Long.parseLong(words[1]));
                return "waited " + words[1] + " ms";
            // host events (server, push, telecom)
            default:
                if (!words[0].startsWith("na_svyazi/")) {
                    throw new IllegalArgumentException("unknown line: " + line);
                }
                BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
                BinaryMessenger.Reply reply = messenger.invoke(words[0], words[1],
                    words.length > 2 ? toMap(new JSONObject(words[2])) : null);
                host.settle();
                return reply.toString();
        }
    }

    /** Lets fake time pass on the main looper while worker threads get real time. */
    void waitFor(long ms) throws InterruptedException {
        for (long passed = 0; passed < ms; passed += 100) {
            Thread.sleep(5);
            host.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - passed)));
        }
    }

    void report() {
        Map<String, String> now = new LinkedHashMap<>();
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            now.put((sbn.getTag() == null ? "" : sbn.getTag() + " ") + sbn.getId(),
                n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<String, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(shown.get(entry.getKey()))) {
                System.out.println("  + notification " + entry.getKey() + ": " + entry.getValue());
            }
        }
        for (String key : shown.keySet()) {
            if (!now.containsKey(key)) {
                System.out.println("  - notification " + key);
            }
        }
        shown = now;
        for (; activitiesShown < host.startedActivities.size(); activitiesShown++) {
            Intent intent = host.startedActivities.get(activitiesShown);
            System.out.println("  activity started: " + (intent.getAction() != null ? intent.getAction() : intent.getComponent()));
        }
    }

    /** JSON arguments as the Dart codec hands them over; a string under "bytes" arrives as its UTF-8 bytes. */
    static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) {
                value = null;
            } else if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            } else if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).get(i));
                value = list;
            } else if (key.equals("bytes") && value instanceof String) {
                value = ((String) value).getBytes(StandardCharsets.UTF_8);
            }
            map.put(key, value);
        }
        return map;
    }
}
