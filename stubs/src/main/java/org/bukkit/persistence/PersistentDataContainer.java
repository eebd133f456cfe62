// Stand-in of the Paper API for running the plugin here; not the real server.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // This stub ignores the type and stores the value as given, even null, whereas Paper
        // converts the value through the type and rejects null.
        values.put(key, value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        // A stored value of another type gives null here, whereas Paper throws
        // IllegalArgumentException for a type mismatch.
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C v = get(key, type);
        return v != null ? v : fallback;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return get(key, type) != null; }
    public boolean has(NamespacedKey key) { return values.containsKey(key); }
    public void remove(NamespacedKey key) { values.remove(key); }
    public Set<NamespacedKey> getKeys() { return Set.copyOf(values.keySet()); }
    public boolean isEmpty() { return values.isEmpty(); }

    /** Host side: the values as text for saving, each as its type's letter, a colon and the value. */
    public Map<String, String> save() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(k.asString(), v.getClass().getSimpleName().charAt(0) + ":" + v));
        return out;
    }

    public void load(Map<?, ?> saved) {
        saved.forEach((k, v) -> {
            String s = String.valueOf(v);
            String value = s.substring(2);
            values.put(NamespacedKey.fromString(String.valueOf(k)), switch (s.charAt(0)) {
                case 'B' -> Byte.valueOf(value);
                case 'I' -> Integer.valueOf(value);
                case 'L' -> Long.valueOf(value);
                case 'D' -> Double.valueOf(value);
                default -> value;
            });
        });
    }

    /** Host side: a copy, for item metas that are handed out as copies. */
    public PersistentDataContainer copy() {
        PersistentDataContainer c = new PersistentDataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && c.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }
}
