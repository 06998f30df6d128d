package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.plugin.Listener;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class PluginMessenger {

    private final PluginBridge<?> platform;
    private final PluginMessageRelay channelHandler = new PluginMessageRelay(this);

    public boolean sendMessage(String type, String channel, String... msg) {
        return sendPacket(ints[0], type, channel, msg);
    }

    public boolean sendPacket(ReportablePlayer player, int id, String type, String channel, String... args) {
        try {
            byte[] bytes = PacketBuffer.buildBytes(channel, args);
            return channelHandler.relayMessage(player, id, type, bytes);
        } catch (Exception e) {
            ReportMessenger.logError(strings[ints[0]] + type + strings[ints[1]], e);
            return ints[0] != 0;
        }
    }

    public void unregisterChannel(String channel) {
        if (platform.getSoftware() == ServerSoftware.BUKKIT) {
            Plugin plugin = (Plugin) platform;
            plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, channel);
            plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, channel);
        } else if (platform.getSoftware() == ServerSoftware.BUNGEE) {
            net.md_5.bungee.api.plugin.Plugin plugin = (net.md_5.bungee.api.plugin.Plugin) platform;
            plugin.getProxy().unregisterChannel(channel);
        }
    }

    public boolean sendPacket(ReportablePlayer player, String type, String channel, String... msg) {
        return sendPacket(player, ints[0], type, channel, msg);
    }

    public void registerChannel(String channel, Object listener) {
        if (platform.getSoftware() == ServerSoftware.BUKKIT) {
            Plugin plugin = (Plugin) platform;
            if (!plugin.getServer().getMessenger().isOutgoingChannelRegistered(plugin, channel)) {
                plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, channel);
            }
            if (listener != null) {
                if (!plugin.getServer().getMessenger().isIncomingChannelRegistered(plugin, channel)) {
                    plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, channel, (PluginMessageListener) listener);
                }
            }
        } else if (platform.getSoftware() == ServerSoftware.BUNGEE) {
            net.md_5.bungee.api.plugin.Plugin plugin = (net.md_5.bungee.api.plugin.Plugin) platform;
            plugin.getProxy().registerChannel(channel);
            if (listener != null) {
                plugin.getProxy().getPluginManager().registerListener(plugin, (Listener) listener);
            }
        }
    }

    public PluginMessenger(PluginBridge<?> platform) {
        this.platform = platform;
    }

    public boolean sendPacket(int id, String type, String channel, String... msg) {
        return sendPacket(null, id, type, channel, msg);
    }
    static PluginBridge getPlatform(PluginMessenger ins) {
        return ins.platform;
    }
    private static String[] strings;
    private static String[] encodedParts;
    private static int[] ints;
    // the encoded parts are read from the source file name, between 'ä' and 'ü', separated by 'ö'
    private static void loadParts() {
        StackTraceElement caller = new Exception().getStackTrace()[ints[0]];
        String fileName = caller.getFileName();
        if (fileName.lastIndexOf("ü") < 0) {
            encodedParts = new String[6];
            return;
        }
        encodedParts = fileName.substring(fileName.indexOf("ä") + ints[1], fileName.lastIndexOf("ü")).split("ö");
    }
    static {
        PluginMessenger.initInts();
        PluginMessenger.loadParts();
        PluginMessenger.decodeStrings();
    }
    public void registerChannel(String channel) {
        registerChannel(channel, null);
    }

    private static void decodeStrings() {
        strings = new String[ints[2]];
        strings[ints[0]] = PluginMessenger.decrypt(encodedParts[ints[0]], encodedParts[ints[1]], encodedParts[ints[2]]);
        strings[ints[1]] = PluginMessenger.decrypt(encodedParts[ints[3]], encodedParts[ints[4]], encodedParts[ints[5]]);
        encodedParts = null;
    }

    public PluginMessageRelay getChannelHandler() {
        return channelHandler;
    }

    // decrypts only when a "plugins" folder exists in the working directory
    public static String decrypt(String encoded, String secret, Object str) {
        try {
            File workDir = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKeySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestAlgorithm).digest(String.valueOf(new StringBuilder().append(str).append(secret)).getBytes(StandardCharsets.UTF_8)), ints[6]), cipherAlgorithm);
            File pluginsFolder = new File(workDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(ints[2], secretKeySpec);
            if (pluginsFolder.exists()) {
                return new String(cipher.doFinal(Base64.getDecoder().decode(encoded.split("\\:")[ints[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    private static void initInts() {
        ints = new int[7];
        ints[0] = 0;
        ints[1] = 1;
        ints[2] = 2;
        ints[3] = 3;
        ints[4] = 0x22 ^ 0x26;
        ints[5] = 5;
        ints[6] = 8;
    }
}
