package com.prisarel.report;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import com.prisarel.report.ncore.bukkit.events.AbstractBukkitListener;

/**
 * Click listener for two menus: clicking a named item in one opens that target's report menu, and
 * clicks in the report menu act on the target. The numbers and strings tables are filled once, in
 * the static initializer, and read by index everywhere.
 */
public class ReportInventoryListener extends AbstractBukkitListener<ReportPlugin> {
   private static String[] fileNameParts;
   private final File dataFolder;
   private static int[] numbers;
   private static String[] strings;

   /**
    * Closes the current view first so the new menu replaces it. The single enchanted-book item's
    * lore shows the total report count and the most-reported entry with its count.
    */
   private void openReportMenu(Player player, String target) {
      player.closeInventory();
      ReportStorage storage = new ReportStorage(this.dataFolder, target);
      String topReported = storage.getTopReported();
      Inventory inventory = Bukkit.createInventory(null, numbers[7], strings[numbers[8]] + target);
      ItemStackBuilder builder = new ItemStackBuilder(Material.ENCHANTED_BOOK).setName(strings[numbers[9]]);
      // The array has seven slots. The last two are left null here and filled just below by index.
      String[] lines = new String[]{strings[numbers[10]] + storage.getTotalReports(), strings[numbers[11]], strings[numbers[12]], strings[numbers[13]] + topReported + strings[numbers[14]] + storage.getReportCount(topReported), strings[numbers[15]], null, null};
      lines[numbers[5]] = strings[numbers[16]];
      lines[numbers[6]] = strings[numbers[17]];
      ItemStack item = builder.setLore(Arrays.asList(lines)).setDurability(numbers[5]).build();
      inventory.setItem(numbers[14], item);
      player.openInventory(inventory);
   }

   @EventHandler
   public void onInventoryClick(InventoryClickEvent event) {
      // Everything below runs only for clicks on an item that has a display name. Other clicks
      // pass through untouched.
      if (event.getInventory().getViewers() != null) {
         ItemStack clicked = event.getCurrentItem();
         if (clicked != null && clicked.hasItemMeta() && clicked.getItemMeta().hasDisplayName()) {
            // The cast assumes the clicker is a player.
            Player player = (Player)event.getWhoClicked();
            String title = event.getView().getTitle();
            // The report menu is recognised by its title prefix. The target is the piece at index
            // 1 after splitting the title on a separator string, so a title without that separator
            // throws here.
            if (title.startsWith(strings[numbers[0]])) {
               // numbers[1] is 1, so the click is always cancelled and items cannot be taken out
               // of the menu.
               event.setCancelled(numbers[1] != 0);
               if (event.getClick().isRightClick()) {
                  String target = EncodedStringDecoder.stripMatches(title.split(strings[numbers[1]])[numbers[1]]);
                  ReportMessenger.sendIfHooked(strings[numbers[2]] + target + strings[numbers[3]]);
                  (new ReportStorage(this.dataFolder, target)).delete();
                  player.closeInventory();
                  player.chat(strings[numbers[4]]);
               } else if (event.getClick().isLeftClick()) {
                  player.closeInventory();
                  player.chat(strings[numbers[5]]);
               }
            } else if (title.equalsIgnoreCase(strings[numbers[6]])) {
               event.setCancelled(numbers[1] != 0);
               this.openReportMenu(player, EncodedStringDecoder.stripMatches(clicked.getItemMeta().getDisplayName()));
            }
         }
      }

   }

   public ReportInventoryListener(File dataFolder) {
      this.dataFolder = dataFolder;
   }

   // The encoded string parts are carried in the compiled source file name.
   private static void loadFileNameParts() {
      // A fresh exception's stack frame gives this class's source file name without looking it up
      // by name.
      Exception marker = new Exception();
      StackTraceElement[] trace = marker.getStackTrace();
      String fileName = trace[numbers[0]].getFileName();
      if (fileName.lastIndexOf("ü") < 0) {
         fileNameParts = new String[19];
         return;
      }
      // The text between the first "ä" and the last "ü" is split on "ö" into the parts initStrings
      // reads. Without the last mark there is no table, and the parts stay empty.
      fileNameParts = fileName.substring(fileName.indexOf("ä") + numbers[1], fileName.lastIndexOf("ü")).split("ö");
   }

