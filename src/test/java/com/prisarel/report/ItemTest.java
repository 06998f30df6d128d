package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/**
 * Job 18 (items) and job 5 (clicks in the report inventories).
 */
class ItemTest {

    @Test
    void builderSetsNameLoreDurabilityAndEnchantments() {
        ItemStack item = new ItemStackBuilder(Material.ENCHANTED_BOOK)
                .setName("Reports of Bob")
                .setLore(new ArrayList<>(Arrays.asList("&cTotal: 3", "plain")))
                .setDurability(5)
                .setAmount(2)
                .build();
        ItemMeta meta = item.getItemMeta();
        assertEquals("Reports of Bob", meta.getDisplayName());
        assertEquals(Arrays.asList("\u00a7cTotal: 3", "plain"), meta.getLore());
        assertTrue(meta.getItemFlags().contains(ItemFlag.HIDE_ATTRIBUTES));
        assertEquals(5, item.getDurability());
        assertEquals(2, item.getAmount());
        new ItemStackBuilder(item).addEnchantment(Enchantment.DURABILITY, 3);
        assertEquals(Collections.singletonMap(Enchantment.DURABILITY, 3), item.getEnchantments());
        assertThrows(NullPointerException.class, () -> new ItemStackBuilder((Material) null));
        // Air has no meta: the stack comes back as it is.
        assertEquals(Material.AIR, new ItemStackBuilder(Material.AIR).setName("none").build().getType());
    }

    @Test
    void headsStopAtTheirHiddenMaterialName() {
        // The head's material names are hidden strings that name no material of the stand-in
        // server, so no head item exists: glass stands in.
        assertEquals(Material.GLASS, new ItemStackBuilder().setName("Bob").createSkull("http://textures/bob").getType());
    }

    @Test
    void clicksStopAtTheHiddenInventoryTitles() throws Exception {
        BukkitLoader plugin = Servers.plugin();
        plugin.registerListeners(new ReportInventoryListener(plugin.getDataFolder()));
        Player staff = Servers.join("Nia", "report.menu");
        Inventory inventory = new Inventory(54, "Reports");
        inventory.setItem(10, new ItemStackBuilder(Material.GLASS).setName("Bob").build());
        InventoryClickEvent click = new InventoryClickEvent(staff.openInventory(inventory), 10, ClickType.LEFT);
        List<String> failures = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                failures.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Servers.BUKKIT.getLogger().addHandler(handler);
        Servers.BUKKIT.getPluginManager().callEvent(click);
        Servers.BUKKIT.getLogger().removeHandler(handler);
        // The listener compares the title with a hidden string first, and that throws.
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).contains("NullPointerException"), failures.get(0));
        assertFalse(click.isCancelled());
        assertTrue(staff.getOpenInventory() != null);
    }
}
