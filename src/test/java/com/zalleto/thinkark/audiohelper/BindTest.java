/*
 * Tests binding end to end against the local server. It covers finding the speaker over Bluetooth,
 * the login page that binds a device to a mobile number, and unbinding, including its refusals.
 * Each test checks the server's recorded requests and tables as well as what the main screen and
 * the toasts show.
 */
package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jieli.aimate.bluetooth.BluetoothClient;
import com.zalleto.thinkark.audiohelper.ui.LoginActivity;
import com.zalleto.thinkark.audiohelper.ui.MainActivity;
import com.zalleto.thinkark.audiohelper.ui.RecDeviceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import localserver.LocalServer;

public class BindTest extends AppTest {

    private static String deviceText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_device_id)).getText().toString();
    }

    @Test
    public void bindsTheSpeakerFoundByBluetooth() throws Exception {
        LocalServer server = server();
        // The main screen is built before the binding, so the last assertion shows that an already
        // open screen picks up the new device.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Clearing the speaker's ID first is what makes its answer to the first ID request an
        // error.
        BluetoothClient.getInstance().setSpeakerDeviceId(null);
        RecDeviceActivity rec = Robolectric.buildActivity(RecDeviceActivity.class).setup().get();

        // a device without a name is passed over
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:54");
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Only this device has a name, so it is the one the page connects to.
        shadowOf(speaker).setName("BT-WIFI888-A1");
        List<byte[]> received = BluetoothClient.getInstance().getReceived();
        // received collects what the page sends to the speaker; counting from here isolates the
        // requests made for this device.
        int before = received.size();
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        // the speaker answers the first ID request with an error; the page asks again
        waitFor("the first ID request", () -> received.size() > before);
        // The ID is set only after the first request has arrived, so the page must ask again to
        // get it.
        BluetoothClient.getInstance().setSpeakerDeviceId("SPK_860000000000002");
        waitFor("the device ID", rec::isFinishing);
        // RecDeviceActivity hands over to the login page with type 1 and the device ID it read.
        Intent login = started(LoginActivity.class);
        assertEquals(1, login.getIntExtra("type", 0));
        assertEquals("SPK_860000000000002", login.getStringExtra("device_no"));

        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) page.findViewById(R.id.et_mobile)).setText("13900000002");
        page.findViewById(R.id.btn_confirm).performClick();
        waitFor("the binding", page::isFinishing);
        // The server records each request as its path and parameters, so this proves the exact
        // pair that was sent.
        assertTrue(server.requests.contains("/api/device/bind {mobile=13900000002, device_no=SPK_860000000000002}"));
        // The device table must point at the same user ID that the user table gives for the
        // number.
        assertEquals(server.users.get("13900000002"), server.devices.get("SPK_860000000000002"));
        assertEquals("设备ID:SPK_860000000000002", deviceText(main));
    }

    @Test
    public void badMobileNumberSendsNothing() throws Exception {
        LocalServer server = server();
        Intent intent = new Intent(context(), LoginActivity.class).putExtra("type", 1).putExtra("device_no", "SPK_1");
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        int before = server.requests.size();
        ((EditText) page.findViewById(R.id.et_mobile)).setText("2390000000");
        page.findViewById(R.id.btn_confirm).performClick();
        ((EditText) page.findViewById(R.id.et_mobile)).setText("");
        page.findViewById(R.id.btn_confirm).performClick();
        // The toasts are counted rather than read, because both refusals have to show.
        waitFor("the toasts", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(before, server.requests.size());
        assertFalse(page.isFinishing());
    }

    @Test
    public void unbindReturnsTheMainScreenToUnbound() throws Exception {
        LocalServer server = server();
        // bind goes through the same login page, so this test starts from a real bound state.
        bind("SPK_860000000000003", "13700000003");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("设备ID:SPK_860000000000003", deviceText(main));

        // Type 2 is the login page's unbinding mode, and it has no device_no extra.
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context(), LoginActivity.class).putExtra("type", 2)).setup().get();
        ((EditText) page.findViewById(R.id.et_mobile)).setText("13700000003");
        page.findViewById(R.id.btn_confirm).performClick();
        waitFor("the unbinding", page::isFinishing);
        assertNull(server.devices.get("SPK_860000000000003"));
        // The already open main screen drops back to the bare label.
        assertEquals("设备ID", deviceText(main));
    }

    @Test
    public void unbindOfAnotherUsersDeviceIsRefusedAndKeepsThePage() throws Exception {
        bind("SPK_860000000000004", "13700000004");
        LoginActivity page = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context(), LoginActivity.class).putExtra("type", 2)).setup().get();
        ((EditText) page.findViewById(R.id.et_mobile)).setText("13700000005");
        page.findViewById(R.id.btn_confirm).performClick();
        waitFor("the refusal", () -> "该设备未绑定到此用户".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isFinishing());
        assertNotNull(server().devices.get("SPK_860000000000004"));
    }
}
