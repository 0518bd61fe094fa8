// Stand-in for the Bukkit API's FileConfiguration: dotted paths over nested YAML maps, read and
// written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Map<String, Object> root = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static FileConfiguration load(Reader reader) {
        FileConfiguration c = new FileConfiguration();
        // Malformed YAML throws out of here, where Bukkit's loadConfiguration logs the error and
        // returns an empty configuration.
        Object data = new Yaml().load(reader);
        // Keys keep their YAML types, so a key such as 5 stays an Integer that no path matches,
        // whereas Bukkit turns every key into a string.
        if (data instanceof Map<?, ?> m) c.root = (Map<String, Object>) m;
        return c;
    }

    @SuppressWarnings("unchecked")
    public Object get(String path, Object def) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> m) || !m.containsKey(part)) return def;
            node = ((Map<String, Object>) m).get(part);
        }
        return node;
    }

    public boolean contains(String path) { return get(path, null) != null; }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v == null ? null : v.toString();
    }

    public String getString(String path) { return getString(path, null); }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public int getInt(String path) { return getInt(path, 0); }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = node.get(parts[i]);
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                node.put(parts[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) node.remove(parts[parts.length - 1]);
        else node.put(parts[parts.length - 1], value);
    }

    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(o).dump(root);
    }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
