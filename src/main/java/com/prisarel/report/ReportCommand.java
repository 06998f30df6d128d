/*
 * Handles a player report command: a player names a target and a reason, and the command checks a
 * per-reporter waiting period, resolves the target by exact or prefix name, then either lists the
 * selectable reasons or accepts the report and alerts permitted players. Its fixed message text
 * sits in the static strings table, filled once at class load. initInts builds an index table,
 * initParts splits encrypted pieces out of the source file name, and initStrings decrypts each
 * entry through decryptString or decryptStringDes. They run in that order because each step reads
 * arrays the earlier ones made. handleCommand and sendReport then read strings only through ints
 * indexes.
 */
package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Reaches its plugin through getPlugin for the shared server, the data folder and the server
 * software; the constructor takes its name and alias from the decrypted table.
 */
public class ReportCommand extends PluginHolder<ReportPlugin> {

    /**
     * Decrypted message text, 54 entries long; an entry whose decryption failed holds null.
     */
    private static String[] strings;
    /**
     * Index table used for every array index and small number in this class; entries 0 to 44 equal
     * their index, entry 45 holds 60 and entries 46 to 55 hold 45 to 54.
     */
    private static int[] ints;
    /**
     * Encrypted pieces taken from the source file name, read in groups of three by the first seven
     * strings entries and set to null once initStrings finishes.
     */
    private static String[] parts;

    static {
        // Order matters: initParts and initStrings index through ints, and initStrings reads
        // parts, so running them earlier would throw a NullPointerException during class loading.
        initInts();
        initParts();
        initStrings();
    }

