/*
 * Works out which items a cleared tower floor pays out and hands them to the player. give asks
 * itemsFor for the stacks, builds the chat line straight away, then delivers items and message on
 * the player's scheduler. itemsFor starts from a base list (boss or ordinary floor), adds any
 * floor-specific extras, and passes each "MATERIAL:count" entry through parse, which drops entries
 * it cannot read. The config is read on every call, not cached.
 */
package jp.sellavik.atelier.battle;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * 階の報酬。既定では通常階に「鉄2・パン3」、ボス階(10の倍数)に「ダイヤ2・金リンゴ1・経験瓶8」、
 * さらに節目の特別報酬(50・100階)。config の tower-rewards で差し替え可能。
 */
final class TowerRewards {

    /**
     * These built-in lists are used only when the tower-rewards section is absent; once it exists,
     * none of them apply.
     */
    private static final List<String> EVERY = List.of("IRON_INGOT:2", "BREAD:3");
    private static final List<String> BOSS = List.of("DIAMOND:2", "GOLDEN_APPLE:1", "EXPERIENCE_BOTTLE:8");
    private static final java.util.Map<Integer, List<String>> SPECIAL = java.util.Map.of(
            50, List.of("NETHERITE_SCRAP:2"),
            100, List.of("NETHERITE_INGOT:1", "ENCHANTED_GOLDEN_APPLE:1", "ELYTRA:1"));

    private final Plugin plugin;

    TowerRewards(Plugin plugin) {
        this.plugin = plugin;
    }

    /** 階クリアの報酬を1秒後に付与し、メッセージ行でも知らせる。入りきらない分は足元に落とす。 */
    void give(Player player, int floor) {
        List<ItemStack> rewards = itemsFor(floor);
        // Nothing is scheduled and no message is sent when a floor has no rewards.
        if (rewards.isEmpty()) {
            return;
        }
        // The message is built now, outside the delayed task, and is captured by it. Item names
        // are translatable so each client shows them in its own language.
        Component line = Component.text("  報酬: ", NamedTextColor.AQUA);
        for (int i = 0; i < rewards.size(); i++) {
            ItemStack stack = rewards.get(i);
            if (i > 0) {
                line = line.append(Component.text("、", NamedTextColor.AQUA));
            }
            line = line.append(Component.translatable(stack.getType().translationKey(), NamedTextColor.WHITE))
                    .append(Component.text(" ×" + stack.getAmount(), NamedTextColor.WHITE));
        }
        Component message = line;
        // Delay is 20 ticks. The task keeps the list and the message it captured.
        player.getScheduler().runDelayed(plugin, task -> {
            for (ItemStack stack : rewards) {
                // addItem returns whatever did not fit; each leftover stack is dropped at the
                // player's position.
                for (ItemStack left : player.getInventory().addItem(stack).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), left);
                }
            }
            player.sendMessage(message);
        }, null, 20L);
    }

    private List<ItemStack> itemsFor(int floor) {
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection section = config.getConfigurationSection("tower-rewards");
        // Floors 10, 20, 30 … count as boss floors; so does floor 0.
        boolean bossFloor = floor % 10 == 0;

        List<String> keys = new ArrayList<>();
        if (section == null) {
            // Example: floor 50 gives the boss list plus its special entry, so DIAMOND:2,
            // GOLDEN_APPLE:1, EXPERIENCE_BOTTLE:8 and NETHERITE_SCRAP:2.
            keys.addAll(bossFloor ? BOSS : EVERY);
            keys.addAll(SPECIAL.getOrDefault(floor, List.of()));
        } else {
            keys.addAll(section.getStringList(bossFloor ? "boss-floor" : "every-floor"));
            // A missing list comes back empty, so a floor with no base list and no "floors.<n>"
            // entry gets nothing.
            keys.addAll(section.getStringList("floors." + floor));
        }

        List<ItemStack> result = new ArrayList<>();
        for (String key : keys) {
            ItemStack stack = parse(key);
            if (stack != null) {
                result.add(stack);
            }
        }
        return result;
    }

    /** "MATERIAL" または "MATERIAL:個数"。 */
    private ItemStack parse(String key) {
        // "DIAMOND:2" splits into "DIAMOND" and "2". Any parts after the second are ignored.
        String[] parts = key.split(":");
        Material material = Material.matchMaterial(parts[0].trim());
        // Unknown names, non-items and air are logged and skipped, never given.
        if (material == null || !material.isItem() || material.isAir()) {
            plugin.getLogger().warning("タワーの報酬に知らないアイテムがあります: " + key);
            return null;
        }
        int amount = 1;
        if (parts.length > 1) {
            try {
                // Counts below 1 become 1. An unreadable count is logged but keeps the default of
                // 1.
                amount = Math.max(1, Integer.parseInt(parts[1].trim()));
            } catch (NumberFormatException exception) {
                plugin.getLogger().warning("タワーの報酬の個数が読めません: " + key);
            }
        }
        // Capped at 36 full stacks: "IRON_INGOT:5000" gives 64 × 36 = 2304, and an elytra at most
        // 36.
        return new ItemStack(material, Math.min(amount, material.getMaxStackSize() * 36));
    }
}
