package com.zalleto.thinkark.audiohelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.jieli.aimate.bluetooth.BluetoothClient;
import com.lanbelix.smartconfig.Information;
import com.lanbelix.smartconfig.Protocol.CRC8;
import com.lanbelix.smartconfig.SmartConfig;
import com.lanbelix.smartconfig.UDPSockct.UDPMultiClient;
import com.lanbelix.smartconfig.UDPSockct.UDPMultiServer;
import com.mtc.bindutil.BindUtil;
import com.zalleto.thinkark.audiohelper.ui.AirKissActivity;
import com.zalleto.thinkark.audiohelper.ui.BtBleActivity;
import com.zalleto.thinkark.audiohelper.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WifiTest extends AppTest {

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Records what SmartConfig sends instead of sending it. */
    static class RecordingClient extends UDPMultiClient {
        final List<String> groups = Collections.synchronizedList(new ArrayList<>());
        final List<Integer> intervals = Collections.synchronizedList(new ArrayList<>());

        RecordingClient() {
            super(context());
        }

        @Override
        public void setTxInterval(int interval) {
            intervals.add(interval);
        }

        @Override
        public void send(byte[] data, String groupAddress) {
            groups.add(groupAddress);
        }
    }

    private static void send(int port, byte[] data) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** Plays the speaker: replies with randomNum until SmartConfig completes, then announces itself. */
    private static void speakerJoins(SmartConfig config, String deviceNo) throws Exception {
        Information info = (Information) field(config, "info");
        long end = System.currentTimeMillis() + 10000;
        while ((int) field(config, "running") == 1 && System.currentTimeMillis() < end) {
            send(UDPMultiServer.REPLY_PORT, new byte[] {(byte) info.randomNum.intValue()});
            Thread.sleep(30);
        }
        assertEquals(0, (int) field(config, "running"));
        send(BindUtil.ANNOUNCE_PORT, deviceNo.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void smartConfigEncodesHeadAndPairsIntoGroupAddresses() throws Exception {
        assertEquals((byte) 0xA1, CRC8.CRC8("123456789".getBytes(StandardCharsets.US_ASCII)));
        Information info = new Information(null, "12345678", "Home", null, "0", 2412);
        assertEquals(4 + 6, info.DataPackageSum);
        assertEquals(8, info.info[0]);
        assertEquals(4, info.info[1]);
        assertEquals(info.randomNum.intValue(), info.info[2]);
        assertEquals("12345678Home", new String(info.info, 4, 12, StandardCharsets.US_ASCII));
        assertEquals(CRC8.CRC8("12345678Home".getBytes(StandardCharsets.US_ASCII)), info.info[3]);

        Information encrypted = new Information(null, "12345678", "Home", "0123456789abcdef", "1", 2412);
        assertEquals(0x80 | 16, encrypted.info[0] & 0xFF);
        assertEquals(16, encrypted.info[1]);

        SmartConfig config = new SmartConfig();
        config.init(context(), null);
        RecordingClient client = new RecordingClient();
        Field udpClient = SmartConfig.class.getDeclaredField("udpClient");
        udpClient.setAccessible(true);
        udpClient.set(config, client);
        config.start("Home", "12345678", null, 2412);
        info = (Information) field(config, "info");
        long end = System.currentTimeMillis() + 5000;
        while (client.groups.size() < 4 * 3 + 6 && System.currentTimeMillis() < end) Thread.sleep(10);
        Thread.sleep(200);
        List<Integer> intervals = new ArrayList<>(client.intervals);
        config.stop();

        List<String> sent = new ArrayList<>(client.groups.subList(0, 4 * 3 + 6));
        for (int i = 0; i < 4; i++) {
            int b = info.info[i] & 0xFF;
            String head = "239." + (i + 1) + "." + b + "." + (CRC8.CRC8(new byte[] {(byte) b}) & 0xFF);
            assertEquals(head, sent.get(i));
            assertEquals(head, sent.get(i + 8));
        }
        // pairs 5.. follow; after index 5 the first head address is sent again
        assertEquals("239.5.49.50", sent.get(12));
        assertEquals("239.6.51.52", sent.get(13));
        assertEquals(sent.get(0), sent.get(14));
        assertEquals("239.7.53.54", sent.get(15));
        // the first 3 seconds run at the fast 5 ms interval
        assertEquals(List.of(5), intervals);
    }

    @Test
    public void smartConfigStopsBeforeAStartRefusesABadKeyAndStartsAgainAfterAStop() throws Exception {
        SmartConfig config = new SmartConfig();
        config.init(context(), null);
        config.stop();
        assertEquals(-1, config.start("Home", "12345678", "short", 2412));
        config.stop();
        // 16 characters, but not a 16-byte AES key
        assertEquals(-1, config.start("Home", "12345678", "密钥密钥密钥密钥密钥密钥密钥密钥", 2412));
        assertNull(field(config, "info"));
        assertEquals(0, config.start("Home", "12345678", null, 2412));
        config.stop();
        assertEquals(0, config.start("Home", "12345678", null, 2412));
        config.stop();
    }

    @Test
    public void anSsidNotYetReadableIsLeftToTheUser() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (Class<? extends Activity> page : List.of(AirKissActivity.class, BtBleActivity.class)) {
            EditText ssid = Robolectric.buildActivity(page).setup().get().findViewById(R.id.ssidEditText);
            assertTrue(ssid.isEnabled());
            assertEquals("", ssid.getText().toString());
        }
    }

    @Test
    public void airKissWithoutPasswordStartsNothing() {
        AirKissActivity page = Robolectric.buildActivity(AirKissActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.ssidEditText)).setText("Home");
        page.findViewById(R.id.connectButton).performClick();
        assertEquals("请输入wifi密码", ShadowToast.getTextOfLatestToast());
        assertNull(page.getConfig());
    }

    @Test
    public void airKissEndsInLoginWithTheAnnouncedDevice() throws Exception {
        AirKissActivity page = Robolectric.buildActivity(AirKissActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.ssidEditText)).setText("Home");
        ((EditText) page.findViewById(R.id.passwordEditText)).setText("12345678");
        page.findViewById(R.id.connectButton).performClick();
        speakerJoins(page.getConfig(), "SPK_860000000000005");
        waitFor("the announcement", page::isFinishing);
        Intent login = started(LoginActivity.class);
        assertEquals("SPK_860000000000005", login.getStringExtra("device_no"));
        assertEquals(1, login.getIntExtra("type", 0));
    }

    @Test
    public void btBleSendsTheWifiToTheConnectedSpeaker() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BtBleActivity page = Robolectric.buildActivity(BtBleActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.ssidEditText)).setText("Home");
        ((EditText) page.findViewById(R.id.passwordEditText)).setText("12345678");
        page.findViewById(R.id.connectButton).performClick();
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:65");
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(speaker).setName("BT-WIFI888-B2");
        context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        List<byte[]> received = BluetoothClient.getInstance().getReceived();
        int before = received.size();
        waitFor("the Wi-Fi command", () -> received.size() > before);
        assertEquals("\u0001Home&&12345678", new String(received.get(before), StandardCharsets.UTF_8));

        send(BindUtil.ANNOUNCE_PORT, "SPK_860000000000006".getBytes(StandardCharsets.UTF_8));
        waitFor("the announcement", page::isFinishing);
        assertEquals("SPK_860000000000006", started(LoginActivity.class).getStringExtra("device_no"));
    }
}