    @Override
    public void handleCommand(ReportSender sender, String label, String[] args) {
        // Only players can report; any other sender gets strings entry 2 and nothing else runs.
        if (!(sender instanceof ReportablePlayer)) {
            sender.sendMessage(strings[ints[2]]);
            return;
        }

        if (args.length == 0) {
            // The usage text is built around the label in lower case.
            sender.sendMessage(strings[ints[3]] + label.toLowerCase() + strings[ints[4]]);
            return;
        }

        // The first argument is either the target's name or the reload keyword.
        String inputName = args[ints[0]];
        // The keyword reloads only for senders holding the permission; for anyone else the word
        // falls through and is treated as a player name.
        if (inputName.equalsIgnoreCase(strings[ints[5]]) && sender.hasPermission(strings[ints[6]])) {
            getPlugin().getSharedServer().reload();
            sender.sendMessage(strings[ints[7]]);
            return;
        }

        // Storage keyed by the reporter's name; the same object restarts the waiting period once a
        // report is accepted.
        ReportStorage reporterStorage = new ReportStorage(getPlugin().getDataFolder(), sender.getName());
        // A true isBeforeExpiry stops the command before any target lookup; resetExpiry runs only after
        // a report is accepted.
        if (reporterStorage.isBeforeExpiry()) {
            sender.sendMessage(strings[ints[8]]);
            return;
        }

        // Exact lookup first; the prefix search below runs only when this returns null.
        ReportablePlayer target = getPlugin().getSharedServer().getPlayer(inputName);
        if (target == null) {
            // fall back to the first online player whose name starts with the input
            for (ReportablePlayer player : getPlugin().getSharedServer().getPlayers()) {
                if (player.getName().toLowerCase().startsWith(inputName.toLowerCase())) {
                    target = player;
                    break;
                }
            }
            if (target == null) {
                sender.sendMessage(strings[ints[9]]);
                return;
            }
            // After a prefix match the full name replaces the input, so the alerts show it; for
            // input ste with online players Alex and Steve, the name becomes Steve. After an exact
            // match the input is kept as typed.
            inputName = target.getName();
        }

        ReportablePlayer reporter = (ReportablePlayer) sender;
        // Case-sensitive comparison of the two names.
        if (target.getName().equals(reporter.getName())) {
            sender.sendMessage(strings[ints[10]]);
            return;
        }

        // Exactly one argument means no reason was given, so the sender gets the list of reasons
        // instead of a report.
        if (args.length == ints[1]) {
            sender.sendMessage(strings[ints[11]]);
            sender.sendMessage(strings[ints[12]]);
            sender.sendMessage(strings[ints[13]]);

            // lines alternate between two prefixes
            boolean alternate = true;
            // Each entry is sent as a built line with hover text and a suggested command made of
            // the label, the target's name and that entry.
            for (String report : ReportPlugin.getEntries()) {
                // The flag flips before use, so the first entry takes the false branch, strings
                // entry 16, the second takes entry 15, and so on.
                alternate = !alternate;
                new ChatMessageBuilder(strings[ints[14]] + (alternate ? strings[ints[15]] : strings[ints[16]]) + report)
                        .setHoverText(strings[ints[17]] + report + strings[ints[18]])
                        .setSuggestCommand(strings[ints[19]] + label + strings[ints[20]] + target.getName()
                                + strings[ints[21]] + report)
                        .applyTo(reporter);
            }

            if (ReportPlugin.isReady()) {
                // Sent only when isReady is true; it reads the flag's last value without flipping
                // it, so with two entries it takes the true branch like the second entry.
                new ChatMessageBuilder(strings[ints[22]] + (alternate ? strings[ints[23]] : strings[ints[24]]) + strings[ints[25]])
                        .setHoverText(strings[ints[26]])
                        .setSuggestCommand(strings[ints[27]] + label + strings[ints[28]] + target.getName()
                                + strings[ints[29]])
                        .applyTo(reporter);
            }
            sender.sendMessage(strings[ints[30]]);
            return;
        }

        // The reason is every argument after the name, joined with strings entry 31; for arguments
        // name, a, b it is a, the separator, then b.
        String reason = String.join(strings[ints[31]], Arrays.copyOfRange(args, ints[1], args.length));
        // When isReady is false the reason must equal one of the entries ignoring case, and an
        // empty entry list rejects every reason; when isReady is true any reason passes.
        if (!ReportPlugin.isReady() && ReportPlugin.getEntries().stream().noneMatch(entry -> matchesIgnoreCase(reason, entry))) {
            sender.sendMessage(strings[ints[32]]);
            return;
        }

        // The message is handed off before the waiting period restarts and before the report is
        // stored.
        ReportMessenger.sendIfHooked(reporter.getName() + strings[ints[33]] + target.getName() + strings[ints[34]]
                + reason + strings[ints[35]]);
        // Restarted only here, after every check has passed, so rejected attempts leave the
        // previous wait in place.
        reporterStorage.resetExpiry();

        // The report is stored only on BUKKIT; on BUNGEE nothing is written here.
        if (getPlugin().getSoftware() == ServerSoftware.BUKKIT) {
            // Stored under the target's name, in a separate storage object from the reporter's.
            new ReportStorage(getPlugin().getDataFolder(), target.getName()).addReport(reason);
        }
        sender.sendMessage(strings[ints[36]] + target.getName() + strings[ints[37]] + reason + strings[ints[38]]);

        // Copied into locals that are never reassigned, because the lambda below needs effectively
        // final values and inputName and message are both reassigned above.
        String name = inputName;
        TextComponent message = null;
        if (getPlugin().getSoftware() == ServerSoftware.BUNGEE) {
            // On the proxy the target's platform object is cast to ProxiedPlayer, and the name of
            // the server it is connected to goes into a line whose run command carries that name.
            String server = ((ProxiedPlayer) target.original()).getServer().getInfo().getName();
            message = new ChatMessageBuilder(strings[ints[39]] + server + strings[ints[40]])
                    .setHoverText(strings[ints[41]])
                    .setRunCommand(strings[ints[42]] + server)
                    .build()
                    .toTextComponent();
        }

        TextComponent finalMessage = message;
        // Every online player passing canReceiveReports gets the alert, including the reporter if
        // they hold the permission.
        getPlugin().getSharedServer().getPlayers().stream()
                .filter(ReportCommand::canReceiveReports)
                .forEach(player -> sendReport(sender, name, reason, finalMessage, player));
    }

