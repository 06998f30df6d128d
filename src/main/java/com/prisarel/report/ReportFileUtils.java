package com.prisarel.report;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;
import lombok.SneakyThrows;

import org.yaml.snakeyaml.Yaml;

public class ReportFileUtils {

    private static int[] intConstants;
    private static String[] encodedStrings;
    private static final Yaml yaml;
    private static String[] strings;

    public static void deleteMatchingJars(@NonNull PluginContext context, @NonNull File folder) {
        PluginBridge plugin = context.getPlugin();

        for (File file : folder.listFiles()) {
            if (file.isDirectory()) continue;

            String fileName = file.getName();
            if (context.getJarFile().getName().equals(fileName)) {
                continue;
            }

            if (!fileName.endsWith(strings[6])) {
                continue;
            }

            try {
                Map<String, Object> data = ReportFileUtils.loadYaml(plugin.getSoftware(), file);
                if (data == null) continue;

                String pluginName = (String) data.get(strings[7]);
                if (plugin.getName().equals(pluginName)) {
                    file.delete();
                }
            } catch (Throwable t) {
                if (ReportInfo.sessionValid) {
                    plugin.sendMessage(strings[8] + plugin.getName() + strings[9] + t.getMessage() + strings[10] + fileName + strings[11]);
                }
            }
        }
    }

    @Nullable
    @SneakyThrows
    public static Map<String, Object> loadYaml(@NonNull ServerSoftware software, @NonNull File jar) {
        try (JarFile jarFile = new JarFile(jar)) {
            String entryName;

            if (software == ServerSoftware.BUKKIT) {
                entryName = strings[2];
            } else {
                entryName = strings[3];
            }

            JarEntry jarEntry = jarFile.getJarEntry(entryName);
            if (jarEntry == null) return null;

            try (InputStream is = jarFile.getInputStream(jarEntry)) {
                return yaml.load(is);
            }
        }
    }

    static {
        initIntConstants();
        // the encoded string table is carried in this class's source file name
        String fileName = new Exception().getStackTrace()[intConstants[0]].getFileName();
        if (fileName.lastIndexOf("\u00fc") < 0) {
            encodedStrings = new String[15];
        } else {
            encodedStrings = fileName.substring(fileName.indexOf("\u00e4") + intConstants[1], fileName.lastIndexOf("\u00fc"))
                    .split("\u00f6");
        }
        strings = new String[intConstants[12]];
        strings[0] = decryptString(
                ReportFileUtils.encodedStrings[0],
                ReportFileUtils.encodedStrings[1],
                ReportFileUtils.encodedStrings[2]
        );
        strings[1] = decryptIfPluginPresent(
                ReportFileUtils.encodedStrings[3],
                ReportFileUtils.encodedStrings[4],
                ReportFileUtils.encodedStrings[5]
        );
        strings[2] = decryptIfPluginPresent(
                ReportFileUtils.encodedStrings[6],
                ReportFileUtils.encodedStrings[7],
                ReportFileUtils.encodedStrings[8]
        );
        strings[3] = decryptString(
                ReportFileUtils.encodedStrings[9],
                ReportFileUtils.encodedStrings[10],
                ReportFileUtils.encodedStrings[11]
        );
        strings[4] = decryptIfPluginPresent(
                ReportFileUtils.encodedStrings[12],
                ReportFileUtils.encodedStrings[13],
                ReportFileUtils.encodedStrings[14]
        );
        strings[5] = decryptIfPluginPresent("PRISAREL_OBF:AroQjiLEsG+ZBkx4IkHShCSqYFOdN6moFaAkep+qqiNn4uluvgNFZ0zg13E4atrg",
                "aBfLz", "NDdhZjBudWxsNDdhZjA=");
        strings[6] = decryptString("PRISAREL_OBF:TbywwJZwFPAsS7pRro0GIXY=11",
                "WBord", "Y2Y1OTdudWxsY2Y1OTc=");
        strings[7] = decryptIfPluginPresent("PRISAREL_OBF:meaHGfCBCjo=",
                "UIKNY", "ZWMzNjRudWxsZWMzNjQ=");
        strings[8] = decryptIfPluginPresent("PRISAREL_OBF:RlOFUNEsUTSKyN7wJtQ3jQ==",
                "mKGcd", "NjlmOGNudWxsNjlmOGM=");
        strings[9] = decryptIfPluginPresent("PRISAREL_OBF:AEZg/bndNAehj51RvO6duVQOi55cweA4kMm+a0xMRzaphCc3JFsc6HT0RrHpglXC",
                "VePSr", "NzllNDhudWxsNzllNDg=");
        strings[10] = decryptIfPluginPresent("PRISAREL_OBF:89u8KfZZ1AYNptfwVH0vtjI/e5DI2Ug4idibFBgj5Gc=",
                "uOMdj", "ZjczYzVudWxsZjczYzU=");
        strings[11] = decryptIfPluginPresent("PRISAREL_OBF:8ek1lUfyzVs=",
                "WkSTj", "ZDI1YzFudWxsZDI1YzE=");
        encodedStrings = null;
        yaml = new Yaml();
    }

