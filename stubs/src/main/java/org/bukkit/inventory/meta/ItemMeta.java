// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Boolean glint;
    private boolean unbreakable;
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    /**
     * An unset override reads as false here, whereas Bukkit expects hasEnchantmentGlintOverride to
     * be checked first and throws when none is set.
     */
    public boolean getEnchantmentGlintOverride() { return Boolean.TRUE.equals(glint); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.data = data.copy();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && Objects.equals(m.glint, glint) && m.unbreakable == unbreakable
                && m.data.equals(data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, glint, data); }
}
