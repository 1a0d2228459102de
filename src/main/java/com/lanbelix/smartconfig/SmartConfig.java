/*
 * Runs a multicast-based network configuration broadcast. start builds an Information record from
 * the network name, BSSID and password, then launches three worker threads that share the volatile
 * running flag. The sender encodes the record's bytes as 239.x.y.z multicast addresses and keeps
 * sending one-byte datagrams to them. The receiver waits for replies whose first byte equals the
 * record's random number. The manager slows the send interval after three seconds. init must run
 * before start, and stop clears the flag and interrupts the threads.
 */
package com.lanbelix.smartconfig;

import android.content.Context;
import android.util.Log;

import java.net.DatagramPacket;

import com.lanbelix.smartconfig.Protocol.CRC8;
import com.lanbelix.smartconfig.UDPSockct.UDPMultiClient;
import com.lanbelix.smartconfig.UDPSockct.UDPMultiServer;

public class SmartConfig {
	Information info;
	WifiAdmin wifiAdmin;
	
	private Thread client;
	private Thread server;
	private Thread manager;
	private Thread clientbk,serverbk,managerbk;
	
	private UDPMultiClient udpClient;
	private UDPMultiServer udpMultiServer;
	
	Listener mListener;
	/**
	 * Shared stop flag: it is 1 while a run is active, each worker loop checks it, and the
	 * receiver sets it to 0 on success.
	 */
	volatile int running = 0;
	private long current;
	/**
	 * Send interval given to the UDP client at the start of the send loop; the manager later
	 * replaces it with 100.
	 */
	int interval = 5;
	
	// initial
	public void init(Context context, Listener listener) {
		mListener = listener;
		wifiAdmin = new WifiAdmin(context);
		wifiAdmin.openWifi();
		udpClient = new UDPMultiClient(context);
		udpMultiServer = new UDPMultiServer(context);
		
		clientbk = new Thread(new Runnable() {
			public void run() {
				// Three bytes per package, so DataPackageSum must equal the number of packages the
				// loop below builds; e.g. 10 info bytes give 4 single-byte packages plus 3
				// two-byte ones, 7 in all.
				byte[] uDataPackageK = new byte[3 * (info.DataPackageSum)];
				int uDataPackageLength = 0;
				Log.e("info.DataPackageSum = ", ""+info.DataPackageSum);
				Log.e("info.length", ""+info.info.length);
				// each package: sequence number followed by two data bytes (first four carry one byte plus CRC8)
				for (int i = 0, j = 0; i < info.info.length; ) {
					if (i < 4) {
						uDataPackageK[uDataPackageLength] = (byte)(j + 1);
						uDataPackageK[uDataPackageLength + 1] = (byte)(info.info[i] & 0xFF);
						byte[] data = {(byte)(info.info[i] & 0xFF)};
						uDataPackageK[uDataPackageLength + 2] = CRC8.CRC8(data);
						i++;
					} else {
						uDataPackageK[uDataPackageLength] = (byte)(j + 1);
						uDataPackageK[uDataPackageLength + 1] = (byte)(info.info[i] & 0xFF);
						uDataPackageK[uDataPackageLength + 2] = (byte)(info.info[i+1] & 0xFF);
						i = i + 2;
					}
						
					++j;
					uDataPackageLength += 3;
				}
				String[] strAddress = new String[3];
				String uDataPackageKIPAddress[] = new String[info.DataPackageSum];
				// K8KIP = 239.different number1.different number2.different number3
				for (int i = 0; i < uDataPackageK.length / 3; i++) {
					// Runs once per i, copying the triple at i*3 into the last three octets; e.g.
					// sequence 5 with bytes 0x41 and 0x42 gives 239.5.65.66.
					for (int i2 = i*3; i2 < i*3+3; i2 = i2+3) {
						strAddress[0] = String.valueOf(uDataPackageK[i2] & 0xFF);
						strAddress[1] = String.valueOf(uDataPackageK[i2 + 1] & 0xFF);
						strAddress[2] = String.valueOf(uDataPackageK[i2 + 2] & 0xFF);
					}
					uDataPackageKIPAddress[i] = "239." + strAddress[0] + "." + strAddress[1] + "." + strAddress[2];
				}
				udpClient.setTxInterval(interval);
				while (running == 1) {
					byte[] txBuffer = new byte[1];
					// The first four addresses, which carry the CRC-checked single bytes, are sent
					// three times per round before the rest.
					for (int j = 0; j < 3 && running == 1; j++) {
						for (int i = 0; i < 4; i++) {
							udpClient.send(txBuffer, uDataPackageKIPAddress[i]);
						}
					}
					for (int i = 4; i < info.DataPackageSum && running == 1; i++) {
						udpClient.send(txBuffer, uDataPackageKIPAddress[i]);
						// Address 0 is resent after indices 5, 10, 15 and so on, so the first
						// package recurs through the stream.
						if (i % 5 == 0) {
							udpClient.send(txBuffer, uDataPackageKIPAddress[0]);
						}
					}
				}
			}
		});
		
		serverbk = new Thread(new Runnable() {
			public void run() {
				Log.e("devlog", "what wrong with acquirelock");
				udpMultiServer.acquirelock();
				int acci = 0;
				while (running == 1) {
					Log.e("devlog","start to receive");
					DatagramPacket packet = udpMultiServer.receive();
					byte[] recived = packet.getData();
					Log.e("smartconfig", "recived: "+Integer.toHexString(recived[0])+", rnadomNum: "+Integer.toHexString(info.randomNum.intValue()));
					// The count is compared before it is incremented, so completion fires on the
					// sixth matching reply.
					if (recived[0] == info.randomNum.intValue()) {
						// stop once enough acknowledgements have arrived
						if (acci++ == 5) {
							running = 0;
							System.currentTimeMillis();
							if (mListener != null)
								mListener.onComplete();
							break;
						}
					}
				}
				// Reached after success or once another thread clears running; releases the lock
				// taken above.
				udpMultiServer.releaselock();
			}
		});
		
		managerbk = new Thread(new Runnable() {
			long now;
			public void run() {
				while (running == 1) {
					now = System.currentTimeMillis();
					// Busy-waits until three seconds after start recorded current, then raises the
					// client interval to 100 and exits.
					if (now - current >= 3000)
					{
						udpClient.setTxInterval(100);
						break;
					}
				}
			}
		});
	}
	
