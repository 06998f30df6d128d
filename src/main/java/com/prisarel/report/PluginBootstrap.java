package com.prisarel.report;

import com.prisarel.ncore.plugin.bukkit.enums.JarType;
import com.prisarel.ncore.plugin.bukkit.enums.ServerVersion;
import com.prisarel.ncore.plugin.bukkit.reflection.packets.ActionBarAPI;
import com.prisarel.ncore.plugin.bukkit.reflection.packets.ChatComponent;
import com.prisarel.ncore.plugin.bukkit.reflection.packets.TablistAPI;
import com.prisarel.ncore.plugin.bukkit.reflection.packets.TitleAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Forwards the plugin lifecycle calls to the wrapped plugin.
 */

final class PluginBootstrap implements PluginLoader {

	/**
	 * Every lifecycle call is forwarded to this wrapped plugin, and getHost hands the same
	 * instance to helpers such as MaterialLookup.
	 */
	private final BukkitLoader plugin;
	/**
	 * Both tables are filled once by the static initializer. fileParts is set to null as soon as
	 * the strings are built.
	 */
	private static String[] fileParts, strings;
	private static int[] constants;
	
	public PluginBootstrap(BukkitLoader plugin) {
		this.plugin = plugin;
	}

	@Override
	public void loadLibraries() {
		JarType.load();
		ServerVersion.load();
		TitleAPI.load();
		ActionBarAPI.load();
		TablistAPI.load();
		ChatComponent.load();
		// MaterialLookup loads last and is the only loader here that receives the wrapped plugin.
		MaterialLookup.load(getHost(this));
	}

	/**
	 * Checks the plugin description; on any mismatch the plugin is shut down and true is returned.
	 */
	@Override
	public boolean isEnabledFor(String expectedName) {
		// mismatch keeps its starting value unless a check fails. A failure sets it to
		// constants[1], and the mask on return turns that into true.
		int mismatch = constants[0];
		final PluginDescriptionFile description = plugin.getDescription();
		// Each check sends its own message, so one call can report several mismatches before a
		// single shutdown.
		if (!description.getName().equals(expectedName)) {
			plugin.sendMessage(String.valueOf(new StringBuilder().append(strings[constants[0]]).append(expectedName).append(strings[constants[1]]).append(plugin.getDescription().getName()).append(strings[constants[2]])));
			mismatch = constants[1];
		}
		if (!description.getAuthors().contains(strings[constants[3]])) {
			plugin.sendMessage(String.valueOf(new StringBuilder().append(strings[constants[4]]).append(expectedName).append(strings[constants[5]])));
			mismatch = constants[1];
		}
		
		// A missing website is accepted. Only a website that is present and different counts as a
		// mismatch.
		if (description.getWebsite() != null && !description.getWebsite().equals(strings[constants[6]])) {
			plugin.sendMessage(String.valueOf(new StringBuilder().append(strings[constants[7]]).append(expectedName).append(strings[constants[8]]).append(description.getWebsite()).append(strings[constants[9]])));
			mismatch = constants[1];
		}
		
		// Shutdown happens once, after every check has run, not inside each branch.
		if (mismatch != 0) {
			plugin.shutdownPlugin();
		}
		
		return (mismatch & constants[1]) != 0;
	}

	@Override
	public StorageBridge getConfigAdapter() {
		// Each call builds a new adapter.
		return new ConfigAdapter(this);
	}

	@Override
	public ReportService getSharedServer() {
		return new SendReport(plugin.getServer());
	}
	
	@Override
	public void preloadPlugin() {
		plugin.preloadPlugin();
	}

	@Override
	public void loadPlugin() {
		plugin.loadPlugin();
	}

	@Override
	public void enablePlugin() {
		plugin.enablePlugin();
	}

	@Override
	public void disablePlugin() {
		plugin.disablePlugin();
	}

	static BukkitLoader getHost(PluginBootstrap bootstrap) {
		return bootstrap.plugin;
	}
	
