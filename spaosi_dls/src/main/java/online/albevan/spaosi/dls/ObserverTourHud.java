/*
 * Draws the tour HUD at the right edge of the screen: a badge when the player's own tour is
 * active, and below it a panel listing up to four tour ghosts within 128 blocks, nearest first.
 * render gathers and filters the ghosts from SpaosiNameplateState each frame and passes the width
 * from method_4486 to both drawing methods, which place their panels 14 pixels from that edge.
 */
package online.albevan.spaosi.dls;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class ObserverTourHud {
	private ObserverTourHud() {
	}

	public static void render(class_332 context) {
		class_310 client = class_310.method_1551();
		if (client == null || client.field_1724 == null || client.field_1687 == null) {
			return;
		}

		List<TourEntry> tours = new ArrayList<>();
		for (SpaosiNameplateState.TourGhostEntry ghost : SpaosiNameplateState.tourGhosts()) {
			double distance = Math.sqrt(client.field_1724.method_5649(ghost.x(), ghost.y(), ghost.z()));
			// The square root of method_5649's value is used as the distance; ghosts beyond 128
			// are dropped before sorting, so an empty list draws no panel.
			if (distance > 128.0D) {
				continue;
			}

			tours.add(new TourEntry(ghost.name(), ghost.number(), distance));
		}

		boolean selfActive = SpaosiNameplateState.tourSelfActive();
		if (selfActive) {
			renderSelfBadge(context, client.field_1772, client.method_22683().method_4486());
		}

		if (tours.isEmpty()) {
			return;
		}

		tours.sort(Comparator.comparingDouble(TourEntry::distance));
		renderNearbyPanel(context, client.field_1772, client.method_22683().method_4486(), selfActive, tours);
	}

	private static void renderSelfBadge(class_332 context, class_327 tr, int width) {
		String expires = SpaosiNameplateState.tourSelfExpires();
		String line1 = "Вас никто не видит";
		String line2 = expires == null || expires.isBlank() ? "" : "До: " + expires;
		int contentW = Math.max(tr.method_1727(line1), line2.isBlank() ? 0 : tr.method_1727(line2));
		// Width is the text width plus 16, clamped to 112..166: text 60 wide gives 112, 140 gives
		// 156, and 200 gives 166, so the text may run past the panel.
		int panelW = Math.max(112, Math.min(166, contentW + 16));
		int panelH = line2.isBlank() ? 22 : 34;
		int x2 = width - 14;
		int x1 = x2 - panelW;
		int y1 = 18;

		context.method_25294(x1 - 1, y1 - 1, x2 + 1, y1 + panelH + 1, 0x66000000);
		context.method_25294(x1, y1, x2, y1 + panelH, 0xCC101018);
		context.method_25294(x1, y1, x2, y1 + 1, 0x8878D8FF);
		context.method_51439(tr, class_2561.method_43470(line1), x1 + 8, y1 + 7, 0xFFEAF8FF, false);
		if (!line2.isBlank()) {
			context.method_51439(tr, class_2561.method_43470(line2), x1 + 8, y1 + 19, 0xFFBFD3E8, false);
		}
	}

	private static void renderNearbyPanel(class_332 context, class_327 tr, int width, boolean selfActive, List<TourEntry> tours) {
		int x2 = width - 14;
		int panelW = 178;
		int x1 = x2 - panelW;
		// The badge ends at most at y 52 (18 + 34), so a panel starting at 58 sits below it.
		int y1 = selfActive ? 58 : 18;
		int lineH = 12;
		int visible = Math.min(4, tours.size());
		// Three visible entries give 30 + 36 = 66 pixels, with rows starting 22 pixels below the
		// top.
		int panelH = 30 + visible * lineH;

		context.method_25294(x1 - 2, y1 - 2, x2 + 2, y1 + panelH + 2, 0x78000000);
		context.method_25294(x1, y1, x2, y1 + panelH, 0xD0140B17);
		context.method_25294(x1, y1, x2, y1 + 1, 0xAAFF78B3);
		context.method_51439(tr, class_2561.method_43470("Невидимый тур рядом"), x1 + 8, y1 + 8, 0xFFFFC7DE, false);

		int y = y1 + 22;
		for (int i = 0; i < visible; i++) {
			TourEntry entry = tours.get(i);
			// Distance is rounded to whole blocks, so 12.6 shows as 13м.
			String text = "#" + entry.number() + " " + entry.name() + " | " + Math.round(entry.distance()) + "м";
			context.method_51439(tr, class_2561.method_43470(text), x1 + 8, y, 0xFFFFFFFF, false);
			y += lineH;
		}
	}

	@Environment(EnvType.CLIENT)
	private record TourEntry(String name, int number, double distance) {
	}
}
