/*
 * Sets one client option to 3 a single time per installation, and records success in a marker file
 * in the Fabric config directory so later runs skip the work. Each call to
 * applyDefaultGuiScaleOnce counts toward a delay, and the static fields carry progress between
 * calls within one run.
 */
package online.albevan.spaosi.dls;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SpaosiClientOptions {
    private static final int DEFAULT_GUI_SCALE = 3;
    private static final String GUI_SCALE_MARKER_FILE = "spaosi_dls_gui_scale_3_v2.applied";
    private static final int APPLY_DELAY_TICKS = 20;

    /**
     * Set once the marker file exists or has been written, which makes every later call return at
     * once.
     */
    private static boolean guiScaleFinishedThisRun = false;
    private static int guiScaleTicks = 0;

    private SpaosiClientOptions() {
    }

    public static void applyDefaultGuiScaleOnce(class_310 client) {
        if (guiScaleFinishedThisRun || client == null || client.field_1690 == null) {
            return;
        }

        // A marker file in the config dir means the default was already applied on an earlier run.
        Path markerFile = FabricLoader.getInstance().getConfigDir().resolve(GUI_SCALE_MARKER_FILE);
        if (Files.isRegularFile(markerFile)) {
            guiScaleFinishedThisRun = true;
            return;
        }

        // With APPLY_DELAY_TICKS at 20, calls 1 to 19 return below and the 20th tries to apply.
        guiScaleTicks++;
        if (guiScaleTicks < APPLY_DELAY_TICKS) {
            return;
        }

        try {
            Integer current = client.field_1690.method_42474().method_41753();
            // A null value is treated as different, so it is overwritten too.
            if (current == null || current != DEFAULT_GUI_SCALE) {
                client.field_1690.method_42474().method_41748(DEFAULT_GUI_SCALE);
                client.field_1690.method_1640();
            }

            // Re-read so the marker is written only when the value actually reads 3; otherwise the
            // next call retries.
            Integer after = client.field_1690.method_42474().method_41753();
            if (after != null && after == DEFAULT_GUI_SCALE) {
                Files.createDirectories(markerFile.getParent());
                Files.writeString(markerFile, "guiScale=3\n", StandardCharsets.UTF_8);
                guiScaleFinishedThisRun = true;
            }
        } catch (Exception ignored) {
        }
    }
}
