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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
@Config(shadows = {Devices.Microphone.class, Telecom.class})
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
    final ApiServer server = new ApiServer();
    /** Words a line may use ($NAME), filled in by the host's setup. */
    final Map<String, String> vars = new HashMap<>();
    Map<String, String> shown = new LinkedHashMap<>();
    /** Threads of the host, Robolectric and the JDK; any other live thread is work the app started. */
    final Set<Thread> hostThreads = new HashSet<>();
    int activitiesShown;

    @Test
    public void session() throws Exception {
        String input = System.getProperty("dartside.input");
        BufferedReader reader = new BufferedReader(input == null || input.isEmpty()
            ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
            : new FileReader(input, StandardCharsets.UTF_8));
        Devices.knowRingtone(host.app);
        // host setup: servers and the other party
        server.start();
        hostThreads.addAll(Thread.getAllStackTraces().keySet());
        String[] tokens = server.addUser("me");
        vars.put("API", server.baseUrl());
        vars.put("ACCESS", tokens[0]);
        vars.put("REFRESH", tokens[1]);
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
            finishAppThreads();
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
            case "server": {
                // server call <toUser> <title> [kind] | server end <sessionId> | server message <toUser> <conversationId> <title> <body> | server expire <userId>
                String[] w = line.split(" ", 6);
                switch (w[1]) {
                    case "call":
                        vars.put("SESSION", server.placeCall(w[2], w[3], w.length > 4 ? w[4] : null));
                        return "call " + vars.get("SESSION") + " from " + w[3] + " rings for " + w[2] + " on the server";
                    case "end":
                        server.endCall(w[2]);
                        return "call " + w[2] + " ended by its caller";
                    case "message":
                        return "message " + server.sendMessage(w[2], w[3], w[4], w[5]) + " sent to " + w[2];
                    case "expire":
                        server.expireAccessToken(w[2]);
                        return "access token of " + w[2] + " expired";
                    default:
                        throw new IllegalArgumentException("unknown line: " + line);
                }
            }
            case "push": {
                // push {data as JSON}: the push server delivers a data message to the app
                JSONObject json = new JSONObject(words.length > 1 ? line.substring(5) : "{}");
                Map<String, String> data = new LinkedHashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, json.getString(key));
                }
                com.google.firebase.messaging.PushServer.send(host.app, data);
                return "push delivered: " + data;
            }
            case "token":
                // token <value>: the push server issues a new token to the app
                com.google.firebase.messaging.PushServer.newToken(host.app, words[1]);
                return "new push token " + words[1];
            case "telecom":
                // telecom on|off: whether the device's Telecom takes incoming calls (else the notification rings)
                shadowOf(host.app.getSystemService(android.telecom.TelecomManager.class)).setCallRequestMode(words[1].equals("on")
                    ? org.robolectric.shadows.ShadowTelecomManager.CallRequestMode.ALLOW_ALL
                    : org.robolectric.shadows.ShadowTelecomManager.CallRequestMode.MANUAL);
                return "Telecom takes incoming calls: " + words[1];
            case "answer":
            case "reject":
            case "hangup": {
                // what the user does on the native call screen, as Telecom hands it to the connection
                app.callchannel.NativeCallConnection call = null;
                for (Object value : com.example.na_svyazi_mobile.NativeCallConnectionService.connections.values()) {
                    call = (app.callchannel.NativeCallConnection) value;
                }
                if (call == null) {
                    return "no native call";
                }
                if (words[0].equals("answer")) {
                    call.onAnswer(android.telecom.VideoProfile.STATE_AUDIO_ONLY);
                } else if (words[0].equals("reject")) {
                    call.onReject();
                } else {
                    call.onDisconnect();
                }
                return "native call " + call.info.sessionId + " " + android.telecom.Connection.stateToString(call.getState());
            }
            case "tap": {
                // tap <notification id> [action title]: sends the notification's intent (or the action's) as Android does
                String[] w = line.split(" ", 3);
                NotificationManager manager = host.app.getSystemService(NotificationManager.class);
                for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                    Notification n = sbn.getNotification();
                    if (!String.valueOf(sbn.getId()).equals(w[1])) {
                        continue;
                    }
                    android.app.PendingIntent intent = n.contentIntent;
                    for (int i = 0; w.length > 2 && n.actions != null && i < n.actions.length; i++) {
                        if (n.actions[i].title.toString().equals(w[2])) {
                            intent = n.actions[i].actionIntent;
                        }
                    }
                    if (w.length < 3 && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        manager.cancel(sbn.getTag(), sbn.getId());
                    }
                    intent.send();
                    return "tapped " + (w.length > 2 ? w[2] + " on " : "") + "notification " + w[1];
                }
                return "no notification " + w[1];
            }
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

    /**
     * Lets the time pass on the main looper, 100 ms a step; the clock gets at most 1 s of it for real.
     * After each step the app's worker threads finish and their results land within that step.
     */
    void waitFor(long ms) throws InterruptedException {
        long steps = (ms + 99) / 100;
        for (long passed = 0; passed < ms; passed += 100) {
            Thread.sleep(Math.min(ms, 1000) / steps);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - passed)));
            finishAppThreads();
        }
    }

    /**
     * Waits for the app's worker threads (a poll, a decline, a token upload) and applies what they
     * posted, until none is left; a thread still alive after 5 s is taken as long-lived and left.
     */
    void finishAppThreads() throws InterruptedException {
        for (boolean again = true; again; ) {
            again = false;
            host.settle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.isDaemon() || hostThreads.contains(thread)) {
                    continue;
                }
                thread.join(5000);
                if (thread.isAlive()) {
                    hostThreads.add(thread);
                }
                again = true;
            }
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
