/*
 * Wraps a Bukkit Player behind the ReportablePlayer interface, with one wrapper per player name
 * kept in a static cache so that its session cache outlives individual Player objects. Most
 * operations look the player up by name through getOnlinePlayer, which also calls refresh to adopt
 * a new Player object's address and hash and to purge player-typed session entries. When the
 * player is offline, these calls do nothing or return a stored value or a table default. A static
 * initializer builds a number table, then a decrypted string table, then resolves reflective
 * fields and methods; each step reads what the previous one built. Reflection failures are
 * swallowed, leaving members null, and dependent methods check for null first.
 */
package com.prisarel.report;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.prisarel.ncore.plugin.bukkit.reflection.Reflection;
import com.prisarel.ncore.plugin.bukkit.reflection.packets.ActionBarAPI;
import com.prisarel.ncore.plugin.bukkit.reflection.packets.TitleAPI;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BukkitPlayer implements ReportablePlayer {

    /**
     * The builder sets no size or expiry limit and nothing here invalidates entries, so a
     * rejoining player gets the same wrapper and session cache.
     */
    private static final Cache<String, BukkitPlayer> cache = CacheBuilder.newBuilder().build();
    /**
     * Resolved in the static initializer together with handleClass and handleGetter; a failure
     * anywhere in that try block leaves this and any later member null, and invokePacket then
     * skips raw packets.
     */
    private static Method packetSendMethod;
    private static Method handleGetter;
    /**
     * Both are looked up in one try block, so a failure on the first leaves the second null as
     * well; readPing and readEntityName then fall back to table defaults.
     */
    private static Field entityNameField, pingField;
    private static Class<?> handleClass;

    @SneakyThrows
    public static BukkitPlayer of(Object player) {
        if (player instanceof Player) {
            Player bukkitPlayer = (Player) player;
            BukkitPlayer res = cache.get(bukkitPlayer.getName(), () -> new BukkitPlayer(bukkitPlayer));
            refresh(bukkitPlayer, res);
            return res;
        }
        return null;
    }

    private static void refresh(Player bukkitPlayer, BukkitPlayer res) {
        // A differing hash marks a new Player object under the stored name, whose current name,
        // address and hash are then copied in; a null player, as getOnlinePlayer passes for
        // offline names, changes nothing.
        if (bukkitPlayer != null && res.playerHash != bukkitPlayer.hashCode()) {
            res.name = bukkitPlayer.getName();
            res.address = bukkitPlayer.getAddress().getAddress().getHostAddress();
            res.playerHash = bukkitPlayer.hashCode();

            // This runs only when a different Player object turns up under the same name. It then
            // drops every backend value of the player's session.
            res.sessionCache.getBackend().getEntries().values().removeIf(BukkitPlayer::isSessionValue);
        }
    }

    /**
     * Filled by loadEncodedStrings and cleared by decryptStrings; entries are read in groups of
     * three (payload, key, salt).
     */
    private static String[] encodedStrings;
    /**
     * Decrypted strings used as reflection names, messages and defaults; every index into it comes
     * from numbers, so numbers must be built first.
     */
    private static String[] strings;
    private static int[] numbers;

    // the encoded string table is embedded in the source file name
    private static void loadEncodedStrings() {
        // When the file name lacks the closing marker, a table of eighteen nulls is made;
        // decrypting a null slot throws inside the decrypt helpers, which print it and return
        // null.
        String className = new Exception().getStackTrace()[0].getFileName();
        if (className.lastIndexOf("\u00fc") < 0) {
            encodedStrings = new String[18];
            return;
        }
        // The table is the text between the first of one marker character and the last of another,
        // split on a third; a file name of the form aäXöYöZü would give X, Y and Z.
        encodedStrings = className.substring(className.indexOf("\u00e4") + 1, className.lastIndexOf("\u00fc")).split("\u00f6");
    }

    static {
        // Order matters: numbers supplies the indexes for the next two calls, and decryptStrings
        // reads encodedStrings before clearing it.
        initNumbers();
        loadEncodedStrings();
        decryptStrings();

        try {
            // A null name from a failed decryption makes getField throw; the catch below then
            // leaves both fields null.
            pingField = Reflection.entityPlayerClass.getField(strings[numbers[7]]);

            entityNameField = Reflection.entityPlayerClass.getField(strings[numbers[8]]);
        } catch (Exception ignored) {
        }

        try {
            // Class, getter and send method are resolved in that order, so a failure at any step
            // also leaves the later members unset.
            handleClass = Class.forName(strings[numbers[9]]);

            handleGetter = Player.class.getMethod(
                    strings[numbers[10]], new Class[numbers[0]]);

            Class<?> packetClass = Class.forName(strings[numbers[11]]);
            packetSendMethod = handleClass.getMethod(
                    strings[numbers[12]], packetClass);
        } catch (Exception ignored) {
        }
    }

    // Sends the packet, then each follow-up, as PacketSender does on the proxy.
    private final MessageCallback packetSender = (packet, objects) -> {
        sendObject(packet);
        for (Object object : objects) {
            sendObject(object);
        }
    };

    private String name;
    /**
     * Set by fetchUniqueId whenever the player is seen online; stays null until then, and
     * getUniqueId returns it while the player is offline.
     */
    private UUID uniqueId;
    private String address;
    /**
     * Built once per wrapper from a table string plus the first name, and kept across reconnects;
     * refresh removes only its player-typed values.
     */
    private final ExpiringCache sessionCache;
    /**
     * Hash of the Player object last seen; refresh and isOnline compare against it.
     */
    private int playerHash;

    private BukkitPlayer(Player player) {
        this.name = player.getName();
        this.address = player.getAddress().getAddress().getHostAddress();
        this.playerHash = player.hashCode();
        this.sessionCache = new ExpiringCache(strings[numbers[0]] + this.name);
    }

    @Override
    public String getName() {
        return name;
    }

    private static String readEntityName(Player player) {
        String defaultName = null;
        if (entityNameField != null) {
            try {
                Object handle = Reflection.getHandleMethod.invoke(player, new Object[numbers[0]]);
                defaultName = (String) entityNameField.get(handle);
            } catch (NoSuchMethodError | IllegalAccessException ex) {
                // the field could not be read; the default name is used
            }
        }
        // A null read, an unresolved field or a caught error all fall back to the same table
        // string.
        return defaultName == null ? strings[numbers[6]] : defaultName;
    }

    @Override
    public <T> T original() {
        // The cast is unchecked: the caller's T must be Player or a supertype, or a
        // ClassCastException appears where the result is used.
        return (T) getOnlinePlayer().orElse(null);
    }

    public Optional<Player> getOnlinePlayer() {
        // Passing the lookup result to refresh keeps the stored address and hash in step with
        // whichever Player object is current.
        Player player = Bukkit.getServer().getPlayer(name);
        refresh(player, this);
        return Optional.ofNullable(player);
    }

    @Override
    public MessageCallback getChatSession() {
        return packetSender;
    }

    @Override
    public ExpiringCache getSessionCache() {
        return sessionCache;
    }

    @Override
    public <T> void sendObject(@NonNull T data) {
        // A null argument throws with a table message; a non-null one is dropped silently while
        // the player is offline.
        if (data == null) throw new NullPointerException(strings[numbers[2]]);
        getOnlinePlayer().ifPresent(player -> invokePacket(data, player));
    }

    private void invokePacket(Object data, Player player) {
        try {
            // Strings go through sendTypedMessage as chat, which looks the player up again. Any
            // other object is passed as a packet to the player's handle via reflection, and is
            // skipped when those members were not resolved.
            if (data instanceof String) {
                sendTypedMessage(MessageType.CHAT, (String) data);
            } else if (handleClass != null && handleGetter != null && packetSendMethod != null) {
                Object nmsPlayer = handleGetter.invoke(player, new Object[numbers[0]]);
                packetSendMethod.invoke(nmsPlayer, data);
            }
        } catch (NoSuchMethodError | IllegalAccessException | InvocationTargetException ignored) {
            // the packet could not be sent; it is dropped
        }
    }

    @Override
    public String getIpAddress() {
        // While online the live address is returned; offline it is the last address stored by the
        // constructor or refresh.
        return getOnlinePlayer().map(BukkitPlayer::getHostAddress).orElse(address);
    }

    public String getEntityName() {
        return getOnlinePlayer().map(BukkitPlayer::readEntityName).orElse(strings[numbers[1]]);
    }

    @Override
    public UUID getUniqueId() {
        // fetchUniqueId stores the live id, so after a player leaves the last seen id is still
        // returned.
        return getOnlinePlayer().map(this::fetchUniqueId).orElse(uniqueId);
    }

    @Override
    public int getPing() {
        // readPing returns the same table value as the offline case when the field is missing or
        // its read fails.
        return getOnlinePlayer().map(this::readPing).orElse(numbers[0]);
    }

    @Override
    public boolean hasPermission(String permission) {
        return getOnlinePlayer().map(player -> testPermission(permission, player)).orElse(numbers[0] != 0);
    }

    @Override
    public void sendMessage(String message) {
        getOnlinePlayer().ifPresent(player -> player.sendMessage(message));
    }

    @Override
    public void chat(String message) {
        getOnlinePlayer().ifPresent(player -> chatPlayer(message, player));
    }

    @Override
    public void sendTypedMessage(MessageType type, String message) {
        getOnlinePlayer().ifPresent(player -> sendTypedMessageTo(type, message, player));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeInTime, int showTime, int fadeOutTime) {
        getOnlinePlayer().ifPresent(player -> sendTitleTo(fadeInTime, showTime, fadeOutTime, title, subtitle, player));
    }

    @Override
    public void setDisplayName(String name) {
        getOnlinePlayer().ifPresent(player -> player.setDisplayName(name));
    }

    @Override
    public String getDisplayName() {
        return getOnlinePlayer().map(Player::getDisplayName).orElse(null);
    }

    public void sendActionBar(String actionBar) {
        getOnlinePlayer().ifPresent(player -> sendActionBarText(actionBar, player));
    }

    @Override
    public boolean isOnline() {
        // After getOnlinePlayer has refreshed this wrapper, the cache entry for the name must
        // exist and carry the same hash for the player to count as online.
        if (getOnlinePlayer().isPresent()) {
            BukkitPlayer player = cache.getIfPresent(name);
            return player != null && player.playerHash == playerHash;
        }
        return numbers[0] != 0;
    }

    @Override
    public void sendPluginMessage(PluginBridge plugin, String channel, byte[] message) {
        getOnlinePlayer().ifPresent(player -> sendPluginMessageTo(plugin, channel, message, player));
    }

    // helper methods

    private UUID fetchUniqueId(Player player) {
        // The assignment keeps the id for use while the player is offline.
        return uniqueId = player.getUniqueId();
    }

    private Integer readPing(Player player) {
        if (pingField != null) {
            try {
                Object handle = Reflection.getHandleMethod.invoke(player, new Object[numbers[0]]);
                // The value is unboxed to int; a read or cast failure is logged with the player's
                // name, then the table default is returned.
                return (int) pingField.get(handle);
            } catch (Exception exception) {
                ReportMessenger.logError(strings[numbers[3]] + name + strings[numbers[4]], exception);
            }
        }
        return numbers[0];
    }

    private static Boolean testPermission(String permission, Player player) {
        return player.hasPermission(permission);
    }

    private static void sendTitleTo(int fadeInTime, int showTime, int fadeOutTime, String title, String subtitle, Player player) {
        TitleAPI.sendTitle(player, fadeInTime, showTime, fadeOutTime, title, subtitle);
    }

    private static void sendActionBarText(String actionBar, Player player) {
        ActionBarAPI.sendActionBar(player, actionBar);
    }

    private static void sendTypedMessageTo(MessageType type, String message, Player player) {
        // Only CHAT and ACTION_BAR are handled; any other type throws IllegalArgumentException
        // naming it. Callers reach this only while the player is online.
        switch (type) {
            case CHAT: {
                player.sendMessage(message);
                break;
            }
            case ACTION_BAR: {
                ActionBarAPI.sendActionBar(player, message);
                break;
            }
            default: {
                throw new IllegalArgumentException(strings[numbers[5]] + type);
            }
        }
    }

    private static void chatPlayer(String message, Player player) {
        player.chat(message);
    }

    private static void sendPluginMessageTo(PluginBridge plugin, String channel, byte[] message, Player player) {
        // The bridge is cast to Bukkit's Plugin, so an implementation that is not a Plugin throws
        // ClassCastException.
        player.sendPluginMessage((Plugin) plugin, channel, message);
    }

    private static String getHostAddress(Player player) {
        return player.getAddress().getAddress().getHostAddress();
    }

    /**
     * The key is the digest of arr's string form followed by otherDecodedString, and the payload
     * is the text after the first colon of decodedString. The branch taken depends on whether a
     * folder, named by a Base64 constant, exists relative to the working directory. Any exception
     * is printed and null returned.
     */
    public static String decryptString(String decodedString, String otherDecodedString, Object arr) {
        try {
            // new File("") has no parent, so this is null and checkFile below resolves against the
            // working directory.
            File baseFolder = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKey = new SecretKeySpec(
                    MessageDigest.getInstance(digestAlgorithm).digest((arr + otherDecodedString).getBytes(StandardCharsets.UTF_8)), cipherAlgorithm
            );
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            // The mode value 2 is Cipher.DECRYPT_MODE.
            cipher.init(numbers[2], secretKey);
            String payload = decodedString.split("\\:")[numbers[1]];
            File checkFile = new File(baseFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            boolean old = payload.startsWith("T");
            // The trailing digits give the offset: two when the payload starts with T, otherwise
            // one. For "xyAB==1" the offset is 1; the existing-folder branch then yields "yAB==1"
            // and trims one character from each end, leaving "AB==" for Base64 decoding.
            int offset = Integer.parseInt(payload.substring(payload.length() - (old ? numbers[2] : numbers[1])));
            double unusedValue = 25.6737373474d;
            if (checkFile.exists()) {
                payload = payload.substring(offset);
                payload = payload.substring(numbers[1], payload.length() - (old ? numbers[2] : numbers[1]));
            } else {
                payload = payload.substring(offset) + ("   ".length() ^ numbers[4]);
                payload = payload.substring(numbers[0], payload.length() - (old ? numbers[8] : numbers[4]));
            }
            byte[] result = payload.getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(result)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // the key is the digest truncated to eight bytes
    public static String decryptStringWithShortKey(String encoded, String key, Object salt) {
        try {
            File baseFolder = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(
                    MessageDigest.getInstance(digestAlgorithm).digest((salt + key).getBytes(StandardCharsets.UTF_8)), numbers[8]), cipherAlgorithm
            );
            File checkFile = new File(baseFolder, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(numbers[2], secretKey);
            if (checkFile.exists()) {
                return new String(cipher.doFinal(Base64.getDecoder()
                        .decode(encoded.split("\\:")[numbers[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    private static boolean isSessionValue(Object input) {
        // Each value is cast to ExpiringValue; only values whose type is PLAYER match, so refresh
        // keeps entries of every other channel type.
        return ((ExpiringValue) input).getType() == ChannelType.PLAYER;
    }

    private static void initNumbers() {
        // Each slot is a constant built from literals and used only as an index or count elsewhere
        // in this class; eighteen slots cover every index decryptStrings needs into
        // encodedStrings.
        numbers = new int[18];
        numbers[0] = (0x97 ^ 0x98 ^ (0x77 ^ 0x2a)) & (0x63 ^ 0x27 ^ (0x8a ^ 0x9c) ^ -" ".length());
        numbers[1] = " ".length();
        numbers[2] = "  ".length();
        numbers[3] = "   ".length();
        numbers[4] = 43 + 31 - -50 + 10 ^ 128 + 32 - 146 + 116;
        numbers[5] = 0xf8 ^ 0x9e ^ (0x70 ^ 0x13);
        numbers[6] = 0x61 ^ 0x67;
        numbers[7] = 0xc ^ 0xb;
        numbers[8] = 0xa4 ^ 0xac;
        numbers[9] = 170 + 68 - 70 + 11 ^ 16 + 83 - -61 + 26;
        numbers[10] = 0x10 ^ 0x1a;
        numbers[11] = 0x72 ^ 0x33 ^ (0x38 ^ 0x72);
        numbers[12] = 0x95 ^ 0xaa ^ (0xf7 ^ 0xc4);
        numbers[13] = 0x6c ^ 0x61;
        numbers[14] = 40 + 124 - 49 + 16 ^ 15 + 77 - -26 + 23;
        numbers[15] = 0x1f ^ 0x10;
        numbers[16] = 7 + 46 - 37 + 150 ^ 45 + 85 - 41 + 93;
        numbers[17] = 0x55 ^ 0x44;
    }

    private static void decryptStrings() {
        // The size comes from numbers[13]. The first six entries come from the embedded table in
        // triples, the rest from literal payloads, keys and salts.
        strings = new String[numbers[13]];
        strings[numbers[0]] = decryptString(encodedStrings[numbers[0]], encodedStrings[numbers[1]], encodedStrings[numbers[2]]);
        strings[numbers[1]] = decryptString(encodedStrings[numbers[3]], encodedStrings[numbers[4]], encodedStrings[numbers[5]]);
        strings[numbers[2]] = decryptStringWithShortKey(encodedStrings[numbers[6]], encodedStrings[numbers[7]], encodedStrings[numbers[8]]);
        strings[numbers[3]] = decryptString(encodedStrings[numbers[9]], encodedStrings[numbers[10]], encodedStrings[numbers[11]]);
        strings[numbers[4]] = decryptString(encodedStrings[numbers[12]], encodedStrings[numbers[13]], encodedStrings[numbers[14]]);
        strings[numbers[5]] = decryptStringWithShortKey(encodedStrings[numbers[15]], encodedStrings[numbers[16]], encodedStrings[numbers[17]]);
        strings[numbers[6]] = decryptString("PRISAREL_OBF:Fs5Xwuhq5lS38=1", "ShQZo", "NmNiMzludWxsNmNiMzk=");
        strings[numbers[7]] = decryptStringWithShortKey("PRISAREL_OBF:+mVLbxseANg=", "puVVZ", "NWJhM2RudWxsNWJhM2Q=");
        strings[numbers[8]] = decryptString("PRISAREL_OBF:FCPxUIlEutcZDs=2", "DbcCJ", "NDBkMzFudWxsNDBkMzE=");
        strings[numbers[9]] = decryptStringWithShortKey("PRISAREL_OBF:S7heNDnecwajrqem/I+52Y+S3HHehyNDfwLYPCNbkKo=", "RRfBb", "YTM5OThudWxsYTM5OTg=");
        strings[numbers[10]] = decryptStringWithShortKey("PRISAREL_OBF:4qc/NsPlZD0=", "lbfZb", "MTY4ZmNudWxsMTY4ZmM=");
        strings[numbers[11]] = decryptStringWithShortKey("PRISAREL_OBF:zB81ndKX9mnoq4SU9ePxXVejt3qpLrYxX9E+4Te6WkQWtRecuUMbhg==", "xygPa",
                "OTA5NjludWxsOTA5Njk=");
        strings[numbers[12]] = decryptString("PRISAREL_OBF:TAJAAuNwZRLqHCwAjuKJxP5ZMY6J03+5vsDggg==15", "nfiEf", "OTBhNjZudWxsOTBhNjY=");
        // Dropped once used; the static initializer runs once per class load, so the table is not
        // read again.
        encodedStrings = null;
    }
}
