/*
 * Adds a fixed set of server entries to the saved multiplayer server list, or brings existing ones
 * in line, at most once per game run. ensure() loads the list, looks up each address, creates a
 * missing entry with the shared display name and bundled icon, or corrects the name and icon of an
 * entry that is already present. The list is written back only when something changed, and any
 * failure is swallowed so startup continues.
 */
package online.albevan.spaosi.dls;

import java.io.InputStream;
import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_641;
import net.minecraft.class_642;

@Environment(EnvType.CLIENT)
public final class SpaosiDefaultServers {
    private static final String DISPLAY_NAME = "Sample Server";
    private static final String ICON_RESOURCE = "/assets/spaosi_dls/textures/gui/server_icon.png";

    private static final String[] ADDRESSES = new String[] {
        "queue.server.example",
        "queue2.server.example",
        "queue3.server.example"
    };

    /**
     * Set before any work is done, so a failure part way through is not retried later in the same
     * run.
     */
    private static boolean applied;

    private SpaosiDefaultServers() {
    }

    public static void ensure(class_310 client) {
        if (applied || client == null) {
            return;
        }
        applied = true;

        try {
            class_641 serverList = new class_641(client);
            serverList.method_2981();

            boolean changed = false;
            // May be null when the icon resource is missing or empty; new entries are then added
            // without an icon and existing icons are left alone.
            byte[] favicon = loadFavicon();
            for (String address : ADDRESSES) {
                class_642 existing = serverList.method_44295(address);
                if (existing == null) {
                    class_642 created = new class_642(DISPLAY_NAME, address, class_642.class_8678.field_45611);
                    applyFavicon(created, favicon);
                    serverList.method_2988(created, false);
                    changed = true;
                } else {
                    // A user-renamed entry with one of these addresses is renamed back to the
                    // display name.
                    if (!DISPLAY_NAME.equals(existing.field_3752)) {
                        existing.field_3752 = DISPLAY_NAME;
                        changed = true;
                    }
                    // The icon is replaced only when its bytes differ, so an unchanged list does
                    // not trigger a save.
                    if (favicon != null && !Arrays.equals(existing.method_49306(), favicon)) {
                        applyFavicon(existing, favicon);
                        changed = true;
                    }
                }
            }

            if (changed) {
                serverList.method_2987();
            }
        } catch (Exception ignored) {
        }
    }

    private static void applyFavicon(class_642 serverInfo, byte[] favicon) {
        if (serverInfo == null || favicon == null || favicon.length == 0) {
            return;
        }
        try {
            serverInfo.method_49305(favicon);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the whole bundled icon from the classpath; a missing resource, an empty file or a read
     * error all give null.
     */
    private static byte[] loadFavicon() {
        try (InputStream in = SpaosiDefaultServers.class.getResourceAsStream(ICON_RESOURCE)) {
            if (in == null) {
                return null;
            }
            byte[] data = in.readAllBytes();
            return data.length == 0 ? null : data;
        } catch (Exception ignored) {
            return null;
        }
    }
}
