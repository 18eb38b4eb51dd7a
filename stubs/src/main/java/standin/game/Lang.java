package standin.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** Stand-in for the game's language: the mods' assets/&lt;id&gt;/lang/en_us.json; unknown keys show as the key. */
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
        for (ModContainer mod : loader.standInMods()) {
            String path = "assets/" + mod.getMetadata().getId() + "/lang/en_us.json";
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
