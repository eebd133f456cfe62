// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends org.bukkit.event.Event {
    private final Player player;

    public PlayerJoinEvent(Player player, Component message) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
