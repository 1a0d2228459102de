/*
 * Feeds hand-built notifications to the notification listener and checks where a payment lands: a
 * record on the local server, a line in the day's log file, and the income totals on the account
 * page. Tests bind a device first and read the server's users map for the user id that the upload
 * must carry. The ledger test writes today's log itself and reads the totals back through a fresh
 * page.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.zalleto.thinkark.audiohelper.notification.NotificationMonitorService;
import com.zalleto.thinkark.audiohelper.service.NotificationCollectorMonitorService;
import com.zalleto.thinkark.audiohelper.ui.AccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

public class RelayTest extends AppTest {

    /**
     * The name is computed from the clock at each call, so a run that crosses midnight reads a
     * different file from the one that was written.
     */
    private static File todayLog() {
        return new File(Environment.getExternalStorageDirectory(), "audioLog/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
    }

    private static StatusBarNotification posted(String pkg, String title, String text) {
        Notification notification = new Notification.Builder(context(), "pay").setContentTitle(title).setContentText(text).build();
        // Every notification built here has id 1 and a null tag, so two from the same package
        // share a key.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private static String[] ledger() {
        // The activity is built anew on each call, so the totals reflect the log at that moment;
        // index 0 is WeChat and index 1 is Alipay.
        AccountActivity page = Robolectric.buildActivity(AccountActivity.class).setup().get();
        return new String[] {((TextView) page.findViewById(R.id.tv_wechat_income)).getText().toString(),
                ((TextView) page.findViewById(R.id.tv_alipay_income)).getText().toString()};
    }

    @Test
    public void wechatPaymentIsUploadedLoggedAndCounted() throws Exception {
        LocalServer server = server();
        bind("SPK_860000000000007", "13600000007");
        String userId = server.users.get("13600000007");
        NotificationMonitorService service = Robolectric.buildService(NotificationMonitorService.class).create().get();
        int before = server.records.size();

        service.onNotificationPosted(posted("com.tencent.mm", "微信支付", "微信支付收款12.50元(朋友到店)"));
        waitFor("the upload", () -> server.records.size() == before + 1);
        // The upload does not echo the notification: it sends platform 1 and rewrites the content,
        // keeping only the amount 12.50 from the text.
        assertEquals(Map.of("user_id", userId, "platform", "1", "content", "微信收款到账12.50元"), server.records.get(before));
        List<String> log = Files.readAllLines(todayLog().toPath(), StandardCharsets.UTF_8);
        assertEquals(1, log.size());
        assertTrue(log.get(0).endsWith(" 微信收款到账12.50元"));
        assertEquals("微信今日总收款：12.50元", ledger()[0]);
    }

    @Test
    public void otherNotificationsAreLeftAlone() throws Exception {
        LocalServer server = server();
        bind("SPK_860000000000008", "13600000008");
        NotificationMonitorService service = Robolectric.buildService(NotificationMonitorService.class).create().get();
        int before = server.requests.size();
        service.onNotificationPosted(posted("com.tencent.mm", "张三", "晚上一起吃饭吗？"));
        service.onNotificationPosted(posted("com.example.shop", "订单", "你已成功收款5.00元"));
        // A check that nothing happens has no condition to wait on, so the empty wait and a fixed
        // sleep give any upload time to show up before counting.
        waitFor("nothing", () -> true);
        Thread.sleep(300);
        assertEquals(before, server.requests.size());
        assertFalse(todayLog().exists());
    }

    @Test
    public void bootStartsBothServices() {
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("the receiver", () -> true);
        // Started services come out in order, so the notification monitor must start before the
        // collector.
        assertEquals(NotificationMonitorService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationCollectorMonitorService.class.getName(), shadowOf(context()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void ledgerTotalsTodaysLogPerPlatform() throws Exception {
        assertArrayEquals(new String[] {"微信今日总收款：0.00元", "支付宝今日总收款：0.00元"}, ledger());
        todayLog().getParentFile().mkdirs();
        Files.write(todayLog().toPath(), String.join("\n",
                "10:00:01 微信收款到账12.50元",
                "10:05:00 支付宝收款到账3.20元",
                "10:06:00 微信收款到账",
                "10:07:00 微信收款到账1.00元 退款2.00元",
                "10:08:00 发送失败timeout").getBytes(StandardCharsets.UTF_8));
        // WeChat is 12.50 + 1.00 = 13.50: the line with no amount adds nothing, the refund line
        // counts its 1.00 but not the 2.00, and the failure line is skipped; Alipay is its single
        // 3.20.
        assertArrayEquals(new String[] {"微信今日总收款：13.50元", "支付宝今日总收款：3.20元"}, ledger());
    }
}
