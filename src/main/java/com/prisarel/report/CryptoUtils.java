package com.prisarel.report;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

/**
 * Hex digests plus the same two string decoders as PluginBootstrap, with its own constant and
 * string tables.
 */
public class CryptoUtils {

	private static int[] constants;
	private static String[] strings, fileParts;
	
	protected static String digestHex(@NonNull String algorithm, @NonNull String input) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algorithm);
			digest.reset();
			// getBytes() with no charset uses the platform default, so non-ASCII input can hash
			// differently on different servers.
			digest.update(input.getBytes());
			byte[] bytes = digest.digest();
			// The width is two hex characters per byte, so a 16-byte digest gives 32. Signum 1
			// makes BigInteger read the bytes as a positive number.
			return String.format(strings[constants[2]] + bytes.length * 2 + strings[constants[3]], new BigInteger(constants[1], bytes));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	// Reads the encrypted string parts embedded in the source file name.
	private static void initFileParts() {
		// The parts lie between the first "ä" and the last "ü", split on "ö". Without the last
		// marker there is no table, and the parts stay empty.
		final String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
		if (fileName.lastIndexOf("\u00fc") < 0) {
			fileParts = new String[12];
			return;
		}
		fileParts = fileName.substring(fileName.indexOf("\u00e4") + constants[1], fileName.lastIndexOf("\u00fc")).split("\u00f6");
	}
	
	private static void initIntConstants() {
		constants = new int[12];
		constants[0] = (0xea ^ 0xbc ^ (0xd9 ^ 0xa8)) & (0xbd ^ 0x98 ^ "  ".length() ^ -" ".length());
		constants[1] = " ".length();
		constants[2] = "  ".length();
		constants[3] = "   ".length();
		constants[4] = 0x7a ^ 0x12 ^ (0x48 ^ 0x24);
		constants[5] = 0x74 ^ 0x71;
		constants[6] = 0xdf ^ 0x98 ^ (0x81 ^ 0xc0);
		constants[7] = 0xc2 ^ 0x8e ^ (0x77 ^ 0x3c);
		constants[8] = 72 + 141 - 181 + 133 ^ 169 + 58 - 114 + 60;
		constants[9] = 0xbf ^ 0xb6;
		constants[10] = 0x7f ^ 0x75;
		constants[11] = 98 + 173 - 223 + 129 ^ 142 + 138 - 182 + 88;
	}
	
	static {
		// The constants must come first because both later steps index into them.
		initIntConstants();
		initFileParts();
		initEncryptedStrings();
	}
	
	private static void initEncryptedStrings() {
		// The array is sized by constants[4] and filled at indices 0 to 3.
		strings = new String[constants[4]];
		strings[constants[0]] = decryptString(fileParts[constants[0]], fileParts[constants[1]], fileParts[constants[2]]);
		strings[constants[1]] = decryptString(fileParts[constants[3]], fileParts[constants[4]], fileParts[constants[5]]);
		strings[constants[2]] = decryptString(fileParts[constants[6]], fileParts[constants[7]], fileParts[constants[8]]);
		strings[constants[3]] = decryptPadded(fileParts[constants[9]], fileParts[constants[10]], fileParts[constants[11]]);
		// fileParts is not usable after this point.
		fileParts = null;
	}
	
	/**
	 * Same steps as decryptConfigValue: it returns null on failure or a missing folder and decodes
	 * only the text after the first ':'.
	 */
	public static String decryptString(final String encrypted, final String passEnc, final Object key) {
		try {
			final File currentDirectory = new File("").getParentFile();
			final String md = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			final String c = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

			final SecretKeySpec skey = new SecretKeySpec(
					Arrays.copyOf(MessageDigest.getInstance(md).digest(String.valueOf(new StringBuilder().append(key).append(passEnc)).getBytes(StandardCharsets.UTF_8)), constants[8]), c);

			final File pluginsFolder = new File(currentDirectory, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
			final Cipher cipher = Cipher.getInstance(c);
			cipher.init(constants[2], skey);

			if (pluginsFolder.exists()) {
				return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.split("\\:")[constants[1]].getBytes(StandardCharsets.UTF_8))),
						StandardCharsets.UTF_8);
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String decryptPadded(final String enc, final String passEnc, final Object key) {
		try {
			final File currentDirectory = new File("").getParentFile();
			final String md = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			final String c = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)),
					StandardCharsets.UTF_8);

			final SecretKeySpec skey = new SecretKeySpec(MessageDigest.getInstance(md).digest(String.valueOf(new StringBuilder().append(key).append(passEnc)).getBytes(StandardCharsets.UTF_8)), c);

			final Cipher cipher = Cipher.getInstance(c);
			cipher.init(constants[2], skey);
			String encrypted = enc.split("\\:")[constants[1]];
			final File pluginsFolder = new File(currentDirectory, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
			final boolean aesKey = encrypted.startsWith("T");
			final int skipChars = Integer.parseInt(encrypted.substring(encrypted.length() - (aesKey ? constants[2] : constants[1])));
			if (pluginsFolder.exists()) {
				encrypted = encrypted.substring(skipChars);
				return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted
						.substring(constants[1], encrypted.length()
								- (aesKey ? constants[2] : constants[1]))
						.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
			} else {

				encrypted = encrypted.substring(skipChars) + ("   ".length() ^ constants[4]);
				return new String(cipher
						.doFinal(Base64.getDecoder().decode(encrypted.substring(constants[0], encrypted.length() - (aesKey ? constants[8] : constants[4])).getBytes(StandardCharsets.UTF_8))),
						StandardCharsets.UTF_8);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
