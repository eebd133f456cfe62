// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public final class Tag<T> {
    public static final Tag<Material> WOOL = new Tag<>(Arrays.stream(Material.values())
            .filter(m -> m.name().endsWith("_WOOL")).collect(Collectors.toUnmodifiableSet()));

    private final Set<T> values;

    private Tag(Set<T> values) {
        this.values = values;
    }

    public Set<T> getValues() { return values; }
}
