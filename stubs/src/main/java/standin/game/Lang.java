/*
 * Loads the English files of minecraft and every mod once, on first use, later files overriding
 * earlier keys; only en_us is read, whatever language Minecraft is set to.
 */
package standin.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;

/** Stand-in for the game's language: the game's and the mods' assets/&lt;id&gt;/lang/en_us.json; unknown keys show as the key. */
public final class Lang {
    private static Map<String, String> translations;

    private Lang() {
    }

    public static String format(String key, Object... args) {
        String pattern = translations().getOrDefault(key, key);
        try {
            return String.format(pattern, args);
        } catch (java.util.IllegalFormatException exception) {
            return pattern;
        }
    }

    private static synchronized Map<String, String> translations() {
        if (translations != null) return translations;
        translations = new HashMap<>();
        FabricLoader loader = FabricLoader.getInstance();
        if (loader == null) return translations;
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        loader.standInMods().forEach(mod -> namespaces.add(mod.getMetadata().getId()));
        for (String namespace : namespaces) {
            String path = "assets/" + namespace + "/lang/en_us.json";
            try (InputStream input = Lang.class.getClassLoader().getResourceAsStream(path)) {
                if (input == null) continue;
                JsonObject json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(entry -> translations.put(entry.getKey(), entry.getValue().getAsString()));
            } catch (IOException exception) {
                throw new IllegalStateException("Cannot read " + path, exception);
            }
        }
        return translations;
    }
}
