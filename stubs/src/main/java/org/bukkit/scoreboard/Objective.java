// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard board;
    private final String name;
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private Component displayName;
    private DisplaySlot slot;

    Objective(Scoreboard board, String name, Component displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public DisplaySlot getDisplaySlot() { return slot; }

    public void setDisplaySlot(DisplaySlot slot) {
        if (slot != null) board.clearSlot(slot);
        this.slot = slot;
    }

    public Scoreboard getScoreboard() { return board; }
    /**
     * Here the objective keeps working afterwards, whereas in Bukkit its methods then throw
     * IllegalStateException.
     */
    public void unregister() { board.remove(this); }
    public Score getScore(String entry) { return new Score(entry); }

    Map<String, Integer> scores() { return scores; }

    public final class Score {
        private final String entry;

        private Score(String entry) {
            this.entry = entry;
        }

        public int getScore() { return scores.getOrDefault(entry, 0); }
        public void setScore(int score) { scores.put(entry, score); }
    }
}
