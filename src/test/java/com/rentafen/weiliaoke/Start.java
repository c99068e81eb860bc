package com.rentafen.weiliaoke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.reactnativenavigation.NavigationApplication;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import standin.JsBridge;
import standin.StandInServer;

/**
 * The start (README): boots the app from the manifest under Robolectric, opens the launcher and
 * prints the screen, then plays the JS side from the file named by -Dcalls, one call a line:
 * {@code Module.method [json arguments]} or {@code view ManagerName {json props}}; {@code #} starts
 * a comment. It prints each result, callback, promise and event, and opens and prints each activity
 * that a call starts. Run: {@code mvn -B test -Dtest=Start -Dcalls=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {

    /** The servers are up before the app boots, as they are for a device. */
    @BeforeClass
    public static void startServers() throws Exception {
        StandInServer.start();
    }

    @Test
    public void start() throws Exception {
        Activity activity = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        JsBridge js = NavigationApplication.instance.getReactGateway().getBridge();
        js.setListener((module, method, args) -> System.out.println("  event " + module + "." + method + " " + Arrays.toString(args)));
        String calls = System.getProperty("calls");
        if (calls == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1] : "";
            if (parts[0].equals("view")) {
                String[] view = rest.split("\\s+", 2);
                View made = js.createView(view[0], activity, view.length > 1 ? view[1] : "{}");
                activity.setContentView(made);
                settle(null);
                print(made, "  ");
            } else {
                int dot = parts[0].indexOf('.');
                JsBridge.Reply reply;
                try {
                    reply = js.call(parts[0].substring(0, dot), parts[0].substring(dot + 1), rest);
                } catch (Exception e) {
                    // a call that throws answers with its throw; the next line goes on
                    System.out.println("  threw " + e);
                    continue;
                }
                settle(reply);
                System.out.println("  " + (reply.toString().isEmpty() ? "(no answer)" : reply));
            }
            activity = openStarted(activity);
        }
    }

    /** Runs the main looper until the reply settles, or for a short while when there is none. */
    private static void settle(JsBridge.Reply reply) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply != null && reply.await(100)) {
                break;
            }
            if (reply == null && i == 5) {
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens every activity started meanwhile, as Android would; answers the topmost. */
    private static Activity openStarted(Activity top) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            top = open(next);
        }
        return top;
    }

    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("[" + type.getName() + "] " + intent.getExtras());
            print(activity.getWindow().getDecorView(), "  ");
            return openStarted(activity);
        } catch (Exception e) {
            System.out.println("[" + intent + "] not opened: " + e);
            return null;
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // ids made at run time have no name
        String id = view.getId() != View.NO_ID && (view.getId() >>> 24) != 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id) + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
