/*
 * Builds a column of four 200-pixel buttons bound directly to the fields of the shared ChcpConfig
 * object and draws the screen title above them. The two modifier buttons step through every
 * Modifier constant, each labelled by modifierText; the third flips copyMessageOnly. Closing
 * writes the settings with ChcpConfig.save() and then shows the parent screen again.
 */
package pacific.chcp.config;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5676;

/**
 * Settings screen: one cycle button per modifier and an on/off button for "copy message only".
 * Changes apply at once; Done (or Esc) saves the file and goes back to the parent screen.
 */
public class ChcpConfigScreen extends class_437 {
	/**
	 * Shown again by method_25419, so closing returns to wherever the settings were opened from.
	 */
	private final class_437 parent;

	public ChcpConfigScreen(class_437 parent) {
		super(class_2561.method_43471("chcp.config.title"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// The lambdas below write into this object, and save() writes the same object as long as
		// ChcpConfig.load() has not replaced the instance in between.
		ChcpConfig cfg = ChcpConfig.get();
		// Centres the 200-wide column: on a 480x270 GUI x is 140 and y is 67, so the rows start at
		// 67, 91 and 115, and Done starts at 151.
		int x = this.field_22789 / 2 - 100;
		int y = this.field_22790 / 4;
		method_37063(class_5676.method_32606(ChcpConfigScreen::modifierText, cfg.singleCopyKey)
				.method_32624(ChcpConfig.Modifier.values())
				.method_32617(x, y, 200, 20, class_2561.method_43471("chcp.config.singleCopyKey"),
						(button, value) -> cfg.singleCopyKey = value));
		method_37063(class_5676.method_32606(ChcpConfigScreen::modifierText, cfg.rangeSelectKey)
				.method_32624(ChcpConfig.Modifier.values())
				.method_32617(x, y + 24, 200, 20, class_2561.method_43471("chcp.config.rangeSelectKey"),
						(button, value) -> cfg.rangeSelectKey = value));
		method_37063(class_5676.method_32614(cfg.copyMessageOnly)
				.method_32617(x, y + 48, 200, 20, class_2561.method_43471("chcp.config.copyMessageOnly"),
						(button, value) -> cfg.copyMessageOnly = value));
		method_37063(class_4185.method_46430(class_5244.field_24334, button -> method_25419())
				.method_46434(x, y + 84, 200, 20)
				.method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(this.field_22793, method_25440(), this.field_22789 / 2, 20, 0xFFFFFFFF);
	}

	@Override
	public void method_25419() {
		ChcpConfig.save();
		this.field_22787.method_1507(parent);
	}

	private static class_2561 modifierText(ChcpConfig.Modifier mod) {
		// A switch expression over the enum must cover every constant, so a new Modifier does not
		// compile until it gets a case here.
		return switch (mod) {
			case CTRL -> class_2561.method_43471("chcp.key.ctrl");
			case ALT -> class_2561.method_43471("chcp.key.alt");
			case SHIFT -> class_2561.method_43471("chcp.key.shift");
		};
	}
}
