/*
 * Tests pages that hand off to system settings or show fixed text. These are the auto-start tile
 * and button, the privacy page's two types, the titles and texts of the reading pages, and the
 * main screen's settings shortcuts. Started intents are only inspected, not followed, so the
 * settings screens never have to exist.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.zalleto.thinkark.audiohelper.base.BaseActivity;
import com.zalleto.thinkark.audiohelper.ui.AutoSettingActivity;
import com.zalleto.thinkark.audiohelper.ui.MainActivity;
import com.zalleto.thinkark.audiohelper.ui.QuestionListActivity;
import com.zalleto.thinkark.audiohelper.ui.StartupInfoActivity;
import com.zalleto.thinkark.audiohelper.ui.UserGuideActivity;
import com.zalleto.thinkark.audiohelper.ui.UserPrivacyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;

public class PagesTest extends AppTest {
    /**
     * One of the screens that MobileInfoUtils lists for a maker. Registering it with the package
     * manager makes it resolve.
     */
    private static final ComponentName MIUI_AUTOSTART =
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");

    private static <T extends Activity> T open(Class<T> page, int type) {
        return Robolectric.buildActivity(page, new Intent(context(), page).putExtra("type", type)).setup().get();
    }

    @Test
    public void startupTileShowsOnlyWhereTheMakersScreenResolves() throws Exception {
        server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the default manufacturer nothing in the map resolves, so the tile is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.iv_main_tool_app_startup_manage).getVisibility());

        // The lowercased name matches a map key and the added activity makes its component
        // resolve. The tile then shows, and the button starts exactly that component.
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(MIUI_AUTOSTART);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_main_tool_app_startup_manage).getVisibility());
        StartupInfoActivity info = open(StartupInfoActivity.class, 0);
        info.findViewById(R.id.btn_start_startup_setting).performClick();
        assertEquals(MIUI_AUTOSTART, shadowOf(info).getNextStartedActivity().getComponent());
    }

    @Test
    public void startupButtonFallsBackToTheAppsDetails() {
        // No manufacturer is set here, so no screen resolves and the button falls back to the
        // app's details page.
        StartupInfoActivity info = open(StartupInfoActivity.class, 0);
        info.findViewById(R.id.btn_start_startup_setting).performClick();
        Intent details = shadowOf(info).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data is package: followed by this app's own package name.
        assertEquals("package:com.zalleto.thinkark.audiohelper", details.getDataString());
    }

    @Test
    public void privacyPageAgreesOnFirstRunOnly() {
        // Type 0 leaves agree hidden. Type 1 shows it, and closing the page is its only effect.
        UserPrivacyActivity fromTile = open(UserPrivacyActivity.class, 0);
        assertEquals(View.GONE, fromTile.findViewById(R.id.btn_agree).getVisibility());
        UserPrivacyActivity firstRun = open(UserPrivacyActivity.class, 1);
        firstRun.findViewById(R.id.btn_agree).performClick();
        assertTrue(firstRun.isFinishing());
    }

    @Test
    public void readingPagesShowTheirTitleAndText() {
        Class<?>[] pages = {UserGuideActivity.class, QuestionListActivity.class, AutoSettingActivity.class, UserPrivacyActivity.class};
        int[][] strings = {{R.string.user_guide_title, R.string.user_guide_text}, {R.string.question_list_title, R.string.question_list_text},
                {R.string.auto_setting_title, R.string.auto_setting_text}, {R.string.user_privacy_title, R.string.user_privacy_text}};
        // Each page opens with type 0, and its toolbar title and some text under its window must
        // match the paired strings.
        for (int i = 0; i < pages.length; i++) {
            @SuppressWarnings("unchecked")
            BaseActivity page = open((Class<BaseActivity>) pages[i], 0);
            assertEquals(context().getString(strings[i][0]), page.getToolbarTitle());
            assertTrue(texts(page.getWindow().getDecorView()).contains(context().getString(strings[i][1])));
        }
    }

    @Test
    public void shortcutsOpenTheirSettings() throws Exception {
        server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empties the list of started intents that the main screen may have added while opening,
        // so each check below reads the intent its own click started.
        started(Activity.class);
        main.findViewById(R.id.iv_main_tool_notification_right).performClick();
        // The notification tile opens the notification listener settings.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        int[] tiles = {R.id.iv_main_tool_app_manage, R.id.iv_main_tool_wechat_setting, R.id.iv_main_tool_alipay_setting};
        String[] packages = {"com.zalleto.thinkark.audiohelper", "com.tencent.mm", "com.eg.android.AlipayGphone"};
        // Each tile opens the details page of its own package; the first is this app.
        for (int i = 0; i < tiles.length; i++) {
            main.findViewById(tiles[i]).performClick();
            Intent settings = shadowOf(main).getNextStartedActivity();
            assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
            assertEquals("package:" + packages[i], settings.getDataString());
        }
    }
}
