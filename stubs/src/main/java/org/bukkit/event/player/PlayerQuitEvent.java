// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends org.bukkit.event.Event {
    private final Player player;
    private Component message;

    public PlayerQuitEvent(Player player, Component message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component quitMessage() { return message; }
    public void quitMessage(Component message) { this.message = message; }
}
