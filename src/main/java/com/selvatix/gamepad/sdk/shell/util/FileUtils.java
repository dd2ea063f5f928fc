/*
 * Static file helpers for hashing, deleting and stream handling. MD5 hashing memory-maps the whole
 * file and hex-encodes the digest through the private hex helpers. Recursive deletion walks the
 * tree depth-first and sends each plain file through renameAndDelete. Stream helpers create
 * missing parent directories, or copy one stream into another and then close both.
 */
package com.selvatix.gamepad.sdk.shell.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public class FileUtils {

	protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Returns a lowercase hex string, or null after printing the stack trace on any failure; the
	 * input stream is closed in every case.
	 */
	public static String getFileMd5(File file) {
		FileInputStream in=null;
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			ByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length()); 
			digester.update(byteBuffer);
			return toHexString(digester.digest());
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Children are removed before the final delete, because File.delete only removes a directory
	 * once it is empty.
	 */
	public static void deleteRecursively(String rootPath) {
		File rootFile = new File(rootPath);
		if (rootFile.isDirectory()) {
			String[] filePaths = rootFile.list();
			for (String subFilePath : filePaths) {
				deleteRecursively(rootPath + "/" + subFilePath);
			}
		} else {
			// The file is renamed before deletion, so the delete below on the old path only
			// matters for directories.
			FileUtils.renameAndDelete(rootFile);
		}
		rootFile.delete();
	}
	
	/**
	 * Missing parent directories are created first, so writing to a fresh nested path does not
	 * fail on the parent.
	 */
	public static FileOutputStream openOutputStream(File file) throws FileNotFoundException {
		File parent = file.getParentFile();
		if(!parent.exists())
			parent.mkdirs();
		
		return new FileOutputStream(file);
	}
	
	public static FileOutputStream openOutputStream(String filePath) throws FileNotFoundException{
		return openOutputStream(new File(filePath));
	}

	private static String toHexString(byte[] digest) {
		return toHexString(digest, 0, digest.length);
	}

	private static String toHexString(byte[] digest, int offset, int length) {
		StringBuffer sb = new StringBuffer(length * 2);
		int limit = offset + length;
		for (int i = offset; i < limit; i++) {
			appendHexByte(digest[i], sb);
		}
		return sb.toString();
	}

	private static void appendHexByte(byte b, StringBuffer sb) {
		// Masking with 0xf0 before the shift keeps negative bytes in 0..15; for example 0xA7 gives
		// 'a' then '7'.
		char digit1 = hexDigits[(b & 0xf0) >> 4];
		char digit2 = hexDigits[b & 0xf];
		sb.append(digit1);
		sb.append(digit2);
	}

	/**
	 * Both streams are closed afterwards, so callers must not reuse them; any read or write
	 * failure is rethrown wrapped in a RuntimeException.
	 */
	public static void copyStream(InputStream input, OutputStream output) {
		try {
			byte buffer[] = new byte[1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean renameAndDelete(File file) {
		// The current time in milliseconds is appended to the full path, so "/x/a.txt" becomes
		// something like "/x/a.txt12345".
		String renamePath = file.getAbsolutePath() + System.currentTimeMillis();
		File renameFile = new File(renamePath);
		file.renameTo(renameFile);
		// If the rename failed, the renamed path does not exist and this returns false.
		return renameFile.delete();
	}

}