	private static void initEncryptedStrings() {
		// The array length comes from constants[10]. Every index assigned below must stay under
		// it.
		strings = new String[constants[10]];
		strings[constants[0]] = decryptConfigValue(fileParts[constants[0]], fileParts[constants[1]], fileParts[constants[2]]);
		strings[constants[1]] = decryptConfigValue(fileParts[constants[3]], fileParts[constants[4]], fileParts[constants[5]]);
		strings[constants[2]] = decryptConfigValue(fileParts[constants[6]], fileParts[constants[7]], fileParts[constants[8]]);
		strings[constants[3]] = decryptConfigValue(fileParts[constants[9]], fileParts[constants[10]], fileParts[constants[11]]);
		strings[constants[4]] = decryptConfigValue(fileParts[constants[12]], fileParts[constants[13]], fileParts[constants[14]]);
		strings[constants[5]] = decryptObfuscated(fileParts[constants[15]], fileParts[constants[16]], "MDNmODBudWxsMDNmODA=");
		strings[constants[6]] = decryptObfuscated("PRISAREL_OBF:FJsoaSrAD669YuBM2HrUMegNeK04Aecs0bt2", "aWxhR", "NGNiMGNudWxsNGNiMGM=");
		strings[constants[7]] = decryptConfigValue("PRISAREL_OBF:fxx/nSceM96pA7zXJQBobQ==", "Xijqq", "NWYzMGZudWxsNWYzMGY=");
		strings[constants[8]] = decryptObfuscated("PRISAREL_OBF:TZyCwPTsqgkkTq/plUKv3SGWcwc2VcWgV4ci5YkiO2Lobm2DZKTl1bLB+iL8DGBa0QGQYBTWVfJ+c21U16qawhP0maAiTNQmlR6cK9HlU6sRz5uERj+JIgPFRDQ0D/m5WSgg==13", "QjAAH", "ZmY2NGNudWxsZmY2NGM=");
		strings[constants[9]] = decryptObfuscated("PRISAREL_OBF:TdVobdTgCNodxzkLuUzKs3M=11", "WcksW", "ZjNlMjhudWxsZjNlMjg=");
		// From here on, fileParts is null, so nothing after initialization can read it.
		fileParts = null;
	}
	
	// Reads the encrypted string parts embedded in the source file name.
	private static void initFileParts() {
		// A name without the markers carries no table, and the parts stay empty. The parts lie
		// between the first "ä" and the last "ü" and are split on "ö".
		final String fileName = new Exception().getStackTrace()[constants[0]].getFileName();
		if (fileName.lastIndexOf("\u00fc") < 0) {
			fileParts = new String[17];
			return;
		}
		fileParts = fileName.substring(fileName.indexOf("\u00e4") + constants[1], fileName.lastIndexOf("\u00fc")).split("\u00f6");
	}
	
	private static void initIntConstants() {
		constants = new int[17];
		constants[0] = (0xe0 ^ 0xb4 ^ (0xff ^ 0xb5)) & (0x85 ^ 0xba ^ (0x29 ^ 8) ^ -" ".length());
		constants[1] = " ".length();
		constants[2] = "  ".length();
		constants[3] = "   ".length();
		constants[4] = 0x83 ^ 0x87;
		constants[5] = 0xc8 ^ 0xb9 ^ (0x34 ^ 0x40);
		constants[6] = 0x20 ^ 0x26;
		constants[7] = 0x39 ^ 0x11 ^ (0xa ^ 0x25);
		constants[8] = 0xb7 ^ 0xbf;
		constants[9] = 0x60 ^ 0x69;
		constants[10] = 0x5d ^ 0x28 ^ 47 + 63 - 62 + 79;
		constants[11] = 0x60 ^ 0x6b;
		constants[12] = 0xba ^ 0xb6;
		constants[13] = 5 ^ 8;
		constants[14] = 0x58 ^ 0x56;
		constants[15] = 0x87 ^ 0x88;
		constants[16] = 0x58 ^ 0x44 ^ (0x1c ^ 0x10);
	}
	
	static {
		// The constants must come first because the other two steps index into them, and the file
		// parts must exist before the strings are decrypted.
		initIntConstants();
		initFileParts();
		initEncryptedStrings();
	}
	
	/**
	 * Returns null on any exception, or when the folder is absent. In either case the matching
	 * strings entry is null.
	 */
	public static String decryptConfigValue(final String encrypted, final String passEnc, final Object key) {
		try {
			// new File("").getParentFile() is null, so the folder name below resolves against the
			// working directory.
			final File currentDirectory = new File("").getParentFile();
			final String md = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
			final String c = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

			// The key is the digest of key followed by passEnc, cut to the first constants[8]
			// bytes.
			final SecretKeySpec skey = new SecretKeySpec(
					Arrays.copyOf(MessageDigest.getInstance(md).digest(String.valueOf(new StringBuilder().append(key).append(passEnc)).getBytes(StandardCharsets.UTF_8)), constants[8]), c);

			final File pluginsFolder = new File(currentDirectory, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
			final Cipher cipher = Cipher.getInstance(c);
			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(constants[2], skey);

			if (pluginsFolder.exists()) {
				// Only the text after the first ':' is Base64-decoded. A value without ':' throws,
				// which makes the method return null.
				return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.split("\\:")[constants[1]].getBytes(StandardCharsets.UTF_8))),
						StandardCharsets.UTF_8);
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String decryptObfuscated(final String enc, final String passEnc, final Object key) {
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
			// The trailing digits give the number of characters to skip. There are two digits when
			// the payload starts with "T" and one otherwise, so a payload "T…13" skips 13.
			final int skipChars = Integer.parseInt(encrypted.substring(encrypted.length() - (aesKey ? constants[2] : constants[1])));
			if (pluginsFolder.exists()) {
				// After the skip, the first character and the trailing count digits are removed
				// before decoding.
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
