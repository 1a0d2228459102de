/*
 * Tests the version check on the main screen and the download flow of the update page against the
 * local server. The main screen opens the update page only for a newer version, passing along the
 * local version, the new one and its notes. The update page's single button starts a download and
 * turns into cancel. It returns to its starting label when the download ends, is cancelled or
 * fails. Tests that change the server's reply, pause or length header put it back in finally, so
 * later tests see the default.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalleto.thinkark.audiohelper.ui.MainActivity;
import com.zalleto.thinkark.audiohelper.ui.UpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;

public class UpdateTest extends AppTest {

    /**
     * Storage is set to mounted before the page is built, and the version extras are fixed here
     * rather than taken from the server.
     */
    private static UpdateActivity open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(context(), UpdateActivity.class)
                .putExtra("local_version", "1.9").putExtra("ver_name", "2.0").putExtra("ver_content", "新版本");
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    private static String button(UpdateActivity page) {
        return ((TextView) page.findViewById(R.id.btn_update)).getText().toString();
    }

    @Test
    public void newerVersionOpensTheUpdatePageAndAnEqualOrBrokenOneDoesNot() throws Exception {
        LocalServer server = server();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] update = new Intent[1];
        waitFor("the update page", () -> (update[0] = started(UpdateActivity.class)) != null);
        assertEquals("1.9", update[0].getStringExtra("local_version"));
        assertEquals("2.0", update[0].getStringExtra("ver_name"));
        assertEquals("1. 收款播报更稳定\n2. 新增天气播报", update[0].getStringExtra("ver_content"));

        String verTxt = server.verTxt;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // Exceptions on background threads do not fail a JUnit test, so they are collected here
        // and then checked to be none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // the same version, then a reply cut short
            for (String reply : List.of("{\"ver_name\":\"1.9\",\"ver_content\":\"同一版本\"}", "{\"ver_name\":")) {
                // Version 1.9 equals the local version and so is not newer; the second reply is
                // truncated JSON that must neither open the page nor crash.
                server.verTxt = reply;
                int before = server.requests.size();
                Robolectric.buildActivity(MainActivity.class).setup();
                // Only requests made after the count are searched, so an earlier page's ver.txt
                // fetch does not count.
                waitFor("the version check", () -> server.requests.subList(before, server.requests.size()).stream().anyMatch(r -> r.contains("ver.txt")));
                Thread.sleep(300);
                waitFor("the main looper", () -> true);
                assertNull(started(UpdateActivity.class));
            }
            assertEquals(List.of(), crashes);
        } finally {
            server.verTxt = verTxt;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void downloadMovesTheProgressAndAsksToInstall() throws Exception {
        LocalServer server = server();
        UpdateActivity page = open();
        page.findViewById(R.id.btn_update).performClick();
        assertEquals("取消", button(page));
        long end = System.currentTimeMillis() + 10000;
        Intent install;
        // The main looper is idled by hand every 20 ms so that posted progress updates and the
        // install start can run; the wait gives up after 10 s.
        while ((install = shadowOf(context()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(100, ((ProgressBar) page.findViewById(R.id.pbHor)).getProgress());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI under the app's FileProvider authority.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.zalleto.thinkark.audiohelper.fileprovider", install.getData().getAuthority());
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        File apk = new File(ext, ext + "/AudioHelper.apk");
        // The saved file must match the served app.apk byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(System.getProperty("localserver.data"), "app.apk")), Files.readAllBytes(apk.toPath())));
        waitFor("the page reset", () -> "更新".equals(button(page)));

        // a server that leaves out the length still gives a whole download
        server.apkLengthSent = false;
        try {
            page.findViewById(R.id.btn_update).performClick();
            Intent[] again = new Intent[1];
            waitFor("the second install", () -> (again[0] = shadowOf(context()).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_VIEW, again[0].getAction());
        } finally {
            server.apkLengthSent = true;
        }
    }

    @Test
    public void cancelStopsTheDownloadAndResetsThePage() throws Exception {
        LocalServer server = server();
        // The pause holds the download partway through, long enough to cancel it.
        server.apkPauseMillis = 2000;
        try {
            UpdateActivity page = open();
            page.findViewById(R.id.btn_update).performClick();
            ProgressBar progress = page.findViewById(R.id.pbHor);
            waitFor("the first half", () -> progress.getProgress() > 0);
            // The same button, now showing cancel, stops the download.
            page.findViewById(R.id.btn_update).performClick();
            waitFor("the page reset", () -> "更新".equals(button(page)));
            assertEquals(View.INVISIBLE, page.findViewById(R.id.ll_download).getVisibility());
            assertEquals(0, progress.getProgress());
            assertNull(shadowOf(context()).getNextStartedActivity());
            // A wake lock was created during the download; cancelling must leave it released.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        } finally {
            server.apkPauseMillis = 0;
        }
    }

    @Test
    public void unmountedStorageIsToldAndResetsThePage() throws Exception {
        server();
        UpdateActivity page = open();
        // Storage is unmounted after the page is built, so the failure comes when the download
        // file is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        page.findViewById(R.id.btn_update).performClick();
        waitFor("the page reset", () -> "更新".equals(button(page)));
        assertEquals("下载失败：无法创建下载文件", ShadowToast.getTextOfLatestToast());
    }
}
