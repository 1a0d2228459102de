/*
 * Receives the speaker's replies on port 8900 under a Wi-Fi multicast lock. acquirelock comes
 * before the receive loop and releaselock after it; releaselock also closes the socket, so the
 * next receive binds a fresh one.
 */
package com.lanbelix.smartconfig.UDPSockct;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

public class UDPMultiServer {
	// the port the speaker sends its replies to
	public static final int REPLY_PORT = 8900;
	private final WifiManager.MulticastLock lock;
	private DatagramSocket socket;

	public UDPMultiServer(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		lock = wifiManager.createMulticastLock("smartconfig");
	}

	public void acquirelock() {
		lock.acquire();
	}

	public void releaselock() {
		if (lock.isHeld()) {
			lock.release();
		}
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}

	/**
	 * The next datagram from the speaker. When the thread is interrupted (stop) or the socket fails,
	 * it gives an empty one-byte packet, so that the caller's loop goes on and checks whether it runs.
	 */
	public DatagramPacket receive() {
		// Replies longer than 64 bytes are cut to 64.
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		try {
			if (socket == null) {
				// Bound on first use, with address reuse set before bind; the 200 ms timeout lets
				// the loop see an interrupt within that time.
				socket = new DatagramSocket(null);
				socket.setReuseAddress(true);
				socket.bind(new InetSocketAddress(REPLY_PORT));
				socket.setSoTimeout(200);
			}
			while (!Thread.currentThread().isInterrupted()) {
				try {
					socket.receive(packet);
					return packet;
				} catch (SocketTimeoutException e) {
					// wait on until a reply or a stop
				}
			}
		} catch (Exception e) {
			Log.e("UDPMultiServer", "receive failed: " + e);
		}
		// Also reached when the thread was already interrupted before receive began.
		return new DatagramPacket(new byte[1], 1);
	}
}
