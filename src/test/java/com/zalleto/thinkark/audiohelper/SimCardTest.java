/*
 * Checks how SIM card data from the local server reaches the main screen's expiry warning and the
 * recharge page. expiryDialog binds a device, opens the main screen and waits until the server has
 * seen the given path queried for that device's IMEI. It then returns the first line of the newest
 * dialog, or null. Each device in the test is decided by a different path.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;

import android.content.Intent;

import com.zalleto.thinkark.audiohelper.model.CircleView;
import com.zalleto.thinkark.audiohelper.model.RoundTextView;
import com.zalleto.thinkark.audiohelper.ui.MainActivity;
import com.zalleto.thinkark.audiohelper.ui.RechargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

import localserver.LocalServer;

public class SimCardTest extends AppTest {

    /** The title of the dialog the main screen shows for a bound device, or null. */
    private static String expiryDialog(String device, String decidingPath) throws Exception {
        LocalServer server = server();
        bind(device, "13300000011");
        // Cleared so that a dialog left by an earlier call cannot be mistaken for this one.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The IMEI is whatever follows the last underscore: SPK_860000000000003 gives
        // 860000000000003.
        String imei = device.substring(device.lastIndexOf('_') + 1);
        waitFor("the SIM platforms", () -> server.requests.contains(decidingPath + " {imei=" + imei + "}"));
        Thread.sleep(200);
        waitFor("the main looper", () -> true);
        // Zero-width spaces are stripped so that the title compares as plain text.
        return latestDialog() == null ? null : texts(dialogView(latestDialog())).split("\n")[0].replace("\u200B", "");
    }

    @Test
    public void expiryDecidesTheWarning() throws Exception {
        assertEquals("流量已用光", expiryDialog("SPK_860000000000003", "/api/sim/detail"));
        assertEquals("流量不足一个月", expiryDialog("SPK_860000000000002", "/api/card/query"));
        assertNull(expiryDialog("SPK_860000000000001", "/api/simcard/info"));
    }

    @Test
    public void rechargePageShowsTheCardAndRechargingIsNotPaid() throws Exception {
        server();
        Intent intent = new Intent(context(), RechargeActivity.class).putExtra("device_id", "SPK_860000000000001");
        RechargeActivity page = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
        RoundTextView plan = page.findViewById(R.id.rtv_plan);
        waitFor("the card", () -> ReflectionHelpers.getField(plan, "mText") != null);
        assertEquals("年卡10G", ReflectionHelpers.getField(plan, "mText"));
        assertEquals("￥60", ReflectionHelpers.getField(plan, "mTextPrice"));
        assertEquals("到期：" + LocalDate.now().plusDays(200), ReflectionHelpers.getField(plan, "mTextExpire"));
        CircleView remain = page.findViewById(R.id.cv_remain_data);
        assertEquals("7680MB", ReflectionHelpers.getField(remain, "mText"));
        // 7680 MB is 75% of the 10240 MB in the 10G plan. The view fields are read by name, so
        // renaming them in the views breaks this test.
        assertEquals(75f, (float) ReflectionHelpers.getField(remain, "mPercent"), 0.01);

        page.findViewById(R.id.btn_recharge).performClick();
        assertTrue(texts(dialogView(latestDialog())).contains("充值未支付，请完成支付后再试。"));
    }
}
