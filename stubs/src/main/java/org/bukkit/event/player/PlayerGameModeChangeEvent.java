// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event.player;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Not a PlayerEvent here, unlike Paper, so handlers taking PlayerEvent never receive it.
 */
public class PlayerGameModeChangeEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {
    private final Player player;
    private final GameMode newGameMode;

    public PlayerGameModeChangeEvent(Player player, GameMode newGameMode) {
        this.player = player;
        this.newGameMode = newGameMode;
    }

    public Player getPlayer() { return player; }
    public GameMode getNewGameMode() { return newGameMode; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
