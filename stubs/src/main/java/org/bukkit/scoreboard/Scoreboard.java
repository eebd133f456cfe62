// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.scoreboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        Objective o = new Objective(this, name, displayName);
        objectives.put(name, o);
        return o;
    }

    public Objective getObjective(String name) { return objectives.get(name); }

    public Objective getObjective(DisplaySlot slot) {
        return objectives.values().stream().filter(o -> o.getDisplaySlot() == slot).findFirst().orElse(null);
    }

    public void clearSlot(DisplaySlot slot) {
        for (Objective o : objectives.values()) if (o.getDisplaySlot() == slot) o.setDisplaySlot(null);
    }

    public Team getTeam(String name) { return teams.get(name); }

    public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        Team t = new Team(this, name);
        teams.put(name, t);
        return t;
    }

    /**
     * If an entry has been added to several teams, this returns the team that was registered
     * first.
     */
    public Team getEntryTeam(String entry) {
        return teams.values().stream().filter(t -> t.hasEntry(entry)).findFirst().orElse(null);
    }

    void remove(Objective o) { objectives.remove(o.getName()); }
    void remove(Team t) { teams.remove(t.getName()); }

    /** Host side: the sidebar as shown, title first, then lines by score, highest first. */
    public List<String> sidebar() {
        Objective o = getObjective(DisplaySlot.SIDEBAR);
        List<String> lines = new ArrayList<>();
        if (o == null) return lines;
        lines.add(standin.Text.plain(o.displayName()));
        o.scores().entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
                .forEach(e -> {
                    Team t = getEntryTeam(e.getKey());
                    // Entries made of colour codes (such as "§0") show as nothing on a client.
                    String entry = e.getKey().replaceAll("§.", "");
                    lines.add(t == null ? entry : standin.Text.plain(t.prefix()) + entry + standin.Text.plain(t.suffix()));
                });
        return lines;
    }
}
