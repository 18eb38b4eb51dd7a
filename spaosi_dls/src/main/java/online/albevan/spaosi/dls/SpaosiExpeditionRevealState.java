package online.albevan.spaosi.dls;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Client side of the rabbit expedition's reveal. The expedition reaches this client only as
 * dialogs (ids "rabbit_expedition" and "rabbit_…", drawn as letters by SpaosiBridgeScreen), and no
 * payload or dialog hands this class anything to reveal, so its tick has nothing to show.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiExpeditionRevealState {
    private SpaosiExpeditionRevealState() {
    }

    public static void tick(class_310 client) {
    }
}
