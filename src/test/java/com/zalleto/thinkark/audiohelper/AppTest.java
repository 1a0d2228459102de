/*
 * Shared base of the Robolectric tests. Tests call server() first so the app's HTTP requests reach
 * the local server. That server lives for the whole run and keeps its requests, users and devices
 * from one test to the next. bind reaches a bound state through the real login page. The other
 * helpers wait on the main looper for work done on other threads, and they read or press the views
 * of pages and dialogs by their text. After each test the App instance is cleared, so the next
 * test's application can set it again.
 */
package com.zalleto.thinkark.audiohelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.zalleto.thinkark.audiohelper.ui.LoginActivity;

import org.robolectric.Robolectric;

import com.zalleto.thinkark.audiohelper.base.App;
import com.zalleto.thinkark.audiohelper.delegate.NotNullSingleValueVar;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Base of the tests: the local server as the JVM's HTTP proxy, waiting on the main looper, and a
 * fresh App for each test (App keeps its instance once per process, and Robolectric reuses the class).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static LocalServer server;

    @After
    public void forgetAppInstance() throws Exception {
        // instance$delegate is the static field behind App's delegated instance property. Its
        // NotNullSingleValueVar holds the value in a field named value, which is set back to null
        // here.
        Field delegate = App.class.getDeclaredField("instance$delegate");
        delegate.setAccessible(true);
        Field value = NotNullSingleValueVar.class.getDeclaredField("value");
        value.setAccessible(true);
        value.set(delegate.get(null), null);
    }

    public static synchronized LocalServer server() throws IOException {
        if (server == null) {
            // The data directory comes from the localserver.data system property. If that property
            // is unset, Paths.get receives null and throws.
            server = LocalServer.startAsProxy(Paths.get(System.getProperty("localserver.data")));
        }
        return server;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is checked after each idle, so the condition gets one last look even when
        // time has run out. Each round moves the looper's clock 100 ms forward, then sleeps 20 ms
        // of real time so other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Binds a device as a user does: LoginActivity (type 1) with a mobile number, against the local server. */
    public static void bind(String deviceNo, String mobile) throws IOException {
        server();
        // Type 1 together with device_no is the login page's binding mode.
        Intent intent = new Intent(context(), LoginActivity.class).putExtra("type", 1).putExtra("device_no", deviceNo);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.et_mobile)).setText(mobile);
        login.findViewById(R.id.btn_confirm).performClick();
        // Returns once the page finishes, which is its sign of a completed binding; otherwise
        // waitFor fails after ten seconds.
        waitFor("the binding", login::isFinishing);
    }

    /** The first started activity of the given class, taking every started intent off the list. */
    public static Intent started(Class<?> activity) {
        Intent found = null;
        // Keeps draining after a match, so the next call starts from an empty queue. The result is
        // null when no such activity was started.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as settings actions, are taken off the list as
            // well.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName()) && found == null) {
                found = next;
            }
        }
        return found;
    }

    /** Every text shown under root, one per line. */
    public static String texts(View root) {
        StringBuilder all = new StringBuilder();
        if (root instanceof TextView) all.append(((TextView) root).getText()).append('\n');
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all.append(texts(((ViewGroup) root).getChildAt(i)));
        }
        return all.toString();
    }

    /** Clicks the view under root whose text is text, as a dialog's action is clicked. */
    public static void click(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View clickable = root;
            while (!clickable.hasOnClickListeners()) clickable = (View) clickable.getParent();
            clickable.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            // The search goes on after a hit, so every match under root is clicked.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static View dialogView(Dialog dialog) {
        // The decor view holds the whole dialog, including title, message and buttons, for texts
        // and click to search.
        return dialog.getWindow().getDecorView();
    }
}
