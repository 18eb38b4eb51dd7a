/*
 * Registers SpaosiCardSettingsScreen as this mod's configuration screen in Mod Menu, on the client
 * side only.
 */
package online.albevan.spaosi.dls;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class SpaosiModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference builds a new screen each time Mod Menu asks for one.
        return SpaosiCardSettingsScreen::new;
    }
}
