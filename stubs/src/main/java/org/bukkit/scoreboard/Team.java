// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;

public class Team {
    private final Scoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    Team(Scoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    public String getName() { return name; }
    public Component prefix() { return prefix; }
    public void prefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }
    public Component suffix() { return suffix; }
    public void suffix(Component suffix) { this.suffix = suffix == null ? Component.empty() : suffix; }
    /**
     * Here the entry stays in any other team too; Bukkit moves it, one team per entry.
     */
    public void addEntry(String entry) { entries.add(entry); }
    public boolean hasEntry(String entry) { return entries.contains(entry); }
    public void unregister() { board.remove(this); }
}
