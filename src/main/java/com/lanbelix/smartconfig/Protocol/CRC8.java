/*
 * Gives the one-byte check that Information puts in its head; empty data gives 0.
 */
package com.lanbelix.smartconfig.Protocol;

public class CRC8 {
	// CRC-8/MAXIM: polynomial 0x31, reflected (0x8C), initial value 0
	public static byte CRC8(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
			}
		}
		return (byte) crc;
	}
}
