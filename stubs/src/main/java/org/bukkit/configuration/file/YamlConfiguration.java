// Stand-in for Paper's API: a YAML file's top-level keys, parsed by SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {
    private Map<?, ?> values = Map.of();

    /** Throws when the file cannot be read or does not hold a YAML map. */
    public void load(File file) throws IOException {
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            values = (Map<?, ?>) new Yaml().load(reader);
        }
    }

    public boolean isInt(String path) { return values.get(path) instanceof Integer; }

    /** Gives 0 for a missing or non-integer key. */
    public int getInt(String path) { return isInt(path) ? (Integer) values.get(path) : 0; }

    public boolean isBoolean(String path) { return values.get(path) instanceof Boolean; }

    public boolean getBoolean(String path) { return isBoolean(path) && (Boolean) values.get(path); }
}
