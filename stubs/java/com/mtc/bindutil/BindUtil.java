/*
 * Replacement for the speaker's LAN discovery library (com.mtc.bindutil), which no package
 * registry here serves. startBind listens on the LAN for the UDP announcement that a speaker sends
 * once it has joined the network; the datagram's text is its device number.
 */
package com.mtc.bindutil;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BindUtil {
    /** The UDP port a speaker announces itself on. */
    public static final int ANNOUNCE_PORT = 8901;

    public interface Listener {
        void onDetectedDevice(String ip, String deviceNo);
    }

    private final Listener listener;
    private volatile DatagramSocket socket;

    public BindUtil(Context context, Listener listener) {
        this.listener = listener;
    }

    public synchronized void startBind() {
        stopBind();
        try {
            DatagramSocket listening = new DatagramSocket(null);
            listening.setReuseAddress(true);
            listening.bind(new InetSocketAddress(ANNOUNCE_PORT));
            socket = listening;
            new Thread(() -> listen(listening), "BindUtil").start();
        } catch (IOException e) {
            Log.e("BindUtil", "cannot listen for speakers", e);
        }
    }

    public synchronized void stopBind() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void listen(DatagramSocket listening) {
        byte[] buffer = new byte[256];
        while (!listening.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                listening.receive(packet);
            } catch (IOException e) {
                return;
            }
            String deviceNo = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
            if (!deviceNo.isEmpty()) {
                listener.onDetectedDevice(packet.getAddress().getHostAddress(), deviceNo);
            }
        }
    }
}
