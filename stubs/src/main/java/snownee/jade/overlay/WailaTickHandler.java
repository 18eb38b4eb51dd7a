package snownee.jade.overlay;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3966;

import standin.game.Out;

/**
 * Stand-in for Jade's tick handler: each client tick it takes the entity under the crosshair and
 * shows its tooltip ({@code draw: jade tooltip NAME}).
 */
public class WailaTickHandler {
    private static final WailaTickHandler INSTANCE = new WailaTickHandler();

    private class_1297 shown;

    public static WailaTickHandler standInInstance() {
        return INSTANCE;
    }

    public void tickClient() {
        class_310 client = class_310.method_1551();
        shown = client.field_1765 instanceof class_3966 hit ? hit.method_17782() : null;
        if (shown != null) Out.line("draw", "jade tooltip " + shown.method_5477().getString());
    }

    /** Forgets the tooltip shown last. */
    public void clearState() {
        shown = null;
    }
}
