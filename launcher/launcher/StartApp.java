/*
 * The start command's launcher: it does the host's part and no more. It starts the local server
 * from stubs/ as this JVM's HTTP proxy, creates App in Robolectric, starts the activity named by
 * -Dapp.activity (MainActivity by default; -Dapp.extras="key=value,..."), runs the main looper, and
 * prints what the screen shows. -Dapp.actions="step;step" plays a person and the world around the
 * phone, one step at a time: type:<id>=<text>, click:<id>, dialog:<action text>, follow (open the
 * app's activity started last), follow:<activity> (its last started intent), open:<activity>, back (to the one under it), reopen (the current one anew), found:<Bluetooth name> (a speaker in range), announce:<device no>
 * (a speaker joining the LAN), notify:<package>:<text> (a notification posted), wait:<seconds>.
 * -Dspeaker.id hands the stand-in speaker its device ID. Each screen is also written as a PNG.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jieli.aimate.bluetooth.BluetoothClient;
import com.zalleto.thinkark.audiohelper.AppTest;
import com.mtc.bindutil.BindUtil;
import com.zalleto.thinkark.audiohelper.base.BaseActivity;
import com.zalleto.thinkark.audiohelper.notification.NotificationMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import localserver.LocalServer;

/**
 * Runs start as the only test in a Robolectric Android environment; native graphics mode lets show
 * draw real pixels into each PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Live activities left for another, newest on top; open pushes and back pops.
     */
    private final Deque<Activity> back = new ArrayDeque<>();
    private Activity current;
    /**
     * The intent current was built from; reopen reuses this very object and show skips it by
     * identity.
     */
    private Intent currentIntent;
    /**
     * Intents the app started, oldest first; they are never removed, so following twice can open
     * the same one.
     */
    private final List<Intent> started = new ArrayList<>();
    private int screen;
    /**
     * Toasts already printed; ShadowToast's count only grows, so show prints only those past it.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        // Started first, so the first screen's requests already go through the proxy.
        LocalServer.startAsProxy(Paths.get(System.getProperty("localserver.data")));
        if (System.getProperty("speaker.id") != null) {
            BluetoothClient.getInstance().setSpeakerDeviceId(System.getProperty("speaker.id"));
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // An unknown activity name fails here with ClassNotFoundException before any screen is
        // shown.
        Intent intent = new Intent(app, Class.forName("com.zalleto.thinkark.audiohelper.ui."
                + System.getProperty("app.activity", "MainActivity")));
        // Items without '=' are skipped, so the empty default adds nothing; only the first '='
        // splits.
        for (String extra : System.getProperty("app.extras", "").split(",")) {
            if (!extra.contains("=")) continue;
            String[] pair = extra.split("=", 2);
            // Up to nine digits always fit an int: type=2 gives the Integer 2, while 1234567890
            // stays a String.
            if (pair[1].matches("-?\\d{1,9}")) intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            else intent.putExtra(pair[0], pair[1]);
        }
        open(intent);
        for (String action : System.getProperty("app.actions", "").split(";")) {
            if (!action.isBlank()) act(action.trim());
        }
    }

    /**
     * Pushes the screen being left unless it has finished, then takes the activity the intent
     * names through Robolectric's setup to resumed and visible; the intent must name a component.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws Exception {
        if (current != null && !current.isFinishing()) back.push(current);
        currentIntent = intent;
        current = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        show("open " + intent.getComponent().getShortClassName());
    }

    /**
     * Splits at the first ':'; steps that call open return early, because open already shows.
     */
    private void act(String action) throws Exception {
        String[] step = action.split(":", 2);
        String arg = step.length > 1 ? step[1] : "";
        switch (step[0]) {
            // Only the first '=' splits: type:et_advert=a=b sets the text a=b.
            case "type":
                ((EditText) current.findViewById(id(arg.split("=", 2)[0]))).setText(arg.split("=", 2)[1]);
                break;
            case "click":
                current.findViewById(id(arg)).performClick();
                break;
            case "dialog":
                // Hands the latest dialog's view tree and the text, e.g. dialog:确定, to
                // AppTest.click.
                AppTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), arg);
                break;
            case "follow":
                open(lastStarted(arg));
                return;
            case "open":
                open(new Intent(current, Class.forName("com.zalleto.thinkark.audiohelper.ui." + arg)));
                return;
            case "back":
                // Finishes the screen unless it already is; the one under it becomes current with
                // its own intent, so a later reopen rebuilds that one. An empty stack makes pop
                // throw.
                if (!current.isFinishing()) current.finish();
                current = back.pop();
                currentIntent = current.getIntent();
                break;
            case "reopen":
                // Builds a fresh instance from the same intent object and pushes the old one if it
                // is still live.
                open(currentIntent);
                return;
            case "found": {
                // Each found step renames one remote device at a fixed address, then broadcasts
                // ACTION_FOUND with it.
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
                shadowOf(device).setName(arg);
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                break;
            }
            case "announce":
                // E.g. announce:A1 sends the bytes of A1 as one datagram to loopback at
                // BindUtil.ANNOUNCE_PORT.
                try (DatagramSocket socket = new DatagramSocket()) {
                    byte[] data = arg.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), BindUtil.ANNOUNCE_PORT));
                }
                break;
            case "notify": {
                // Only the first ':' splits, so the text may hold more. With no title set,
                // NotificationMonitorService sees a space followed by the text; each step creates
                // a fresh service.
                String[] parts = arg.split(":", 2);
                Notification notification = new Notification.Builder(current, "pay").setContentText(parts[1]).build();
                Robolectric.buildService(NotificationMonitorService.class).create().get().onNotificationPosted(
                        new StatusBarNotification(parts[0], parts[0], 1, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
                break;
            }
            case "wait":
                break;
            default:
                throw new IllegalArgumentException("unknown step " + action);
        }
        show(action);
    }

    /** The last started intent that names an activity of this app, the given one if named. */
    private Intent lastStarted(String activity) {
        // Newest first: follow:LoginActivity matches ui.LoginActivity but not ui.XLoginActivity,
        // and only intents in the current activity's package count.
        for (int i = started.size() - 1; i >= 0; i--) {
            ComponentName component = started.get(i).getComponent();
            if (component != null && component.getPackageName().equals(current.getPackageName())
                    && (activity.isEmpty() || component.getClassName().endsWith("." + activity))) return started.get(i);
        }
        throw new IllegalStateException("no started activity to follow " + activity);
    }

    /**
     * getIdentifier gives 0 for an unknown id name.
     */
    private int id(String name) {
        return current.getResources().getIdentifier(name, "id", current.getPackageName());
    }

    /** Runs the main looper for a few seconds, then prints the screen and writes its picture. */
    private void show(String step) throws Exception {
        // Each round advances the looper clock by 100 ms and runs what is due, then sleeps 100 ms
        // so other threads, such as network callbacks, can post back: about three seconds per
        // step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("\n=== " + step + " → " + current.getClass().getSimpleName()
                + (current.isFinishing() ? " (finished)" : ""));
        if (current instanceof BaseActivity) System.out.println("title: " + ((BaseActivity) current).getToolbarTitle());
        System.out.print(texts(current.getWindow().getDecorView(), "  "));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) System.out.print("dialog:\n" + texts(dialog.getWindow().getDecorView(), "  "));
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Drains the started-activity queue and keeps each intent for follow, except the one
        // current was built from.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent == currentIntent) continue;
            System.out.println("started: " + intent);
            started.add(intent);
        }
        View root = current.getWindow().getDecorView();
        // A window that is not laid out yet has a zero side, which createBitmap rejects, so each
        // side is at least one pixel.
        Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // E.g. the third screen with the default prefix goes to target/screen-3.png.
        String file = System.getProperty("app.png", "target/screen") + "-" + (++screen) + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }

    /**
     * Depth first, one line per visible TextView (buttons and EditTexts too); an invisible group
     * hides its whole subtree, and zero-width spaces are dropped.
     */
    private static String texts(View view, String indent) {
        StringBuilder all = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            all.append(indent).append(((TextView) view).getText().toString().replace("\u200B", "")).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i), indent));
        }
        return all.toString();
    }
}
