/*
 * Decodes frames made of an XOR-masked payload followed by two check bytes. Each chunk read from
 * the input is decoded as its own frame, and the unmasked payload is written to the output stream.
 * Both streams are closed at the end.
 */
package com.selvatix.gamepad.sdk.shell.util;

import java.io.OutputStream;
import java.io.IOException;
import java.io.InputStream;

public class XorCodec {
	// eight key entries; the first two also mask the two trailing check bytes
	public static final int[] xorKey = new int[] { 0x00, 0x00, 0x00, 0x00, 0,
			0, 0, 0 };

	public static void decodeStream(InputStream is, OutputStream fos) {
		try {
			// A full read of 1026 bytes yields at most 1024 payload bytes, because the last two
			// bytes are check bytes.
			byte[] buffer = new byte[1026];
			int count = -1;
			while ((count = is.read(buffer)) != -1) {
				byte[] output = decodePayload(buffer, 0, count);
				fos.write(output, 0, output.length);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static byte[] decodePayload(byte[] bytes, int start, int count) {
		// count is used as an end index. For example, start 0 and count 10 give 8 payload bytes at
		// 0..7, with the check bytes at 8 and 9.
		if (start < 0 || count - start < 2 || bytes == null)
			return null;
		int keyCount = xorKey.length;
		int fileLen = count - 2 - start;
		byte[] buffer = null;
		try {
			buffer = new byte[fileLen];
		} catch (Exception e) {
			return null;
		}
		byte check = 0;
		for (int i = 0; i < fileLen; ++i) {
			// The key index restarts at the payload start and cycles through all eight entries;
			// check accumulates the XOR of every decoded byte.
			buffer[i] = (byte) ((bytes[i + start] ^ xorKey[i % keyCount]));
			check ^= buffer[i];
		}
		// Both stored check bytes must equal check XORed with the first and second key entries.
		// Any mismatch discards the payload and returns null.
		if (bytes[fileLen + start] != (byte) (((xorKey[0] ^ check) & 0xff))
				|| bytes[fileLen + 1 + start] != (byte) (((xorKey[1] ^ check) & 0xff))) {
			buffer = null;
		}
		return buffer;
	}

}
