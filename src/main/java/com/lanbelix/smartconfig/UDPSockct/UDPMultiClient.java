/*
 * Sends SmartConfig datagrams to multicast groups on port 8902 and pauses txInterval milliseconds
 * after each. The socket is opened once in the constructor; txInterval is volatile, so another
 * thread may change the pace while sending goes on.
 */
package com.lanbelix.smartconfig.UDPSockct;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class UDPMultiClient {
	public static final int PORT = 8902;
	private MulticastSocket socket;
	private volatile int txInterval = 5;

	public UDPMultiClient(Context context) {
		try {
			socket = new MulticastSocket();
			// The setting "smartconfig.interface" keeps the groups on one interface of this machine
			// (time to live 0), for runs away from a speaker's network.
			String local = System.getProperty("smartconfig.interface");
			if (local != null) {
				socket.setNetworkInterface(NetworkInterface.getByName(local));
				socket.setTimeToLive(0);
			}
		} catch (Exception e) {
			// The failure is only logged and socket stays null, so every later send logs an error
			// instead of throwing.
			Log.e("UDPMultiClient", "cannot open the multicast socket", e);
		}
	}

	public void setTxInterval(int interval) {
		txInterval = interval;
	}

	// sends one datagram to the group, then waits the interval
	public void send(byte[] data, String groupAddress) {
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(groupAddress), PORT));
		} catch (Exception e) {
			Log.e("UDPMultiClient", "send to " + groupAddress + " failed: " + e);
		}
		// The pause follows failed sends too; an interrupt ends it and stays set for the caller.
		try {
			Thread.sleep(txInterval);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
