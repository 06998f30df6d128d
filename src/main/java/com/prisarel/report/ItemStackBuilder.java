/*
 * Builds Bukkit item stacks through chained setters: a stack or a material is supplied first,
 * optional name, lore, amount and durability are set, and build applies them to one stack,
 * creating it only when none was given. Lore colour codes are translated and attribute tooltips
 * are always hidden. createSkull instead clones a static skull template and puts a profile into
 * its meta through a reflected field. The static initializer must run initConstants,
 * initStringParts and initStrings in that order, because every message and lookup name is read
 * from the strings table they fill.
 */
package com.prisarel.report;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.prisarel.ncore.plugin.bukkit.reflection.Reflection;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Lombok generates a getter for every field and, with chain set, setters that return this, so
 * calls such as setName(...).setAmount(...).build() can be chained.
 */
@Accessors(chain = true)
@Getter
public final class ItemStackBuilder {

    /**
     * When still null at build time, a new stack is created from material; any stack set here is
     * mutated in place by build and addEnchantment.
     */
    @Setter private ItemStack itemStack;
    @Setter private ItemMeta meta;
    @Setter private Material material;
    @Setter private String name;
    @Setter private List<String> lore;
    /**
     * Zero, the default, leaves the stack's own amount untouched, because build only applies
     * positive values.
     */
    @Setter private int amount;
    /**
     * Has no Lombok setter; the explicit setDurability below keeps the chained return type.
     */
    private int durability;

    /**
     * Copies the stack's current damage so that build, which always writes durability, does not
     * reset it to zero.
     */
    public ItemStackBuilder(@NonNull ItemStack itemStack) {
        super();
        if (itemStack == null) {
            throw new NullPointerException(strings[constants[0]]);
        }
        this.itemStack = itemStack;
        this.durability = itemStack.getDurability();
    }

    /**
     * The stack is left null here and is only created from this material inside build.
     */
    public ItemStackBuilder(@NonNull Material material) {
        super();
        if (material == null) {
            throw new NullPointerException(strings[constants[1]]);
        }
        this.material = material;
    }

    /**
     * A stack or material has to be set through the setters before build, since build reads one of
     * them.
     */
    public ItemStackBuilder() {
        super();
    }

    /**
     * Acts on itemStack at once rather than at build time, so it needs a stack from the
     * constructor or setItemStack; the unsafe variant accepts levels beyond the enchantment's
     * normal maximum.
     */
    public ItemStackBuilder addEnchantment(Enchantment enchantment, int level) {
        itemStack.addUnsafeEnchantment(enchantment, level);
        return this;
    }

    public ItemStackBuilder setDurability(int durability) {
        this.durability = durability;
        return this;
    }

