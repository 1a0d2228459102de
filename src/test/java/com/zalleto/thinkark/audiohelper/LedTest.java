/*
 * Tests the LED advert page against the local server. Setting and clearing must reach the server's
 * advert table, and a reopened page must show the stored text. A blank or refused advert must
 * change nothing.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;

import android.widget.EditText;

import com.zalleto.thinkark.audiohelper.ui.LedSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;

public class LedTest extends AppTest {

    private static LedSettingActivity open() {
        return Robolectric.buildActivity(LedSettingActivity.class).setup().get();
    }

    private static EditText advert(LedSettingActivity page) {
        return page.findViewById(R.id.et_advert);
    }

    @Test
    public void setKeepsTheTextAndClearEmptiesIt() throws Exception {
        LocalServer server = server();
        // Adverts are stored under the bound user's ID, not under the mobile number.
        bind("SPK_860000000000010", "13400000010");
        String userId = server.users.get("13400000010");
        LedSettingActivity page = open();
        advert(page).setText("新店开业，全场八折");
        page.findViewById(R.id.btn_set_advert).performClick();
        waitFor("the advert", () -> "广告已设置".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新店开业，全场八折", server.adverts.get(userId));
        // A freshly opened page loads the advert back, which checks the round trip.
        assertEquals("新店开业，全场八折", advert(open()).getText().toString());

        page = open();
        page.findViewById(R.id.btn_clear_advert).performClick();
        waitFor("the clearing", () -> "广告已清除".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.adverts.get(userId));
        assertEquals("", advert(open()).getText().toString());
    }

    @Test
    public void blankAdvertSendsNothing() throws Exception {
        LocalServer server = server();
        LedSettingActivity page = open();
        int before = server.requests.size();
        // Spaces alone count as blank. The page shows the toast at once and sends nothing, so no
        // waiting is needed.
        advert(page).setText("   ");
        page.findViewById(R.id.btn_set_advert).performClick();
        assertEquals("请输入广告内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.requests.size());
    }

    @Test
    public void refusedAnswerShowsItsMessage() throws Exception {
        server();
        LedSettingActivity page = open();
        // This test binds no device, so the server refuses and the page shows the server's own
        // message as the toast.
        advert(page).setText("没有绑定的用户");
        page.findViewById(R.id.btn_set_advert).performClick();
        waitFor("the refusal", () -> "未知用户".equals(ShadowToast.getTextOfLatestToast()));
        // The refused text isn't kept: a reopened page shows an empty field.
        assertEquals("", advert(open()).getText().toString());
    }
}
