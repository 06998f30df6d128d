package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public class PlayerHeadMenu extends PluginHolder<ReportPlugin> {

    private static String[] texts;
    private static String[] parts;
    private static int[] indices;

    static {
        // The order matters: initParts reads indices, and initTexts reads both indices and parts.
        initIndices();
        initParts();
        initTexts();
    }

    private static void initTexts() {
        texts = new String[indices[17]];
        texts[indices[0]] = decryptString(parts[indices[0]], parts[indices[1]], parts[indices[2]]);
        texts[indices[1]] = decryptIfInstalled(parts[indices[3]], parts[indices[4]], parts[indices[6]]);
        texts[indices[2]] = decryptIfInstalled(parts[indices[9]], parts[indices[10]], parts[indices[11]]);
        texts[indices[3]] = decryptIfInstalled(parts[indices[12]], parts[indices[7]], parts[indices[16]]);
        texts[indices[4]] = decryptIfInstalled(parts[indices[17]], parts[indices[18]], parts[indices[19]]);
        texts[indices[6]] = decryptString(parts[indices[20]], parts[indices[21]], "OGFlZDZudWxsOGFlZDY=");
        texts[indices[9]] = decryptString("PRISAREL_OBF:TFqRugwCiHsXJqqyNVcVht3xYs=14", "fOLZL", "MGQyYzBudWxsMGQyYzA=");
        texts[indices[10]] = decryptIfInstalled("PRISAREL_OBF:yKTG5+onNW+w0A+wE/xyC0FJEYdqudHDSastqpwxwko=", "csutL", "MTkxNDZudWxsMTkxNDY=");
        texts[indices[11]] = decryptString("PRISAREL_OBF:FHJPk3wmQ4yDkdk=3", "kWavm", "ZWRjNDFudWxsZWRjNDE=");
        texts[indices[12]] = decryptIfInstalled("PRISAREL_OBF:6WXXD5XF23/ThQQzMmyyIKcsnKcieCla/mhsD9DqJTr7ZwrUTuQeog==", "ELsLd", "NWVlMWZudWxsNWVlMWY=");
        texts[indices[7]] = decryptString("PRISAREL_OBF:FZXbHFbwdomzZ2ULbcpRCtK8yoN2UzkWg2qYqTo5qWVq0PN9VYPfCKkpAwvbVePE04r4GmwzfqCdtqOHGG/VnqIBW8UwZJOE28VBZcGvFu+F5RtAQ/RwjfxzCzPsB2K7XGf7MB+t6ivrgnmtdsyY=8", "AFUQC", "YTE1NGVudWxsYTE1NGU=");
        texts[indices[16]] = decryptIfInstalled("PRISAREL_OBF:YiUYcHEGuv/tEtm5NxZiWzZoaw6Vpg1FZCNSZQworNtDmnOUc1oGvtOulr8Pf8+BotKuffa8Wn4+rqFdWyIUrdklRvt+GY5vyxc18pVvP35iC9kh5kZXbQ==", "USbri", "YjU5ZWJudWxsYjU5ZWI=");
        // The parts are dropped once every text is built; nothing may read them after this.
        parts = null;
    }
    private static void initIndices() {
        indices = new int[22];
        indices[0] = (60 + 33 - -108 + 28 ^ 151 + 80 - 112 + 65) & (0x59 ^ 0x78 ^ (0x30 ^ 0x4c) ^ -" ".length());
        indices[1] = " ".length();
        indices[2] = "  ".length();
        indices[3] = "   ".length();
        indices[4] = 0x64 ^ 0xc ^ (0x1d ^ 0x71);
        indices[5] = 0x92 ^ 0xa4;
        indices[6] = 0x10 ^ 0x15;
        indices[7] = 0x77 ^ 0x7D;
        indices[8] = -" ".length();
        indices[9] = 0x66 ^ 0x33 ^ (0x6b ^ 0x38);
        indices[10] = 0x7e ^ 0x79;
        indices[11] = 0x92 ^ 0x9A;
        indices[12] = 0x5 ^ 0xC;
        indices[13] = 0 ^ 0x13;
        indices[14] = 0x11 ^ 0xd;
        indices[15] = 0x35 ^ 0x10;
        indices[16] = 0xb7 ^ 0xbc;
        indices[17] = 0x75 ^ 0x79;
        indices[18] = 0x2c ^ 0x21;
        indices[19] = 51 + 139 - 109 + 83 ^ 86 + 113 - 58 + 29;
        indices[20] = 138 + 99 - 135 + 74 ^ 171 + 19 - 49 + 50;
        indices[21] = 0xba ^ 0x89 ^ (0x18 ^ 0x3b);
    }

    // the encrypted parts are carried in this class's source file name
    private static void initParts() {
        // This reads the source file name of a stack frame. If the name lacks the "ü" marker, it
        // carries no table and the parts stay empty.
        String className = new Exception().getStackTrace()[indices[0]].getFileName();
        if (className.lastIndexOf("ü") < 0) {
            parts = new String[17];
            return;
        }
        // Adding indices[1] (1) skips the "ä" marker itself.
        String substring = className.substring(className.indexOf("ä") + indices[1], className.lastIndexOf("ü"));
        parts = substring.split("ö");
    }

    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    public static String decryptString(String msg, String salt, Object reference) {
        try {
            // A File built from an empty path has no parent, so this is null and "plugins" below
            // resolves against the working directory.
            File file = new File("").getParentFile();

            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance(decode("TUQ1"))
                    .digest((reference + salt).getBytes(StandardCharsets.UTF_8)), decode("Qmxvd2Zpc2g="));

            Cipher cipher = Cipher.getInstance(decode("Qmxvd2Zpc2g="));
            // indices[2] is 2, the mode number Cipher defines for decryption.
            cipher.init(indices[2], key);

            // Only the text after the first ":" is decrypted, so the leading tag is ignored.
            String part = msg.split("\\:")[indices[1]];

            File pluginsDir = new File(file, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // A part starting with "T" has a two-digit offset suffix and any other part has a
            // one-digit suffix. For example, a part ending in "12" that starts with "T" is cut
            // from index 12.
            boolean tryOut = part.startsWith("T");
            // the trailing digits give the offset where the cipher text starts
            String timeStampString = tryOut ? part.substring(part.length() - indices[2]) : part.substring(part.length() - indices[1]);
            int timestamp = Integer.parseInt(timeStampString);
            double version = 25.6737373474;

            // The result depends on whether a "plugins" directory exists in the working directory,
            // and each branch trims the text differently.
            if (pluginsDir.exists()) {
                String msgNewCipher = part.substring(timestamp);
                msgNewCipher = msgNewCipher.substring(indices[1], msgNewCipher.length() - (tryOut ? indices[2] : indices[1]));
                return new String(cipher.doFinal(Base64.getDecoder().decode(msgNewCipher.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            } else {
                String msgVersionCipher = part.substring(timestamp) + ("   ".length() ^ indices[4]);
                msgVersionCipher = msgVersionCipher.substring(indices[0], msgVersionCipher.length() - (!tryOut ? indices[4] : indices[11]));
                return new String(cipher.doFinal(Base64.getDecoder().decode(msgVersionCipher.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String decryptIfInstalled(String msg, String salt, Object reference) {
        try {
            File file = new File("").getParentFile();

            // Unlike decryptString, the digest is cut to indices[11] bytes before it becomes the
            // key.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(decode("TUQ1"))
                    .digest((reference + salt).getBytes(StandardCharsets.UTF_8)), indices[11]), decode("REVT"));

            File pluginsDir = new File(file, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(decode("REVT"));
            cipher.init(indices[2], key);

            // Without a "plugins" directory nothing is decrypted and the method returns null.
            if (pluginsDir.exists()) {
                String part = msg.split("\\:")[indices[1]];
                return new String(cipher.doFinal(Base64.getDecoder().decode(part.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return null;
    }

    public PlayerHeadMenu() {
        super(texts[indices[0]]);
        addAlias(texts[indices[1]])
                .addPermission(texts[indices[2]])
                .setDenyMessage(texts[indices[3]]);
    }

    @Override
    public void handleCommand(ReportSender sender, String label, String[] args) {
        // Only players get the menu; any other sender receives texts[indices[4]] instead.
        if (sender instanceof ReportablePlayer) {
            Inventory inventory = Bukkit.createInventory(null, indices[5], texts[indices[6]]);
            Player player = sender.original();
            // Heads are placed starting at slot indices[7]. The slot advances only for players
            // whose storage is active.
            int index = indices[7];

            for (Player onlinePlayer : Bukkit.getServer().getOnlinePlayers()) {
                if (index != indices[8]) {
                    ReportStorage storage = new ReportStorage(getPlugin().getDataFolder(), onlinePlayer.getName());
                    if (storage.isActive()) {
                        ItemStack skull = new ItemStackBuilder()
                                .setName(texts[indices[9]] + onlinePlayer.getName())
                                .setLore(Arrays.asList(texts[indices[10]] + storage.getTotalReports(), texts[indices[11]], texts[indices[12]]))
                                .createSkull(texts[indices[7]]);

                        SkullMeta meta = (SkullMeta) skull.getItemMeta();
                        meta.setOwner(onlinePlayer.getName());
                        skull.setItemMeta(meta);

                        inventory.setItem(index, skull);
                        index++;

                        // Reaching 17, 26 or 35 jumps the slot to the next row's start. Reaching
                        // 44 sets it to indices[8] (-1), which sends the full-menu message and
                        // ends the loop on the next player.
                        switch (index) {
                            case 17:
                                index = indices[13];
                                break;
                            case 26:
                                index = indices[14];
                                break;
                            case 35:
                                index = indices[15];
                                break;
                            case 44:
                                index = indices[8];
                                sender.sendMessage(texts[indices[16]]);
                                break;
                            default:
                                break;

                        }
                    }
                } else {
                    break;
                }
            }

            player.openInventory(inventory);
        } else sender.sendMessage(texts[indices[4]]);
    }
}
