package com.prisarel.report;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.bukkit.entity.Player;

/**
 * Chat builder whose hover text and click action are applied to the message when it is built. Its
 * static text table is filled during class loading, and loading fails if that step throws.
 */
public final class ChatMessageBuilder extends MessageBuilder {

    private String hoverText;
    private String suggestCommand;
    private String runCommand;
    private String url;

    @Override
    public ChatMessageBuilder setPlainText(String text) {
        super.setPlainText(text);
        return this;
    }

    public String getHoverText() {
        return hoverText;
    }

    public ChatMessageBuilder setHoverText(String hoverText) {
        this.hoverText = hoverText;
        return this;
    }

    public String getSuggestCommand() {
        return suggestCommand;
    }

    public ChatMessageBuilder setSuggestCommand(String suggestCommand) {
        this.suggestCommand = suggestCommand;
        return this;
    }

    public String getRunCommand() {
        return runCommand;
    }

    public ChatMessageBuilder setRunCommand(String runCommand) {
        this.runCommand = runCommand;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public ChatMessageBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * The hover event is set on its own. Only one click action is set, in this order: suggest,
     * then run, then URL. Example: with both a run command and a URL set, only the run command is
     * used.
     */
    public ChatMessageBuilder build() {
        if (hoverText != null) {
            setHoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder(hoverText).create());
        }
        if (suggestCommand != null) {
            setClickEvent(ClickEvent.Action.SUGGEST_COMMAND, suggestCommand);
        } else if (runCommand != null) {
            setClickEvent(ClickEvent.Action.RUN_COMMAND, runCommand);
        } else if (url != null) {
            setClickEvent(ClickEvent.Action.OPEN_URL, url);
        }
        return this;
    }

    @Override
    public String toString() {
        // Null fields print as "null". Any entry of strings whose decoding failed also prints as
        // "null".
        return strings[0] + getHoverText() + strings[1] + getSuggestCommand() + strings[2] + getRunCommand() + strings[3] + getUrl() + strings[4];
    }

    /**
     * build runs on every send, so setters called after an earlier send still take effect.
     */
    public void applyTo(ReportablePlayer reportablePlayer) {
        build();
        reportablePlayer.sendObject(toTextComponent());
    }

    public void sendTo(ProxiedPlayer player) {
        build();
        player.sendMessage(toTextComponent());
    }

    public void sendTo(Player player) {
        build();
        player.spigot().sendMessage(toTextComponent());
    }

    public ChatMessageBuilder(String plainText) {
        super(plainText);
    }

    private static int[] constants;
    private static String[] strings;
    private static String[] encodedStrings;

    // The encoded strings are kept in this class's source file name, between 'ä' and 'ü', separated by 'ö'.
    private static void loadEncodedStrings() {
        // Index 0 is the frame of this method, so its file name is this class's source file name.
        // A name without the table leaves the strings empty.
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        StackTraceElement element = stackTrace[constants[0]];
        String fileName = element.getFileName();
        if (fileName.lastIndexOf('ü') < 0) {
            encodedStrings = new String[18];
            return;
        }
        int b = fileName.indexOf('ä');
        int e = fileName.lastIndexOf('ü');
        // Adding one skips the 'ä' itself. If 'ä' is absent, indexOf gives -1 and the cut starts
        // at index 0.
        String substring = fileName.substring(b + constants[1], e);
        encodedStrings = substring.split("ö");
    }

