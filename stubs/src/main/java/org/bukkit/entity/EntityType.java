// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class), WOLF(Wolf.class), ALLAY(Allay.class), BLAZE(Blaze.class), PHANTOM(Phantom.class),
    VEX(Vex.class), SLIME(Slime.class), ARMOR_STAND(ArmorStand.class), BLOCK_DISPLAY(BlockDisplay.class),
    ITEM_DISPLAY(ItemDisplay.class), TEXT_DISPLAY(TextDisplay.class), INTERACTION(Interaction.class),
    ITEM(Item.class), ZOMBIE(Zombie.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
