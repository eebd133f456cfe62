// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

import java.util.Set;

/** What movement keys a player holds; the host sets it from the keys' names. */
public class Input {
    private final Set<String> keys;

    public Input(Set<String> keys) {
        this.keys = Set.copyOf(keys);
    }

    public boolean isForward() { return keys.contains("forward"); }
    public boolean isBackward() { return keys.contains("backward"); }
    public boolean isLeft() { return keys.contains("left"); }
    public boolean isRight() { return keys.contains("right"); }
    public boolean isJump() { return keys.contains("jump"); }
    public boolean isSneak() { return keys.contains("sneak"); }
    public boolean isSprint() { return keys.contains("sprint"); }
}