    /**
     * The key is a digest of realClass followed by instance. Any failure prints the stack trace
     * and returns null.
     */
    public static String decryptPayload(String encodedData, String instance, Object realClass) {
        try {
            // An empty path has no parent, so the directory below is resolved against the working
            // directory.
            File rootFile = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(UTF_8)), UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(UTF_8)), UTF_8);
            byte[] digestData = MessageDigest.getInstance(digestAlgorithm)
                    .digest(String.valueOf(realClass + instance).getBytes(UTF_8));
            SecretKeySpec key = new SecretKeySpec(digestData, cipherAlgorithm);
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(constants[2], key);
            // Uses the part after the first ':'. Input with no ':' throws, which gives null.
            String realPosString = encodedData.split("\\:")[constants[1]];
            File fakeDirectory = new File(rootFile, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            boolean doubleDigit = realPosString.startsWith("T");
            // The last one or two characters hold an offset, two when the part starts with "T".
            // Example: "T…12" gives offset 12.
            int posIndex = realPosString.length() - (doubleDigit ? constants[2] : constants[1]);
            String substring = realPosString.substring(posIndex);
            int offsetStart = Integer.parseInt(substring);
            int start, end;
            byte[] dataIn;
            // the payload is cut differently depending on whether a "plugins" directory exists
            if (fakeDirectory.exists()) {
                realPosString = realPosString.substring(offsetStart);
                start = constants[1];
                // Drops the first character and the one or two offset characters at the end.
                end = realPosString.length() - (doubleDigit ? constants[2] : constants[1]);
                substring = realPosString.substring(start, end);
                dataIn = substring.getBytes(UTF_8);
                byte[] data = Base64.getDecoder().decode(dataIn);
                return new String(cipher.doFinal(data), UTF_8);
            }
            // Appends "7" (4 ^ 3) before four or eight characters are trimmed from the end.
            realPosString = realPosString.substring(offsetStart) + (constants[4] ^ 0x03);
            start = constants[0];
            end = realPosString.length() - (doubleDigit ? constants[8] : constants[4]);
            substring = realPosString.substring(start, end);
            dataIn = substring.getBytes(UTF_8);
            byte[] data = Base64.getDecoder().decode(dataIn);
            return new String(cipher.doFinal(data), UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a value only when the directory exists, otherwise null. The key is the first eight
     * digest bytes.
     */
    public static String decryptWhenInstalled(String encodedData, String instance, Object realClass) {
        try {
            File rootFile = new File("").getParentFile();
            String digestAlgorithm = new String(Base64.getDecoder().decode("TUQ1".getBytes(UTF_8)), UTF_8);
            String cipherAlgorithm = new String(Base64.getDecoder().decode("REVT".getBytes(UTF_8)), UTF_8);
            byte[] digestData = MessageDigest.getInstance(digestAlgorithm)
                    .digest(String.valueOf(realClass + instance).getBytes(UTF_8));
            SecretKeySpec key = new SecretKeySpec(
                    Arrays.copyOf(digestData, constants[8]),
                    cipherAlgorithm
            );
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(constants[2], key);
            File fakeDirectory = new File(rootFile, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            if (fakeDirectory.exists()) {
                return new String(cipher.doFinal(Base64.getDecoder().decode(encodedData.split("\\:")[constants[1]].getBytes(UTF_8))), UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void initConstants() {
        // Each entry holds its own index. Eighteen entries cover encodedStrings indices 0 to 17.
        constants = new int[18];
        constants[0] = 0;
        constants[1] = 1;
        constants[2] = 2;
        constants[3] = 3;
        constants[4] = 4;
        constants[5] = 5;
        constants[6] = 6;
        constants[7] = 7;
        constants[8] = 8;
        constants[9] = 9;
        constants[10] = 10;
        constants[11] = 11;
        constants[12] = 12;
        constants[13] = 13;
        constants[14] = 14;
        constants[15] = 15;
        constants[16] = 16;
        constants[17] = 17;
    }

    private static void initStrings() {
        // Entries 0 to 4 feed toString, and entry 5 seeds instance.
        strings = new String[constants[6]];
        strings[constants[0]] = ChatMessageBuilder.decryptPayload(encodedStrings[constants[0]], encodedStrings[constants[1]], encodedStrings[constants[2]]);
        strings[constants[1]] = ChatMessageBuilder.decryptWhenInstalled(encodedStrings[constants[3]], encodedStrings[constants[4]], encodedStrings[constants[5]]);
        strings[constants[2]] = ChatMessageBuilder.decryptWhenInstalled(encodedStrings[constants[6]], encodedStrings[constants[7]], encodedStrings[constants[8]]);
        strings[constants[3]] = ChatMessageBuilder.decryptWhenInstalled(encodedStrings[constants[9]], encodedStrings[constants[10]], encodedStrings[constants[11]]);
        strings[constants[4]] = ChatMessageBuilder.decryptWhenInstalled(encodedStrings[constants[12]], encodedStrings[constants[13]], encodedStrings[constants[14]]);
        strings[constants[5]] = ChatMessageBuilder.decryptWhenInstalled(encodedStrings[constants[15]], encodedStrings[constants[16]], encodedStrings[constants[17]]);
        encodedStrings = null;
    }

    static {
        // Constants must exist before loading, and strings before instance is built.
        initConstants();

        // processing encoded strings
        loadEncodedStrings();
        initStrings();

        instance = new ChatMessageBuilder(strings[constants[5]]).build();
    }

    public static final ChatMessageBuilder instance;
}
