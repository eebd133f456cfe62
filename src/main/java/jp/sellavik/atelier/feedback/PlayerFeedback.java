/*
 * Sends chat or action-bar text to a player by queuing it on that player's own entity scheduler
 * under this plugin, and checks inside the task that the player is still online, so anyone who
 * left before it ran gets nothing.
 */
package jp.sellavik.atelier.feedback;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Delivers feedback to a player on the player's own scheduler, only while
 * they are online.
 */
public final class PlayerFeedback {
    private final Plugin plugin;

    public PlayerFeedback(Plugin plugin) {
        this.plugin = plugin;
    }

    public void message(Player player, Component component) {
        // The final null is the retired callback, so nothing runs in place of this task if the
        // player is removed before it executes.
        player.getScheduler().run(plugin, task -> {
            if (player.isOnline()) {
                player.sendMessage(component);
            }
        }, null);
    }

    public void actionBar(Player player, Component component) {
        player.getScheduler().run(plugin, task -> {
            if (player.isOnline()) {
                player.sendActionBar(component);
            }
        }, null);
    }
}