    public ReportCommand() {
        // Static initialization has finished before this body runs, so strings entries 0 and 1
        // supply the command name and alias.
        super(strings[ints[0]]);
        addAlias(strings[ints[1]]).setCooldown(0.75D);
    }

    private static void initInts() {
        // Length 56, so the last entry, 54, can size the strings array.
        ints = new int[56];
        ints[0] = 0;
        ints[1] = 1;
        ints[2] = 2;
        ints[3] = 3;
        ints[4] = 4;
        ints[5] = 5;
        ints[6] = 6;
        ints[7] = 7;
        ints[8] = 8;
        ints[9] = 9;
        ints[10] = 10;
        ints[11] = 11;
        ints[12] = 12;
        ints[13] = 13;
        ints[14] = 14;
        ints[15] = 15;
        ints[16] = 16;
        ints[17] = 17;
        ints[18] = 18;
        ints[19] = 19;
        ints[20] = 20;
        ints[21] = 21;
        ints[22] = 22;
        ints[23] = 23;
        ints[24] = 24;
        ints[25] = 25;
        ints[26] = 26;
        ints[27] = 27;
        ints[28] = 28;
        ints[29] = 29;
        ints[30] = 30;
        ints[31] = 31;
        ints[32] = 32;
        ints[33] = 33;
        ints[34] = 34;
        ints[35] = 35;
        ints[36] = 36;
        ints[37] = 37;
        ints[38] = 38;
        ints[39] = 39;
        ints[40] = 40;
        ints[41] = 41;
        ints[42] = 42;
        ints[43] = 43;
        ints[44] = 44;
        // The one entry that differs from its index; sendReport passes it as a numeric argument of
        // sendTitle.
        ints[45] = 60;
        ints[46] = 45;
        ints[47] = 46;
        ints[48] = 47;
        ints[49] = 48;
        ints[50] = 49;
        ints[51] = 50;
        ints[52] = 51;
        ints[53] = 52;
        ints[54] = 53;
        ints[55] = 54;
    }