	// start a smartconfig

	public int start(String ssid, String bssid, String password, int type) {
		// A null or empty password is encoded with flag "0". Any other password must be exactly 16
		// characters and uses flag "1"; otherwise -1 is returned and nothing starts.
		if (password == null || password.length() == 0) {
			try {
				Log.e("devlog", "start to information");
				info = new Information(wifiAdmin.getWifiManager(), bssid, ssid, password, "0", type);
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		} else {
			if (password.length() != 16) {
				return -1;
			} else {
				try {
					info = new Information(wifiAdmin.getWifiManager(), bssid, ssid, password, "1", type);
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}
		}
		// Must be set before the threads start, because the manager measures its three-second
		// window from it.
		current = System.currentTimeMillis();
		running = 1;
		start();
		return 0;
	}

	/**
	 * Clears running first so the worker loops exit at their next check, then interrupts the
	 * threads.
	 */
	public void stop() {
		running = 0;
		end();
	}

	// smartconfig help function
	private void start() {
		// Interrupts any previous run's threads first. New Thread objects are built each time
		// because a thread can't be started twice; clientbk, serverbk and managerbk only supply
		// the run bodies.
		end();
		
		// These threads run the work made in init, so init must run before start.
		client = new Thread(clientbk);
		server = new Thread(serverbk);
		manager = new Thread(managerbk);
		
		client.start();
		server.start();
		manager.start();
	}
	
	private void end() {
		if (client != null) {
			client.interrupt();
		}
		if (server != null) {
			server.interrupt();
		}
		if (manager != null) {
			manager.interrupt();
		}
		client = null;
		server = null;
		manager = null;
	}
	
	public interface Listener {
        public void onComplete();
    }
}
