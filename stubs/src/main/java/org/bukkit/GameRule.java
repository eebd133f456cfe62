// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>("doDaylightCycle");
    public static final GameRule<Boolean> DO_WEATHER_CYCLE = new GameRule<>("doWeatherCycle");
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning");

    private final String name;

    private GameRule(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