    /**
     * Returns the same stack on every call and stores its meta in the meta field, so a second
     * build reapplies the settings to that stack rather than making a new one.
     */
    public ItemStack build() {
        if (itemStack == null) {
            itemStack = new ItemStack(material);
        }
        // Durability is always written; a stack passed to the constructor keeps its own damage
        // unless setDurability changes it. Values beyond the short range wrap when cast.
        itemStack.setDurability((short) durability);
        if (amount > 0) itemStack.setAmount(amount);
        meta = itemStack.getItemMeta();
        // Materials such as air have no meta, and the stack is returned as it is.
        if (meta == null) return itemStack;
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        if (name != null) {
            meta.setDisplayName(name);
        }
        if (lore != null) {
            // The caller's lore list is rewritten in place, so it must be a mutable list, and
            // colorizing it twice is harmless.
            lore.replaceAll(line -> colorize(line));
            meta.setLore(lore);
        }
        if (meta != null) {
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    /**
     * Translates the alternate colour character held in the constants table into Bukkit's colour
     * marker.
     */
    private static String colorize(String message) {
        return ChatColor.translateAlternateColorCodes((char) constants[14], message);
    }

    /**
     * Falls back to glass when the static initializer could not resolve a skull material, and
     * hands back the shared template itself, not a copy, when owner is null or empty.
     */
    public ItemStack createSkull(String owner) {
        if (skullItem == null) {
            return new ItemStack(Material.GLASS);
        }
        if (owner == null || owner.isEmpty()) {
            return skullItem;
        }

        try {
            ItemStack stack = skullItem.clone();
            SkullMeta skullMeta = (SkullMeta) stack.getItemMeta();
            if (skullMeta == null) {
                return skullItem;
            }

            skullMeta.setDisplayName(name);
            skullMeta.setLore(lore);

            // A random UUID gives every skull its own profile, while the single property, whose
            // key and name come from the strings table, carries the owner formatted into a
            // template and passed through Base64Utils.
            GameProfile profile = new GameProfile(UUID.randomUUID(), null);
            PropertyMap propertyMap = profile.getProperties();
            propertyMap.put(strings[constants[2]], new Property(strings[constants[3]],
                    Base64Utils.encodeString(String.format(strings[constants[4]], owner))));
            // The profile can only be set reflectively, through the field found in the static
            // initializer, because SkullMeta has no setter for it.
            profileField.set(skullMeta, profile);
            stack.setItemMeta(skullMeta);
            return stack;
        } catch (Exception e) {
            // Any failure while building the profile is reported with the owner appended, and the
            // unmodified template is returned.
            ReportMessenger.sendError(strings[constants[5]] + owner);
        }
        return skullItem;
    }

    @Override
    public String toString() {
        // Labels between the values are taken from the strings table.
        return strings[constants[6]] + getItemStack() +
                strings[constants[7]] + getMeta() +
                strings[constants[8]] + getMaterial() +
                strings[constants[9]] + getName() +
                strings[constants[10]] + getAmount() +
                strings[constants[11]] + getDurability() +
                strings[constants[12]] + getLore() +
                strings[constants[13]];
    }

    /*
      STRING OBF
   */
    private static String[] strings;

    /**
     * Filled by initStringParts and cleared by initStrings once it has been read.
     */
    private static String[] stringParts;
    /**
     * Indexes into strings and stringParts, and also supplies small numbers such as lengths and
     * the colour character, so it has to be filled before anything else.
     */
    private static int[] constants;

    /**
     * Depends on both constants and stringParts; each entry decrypts a data string with its salt
     * and password, using one of the two decrypt methods below.
     */
    private static void initStrings() {
        strings = new String[constants[19]];
        strings[constants[0]] = decryptString(stringParts[constants[0]], stringParts[constants[1]], stringParts[constants[2]]);
        strings[constants[1]] = decryptOffsetString(stringParts[constants[3]], stringParts[constants[4]], stringParts[constants[5]]);
        strings[constants[2]] = decryptString(stringParts[constants[6]], stringParts[constants[7]], stringParts[constants[8]]);
        strings[constants[3]] = decryptString(stringParts[constants[9]], stringParts[constants[10]], stringParts[constants[11]]);
        strings[constants[4]] = decryptString(stringParts[constants[12]], stringParts[constants[13]], stringParts[constants[15]]);
        strings[constants[5]] = decryptOffsetString("PRISAREL_OBF:TomysdTCTdLb3Q0jlku4JghScDHupuiPsQ7uLhoiNSi2QR+2pXzjhxF7dkizICxNiQ==11", "dMwDE", "ZWJkZTFudWxsZWJkZTE=");
        strings[constants[6]] = decryptString("PRISAREL_OBF:m/LnOpKBAUnuFk+Z0fWqp4hjl0ay8mAQ", "SSCsY", "Y2Q4NmJudWxsY2Q4NmI=");
        strings[constants[7]] = decryptOffsetString("PRISAREL_OBF:THPiEgEiARuTmdXFiXLJHmtF5x2IKFfJ2+pTEfzDbA==19", "GMwRb", "YWFjYmRudWxsYWFjYmQ=");
        strings[constants[8]] = decryptOffsetString("PRISAREL_OBF:FwVCACHV0lMzLhLPWUkFyftB58+jQ==6", "GwxoX", "NmQwYmRudWxsNmQwYmQ=");
        strings[constants[9]] = decryptString("PRISAREL_OBF:fzCrgXgWrIzEn6shMqEYMg==", "tzrja", "Y2U4MGZudWxsY2U4MGY=");
        strings[constants[10]] = decryptOffsetString("PRISAREL_OBF:FygH66jZZrUQY9/cQRX6Bu52w==2", "DiFcy", "ODgzYTZudWxsODgzYTY=");
        strings[constants[11]] = decryptOffsetString("PRISAREL_OBF:FAXiB73OWjZ6ukN3Y6bwkloN/A==3", "kKgbu", "M2YzYzRudWxsM2YzYzQ=");
        strings[constants[12]] = decryptString("PRISAREL_OBF:d+UjJPzyQoc=", "pwqoP", "Mjk4ODhudWxsMjk4ODg=");
        strings[constants[13]] = decryptString("PRISAREL_OBF:mpe7GrWY9Ew=", "NjVCs", "Zjg1YzRudWxsZjg1YzQ=");
        strings[constants[15]] = decryptOffsetString("PRISAREL_OBF:FJXbuHRJHk43VaXt66ik0Wc4GFMFzMg==8", "SkGhS", "MzEyY2JudWxsMzEyY2I=");
        strings[constants[16]] = decryptOffsetString("PRISAREL_OBF:FFAuoqwjIfXYT17ILzL93/j4elWrP+PtzgxBuKp6", "gHahs", "ODQ5OWRudWxsODQ5OWQ=");
        strings[constants[17]] = decryptOffsetString("PRISAREL_OBF:FEZEqHyZZH3B6eKo1gNGgHi34Ksa+Xwx+gf9VKGDQDsCJ1u4RSDQ=8", "yUJoy", "YTA2ZjVudWxsYTA2ZjU=");
        strings[constants[18]] = decryptString("PRISAREL_OBF:icQ/KFltD+Y=", "bdtfb", "YTExNzVudWxsYTExNzU=");
        stringParts = null;
    }

    /**
     * Each entry is computed from literal arithmetic rather than written out; entry 19 sizes the
     * strings table.
     */
    private static void initConstants() {
        constants = new int[20];
        constants[0] = (0x33 ^ 0x11 ^ (0x14 ^ 0x25)) & (70 + 67 - 107 + 131 ^ 9 + 6 - -82 + 81 ^ -" ".length());
        constants[1] = " ".length();
        constants[2] = "  ".length();
        constants[3] = "   ".length();
        constants[4] = 0x6a ^ 0x6e;
        constants[5] = 0x95 ^ 0x90;
        constants[6] = 0x28 ^ 0x53 ^ (0xc3 ^ 0xbe);
        constants[7] = 0x23 ^ 0x24;
        constants[8] = 0xa7 ^ 0xaf;
        constants[9] = 0xc8 ^ 0xc1;
        constants[10] = 0x72 ^ 3 ^ (0x70 ^ 0xb);
        constants[11] = 0xa6 ^ 0xbd ^ (0x76 ^ 0x66);
        constants[12] = 0x38 ^ 0x34;
        constants[13] = 92 + 41 - 33 + 39 ^ 115 + 25 - 119 + 113;
        constants[14] = 0xf8 ^ 0xc1 ^ (0xba ^ 0xa5);
        constants[15] = 0x2c ^ 8 ^ (0x28 ^ 2);
        constants[16] = 0x29 ^ 0x7a ^ (0x14 ^ 0x48);
        constants[17] = 0x20 ^ 0x30;
        constants[18] = 0x1a ^ 0xb;
        constants[19] = 0xb8 ^ 0xc1 ^ (0x4d ^ 0x26);
    }

    /**
     * Reads the source-file name of the stack frame chosen by constants[0] and takes the text
     * between two marker characters, split on a third; without the closing marker the fifteen
     * parts stay null, so decrypting strings 0 to 4 fails and they stay null.
     */
    private static void initStringParts() {
        String stackTraceLine = new Exception().getStackTrace()[constants[0]].getFileName();
        if (stackTraceLine.lastIndexOf("\u00fc") < 0) {
            stringParts = new String[15];
            return;
        }
        int startIndex = stackTraceLine.indexOf("\u00e4") + constants[1];
        int endIndex = stackTraceLine.lastIndexOf("\u00fc");
        stringParts = stackTraceLine.substring(startIndex, endIndex).split("\u00f6");
    }

    /**
     * Hashes password joined with saltId, keeps the first constants[8] bytes as the key and
     * decrypts the Base64 text after the colon; algorithm names are themselves Base64-decoded at
     * run time.
     */
    public static String decryptString(String data, String saltId, Object password) {
        try {
            // An empty path has no parent, so f is null and dir below is resolved against the
            // working directory.
            File f = new File("").getParentFile();
            String hash = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String alg = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(hash).digest(String.valueOf(password + saltId).getBytes(StandardCharsets.UTF_8)), constants[8]), alg);
            File dir = new File(f, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // When that directory is missing, or anything throws, the method returns null, and
            // callers then store null in the strings table.
            if (dir.exists())
                return new String(cipher.doFinal(Base64.getDecoder().decode(data.split("\\:")[constants[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like decryptString, but the full digest is the key and the payload carries a start offset in
     * its last characters.
     */
    public static String decryptOffsetString(String data, String saltId, Object password) {
        try {
            File f = new File("").getParentFile();
            String hash = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String alg = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance(hash).digest(String.valueOf(password + saltId).getBytes(StandardCharsets.UTF_8)), alg);
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.DECRYPT_MODE, key);
            String payload = data.split("\\:")[constants[1]];
            File dir = new File(f, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            boolean flagged = payload.startsWith("T");
            // the trailing one or two characters hold the start offset of the encoded part
            int offset = Integer.parseInt(payload.substring(payload.length() - (flagged ? constants[2] : constants[1])));
            if (dir.exists()) {
                // Drops the first offset characters, then one leading character and the trailing
                // digits, leaving the Base64 body to decrypt.
                payload = payload.substring(offset);
                byte[] encoded = payload.substring(constants[1], payload.length() - (flagged ? constants[2] : constants[1])).getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
            }
            // Without the directory, a number is appended and a different span is cut before
            // decoding.
            String padded = payload.substring(offset) + Integer.valueOf("   ".length() ^ constants[4]);
            byte[] encoded = padded.substring(constants[0], padded.length() - (!flagged ? constants[4] : constants[8])).getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A declared field of a CraftBukkit class found through Reflection, made accessible so
     * createSkull can write the profile into skull meta.
     */
    private static Field profileField;

    /**
     * Template cloned by createSkull; stays null when the material or the field cannot be
     * resolved.
     */
    private static ItemStack skullItem;

    static {
        initConstants();
        initStringParts();
        initStrings();
        try {
            // MaterialLookup gets a primary name and one alternative, both from the strings table.
            Material material = MaterialLookup.findMaterial(strings[constants[15]], new String[]{strings[constants[16]]});
            if (material != null) {
                skullItem = new ItemStack(material);
                skullItem.setDurability((short) constants[3]);
                profileField = Reflection.getOBC(strings[constants[17]]).getDeclaredField(strings[constants[18]]);
                profileField.setAccessible(constants[1] != 0);
            }
        } catch (Throwable t) {
            // skull items stay unavailable
        }
    }
}
