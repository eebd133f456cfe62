// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends org.bukkit.event.Event {
    private final Player player;

    public PlayerQuitEvent(Player player, Component message) {
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
