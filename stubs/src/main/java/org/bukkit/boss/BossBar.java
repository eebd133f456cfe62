// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final List<Player> players = new ArrayList<>();
    private String title;
    private BarColor color;
    private double progress = 1.0;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    /**
     * Title and color changes are only stored and never re-sent to players already added, whereas
     * the server updates every viewer.
     */
    public void setTitle(String title) { this.title = title; }
    public void setColor(BarColor color) { this.color = color; }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0");
        this.progress = progress;
    }

    public List<Player> getPlayers() { return List.copyOf(players); }

    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        player.bossBars().add(this);
        player.show("bossbar", title);
    }

    public void removePlayer(Player player) {
        players.remove(player);
        player.bossBars().remove(this);
    }

    public void removeAll() {
        for (Player p : List.copyOf(players)) removePlayer(p);
    }
}
