// Stand-in of the Paper API for running the plugin here; not the real server.
// A section keeps its values by key; a path "a.b.c" walks through nested sections.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String name;

    protected ConfigurationSection() {
        this(null, "");
    }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() { return name; }

    public String getCurrentPath() {
        if (parent == null) return "";
        String up = parent.getCurrentPath();
        return up.isEmpty() ? name : up + "." + name;
    }

    /** The defaults section that a file configuration may carry; none here. */
    protected ConfigurationSection defaults() {
        if (parent == null) return null;
        ConfigurationSection d = parent.defaults();
        return d == null ? null : d.getConfigurationSection(name);
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : getKeys(deep)) out.put(k, get(k));
        return out;
    }

    public boolean contains(String path) { return get(path) != null; }

    private Object getOwn(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection s ? s.getOwn(path.substring(dot + 1)) : null;
    }

    public Object get(String path) {
        Object v = getOwn(path);
        if (v != null) return v;
        ConfigurationSection d = defaults();
        return d == null ? null : d.get(path);
    }

    public Object get(String path, Object fallback) {
        Object v = getOwn(path);
        return v != null ? v : fallback;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object child = map.get(head);
            ConfigurationSection s;
            if (child instanceof ConfigurationSection c) {
                s = c;
            } else {
                if (value == null) return;
                s = createSection(head);
            }
            s.set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m && "org.bukkit.inventory.ItemStack".equals(m.get("=="))) {
            @SuppressWarnings("unchecked")
            Map<String, Object> saved = (Map<String, Object>) m;
            map.put(path, org.bukkit.inventory.ItemStack.deserialize(saved));
        } else if (value instanceof Map<?, ?> m) {
            // A plain Map becomes a nested section here, and one tagged as a saved ItemStack
            // becomes an ItemStack above, whereas the server's set stores the Map object as it is.
            ConfigurationSection s = createSection(path);
            m.forEach((k, v) -> s.set(String.valueOf(k), v));
        } else {
            map.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection s = getConfigurationSection(path.substring(0, dot));
            if (s == null) s = createSection(path.substring(0, dot));
            return s.createSection(path.substring(dot + 1));
        }
        ConfigurationSection s = new ConfigurationSection(this, path);
        map.put(path, s);
        return s;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String fallback) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection ? fallback : v.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number n ? n.intValue() : fallback;
    }

    public double getDouble(String path) { return getDouble(path, 0.0); }

    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number n ? n.doubleValue() : fallback;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean b ? b : fallback;
    }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Number n) {
                    out.add(n.intValue());
                } else if (o instanceof String s) {
                    try {
                        out.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: left out, as the server does
                    }
                }
            }
        }
        return out;
    }

    public List<Long> getLongList(String path) {
        List<Long> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            // Only Number entries are kept; the server's list also parses numeric strings, as
            // getIntegerList does here.
            for (Object o : l) if (o instanceof Number n) out.add(n.longValue());
        }
        return out;
    }

    public org.bukkit.inventory.ItemStack getItemStack(String path) {
        return get(path) instanceof org.bukkit.inventory.ItemStack s ? s : null;
    }
}
