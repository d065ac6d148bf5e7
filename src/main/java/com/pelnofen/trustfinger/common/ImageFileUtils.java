/*
 * Static helpers for raw bytes and images: hex text, little-endian 16-bit values, XOR checksums,
 * concatenation, whole-stream and whole-file I/O, and conversion of raw RGB or 8-bit gray frames
 * into ARGB_8888 Bitmaps. The decode*Stream methods read the entire stream through readStream. The
 * matching *ToBitmap method then widens every pixel to four bytes and copies them into a new
 * Bitmap. No state is kept between calls.
 */
package com.pelnofen.trustfinger.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ImageFileUtils {

	public ImageFileUtils() {
	}

	/**
	 * Each byte is masked to 0–255 and written as two uppercase hex digits, so {0x0A, 0xFF} gives
	 * "0AFF" and an empty array gives an empty string.
	 */
	public static String toHexString(byte[] b) {
		String a = "";
		String temp;
		for (int i = 0; i < b.length; i++) {
			temp = Integer.toHexString(b[i] & 0xFF);
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			a = (new StringBuilder()).append(a).append(temp.toUpperCase()).toString();
		}

		return a;
	}

	/**
	 * Any array that is not exactly two bytes long yields 0. For {0x34, 0x12} the result is 0x34 +
	 * 0x1200 = 4660, and for {0x34, 0xFF} it is 52 − 256 = −204.
	 */
	public static int bytesToShort(byte[] data) {
		if (data == null || data.length != 2) {
			return 0;
		}

		// Little-endian, the high byte keeps its sign
		return (data[0] & 0xff) + (data[1] << 8);
	}

	/**
	 * A length of 0 gives 0, and {0x01, 0x02, 0x03} gives 0x01 ^ 0x02 = 0x03, then 0x03 ^ 0x03 =
	 * 0.
	 */
	public static byte xorChecksum(byte[] data, int start, int length) {
		byte checksum = 0;
		for (int i = 0; i < length; i++) {
			checksum = (byte) (checksum ^ data[start + i]);
		}

		return checksum;
	}

	public static Bitmap decodeRgbStream(InputStream inputStream, int width, int height) {
		byte[] data = readStream(inputStream);
		return rgbToBitmap(data, width, height);
	}

	/**
	 * Each three-byte group is copied into a four-byte slot followed by 0xFF, so 2×1 pixels from 6
	 * input bytes fill the first 8 of 24 buffer bytes. copyPixelsFromBuffer throws when fewer than
	 * width × height × 4 bytes are available.
	 */
	public static Bitmap rgbToBitmap(byte[] data, int width, int height) {
		byte[] tmpBuf = new byte[(data.length << 2)];
		for (int i = 0; i < (data.length / 3); i++) {
			tmpBuf[(i << 2)] = data[(i * 3)];
			tmpBuf[(i << 2) + 1] = data[(i * 3 + 1)];
			tmpBuf[(i << 2) + 2] = data[(i * 3 + 2)];
			tmpBuf[(i << 2) + 3] = (byte) 0xff;
		}
		ByteBuffer buf = ByteBuffer.wrap(tmpBuf);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);
		return bmp;
	}

	public static Bitmap decodeGrayStream(InputStream inputStream, int width, int height) {
		byte[] data = readStream(inputStream);
		return grayToBitmap(data, width, height);
	}

	/**
	 * Each gray byte fills the first three bytes of its slot and the fourth byte is 0xFF, so 0x80
	 * becomes 80 80 80 FF.
	 */
	public static Bitmap grayToBitmap(byte[] data, int width, int height) {
		byte[] tmpBuf = new byte[(data.length << 2)];
		for (int i = 0; i < data.length; i++) {
			tmpBuf[(i << 2)] = data[i];
			tmpBuf[(i << 2) + 1] = data[i];
			tmpBuf[(i << 2) + 2] = data[i];
			tmpBuf[(i << 2) + 3] = (byte) 0xff;
		}
		ByteBuffer buf = ByteBuffer.wrap(tmpBuf);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);
		return bmp;
	}

	/**
	 * The buffer size comes from available() on the open stream. A missing file, or any exception,
	 * leaves the result null.
	 */
	public static byte[] readFileBytes(String pathName) {
		byte[] buffer = null;
		try {
			File file = new File(pathName);
			if (file.exists()) {
				try (FileInputStream fin = new FileInputStream(file)) {
					int length = fin.available();
					buffer = new byte[length];
					fin.read(buffer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer;
	}

	public static byte[] concatBytes(byte[] a, byte[] b) {
		byte[] temp = new byte[a.length + b.length];
		for (int i = 0; i < a.length; i++) {
			temp[i] = a[i];
		}

		for (int i = 0; i < b.length; i++) {
			temp[a.length + i] = b[i];
		}

		return temp;
	}

	/**
	 * Lengths are summed first so that one array is allocated, then the inputs are copied in
	 * argument order. A null element throws NullPointerException.
	 */
	public static byte[] concatAllBytes(byte[]... params) {
		int totalLength = 0;
		for (int i = 0; i < params.length; i++) {
			totalLength += params[i].length;
		}

		byte[] result = new byte[totalLength];
		int lastLength = 0;
		for (int i = 0; i < params.length; i++) {
			int eachLength = params[i].length;
			if (eachLength != 0) {
				System.arraycopy(params[i], 0, result, lastLength,
						eachLength);
				lastLength += eachLength;
			}
		}

		return result;
	}

	/**
	 * Reads 1024-byte chunks until read returns −1 and does not close the stream. An IOException
	 * gives an empty array rather than null.
	 */
	public static byte[] readStream(InputStream inputStream) {
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}

			return outputStream.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * The JPEG is written at quality 100 over any existing content. IOExceptions from creating or
	 * writing the file are printed, not rethrown.
	 */
	public static void saveBitmapAsJpeg(String path, Bitmap bitmap) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Here IOExceptions reach the caller, and existing content is replaced because the stream is
	 * opened without append.
	 */
	public static void writeBytesToFile(String fileName, byte[] data)
			throws IOException {
		File file = new File(fileName);
		if (!file.exists()) {
			file.createNewFile();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
