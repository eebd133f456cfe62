// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    /** Hands the event to every listener; false when a listener cancelled it. */
    public boolean callEvent() {
        Bukkit.getServer().getPluginManager().callEvent(this);
        return !(this instanceof Cancellable c) || !c.isCancelled();
    }

    public String getEventName() { return getClass().getSimpleName(); }
}
