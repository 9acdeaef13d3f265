/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.plugin.provider.configuration;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.bukkit.plugin.PluginLoadOrder;

/** The top-level keys of a paper-plugin.yml, read with plain string handling. */
public final class PaperPluginMeta implements PluginMeta {
    private final Map<String, String> keys;

    private PaperPluginMeta(Map<String, String> keys) {
        this.keys = keys;
    }

    public static PaperPluginMeta parse(String yml) {
        Map<String, String> keys = new HashMap<>();
        // Only unindented "key: value" lines are read, so nested maps and lists give empty or raw
        // strings, while Paper parses the whole file as YAML.
        for (String line : yml.split("\\R")) {
            int colon = line.indexOf(':');
            if (line.isBlank() || Character.isWhitespace(line.charAt(0)) || line.startsWith("#")
                    || line.startsWith("-") || colon < 0) {
                continue;
            }
            String value = line.substring(colon + 1).strip();
            if (value.length() >= 2 && (value.charAt(0) == '\'' || value.charAt(0) == '"')
                    && value.indexOf(value.charAt(0), 1) > 0) {
                value = value.substring(1, value.indexOf(value.charAt(0), 1));
            } else if (value.contains(" #")) {
                value = value.substring(0, value.indexOf(" #")).strip();
            }
            keys.put(line.substring(0, colon).strip(), value);
        }
        for (String required : new String[] {"name", "version", "main"}) {
            if (keys.getOrDefault(required, "").isEmpty()) {
                throw new IllegalArgumentException("paper-plugin.yml has no '" + required + "'");
            }
        }
        return new PaperPluginMeta(keys);
    }

    @Override public String getName() { return keys.get("name"); }
    @Override public String getMainClass() { return keys.get("main"); }
    @Override public String getVersion() { return keys.get("version"); }

    /** The bootstrapper class, or null. */
    public String getBootstrapper() {
        String bootstrapper = keys.get("bootstrapper");
        return bootstrapper == null || bootstrapper.isEmpty() ? null : bootstrapper;
    }

    @Override
    public PluginLoadOrder getLoadOrder() {
        return PluginLoadOrder.valueOf(keys.getOrDefault("load", "POSTWORLD").toUpperCase(Locale.ROOT));
    }
}