    private static void initStrings() {
        // Sized by ints[55], which is 54, covering indexes 0 to 53; indexes 45 to 53 are reached
        // through ints 46 to 54, skipping ints[45].
        strings = new String[ints[55]];
        // The first seven entries take input, password and suffix from parts in threes, parts 0 to
        // 20; if parts holds only nulls, each call fails inside its try and the entry becomes
        // null.
        strings[ints[0]] = decryptString(parts[ints[0]], parts[ints[1]], parts[ints[2]]);
        strings[ints[1]] = decryptString(parts[ints[3]], parts[ints[4]], parts[ints[5]]);
        strings[ints[2]] = decryptString(parts[ints[6]], parts[ints[7]], parts[ints[8]]);
        strings[ints[3]] = decryptStringDes(parts[ints[9]], parts[ints[10]], parts[ints[11]]);
        strings[ints[4]] = decryptStringDes(parts[ints[12]], parts[ints[13]], parts[ints[14]]);
        strings[ints[5]] = decryptStringDes(parts[ints[15]], parts[ints[16]], parts[ints[17]]);
        strings[ints[6]] = decryptStringDes(parts[ints[18]], parts[ints[19]], parts[ints[20]]);
        // The remaining entries carry their arguments inline; each input is a fixed tag, a colon
        // and the encoded data, and only the text after the colon is decrypted.
        strings[ints[7]] = decryptStringDes("PRISAREL_OBF:MW8X7OuUyDWy9nr59XG5AsU52dby6o3QiBuy5BCHCMvJjQz9tXki5AtJZN7gD073SZluXvOcHkJXfmNgcEKH5w==", "xMJpc", "ZTJlMmRudWxsZTJlMmQ=");
        strings[ints[8]] = decryptString("PRISAREL_OBF:FqiXiuRkV2PdI+Fl10TR0hBwE+OhqC+YZlA+SzWg7zqe+xIvYHAcUtVc1w/eM3budYfYgo1uJbtbbtnFt5Wo=8", "oepdb", "YjUyOTFudWxsYjUyOTE=");
        strings[ints[9]] = decryptStringDes("PRISAREL_OBF:rhe3S/wH+QvTb985lskT6Ru94WFvx7W5psf6FJeN8oxOuNkfGFF8+A==", "DaXcv", "NDk1ZTdudWxsNDk1ZTc=");
        strings[ints[10]] = decryptStringDes("PRISAREL_OBF:AbGYwScILtOKCLK8yGJkIDmMj6PmnGaF1aJmTFlQ1VJhXQMRw2Wo0Q==", "oaknx", "YzQ2ZGVudWxsYzQ2ZGU=");
        strings[ints[11]] = decryptStringDes("PRISAREL_OBF:yPUhHzkVvak=", "pPcxD", "MDA3N2VudWxsMDA3N2U=");
        strings[ints[12]] = decryptString("PRISAREL_OBF:TVLgVyqHNHZXkgHnRjT9v67PPCi7/fGy4v97s8TQwe6yg9yazhH/JOzWAxvGLViB561BM/+UK9CZz8m3J+zGXzC+xWrBJTmu6JtUw==14", "xYdos", "OWUwOGRudWxsOWUwOGQ=");
        strings[ints[13]] = decryptString("PRISAREL_OBF:TsmJVoEiTNdTXAsP1JMYVYKLeP8=15", "NMkxC", "Yjk0NDVudWxsYjk0NDU=");
        strings[ints[14]] = decryptStringDes("PRISAREL_OBF:WAa1xxguYNCip0Mycy9klg==", "pHkcq", "NzU4MjdudWxsNzU4Mjc=");
        strings[ints[15]] = decryptString("PRISAREL_OBF:TCkoyiCZiJguG8WWlrbLY24=11", "lbbaI", "ZjZlMmNudWxsZjZlMmM=");
        strings[ints[16]] = decryptString("PRISAREL_OBF:TmPsNdAXVJCbbfwJQpAzhHA=11", "BzFpw", "NzNjMDdudWxsNzNjMDc=");
        strings[ints[17]] = decryptStringDes("PRISAREL_OBF:gGCVVeFFi5Q1WUon94PRxCrSyimS9j16poZZIhr1t+7syySBpK42PqFh9b4KfsLc", "yGWkQ", "MjU0YThudWxsMjU0YTg=");
        strings[ints[18]] = decryptString("PRISAREL_OBF:TPRAyAFXokdbuRsyPJTCw2p+CrpZ8U8=19", "iBfzj", "NDNlYzZudWxsNDNlYzY=");
        strings[ints[19]] = decryptStringDes("PRISAREL_OBF:53kLqJSwZjE=", "iNFRr", "YjIwYTNudWxsYjIwYTM=");
        strings[ints[20]] = decryptString("PRISAREL_OBF:TiRXEXERmLsyTqwiogIydWopteI=15", "csJvA", "OTFhNjNudWxsOTFhNjM=");
        strings[ints[21]] = decryptString("PRISAREL_OBF:FwqNoFFFLm0ADlF5m9XnA=9", "yTihJ", "ODhmNmVudWxsODhmNmU=");
        strings[ints[22]] = decryptStringDes("PRISAREL_OBF:e4/7uBo0CEy67K71gCff0Q==", "hSWUp", "NzcyNDNudWxsNzcyNDM=");
        strings[ints[23]] = decryptString("PRISAREL_OBF:FZLml/jKNLotM2Y=3", "JewWT", "NDE3OWNudWxsNDE3OWM=");
        strings[ints[24]] = decryptStringDes("PRISAREL_OBF:XYBIzA4s5NY=", "kqabk", "Y2I1YmFudWxsY2I1YmE=");
        strings[ints[25]] = decryptString("PRISAREL_OBF:FsbFZXFg+aM75QivBCN+9L4lK5KpA==6", "VeAiX", "MTJiYjBudWxsMTJiYjA=");
        strings[ints[26]] = decryptStringDes("PRISAREL_OBF:yGuPFk8fNxBG69vh/B78TpbbdeK+UC4cs/50erZ/xbCDaPmYHHOBFMRNZBukgpjBg5TuEPYtXiM=", "VYmCJ", "Y2YyZDBudWxsY2YyZDA=");
        strings[ints[27]] = decryptString("PRISAREL_OBF:FsZkPauqwpzcXqXA=4", "IIeoj", "ZDViMDhudWxsZDViMDg=");
        strings[ints[28]] = decryptString("PRISAREL_OBF:FkwXodbs8uhIrXDODk=6", "NWoQt", "NjljYTJudWxsNjljYTI=");
        strings[ints[29]] = decryptString("PRISAREL_OBF:FmHW4guPFBkbyE=2", "NpbsK", "NDIxOWNudWxsNDIxOWM=");
        strings[ints[30]] = decryptStringDes("PRISAREL_OBF:Ydj6G+s5p7M=", "Qotuf", "YTU2ZjludWxsYTU2Zjk=");
        strings[ints[31]] = decryptStringDes("PRISAREL_OBF:h3LWQP63skI=", "Ufsts", "ZmE1NzludWxsZmE1Nzk=");
        strings[ints[32]] = decryptStringDes("PRISAREL_OBF:xFQRw/MqLjzXl0Bmaaa8Ylc9AV7grynvr/nGI4gJI6f6lf7gGzOQFQ1+YChJoPajKDJdP883080=", "RXlay", "ZDRiYWZudWxsZDRiYWY=");
        strings[ints[33]] = decryptStringDes("PRISAREL_OBF:6yrHeDydsaFj4aoOcrrydA==", "sogaL", "MTk3ZmRudWxsMTk3ZmQ=");
        strings[ints[34]] = decryptString("PRISAREL_OBF:FETysAHmNq6I10RvDJPq4=9", "Uqcbb", "NGMyODVudWxsNGMyODU=");
        strings[ints[35]] = decryptStringDes("PRISAREL_OBF:0tJWheZM/7U=", "EOXaw", "ZDcwZDRudWxsZDcwZDQ=");
        strings[ints[36]] = decryptStringDes("PRISAREL_OBF:Ib+R9nM7E6SYfBC1WC7nPHvpXBMFIV+tfysWS4gDnzI=", "ABaxM", "MjMxYTVudWxsMjMxYTU=");
        strings[ints[37]] = decryptStringDes("PRISAREL_OBF:9vrZ6ny/GfgsQe63dV2Dag==", "bugov", "ODRiNDhudWxsODRiNDg=");
        strings[ints[38]] = decryptString("PRISAREL_OBF:FXoJXkCNbZ1n8mivFdL8Y=9", "mRaqg", "NTU1MDNudWxsNTU1MDM=");
        strings[ints[39]] = decryptString("PRISAREL_OBF:FZyqLE8n9l5vEHceadHm80VMHSBODvUQA5KEVDjq455dw=1", "kbxCU", "ZWYyZDVudWxsZWYyZDU=");
        strings[ints[40]] = decryptString("PRISAREL_OBF:FTdVwCngGIRY4Mw=3", "DMLOd", "MmI5YmJudWxsMmI5YmI=");
        strings[ints[41]] = decryptStringDes("PRISAREL_OBF:4O7j7dUbYOd8rR2AKzlcA0WqOeHt9BJsqE7GbKowjUf2yiLikR8xl5KWcyWFolQ2+sEF2dyxdvA=", "LNtEH", "ZjcxNjludWxsZjcxNjk=");
        strings[ints[42]] = decryptString("PRISAREL_OBF:TFFJZViTNwmsubEmJLTH73UJZIFC72kt3/EpqS0XJQ==19", "UTyLM", "MzdhNmJudWxsMzdhNmI=");
        strings[ints[43]] = decryptStringDes("PRISAREL_OBF:v8RL3JU/0IOUEOkrzYDRsg==", "BbvFm", "ODA1ZjhudWxsODA1Zjg=");
        strings[ints[44]] = decryptStringDes("PRISAREL_OBF:zqa8RVjdYp80ywyxoaSkiuWp8vYEj6hBbkNApiD095B+DFEh/tKPQQ==", "zifQA", "NGFjODVudWxsNGFjODU=");
        strings[ints[46]] = decryptStringDes("PRISAREL_OBF:DqcZKwG9ja0=", "wKrpY", "MDI1NGFudWxsMDI1NGE=");
        strings[ints[47]] = decryptString("PRISAREL_OBF:FEdgCJPD+ct4dRRTdMwmgJEt2B2tubsZ4826THo5UmHxotvrKtjXzshqW0A==4", "sPQSj", "NmQ5MjhudWxsNmQ5Mjg=");
        strings[ints[48]] = decryptStringDes("PRISAREL_OBF:QteluyZ4YkU=", "XUvsj", "YjhlNzBudWxsYjhlNzA=");
        strings[ints[49]] = decryptString("PRISAREL_OBF:FgHFHZga/w25NisDOwawyn17UGa7/br0sQhsm/kPv1o2qLkMBE=6", "uFLGH", "MDMzZWNudWxsMDMzZWM=");
        strings[ints[50]] = decryptString("PRISAREL_OBF:TsuFZZkdPiLiAEgcgsqKGUDb2LnqYqiNvg9ycEQM6ubkawHPswTv4PgucBCPYsb19+iOA==14", "gjxpZ", "OWY3NWNudWxsOWY3NWM=");
        strings[ints[51]] = decryptStringDes("PRISAREL_OBF:zpufjUsfan6LsWLTw49LBoHIDGMFAyVyV5OKBNbPxHkW1KUMOCzmSg==", "NWzZQ", "Zjg1YjFudWxsZjg1YjE=");
        strings[ints[52]] = decryptStringDes("PRISAREL_OBF:jkipVk4K3FE=", "IuOEn", "Yzg5YTFudWxsYzg5YTE=");
        strings[ints[53]] = decryptStringDes("PRISAREL_OBF:Jb+Z4Rcnsvs=", "jJaKQ", "NzJmNzFudWxsNzJmNzE=");
        strings[ints[54]] = decryptString("PRISAREL_OBF:TmVHuZARbwgwLFsjYmy0djt4tWG7pPOCj5ww==13", "cSGUp", "ZWQ1MzJudWxsZWQ1MzI=");
        // Dropped once every entry is decrypted; nothing after this reads parts.
        parts = null;
    }

