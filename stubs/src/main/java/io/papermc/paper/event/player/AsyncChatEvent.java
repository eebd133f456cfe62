// Stand-in of the Paper API for running the plugin here; not the real server.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class AsyncChatEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Player player;
    private final Component original;
    private final Component message;

    public AsyncChatEvent(Player player, Component message) {
        this.player = player;
        this.original = message;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component message() { return message; }
    /** The plain text the player typed, unsigned here. */
    public net.kyori.adventure.chat.SignedMessage signedMessage() {
        return net.kyori.adventure.chat.SignedMessage.system(standin.Text.plain(original), original);
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
