package pacific.chcp.mixin;

import java.util.List;

import net.minecraft.class_303;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the chat HUD's visible rows (newest first) and how far the chat is scrolled. */
@Mixin(class_338.class)
public interface ChatHudAccessor {
    @Accessor("field_2064")
    List<class_303.class_7590> getVisibleMessages();

    @Accessor("field_2066")
    int getScrolledLines();
}