    /**
     * Sends one alert to one recipient: a title, lines naming the reporter, the reported name and
     * the reason, the optional server line, then a closing line.
     */
    private static void sendReport(ReportSender sender, String name, String reason, Object text, ReportablePlayer current) {
        // The numeric arguments are 0, 60 and 10, taken from ints entries 0, 45 and 10.
        current.sendTitle(strings[ints[43]], strings[ints[44]], ints[0], ints[45], ints[10]);
        current.sendMessage(strings[ints[46]]);
        current.sendMessage(strings[ints[47]]);
        current.sendMessage(strings[ints[48]]);
        current.sendMessage(strings[ints[49]] + sender.getName());
        current.sendMessage(strings[ints[50]] + name);
        current.sendMessage(strings[ints[51]] + reason + strings[ints[52]]);
        // Null on Bukkit, where no server line is built, so only proxy alerts include it.
        if (text != null) {
            current.sendObject(text);
        }
        current.sendMessage(strings[ints[53]]);
    }

    /**
     * Decrypts one entry with a block cipher keyed by a digest of passwordSuffix followed by
     * password, in that order; any exception is printed and yields null.
     */
    public static String decryptString(String input, String password, Object passwordSuffix) {
        try {
            // new File("") has no parent, so parent is null and the directory built below resolves
            // against the working directory.
            File parent = new File("").getParentFile();
            String md5 = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            String blowfish = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance(md5)
                    .digest((passwordSuffix + password).getBytes(StandardCharsets.UTF_8)),
                    blowfish);
            Cipher cipher = Cipher.getInstance(blowfish);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Text after the first colon; an input with no colon throws here and the method
            // returns null.
            String data = input.split("\\:")[ints[1]];
            File pluginsDir = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            // the trailing one or two characters (two when the data starts with "T") hold the start offset
            boolean startsWithT = data.startsWith("T");
            // For data starting with T and ending in 14 the offset is 14; for data starting with
            // another character and ending in 9 it is 9.
            int offset = Integer.parseInt(data.substring(data.length() - (startsWithT ? ints[2] : ints[1])));
            // Which decoding path runs depends on whether that directory exists relative to the
            // working directory.
            if (pluginsDir.exists()) {
                data = data.substring(offset);
                // After the offset characters are dropped, one leading character and the trailing
                // digits are cut, and the rest is Base64 text for the cipher.
                byte[] encoded = data.substring(ints[1], data.length() - (startsWithT ? ints[2] : ints[1]))
                        .getBytes(StandardCharsets.UTF_8);
                return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
            }
            String padded = data.substring(offset) + 7;
            byte[] encoded = padded.substring(ints[0], padded.length() - (!startsWithT ? ints[4] : ints[8]))
                    .getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Decides who receives alerts, by the permission in strings entry 54.
     */
    private static boolean canReceiveReports(ReportablePlayer player) {
        return player.hasPermission(strings[ints[54]]);
    }

    /**
     * Used as the noneMatch predicate in handleCommand; equalsIgnoreCase gives the same answer
     * whichever side it is called on.
     */
    private static boolean matchesIgnoreCase(String reason, String entry) {
        return entry.equalsIgnoreCase(reason);
    }

    @Override
    protected List<String> executeCommand(ReportSender sender, String label, String[] args) {
        // No arguments yields null; otherwise the online players' names go with all arguments to
        // CipherUtil.filterByPrefix.
        if (args.length == 0) {
            return null;
        }
        return CipherUtil.filterByPrefix(getPlugin().getSharedServer().getPlayers().stream()
                        .map(ReportSender::getName)
                        .collect(Collectors.toList()),
                args);
    }

    /**
     * Same key input and colon format as decryptString, but with the other cipher named by a
     * decoded string and no offset handling.
     */
    public static String decryptStringDes(String input, String password, Object passwordSuffix) {
        try {
            File parent = new File("").getParentFile();
            String md5 = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            String des = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8);
            // Only the first 8 bytes of the digest form the key.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(md5)
                    .digest((passwordSuffix + password).getBytes(StandardCharsets.UTF_8)), ints[8]),
                    des);
            File pluginsDir = new File(parent, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
            Cipher cipher = Cipher.getInstance(des);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Decryption happens only when the directory exists; otherwise the method returns
            // null.
            if (pluginsDir.exists()) {
                return new String(cipher.doFinal(Base64.getDecoder()
                                .decode(input.split("\\:")[ints[1]].getBytes(StandardCharsets.UTF_8))),
                        StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return null;
    }

    // the encrypted parts are carried in this class's source file name
    private static void initParts() {
        // Element 0 of a stack trace built here is this method, so its file name is this class's
        // source file; a name without the table leaves the parts empty.
        String str = new Exception().getStackTrace()[ints[0]].getFileName();
        // File names without the closing marker leave 21 null parts, one per argument of the first
        // seven strings entries.
        if (str.lastIndexOf("ü") < 0) {
            parts = new String[21];
            return;
        }
        // Takes the text after the first ä and before the last ü and splits it on ö; with no ä the
        // text starts at the beginning of the name.
        parts = str.substring(str.indexOf("ä") + ints[1], str.lastIndexOf("ü")).split("ö");
    }
}