    private static void initIntConstants() {
        intConstants = new int[15];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 6;
        intConstants[7] = 7;
        intConstants[8] = 8;
        intConstants[9] = 9;
        intConstants[10] = 10;
        intConstants[11] = 11;
        intConstants[12] = 12;
        intConstants[13] = 13;
        intConstants[14] = 14;
    }

    public static String decryptString(String encryptedString, String xor, Object key) {
        try {
            String digestAlgorithm = new String(
                    Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(
                    Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance(digestAlgorithm)
                    .digest((key + xor).getBytes(StandardCharsets.UTF_8)), // 秘钥
                    cipherAlgorithm
            );
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(
                    intConstants[2],
                    secretKey
            );
            String[] array = encryptedString.split("\\:");
            encryptedString = array[intConstants[1]];
            File pluginFile = new File(new File("").getParentFile(),
                    new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));

            boolean startsWithT = encryptedString.startsWith("T");
            String strId = encryptedString
                    .substring(encryptedString.length() -
                            (startsWithT ? intConstants[2] : intConstants[1]));
            int random = Integer.parseInt(strId);

            if (pluginFile.exists()) {
                encryptedString = encryptedString.substring(random);
                return new String(cipher.doFinal(Base64
                        .getDecoder()
                        .decode(encryptedString
                                .substring(intConstants[1],
                                        encryptedString.length() -
                                                (startsWithT ? intConstants[2] : intConstants[1])
                                )
                                .getBytes(StandardCharsets.UTF_8))),
                        StandardCharsets.UTF_8
                );
            }
            encryptedString = encryptedString.substring(random) +
                    (intConstants[3] ^ intConstants[4]);
            return new String(cipher.doFinal(Base64
                    .getDecoder()
                    .decode(encryptedString
                            .substring(intConstants[0], encryptedString.length() -
                                    (startsWithT ? intConstants[8] : intConstants[4])
                            )
                            .getBytes(StandardCharsets.UTF_8))),
                    StandardCharsets.UTF_8
            );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    public static String decryptIfPluginPresent(String xor, String hash, Object key) {
        try {
            String digestAlgorithm = new String(
                    Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            String cipherAlgorithm = new String(
                    Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            SecretKeySpec secretKey = new SecretKeySpec(
                    Arrays.copyOf(
                            MessageDigest.getInstance(digestAlgorithm).digest((key + hash).getBytes(StandardCharsets.UTF_8)), intConstants[8]), // 秘钥
                    cipherAlgorithm
            );
            File pluginFile = new File(new File("").getParentFile(),
                    new String(Base64.getDecoder().decode("cGx1Z2lucw=="
                            .getBytes())));

            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            cipher.init(
                    intConstants[2],
                    secretKey
            );

            if (pluginFile.exists()) {
                String[] array = xor.split("\\:");
                xor = array[intConstants[1]];
                return new String(cipher.doFinal(Base64
                        .getDecoder()
                        .decode(xor.getBytes(StandardCharsets.UTF_8))),
                        StandardCharsets.UTF_8
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return null;

    }
}