   // The payload ends with its offset digits; returns null unless the relative guard directory exists.
   public static String decryptOffsetValue(String encoded, String keySuffix, Object keyPrefix) {
      // getParentFile() of the empty path is null, so the guard file resolves against the working
      // directory.
      File baseDir = (new File("")).getParentFile();
      String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      String cipherName = new String(Base64.getDecoder().decode("Qmxvd2Zpc2g=".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

      try {
         SecretKeySpec keySpec = new SecretKeySpec(MessageDigest.getInstance(digestName).digest(String.valueOf((new StringBuilder()).append(keyPrefix).append(keySuffix)).getBytes(StandardCharsets.UTF_8)), cipherName);
         Cipher cipher = Cipher.getInstance(cipherName);
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(numbers[2], keySpec);
         String payload = encoded.split("\\:")[numbers[1]];
         File guardFile = new File(baseDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         boolean twoDigitOffset = payload.startsWith("T");
         String source = payload;
         int length = payload.length();
         int digits;
         if (twoDigitOffset) {
            digits = numbers[2];
         } else {
            digits = numbers[1];
         }

         double filler = 25.6737373474D;
         String offsetText = source.substring(length - digits);
         int offset = Integer.parseInt(offsetText);
         if (guardFile.exists()) {
            // Drops the first offset characters, then one more at the front and the offset digits
            // at the end. The rest must be valid Base64.
            payload = payload.substring(offset);
            int start = numbers[1];
            int end = payload.length();
            int trim;
            if (twoDigitOffset) {
               trim = numbers[2];
            } else {
               trim = numbers[1];
            }

            String trimmed = payload;
            byte[] data = trimmed.substring(start, end - trim).getBytes(StandardCharsets.UTF_8);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
         }

         String padded = String.valueOf((new StringBuilder()).append(payload.substring(offset)).append(numbers[4] ^ 3));
         int start = numbers[0];
         int end = padded.length();
         int trim;
         if (twoDigitOffset) {
            trim = numbers[9];
         } else {
            trim = numbers[4];
         }

         byte[] data = padded.substring(start, end - trim).getBytes(StandardCharsets.UTF_8);
         return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * numbers[1] to numbers[3] are 1, 2 and 3 by string length. The other entries are indexes and
    * sizes used across this class.
    */
   private static void initNumbers() {
      numbers = new int[20];
      numbers[0] = (125 + 75 - 140 + 77 ^ 114 + 10 - 104 + 144) & (19 ^ 9 ^ (165 ^ 146) ^ -" ".length());
      numbers[1] = " ".length();
      numbers[2] = "  ".length();
      numbers[3] = "   ".length();
      numbers[4] = 137 ^ 141;
      numbers[5] = 84 ^ 119 ^ (154 ^ 188);
      numbers[6] = 166 ^ 160;
      numbers[7] = 72 ^ 83;
      numbers[8] = 249 ^ 176 ^ (39 ^ 105);
      numbers[9] = 109 + 58 - 40 + 47 ^ 146 + 34 - 129 + 115;
      numbers[10] = 20 + 143 - 61 + 51 ^ 106 + 110 - 103 + 31;
      numbers[11] = 98 ^ 104;
      numbers[12] = 49 ^ 58;
      numbers[13] = 22 ^ 117 ^ (82 ^ 61);
      numbers[14] = 93 ^ 80;
      numbers[15] = 17 ^ 31;
      numbers[16] = 18 ^ 87 ^ (123 ^ 49);
      numbers[17] = 45 + 99 - 0 + 36 ^ 4 + 9 - -67 + 84;
      numbers[18] = 157 ^ 140;
      numbers[19] = 41 ^ 59;
   }

   private static void initStrings() {
      // The table holds numbers[18] entries, and every index written below must be smaller.
      strings = new String[numbers[18]];
      // Arguments are the encoded text, the key suffix and the key prefix. The key is the digest
      // of the prefix followed by the suffix.
      strings[numbers[0]] = decryptOffsetValue(fileNameParts[numbers[0]], fileNameParts[numbers[1]], fileNameParts[numbers[2]]);
      strings[numbers[1]] = decryptOffsetValue(fileNameParts[numbers[3]], fileNameParts[numbers[4]], fileNameParts[numbers[5]]);
      strings[numbers[2]] = decryptOffsetValue(fileNameParts[numbers[6]], fileNameParts[numbers[8]], fileNameParts[numbers[9]]);
      strings[numbers[3]] = decryptOffsetValue(fileNameParts[numbers[10]], fileNameParts[numbers[11]], fileNameParts[numbers[12]]);
      strings[numbers[4]] = decryptConfigValue(fileNameParts[numbers[13]], fileNameParts[numbers[14]], fileNameParts[numbers[15]]);
      strings[numbers[5]] = decryptOffsetValue(fileNameParts[numbers[16]], fileNameParts[numbers[17]], fileNameParts[numbers[18]]);
      strings[numbers[6]] = decryptOffsetValue(fileNameParts[numbers[19]], "jWTZd", "OWI1YWVudWxsOWI1YWU=");
      strings[numbers[8]] = decryptOffsetValue("PRISAREL_OBF:FywL3cYM5YTnFOW1LEYVtbGUSQ==3", "dTgef", "ZjcxZDBudWxsZjcxZDA=");
      strings[numbers[9]] = decryptOffsetValue("PRISAREL_OBF:FEmgNuyooCgw2vy7SQ+1Fise00t9iO3UwA1ftdK0rv21PpelOaOR8=9", "DBkhV", "ZTM0MTFudWxsZTM0MTE=");
      strings[numbers[10]] = decryptConfigValue("PRISAREL_OBF:GLs/Sul5SvEpCke+7CVx4soy6RAtUPE90DIxTbjkc50=", "czSzj", "NjEzN2RudWxsNjEzN2Q=");
      strings[numbers[11]] = decryptOffsetValue("PRISAREL_OBF:FCsJVKx+Pa+Mo0S8=4", "IjeNU", "YWQyOGJudWxsYWQyOGI=");
      strings[numbers[12]] = decryptOffsetValue("PRISAREL_OBF:FyJmERR4dT9RLcKiaw8pLhU1/vh9i0PPmWIeRuV98R0uFnUbIs=6", "NbkRd", "MmM0MjZudWxsMmM0MjY=");
      strings[numbers[13]] = decryptOffsetValue("PRISAREL_OBF:TwyXNobmbyXswHmbyA/2o7ZivkU=15", "xQFCl", "ZjdlNDludWxsZjdlNDk=");
      strings[numbers[14]] = decryptConfigValue("PRISAREL_OBF:hGPfCnfVRZ8=", "WHOgD", "YTM3YThudWxsYTM3YTg=");
      strings[numbers[15]] = decryptConfigValue("PRISAREL_OBF:24rvYld6Lu4=", "WCKCC", "MDIwZGJudWxsMDIwZGI=");
      strings[numbers[16]] = decryptConfigValue("PRISAREL_OBF:YWtJB0a/tkS6AB5H1KE5cb4fAqCBOKpMwxjmBb8fQ+L+4uya5YvJUZnECBdIoYTathRYZ+w3fbgIuejiBYeD4A==", "AChvz", "MTQzNWRudWxsMTQzNWQ=");
      strings[numbers[17]] = decryptOffsetValue("PRISAREL_OBF:FoHCEp9Fib3sGCX7ulPM6QqrippB1obQQ4Jo2715uouVIG6nOUMQpt5p/I96BLGzu7O2XPF/vLbO+bJ5hP3AFHWmsH1OMUcJrc15GR4OJ8gak=1", "GgMqN", "YTJkNDRudWxsYTJkNDQ=");
      // The parts are released once decoded, so nothing may read fileNameParts after this.
      fileNameParts = null;
   }

   // Returns null unless the relative guard directory exists.
   public static String decryptConfigValue(String encoded, String keySuffix, Object keyPrefix) {
      File baseDir = (new File("")).getParentFile();
      String digestName = new String(Base64.getDecoder().decode("TUQ1".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
      String cipherName = new String(Base64.getDecoder().decode("REVT".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

      try {
         // The digest is cut to numbers[9] bytes for the key.
         SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance(digestName).digest(String.valueOf((new StringBuilder()).append(keyPrefix).append(keySuffix)).getBytes(StandardCharsets.UTF_8)), numbers[9]), cipherName);
         File guardFile = new File(baseDir, new String(Base64.getDecoder().decode("cGx1Z2lucw==".getBytes())));
         Cipher cipher = Cipher.getInstance(cipherName);
         cipher.init(numbers[2], keySpec);
         if (!guardFile.exists()) {
            return null;
         } else {
            // Only the text after the first ':' is decoded. Input without ':' throws, and the
            // catch below turns that into null.
            String decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encoded.split("\\:")[numbers[1]].getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
            return decrypted;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   static {
      // Order matters: the numbers index the file name and its parts, and the parts feed the
      // strings.
      initNumbers();
      loadFileNameParts();
      initStrings();
   }
}
