/*
 * Builds the SmartConfig payload in the constructor alone: it optionally AES-encrypts password and
 * SSID, joins them, pads them to an even length and puts the four-byte head in front. The sender
 * reads info, DataPackageSum and randomNum afterwards.
 */
package com.lanbelix.smartconfig;

import android.net.wifi.WifiManager;

import java.nio.charset.StandardCharsets;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.lanbelix.smartconfig.Protocol.CRC8;

/**
 * The SmartConfig payload. Head: [flag bit 0x80 | password length, SSID length, randomNum, check byte
 * (CRC8 of the data)]; then the Wi-Fi password and the SSID, padded to whole pairs. Under flag "1"
 * both are AES-encrypted with the 16-character key, and the lengths are those of the encrypted data.
 */
public class Information {
	public byte[] info;
	public int DataPackageSum;
	// echoed back by the speaker when it is done; 1..127 so that it compares equal as a signed byte
	public Integer randomNum;

	public Information(WifiManager wifiManager, String password, String ssid, String key, String flag, int type) throws Exception {
		// A null password becomes zero bytes; the SSID must not be null.
		byte[] pass = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8);
		byte[] name = ssid.getBytes(StandardCharsets.UTF_8);
		boolean encrypted = "1".equals(flag);
		if (encrypted) {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			pass = cipher.doFinal(pass);
			name = cipher.doFinal(name);
		}
		randomNum = 1 + new Random().nextInt(127);
		int dataLength = pass.length + name.length;
		// 5 password bytes and 8 SSID bytes make 13, padded with one zero byte to 14.
		byte[] data = new byte[dataLength + dataLength % 2];
		System.arraycopy(pass, 0, data, 0, pass.length);
		System.arraycopy(name, 0, data, pass.length, name.length);

		info = new byte[4 + data.length];
		// With encryption, a 16-byte password gives 0x80 | 16 = 0x90; the length shares this byte
		// with the flag.
		info[0] = (byte) ((encrypted ? 0x80 : 0) | pass.length);
		info[1] = (byte) name.length;
		info[2] = (byte) randomNum.intValue();
		info[3] = CRC8.CRC8(data);
		System.arraycopy(data, 0, info, 4, data.length);
		// For the 14 bytes above this gives 4 + 7 = 11.
		DataPackageSum = 4 + data.length / 2;
	}
}
