/*
 * Checks the weather page end to end. It shows a three-day forecast on screen and pushes today's
 * forecast to the bound speaker through the server. It gives a failure dialog for an unknown area
 * or an error reply, and shows no result once the page is gone. dialogShown skips the loading tip
 * dialog, waits for a showing result dialog and returns its text.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import com.zalleto.thinkark.audiohelper.ui.WeatherReportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import localserver.LocalServer;

public class WeatherTest extends AppTest {

    private static String dialogShown() {
        waitFor("a result dialog", () -> latestDialog() != null && latestDialog().isShowing()
                && !(latestDialog() instanceof com.qmuiteam.qmui.widget.dialog.QMUITipDialog));
        Dialog dialog = latestDialog();
        return texts(dialogView(dialog));
    }

    @Test
    public void showsThreeDaysAndPushesTodayToTheSpeaker() throws Exception {
        LocalServer server = server();
        bind("SPK_860000000000009", "13500000009");
        WeatherReportActivity page = Robolectric.buildActivity(WeatherReportActivity.class).setup().get();
        assertTrue(dialogShown().contains("天气预报已推送至设备。"));
        assertEquals("[今天]13~21℃,晴,风力北风2级。\r\n[明天]14~22℃,多云,风力东风1级。\r\n[后天]15~23℃,阵雨,风力南风2级。",
                ((TextView) page.findViewById(R.id.tv_weather_info)).getText().toString());
        // The push carries only today, rebuilt as weather, temperature range and wind.
        assertEquals(Map.of("user_id", server.users.get("13500000009"), "content", "今天天气:晴,温度:13~21℃,风力:北风2级。"),
                server.weatherReports.get(server.weatherReports.size() - 1));
    }

    @Test
    public void areaMissingFromTheTablesOrAnErrorBodyGivesTheDataError() throws Exception {
        LocalServer server = server();
        String area = server.area;
        server.area = "西藏,拉萨,城关";
        try {
            Robolectric.buildActivity(WeatherReportActivity.class).setup();
            assertTrue(dialogShown().contains("天气预报数据获取失败。"));
        } finally {
            server.area = area;
        }
        // Pressing 确定 on the first dialog lets the next dialogShown wait for a new showing dialog
        // instead of returning this one at once.
        click(dialogView(latestDialog()), "确定");
        // A reply with an error code and a null result must be handled the same way as a missing
        // area.
        server.weatherReply = "{\"error_code\":10012,\"reason\":\"超过每日可允许请求次数!\",\"result\":null}";
        try {
            Robolectric.buildActivity(WeatherReportActivity.class).setup();
            assertTrue(dialogShown().contains("天气预报数据获取失败。"));
        } finally {
            server.weatherReply = null;
        }
    }

    @Test
    public void aResultAfterLeavingShowsNothing() throws Exception {
        LocalServer server = server();
        server.areaPauseMillis = 1000;
        try {
            Robolectric.buildActivity(WeatherReportActivity.class).setup().pause().stop().destroy();
            long end = System.currentTimeMillis() + 2000;
            // The deadline falls 2 s after teardown, well after the reply delayed by 1 s; the
            // latest dialog must still be the loading tip.
            waitFor("the late results", () -> System.currentTimeMillis() > end);
            assertTrue(latestDialog() instanceof com.qmuiteam.qmui.widget.dialog.QMUITipDialog);
        } finally {
            server.areaPauseMillis = 0;
        }
    }
}
