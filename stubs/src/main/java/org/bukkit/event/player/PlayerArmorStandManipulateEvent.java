// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerArmorStandManipulateEvent extends PlayerInteractEntityEvent {
    public PlayerArmorStandManipulateEvent(Player player, ArmorStand clicked, EquipmentSlot hand) {
        super(player, clicked, hand);
    }

    @Override
    public ArmorStand getRightClicked() { return (ArmorStand) super.getRightClicked(); }
}
