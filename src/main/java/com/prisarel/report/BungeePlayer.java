/*
 * Wraps a BungeeCord proxied player behind the BridgeConnection interface, keyed by player name.
 * fromPlayer keeps one wrapper per name in a static Guava cache. Each operation finds the live
 * player again through findPlayer. findPlayer also spots a new connection by a changed hashCode,
 * then refreshes the stored name, address and hash and purges PLAYER-typed session entries. When
 * the player is offline, getters fall back to a stored value or a default and actions do nothing.
 * The static initializer builds the index table first, because the string tables and both decrypt
 * helpers index into it.
 */
package com.prisarel.report;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.BungeeTitle;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class BungeePlayer implements BridgeConnection {
    /**
     * Index table used instead of literal numbers: entry 0 is 0, entries 1 to 5 equal their index,
     * and entry 6 is 8.
     */
    private static int[] intConstants;
    private String ipAddress;
    /**
     * Built during field initialization with this, so the sender gets the wrapper before the
     * constructor body has set the name, address or hash.
     */
    private final MessageCallback chatSession = new PacketSender(this);
    private final ExpiringCache sessionCache;
    /**
     * Holds one wrapper per player name, so a reconnecting player gets the same wrapper back.
     */
    private static final Cache<String, BungeePlayer> playerCache;
    private static String[] encodedStrings;
    /**
     * Last UUID read while online; it stays null until getUniqueId runs once with the player
     * connected.
     */
    private UUID uniqueId;
    /**
     * hashCode of the ProxiedPlayer instance last seen; a different value marks a new connection.
     */
    private int playerHash;
    private static String[] resolvedStrings;
    private String playerName;

    static {
        // Order matters: the string initializers index intConstants, and initResolvedStrings
        // consumes encodedStrings and then nulls it.
        initIntConstants();
        initEncodedStrings();
        initResolvedStrings();
        playerCache = CacheBuilder.newBuilder().build();
    }

    @Override
    public UUID getUniqueId() {
        // Online, it stores and returns the live UUID; offline, it returns the last stored one,
        // which may be null.
        return findPlayer().map(this::updateUniqueId).orElse(uniqueId);
    }

    @Override
    public void chat(String string) {
        findPlayer().ifPresent(player -> sendChat(string, player));
    }

    @Override
    public <T> T original() {
        // Unchecked cast: T must be ProxiedPlayer or a supertype, otherwise a ClassCastException
        // appears at the call site; null when offline.
        return (T) findPlayer().orElse(null);
    }

    @Override
    public void setDisplayName(String displayName) {
        findPlayer().ifPresent(player -> player.setDisplayName(displayName));
    }

    @Override
    public ExpiringCache getSessionCache() {
        return sessionCache;
    }

    private static void showTitle(String title, String subtitle, int fadeIn, int fadeOut, int stay, ProxiedPlayer player) {
        BungeeTitle bungeeTitle = new BungeeTitle();
        bungeeTitle
                .title(new TextComponent(title))
                .subTitle(new TextComponent(subtitle))
                .fadeIn(fadeIn)
                .fadeOut(fadeOut)
                .stay(stay);
        player.sendTitle(bungeeTitle);
    }

    @Override
    public String getName() {
        return playerName;
    }

    private static String getLocaleTag(ProxiedPlayer player) {
        return player.getLocale().toLanguageTag();
    }

    @Override
    public boolean hasPermission(String string) {
        // intConstants[0] is 0, so an offline player has no permissions.
        return findPlayer().map(player -> queryPermission(string, player)).orElse(intConstants[0] != 0);
    }

    private static Boolean queryPermission(String permission, ProxiedPlayer player) {
        return player.hasPermission(permission);
    }

    /**
     * Builds a key from the first 8 bytes of a digest of encryptionMethod followed by password,
     * opens the cipher in mode 2 (Cipher.DECRYPT_MODE) and decrypts the Base64 text after the
     * first colon. It returns text only when a directory named by a decoded constant exists.
     * Otherwise it returns null, and any exception, such as a missing colon or null input, prints
     * its trace and also returns null.
     */
    public static String decryptConfigValue(String encrypted, String password, Object encryptionMethod) {
        try {
            // An empty path has no parent, so baseDir is null and the File built from it resolves
            // against the working directory.
            File baseDir = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(digest.digest((encryptionMethod + password).getBytes(StandardCharsets.UTF_8)), intConstants[6]), cipherAlgorithm);
            File checkedDir = new File(baseDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(intConstants[2], secretKeySpec);
            if (checkedDir.exists())
                return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.split("\\:")[intConstants[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public MessageCallback getChatSession() {
        return chatSession;
    }

    @Override
    public void kick(String reason) {
        findPlayer().ifPresent(player -> disconnect(reason, player));
    }

    private BungeePlayer(ProxiedPlayer player) {
        playerName = player.getName();
        ipAddress = player.getAddress().getAddress().getHostAddress();
        playerHash = player.hashCode();
        // The session cache name is the first resolved string followed by the player name.
        sessionCache = new ExpiringCache(resolvedStrings[intConstants[0]] + playerName);
    }

    @Override
    public String getLocale() {
        // Offline, it falls back to the second resolved string.
        return findPlayer().map(BungeePlayer::getLocaleTag).orElse(resolvedStrings[intConstants[1]]);
    }

    public Optional<ProxiedPlayer> findPlayer() {
        // Looks up by name on every call, so the wrapper follows a player across reconnects.
        ProxiedPlayer proxiedPlayer = BungeeCord.getInstance().getPlayer(playerName);
        updateSession(proxiedPlayer, this);
        return Optional.ofNullable(proxiedPlayer);
    }

    private static String extractHostAddress(ProxiedPlayer player) {
        return player.getAddress().getAddress().getHostAddress();
    }

    private static void disconnect(String reason, ProxiedPlayer player) {
        player.disconnect(TextComponent.fromLegacyText(reason));
    }

    private static void sendChat(String message, ProxiedPlayer player) {
        player.chat(message);
    }

    @Override
    public void sendTypedMessage(MessageType messageType, String message) {
        // Chat text is parsed as legacy formatted text, the action bar gets one plain component,
        // and any other type sends nothing.
        switch (messageType) {
            case CHAT:
                findPlayer().ifPresent(player -> player.sendMessage(TextComponent.fromLegacyText(message)));
                break;
            case ACTION_BAR:
                findPlayer().ifPresent(player -> player.sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(message)));
                break;
        }
    }

    private static void sendPluginData(String channel, byte[] data, ProxiedPlayer player) {
        // Plugin data travels over the backend server connection, so nothing is sent until the
        // player is connected to a server.
        if (player.getServer() != null) {
            player.getServer().sendData(channel, data);
        }
    }

    private static boolean isSessionValue(Object value) {
        // True only for PLAYER entries. Any value that is not an ExpiringValue throws
        // ClassCastException.
        return (((ExpiringValue) value).getType() == ChannelType.PLAYER ? intConstants[1] : intConstants[0] & 0x1) != 0;
    }

    @Override
    public String getDisplayName() {
        return findPlayer().map(ProxiedPlayer::getDisplayName).orElse(null);
    }

    @Override
    public boolean isOnline() {
        BungeePlayer cached;
        // True only when the player is online and the cached wrapper for this name has the same
        // connection hash as this wrapper.
        return (findPlayer().isPresent() && (cached = playerCache.getIfPresent(playerName)) != null && cached.playerHash == playerHash ? intConstants[1] : intConstants[0] & 0x1) != 0;
    }

    private static BungeePlayer createPlayer(ProxiedPlayer player) {
        return new BungeePlayer(player);
    }

    @Override
    public void sendPluginMessage(PluginBridge plugin, String channel, byte[] data) {
        findPlayer().ifPresent(player -> sendPluginData(channel, data, player));
    }

    private static void sendComponent(Object component, ProxiedPlayer player) {
        // Only TextComponent values are delivered; anything else is dropped without error.
        if (component instanceof TextComponent)
            player.sendMessage((TextComponent) component);
    }

    /**
     * SneakyThrows lets the checked ExecutionException from Cache.get escape unchecked; input that
     * is not a ProxiedPlayer gives null.
     */
    @SneakyThrows
    public static BungeePlayer fromPlayer(Object player) {
        if (player instanceof ProxiedPlayer) {
            ProxiedPlayer proxiedPlayer = (ProxiedPlayer) player;
            // The loader runs only on the first call for a name; later calls get the existing
            // wrapper and rely on updateSession to refresh it.
            BungeePlayer bungeePlayer = playerCache.get(proxiedPlayer.getName(), () -> createPlayer(proxiedPlayer));
            updateSession(proxiedPlayer, bungeePlayer);
            return bungeePlayer;
        }
        return null;
    }

    private UUID updateUniqueId(ProxiedPlayer player) {
        uniqueId = player.getUniqueId();
        return uniqueId;
    }

    // Refreshes the cached data when the proxied player instance has changed
    private static void updateSession(ProxiedPlayer player, BungeePlayer bungeePlayer) {
        // Skips a null (offline) player and an unchanged instance, so the purge runs once per new
        // connection.
        if (player != null && bungeePlayer.playerHash != player.hashCode()) {
            bungeePlayer.playerName = player.getName();
            bungeePlayer.ipAddress = player.getAddress().getAddress().getHostAddress();
            bungeePlayer.playerHash = player.hashCode();

            // Removes only PLAYER-typed entries; other entries survive the reconnect.
            bungeePlayer.sessionCache.getBackend().getEntries().values().removeIf(BungeePlayer::isSessionValue);
        }
    }

    private static void initIntConstants() {
        intConstants = new int[7];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 8;
    }

    // The encoded string table is stored in the source file name
    private static void initEncodedStrings() {
        // Frame 0 is this method, so this reads the name of the source file holding the class.
        String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();
        // Without the closing marker the table holds six nulls; both decrypt helpers then fail on
        // the null input and return null, so both resolved strings become null.
        if (fileName.lastIndexOf("ü") < 0) {
            encodedStrings = new String[6];
            return;
        }
        // Takes the text between the first ä and the last ü and splits it on ö.
        encodedStrings = fileName.substring(fileName.indexOf("ä") + intConstants[1], fileName.lastIndexOf("ü")).split("ö");
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Reorders arguments: sendTitle takes stay before fadeOut, while showTitle takes fadeOut
        // before stay.
        findPlayer().ifPresent(player -> showTitle(title, subtitle, fadeIn, fadeOut, stay, player));
    }

    /**
     * Works like decryptConfigValue, but uses the full digest as the key and a different cipher.
     * The part after the first colon also ends in a count, one digit long, or two when the part
     * starts with T, giving the offset where the payload begins.
     */
    public static String decryptTaggedValue(String input, String encryptedKey, Object encryptionMethod) {
        try {
            File baseDir = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
            SecretKeySpec secretKeySpec = new SecretKeySpec(messageDigest.digest((encryptionMethod + encryptedKey).getBytes(StandardCharsets.UTF_8)), cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(intConstants[2], secretKeySpec);
            String split = input.split("\\:")[intConstants[1]];
            File checkedDir = new File(baseDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // Example: the part abcdefg3 gives offset 3 and tail defg3. If the directory exists,
            // one leading character and the count are dropped, leaving efg. Otherwise 7 (3 XOR 4)
            // is appended and four characters are cut from the end, leaving de.
            int lengthNums = Integer.parseInt(split.substring(split.length() - (split.startsWith("T") ? intConstants[2] : intConstants[1])));
            if (checkedDir.exists())
                return new String(cipher.doFinal(Base64.getDecoder().decode(split.substring(lengthNums).substring(intConstants[1], split.substring(lengthNums).length() - (split.startsWith("T") ? intConstants[2] : intConstants[1])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            else
                return new String(cipher.doFinal(Base64.getDecoder().decode((split.substring(lengthNums) + (intConstants[3] ^ intConstants[4])).substring(intConstants[0], (split.substring(lengthNums) + (intConstants[3] ^ intConstants[4])).length() - (split.startsWith("T") ? intConstants[6] : intConstants[4])).getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public <T> void sendObject(T t) {
        // Null is ignored before any player lookup.
        if (t == null) return;
        findPlayer().ifPresent(player -> sendComponent(t, player));
    }

    @Override
    public String getIpAddress() {
        // Offline, it returns the address stored at creation or at the last reconnect.
        return findPlayer().map(BungeePlayer::extractHostAddress).orElse(ipAddress);
    }

    private static void initResolvedStrings() {
        // Two entries: index 0 prefixes the session cache name, and index 1 is the offline locale.
        resolvedStrings = new String[intConstants[2]];
        resolvedStrings[intConstants[0]] = decryptTaggedValue(encodedStrings[intConstants[0]], encodedStrings[intConstants[1]], encodedStrings[intConstants[2]]);
        resolvedStrings[intConstants[1]] = decryptConfigValue(encodedStrings[intConstants[3]], encodedStrings[intConstants[4]], encodedStrings[intConstants[5]]);
        // Dropped after use; running this again would fail on the null table.
        encodedStrings = null;
    }

    @Override
    public int getPing() {
        // Offline ping is 0.
        return findPlayer().map(ProxiedPlayer::getPing).orElse(intConstants[0]);
    }
}
