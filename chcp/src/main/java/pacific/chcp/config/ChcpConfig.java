package pacific.chcp.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;

/**
 * Settings kept as chcp.json in the config folder: the modifier that copies one message with a
 * click, the modifier that marks the ends of a range, and whether copied text drops the sender.
 */
public class ChcpConfig {
	private static final Logger CHCP_LOG = LogUtils.getLogger();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static ChcpConfig instance = new ChcpConfig();

	public enum Modifier { CTRL, ALT, SHIFT }

	// The two keys differ, so both the single copy and the range selection can be reached.
	public Modifier singleCopyKey = Modifier.CTRL;
	public Modifier rangeSelectKey = Modifier.SHIFT;
	public boolean copyMessageOnly = false;

	public static ChcpConfig get() {
		return instance;
	}

	/** Missing or unreadable file: defaults. A modifier name it does not know keeps its default. */
	public static void load() {
		ChcpConfig loaded = null;
		Path file = file();
		if (Files.exists(file)) {
			try (Reader reader = Files.newBufferedReader(file)) {
				loaded = GSON.fromJson(reader, ChcpConfig.class);
			} catch (IOException | JsonParseException e) {
				CHCP_LOG.error("[CHCP] Config load failed, using defaults", e);
			}
		}
		ChcpConfig defaults = new ChcpConfig();
		if (loaded == null) loaded = defaults;
		if (loaded.singleCopyKey == null) loaded.singleCopyKey = defaults.singleCopyKey;
		if (loaded.rangeSelectKey == null) loaded.rangeSelectKey = defaults.rangeSelectKey;
		instance = loaded;
	}

	public static void save() {
		Path file = file();
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, GSON.toJson(instance));
		} catch (IOException e) {
			CHCP_LOG.error("[CHCP] Config save failed", e);
		}
	}

	private static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("chcp.json");
	}
}
