package jp.sellavik.atelier.canvas;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Canvas contents saved per (player, size tag) in canvas-contents.yml.
 *
 * A drawing is named (any text) rather than tied to a number, so each size
 * keeps its own collection without slot conflicts, and drawings are
 * distinguished by name. Saving under an existing name overwrites that
 * drawing. The configuration is cached in memory and loaded only on first
 * access.
 */
public final class CanvasContents {

    /** Maximum number of drawings kept per size tag. */
    public static final int MAX_SLOTS = 100;

    private final Plugin plugin;
    private final File file;
    /** In-memory cache of canvas-contents.yml. Null until the first operation. */
    private YamlConfiguration cached;

    public CanvasContents(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "canvas-contents.yml");
    }

    /**
     * Returns how many drawings sit under this size after the call, or -1 when the size already
     * holds MAX_SLOTS drawings and the name is new.
     */
    public synchronized int save(UUID owner, int size, String name, Collection<String> blocks) {
        YamlConfiguration yaml = loadYaml();
        Map<String, List<String>> slots = readNamed(yaml, owner, size);
        // An empty drawing is never stored; nothing is written and the current count comes back
        // unchanged.
        if (blocks.isEmpty()) return slots.size();
        boolean overwrite = slots.containsKey(name);
        // Overwriting an existing name is allowed even at the limit, since the count does not
        // grow.
        if (!overwrite && slots.size() >= MAX_SLOTS) return -1;
        // A name denotes one drawing, so saving it under this size supersedes
        // any copy held under another size.
        ConfigurationSection tree = yaml.getConfigurationSection("contents." + owner);
        if (tree != null) {
            // The keys are copied because writeNamed clears and rewrites sections under this tree
            // while the loop runs.
            for (String key : List.copyOf(tree.getKeys(false))) {
                // "hidden" holds the hidden sample list rather than a size; every other key is
                // parsed as an integer size.
                if ("hidden".equals(key) || key.equals(String.valueOf(size))) continue;
                int other = Integer.parseInt(key);
                Map<String, List<String>> held = readNamed(yaml, owner, other);
                if (held.remove(name) != null) {
                    writeNamed(yaml, owner, other, held);
                }
            }
        }
        slots.put(name, new ArrayList<>(blocks));
        writeNamed(yaml, owner, size, slots);
        return slots.size();
    }

    /** The named drawing under a size, or an empty list if none by that name. */
    public synchronized List<String> load(UUID owner, int size, String name) {
        List<String> blocks = readNamed(loadYaml(), owner, size).get(name);
        // readNamed builds fresh lists, so changes the caller makes to this list never reach the
        // cache.
        return blocks == null ? List.of() : blocks;
    }

    /** A saved drawing found by name alone, with the size it was saved under. */
    public record SavedCanvas(int size, List<String> blocks) {}

    /** Find a saved drawing by name, whatever size it was saved under. */
    public synchronized Optional<SavedCanvas> findByName(UUID owner, String name) {
        YamlConfiguration yaml = loadYaml();
        ConfigurationSection tree = yaml.getConfigurationSection("contents." + owner);
        if (tree == null) return Optional.empty();
        // When the same name sits under several sizes, the first size in key order wins; drawings
        // with no lines are passed over.
        for (String key : tree.getKeys(false)) {
            if ("hidden".equals(key)) continue;
            int size = Integer.parseInt(key);
            List<String> blocks = readNamed(yaml, owner, size).get(name);
            if (blocks != null && !blocks.isEmpty()) {
                return Optional.of(new SavedCanvas(size, blocks));
            }
        }
        return Optional.empty();
    }

    /** Whether a drawing with this name is saved under this size. */
    public synchronized boolean has(UUID owner, int size, String name) {
        return readNamed(loadYaml(), owner, size).containsKey(name);
    }

    /** Whether save would refuse this name under this size: the name is new and the size holds MAX_SLOTS. */
    public synchronized boolean full(UUID owner, int size, String name) {
        Map<String, List<String>> slots = readNamed(loadYaml(), owner, size);
        return !slots.containsKey(name) && slots.size() >= MAX_SLOTS;
    }

    /**
     * Remove the drawing saved under this name, whatever size it sat in; true
     * when something was removed.
     */
    public synchronized boolean delete(UUID owner, String name) {
        YamlConfiguration yaml = loadYaml();
        boolean removed = false;
        ConfigurationSection tree = yaml.getConfigurationSection("contents." + owner);
        if (tree != null) {
            // Copied for the same reason as in save, since writeNamed rewrites sections while the
            // loop runs.
            for (String key : List.copyOf(tree.getKeys(false))) {
                if ("hidden".equals(key)) continue;
                int size = Integer.parseInt(key);
                Map<String, List<String>> slots = readNamed(yaml, owner, size);
                if (slots.remove(name) != null) {
                    writeNamed(yaml, owner, size, slots);
                    removed = true;
                }
            }
        }
        return removed;
    }

    /** Record a sample name as hidden for this owner. */
    public synchronized void hideSample(UUID owner, String name) {
        YamlConfiguration yaml = loadYaml();
        List<String> hidden = new ArrayList<>(yaml.getStringList("contents." + owner + ".hidden"));
        // A name already hidden is not added twice, and the file is not rewritten.
        if (hidden.contains(name)) return;
        hidden.add(name);
        yaml.set("contents." + owner + ".hidden", hidden);
        store(yaml);
    }

    /** Whether this sample name is hidden for this owner. */
    public synchronized boolean sampleHidden(UUID owner, String name) {
        return loadYaml().getStringList("contents." + owner + ".hidden").contains(name);
    }

    /** Every saved drawing of this owner, each line leading with its size followed by its name. */
    public synchronized List<String> names(UUID owner) {
        YamlConfiguration yaml = loadYaml();
        ConfigurationSection tree = yaml.getConfigurationSection("contents." + owner);
        List<String> lines = new ArrayList<>();
        if (tree == null) return lines;
        for (String key : tree.getKeys(false)) {
            if ("hidden".equals(key)) continue;
            for (String name : readNamed(yaml, owner, Integer.parseInt(key)).keySet()) {
                // Two spaces separate the size from the name.
                lines.add(key + "  " + name);
            }
        }
        return lines;
    }

    // --- Storage ---

    /**
     * Read a size's drawings by name, in stored order. Entries in the old
     * slot-numbered format are read as 保存1, 保存2, ...; the next write for
     * that size stores them in the named format.
     */
    private Map<String, List<String>> readNamed(YamlConfiguration yaml, UUID owner, int size) {
        Map<String, List<String>> slots = new LinkedHashMap<>();
        ConfigurationSection named = yaml.getConfigurationSection(path(owner, size) + ".named");
        if (named != null) {
            // Once a named section exists it alone is read; any legacy slot list beside it is
            // ignored.
            for (String name : named.getKeys(false)) {
                slots.put(name, new ArrayList<>(named.getStringList(name)));
            }
            return slots;
        }
        ConfigurationSection slot = yaml.getConfigurationSection(path(owner, size) + ".slot");
        if (slot != null) {
            // Legacy slots are read from 0 up to the first missing index, so slots 0, 1 and 3 come
            // back as 保存1 and 保存2 only.
            for (int i = 0; slot.contains(String.valueOf(i)); i++) {
                slots.put("保存" + (i + 1), new ArrayList<>(slot.getStringList(String.valueOf(i))));
            }
        }
        return slots;
    }

    /** Replace a size's drawings, in the map's order. */
    private void writeNamed(YamlConfiguration yaml, UUID owner, int size,
                            Map<String, List<String>> slots) {
        // Writing an empty map leaves the size with no section at all, which reads back as zero
        // drawings.
        String path = path(owner, size);
        yaml.set(path, null);  // clears the size, including any legacy slot list
        for (Map.Entry<String, List<String>> e : slots.entrySet()) {
            yaml.set(path + ".named." + e.getKey(), e.getValue());
        }
        // Every write saves the whole file.
        store(yaml);
    }

    private YamlConfiguration loadYaml() {
        if (cached == null) {
            // Read from disk once per instance; edits made to the file afterwards are not seen.
            cached = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        }
        return cached;
    }

    private void store(YamlConfiguration yaml) {
        try {
            file.getParentFile().mkdirs();
            // A failed save is only logged; the cached configuration still holds the change, so
            // later reads return it.
            yaml.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("キャンバスの中身を保存できませんでした: " + ex.getMessage());
        }
    }

    private static String path(UUID owner, int size) {
        return "contents." + owner + "." + size;
    }

    /**
     * A drawing name is used as a YAML key, so it must not contain a dot
     * (which would nest keys); spaces and slashes are refused as well, and
     * the trimmed name must be 1 to 16 characters long.
     *
     * @return the reason the name is refused, or null when it will do
     */
    public static String checkName(String name) {
        if (name == null) return "名前を付けてください。";
        String trimmed = name.trim();
        // Length counts UTF-16 characters of the trimmed name, so the limit is 16 characters
        // whatever the script.
        if (trimmed.length() < 1 || trimmed.length() > 16) {
            return "名前は1文字から16文字にしてください。";
        }
        if (trimmed.contains(".") || trimmed.contains(" ") || trimmed.contains("/")) {
            return "名前に空白や . / は使えません。";
        }
        return null;
    }
}
