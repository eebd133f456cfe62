// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy of the item's meta, as on the server; setItemMeta stores it back. */
    public ItemMeta getItemMeta() {
        // Only book types get their own meta here, whereas on the server each kind of item gets
        // its matching meta class.
        if (type.isAir()) return null;
        if (meta != null) return meta.clone();
        return type == Material.WRITTEN_BOOK || type == Material.WRITABLE_BOOK ? new BookMeta() : new ItemMeta();
    }

    /**
     * Always accepts the meta and returns true here, whereas the server returns false for a meta
     * that does not fit the type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** The item as plain values for a configuration file; texts are kept in MiniMessage. */
    public Map<String, Object> serialize() {
        // This layout is the stub's own and carries no data version, unlike the server's
        // serialize.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("==", "org.bukkit.inventory.ItemStack");
        out.put("type", type.name());
        out.put("amount", amount);
        if (meta != null) {
            MiniMessage mm = MiniMessage.miniMessage();
            Map<String, Object> m = new LinkedHashMap<>();
            if (meta.displayName() != null) m.put("name", mm.serialize(meta.displayName()));
            if (meta.lore() != null) m.put("lore", meta.lore().stream().map(mm::serialize).toList());
            if (meta.getEnchantmentGlintOverride()) m.put("glint", true);
            if (meta.isUnbreakable()) m.put("unbreakable", true);
            m.put("data", meta.getPersistentDataContainer().save());
            if (meta instanceof BookMeta b) {
                if (b.title() != null) m.put("title", mm.serialize(b.title()));
                if (b.author() != null) m.put("author", mm.serialize(b.author()));
                m.put("pages", b.pages().stream().map(mm::serialize).toList());
            }
            out.put("meta", m);
        }
        return out;
    }

    public static ItemStack deserialize(Map<String, Object> saved) {
        ItemStack item = new ItemStack(Material.valueOf((String) saved.get("type")), ((Number) saved.get("amount")).intValue());
        if (saved.get("meta") instanceof Map<?, ?> m) {
            MiniMessage mm = MiniMessage.miniMessage();
            ItemMeta meta = item.getItemMeta();
            if (m.get("name") instanceof String name) meta.displayName(mm.deserialize(name));
            if (m.get("lore") instanceof List<?> lore) meta.lore(lore.stream().map(l -> mm.deserialize((String) l)).toList());
            if (Boolean.TRUE.equals(m.get("glint"))) meta.setEnchantmentGlintOverride(true);
            meta.setUnbreakable(Boolean.TRUE.equals(m.get("unbreakable")));
            if (m.get("data") instanceof Map<?, ?> data) meta.getPersistentDataContainer().load(data);
            if (meta instanceof BookMeta b) {
                if (m.get("title") instanceof String t) b.title(mm.deserialize(t));
                if (m.get("author") instanceof String a) b.author(mm.deserialize(a));
                if (m.get("pages") instanceof List<?> pages) b.pages(pages.stream().map(p -> mm.deserialize((String) p)).toList());
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    @Override
    public String toString() {
        String name = meta != null && meta.displayName() != null ? " \"" + standin.Text.plain(meta.displayName()) + "\"" : "";
        return type + " x" + amount + name;
    }
}
