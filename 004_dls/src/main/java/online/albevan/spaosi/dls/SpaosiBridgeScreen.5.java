package online.albevan.spaosi.dls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_742;

/**
 * Client-only screen that renders a bridge dialog; its look is chosen from the dialog's template,
 * or inferred from its id, title and buttons.
 */
@Environment(EnvType.CLIENT)
public final class SpaosiBridgeScreen extends class_437 {

    /**
     * Read by every style and inference method without a null check, so it must be set before any
     * of them runs.
     */
    private BridgeDialog dialog;
    /**
     * Drives the background animation; positions are wrapped with floorMod, so a negative value
     * after int overflow still lands on screen.
     */
    private int ticks;

    /**
     * Every colour slot a dialog may use; pastel styles fill several slots with shared constants,
     * so only secret styles set all sixteen.
     */
    @Environment(EnvType.CLIENT)
    private record DialogStyle(
            String key,
            String badge,
            int overlayTop,
            int overlayBottom,
            int border,
            int panelTop,
            int panelBottom,
            int innerTop,
            int innerBottom,
            int accent,
            int textMain,
            int textMuted,
            int cardTop,
            int cardBottom,
            int buttonTop,
            int buttonBottom
    ) {
    }

    /**
     * Fields start as empty strings, so readers only need null checks for values assigned later.
     */
    @Environment(EnvType.CLIENT)
    private static final class BridgeInput {
        String key = "";
        String label = "";
        String value = "";
        String type = "";
        int maxLength = 64;
        boolean secret = false;
    }

    @Environment(EnvType.CLIENT)
    private static final class BridgeButton {
        String label = "";
        String hint = "";
        String description = "";
        String category = "";
        String action = "";
        String kind = "";
        int color = 0xEAEAEA;
        String url = "";
    }

    /**
     * Suggests online player names for an input, best matches first, with at most max(1, limit)
     * entries; a limit of zero or less still yields one.
     */
    private List<String> playerNameSuggestions(BridgeInput input, int limit) {
        List<String> names = new ArrayList<>();
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1687 == null) return names;
            for (class_742 player : client.field_1687.method_18456()) {
                if (player == null || player.method_5477() == null) continue;
                String name = player.method_5477().getString();
                if (name == null || name.isBlank()) continue;
                // Names that differ only in case are kept once, first seen wins.
                if (names.stream().anyMatch(existing -> existing.equalsIgnoreCase(name))) continue;
                names.add(name);
            }
        } catch (Exception ignored) {
            return List.of();
        }

        // A null input or value acts as a blank prefix, which keeps every name and sorts it
        // alphabetically.
        String prefix = input == null || input.value == null ? "" : input.value.trim().toLowerCase(Locale.ROOT);
        // Order: names starting with the prefix, then names containing it, then case-insensitive
        // order. With "al", players Alex, alice, Malik and Bob give Alex, alice, Malik; Bob is
        // dropped below.
        names.sort((a, b) -> {
            String al = a.toLowerCase(Locale.ROOT);
            String bl = b.toLowerCase(Locale.ROOT);
            boolean as = !prefix.isBlank() && al.startsWith(prefix);
            boolean bs = !prefix.isBlank() && bl.startsWith(prefix);
            if (as != bs) return as ? -1 : 1;
            boolean ac = prefix.isBlank() || al.contains(prefix);
            boolean bc = prefix.isBlank() || bl.contains(prefix);
            if (ac != bc) return ac ? -1 : 1;
            return a.compareToIgnoreCase(b);
        });

        List<String> result = new ArrayList<>();
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (!prefix.isBlank() && !lower.contains(prefix)) continue;
            // The name already typed in full is not offered again.
            if (input != null && input.value != null && name.equalsIgnoreCase(input.value.trim())) continue;
            result.add(name);
            if (result.size() >= Math.max(1, limit)) break;
        }
        return result;
    }

    /**
     * An explicit template wins; an unknown or blank one falls back to inference.
     */
    private DialogStyle resolveStyle() {
        String key = normalizeTemplate(dialog.template);
        if (key.isBlank()) key = inferTemplate();
        return styleFor(key);
    }

    /**
     * Checks run in order and the first match wins, so more specific ids must stay above broader
     * ones. "vote_result" must come before the "vote_" prefix, and "secret_clan_thief_gift" and
     * the thief ids must come before the generic thief and "secret_clan_" checks.
     */
    private String inferTemplate() {
        String id = dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        String title = dialog.title == null ? "" : dialog.title.toLowerCase(Locale.ROOT);
        String body = dialog.body == null ? "" : dialog.body.toLowerCase(Locale.ROOT);

        if (id.startsWith("vote_result") || title.contains("итог") || title.contains("результат")) {
            return "result";
        }
        if (id.startsWith("vote_") || title.contains("голосован")) {
            return "vote";
        }
        if (id.equals("clan_nj") || id.startsWith("secret_clan_invite") || id.startsWith("secret_clan_rename")
                || id.startsWith("secret_clan_accept") || id.startsWith("secret_clan_create")
                || id.startsWith("secret_clan_join") || id.startsWith("secret_clan_spy")
                || title.contains("тайн") || title.contains("клятв")) {
            return "secret_oath";
        }
        if (id.contains("male") || id.contains("m_menu") || title.contains("m-меню") || title.contains("мужск")) {
            return "male_menu";
        }
        if (id.startsWith("thief_gift") || id.equals("secret_clan_thief_gift") || title.contains("теневое письмо")) {
            return "shadow_letter";
        }
        if (id.equals("thief_backstab")) {
            return "shadow_form";
        }
        if (id.startsWith("thief_") || id.contains("thief") || title.contains("теневая записка")) {
            // A danger button upgrades this family to the black seal.
            return hasDangerButton() ? "black_seal" : "shadow_notice";
        }
        if (id.startsWith("sealed_territory_") || id.contains("sealed_territory")
                || id.contains("zapr_ter") || title.contains("печать") || title.contains("запечат")) {
            return hasDangerButton() ? "black_seal" : "buried_seal";
        }
        if (id.startsWith("secret_clan_") || title.contains("тайное общество")) {
            return hasDangerButton() ? "black_seal" : "secret_oath";
        }
        if (id.startsWith("matriach_") || title.contains("матриархат")) {
            return "matriach_letter";
        }
        if (id.startsWith("rabbit_") || id.startsWith("homelander_") || id.startsWith("starlight_")
                || title.contains("письмо") || title.contains("наследие")) {
            return "letter";
        }
        // Reached only when no themed family matched, so themed dialogs with danger buttons keep
        // their own look.
        if (hasDangerButton() || title.contains("удал") || title.contains("расформ")
                || body.contains("нельзя отменить")) {
            return "danger";
        }
        // Any input field makes a form before the button count is considered.
        if (!dialog.inputs.isEmpty()) return "form";
        if (id.contains("visual") || title.contains("визуаль") || id.contains("control")
                || title.contains("управлен") || dialog.buttons.size() >= 5) {
            return "menu";
        }
        // Two or fewer buttons with body text reads as a confirmation.
        if (dialog.buttons.size() <= 2 && !dialog.body.isBlank()) return "confirm";
        return "default";
    }

    /**
     * A button counts as dangerous by its kind or by destructive words in its label,
     * case-insensitively; null buttons are skipped.
     */
    private boolean hasDangerButton() {
        for (BridgeButton button : dialog.buttons) {
            String kind = button == null || button.kind == null ? "" : button.kind.toLowerCase(Locale.ROOT);
            String label = button == null || button.label == null ? "" : button.label.toLowerCase(Locale.ROOT);
            if (kind.equals("danger") || label.contains("удал") || label.contains("снести")
                    || label.contains("расформ") || label.contains("лишить")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps template aliases onto style keys; anything unrecognised becomes "" so that resolveStyle
     * infers one instead. "default" stays non-blank and therefore skips inference.
     */
    private String normalizeTemplate(String value) {
        String raw = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (raw) {
            case "menu", "main_menu", "category", "categories", "emc", "emc_menu" -> "menu";
            case "male_menu" -> "male_menu";
            case "form", "input", "password" -> "form";
            case "danger", "delete", "critical" -> "danger";
            case "confirm", "warning", "warn" -> "confirm";
            case "secret", "secret_oath", "black_seal", "default" -> raw;
            case "shadow" -> "shadow_notice";
            case "clan" -> "secret_oath";
            case "sealed", "buried_seal" -> "buried_seal";
            case "shadow_letter", "shadow_notice", "shadow_form" -> raw;
            case "letter", "story", "gift" -> "letter";
            case "matriach_letter" -> raw;
            case "vote", "poll" -> "vote";
            case "result", "done", "summary" -> "result";
            default -> "";
        };
    }

    /**
     * Keys with no own case, such as "menu", "confirm" and "letter", get the default palette but
     * keep their key; a blank key becomes "default".
     */
    private DialogStyle styleFor(String key) {
        return switch (key) {
            case "male_menu" -> pastelStyle("male_menu", "EMC M", 0xD8132238, 0xE4091528,
                    0xFF78D8FF, 0xFFEAF8FF, 0xFFF7FCFF, 0xFFEFF9FF, 0xFFDCEEFF,
                    0xFFFFFFFF, 0xFFEFF9FF);
            case "danger" -> pastelStyle("danger", "EMC", 0xD82B1924, 0xE4170D14,
                    0xFFEAB6CB, 0xFFFCE8F1, 0xFFFFF8FB, 0xFFFFEFF5, 0xFFF7DFEA,
                    0xFFFFFDFE, 0xFFFFF2F7);
            case "secret" -> secretStyle("secret", "ТАЙНЫЙ ЗНАК",
                    0xE50A0810, 0xEE040306,
                    0xFFB58A52, 0xFF241821, 0xFF140D13, 0xFF1B1118, 0xFF110B10,
                    0xFFDEC9A2, 0xFFEFE4CA, 0xFF9F8A70, 0xFF21171E,
                    0xFF120B0F, 0xFF34232B, 0xFF1A1217);
            case "secret_oath" -> secretStyle("secret_oath", "ТАЙНЫЙ ЗНАК",
                    0xE5090810, 0xF0030205,
                    0xFFC8A16B, 0xFF281A24, 0xFF150D12, 0xFF20131B, 0xFF130C11,
                    0xFFE7D6B5, 0xFFF5ECD9, 0xFFB8A07A, 0xFF251920,
                    0xFF130B10, 0xFF3A2830, 0xFF1B1217);
            case "shadow_letter" -> secretStyle("shadow_letter", "ТЕНЕВОЕ ПИСЬМО",
                    0xE5090810, 0xF0040307,
                    0xFFD0AD75, 0xFF221923, 0xFF120C11, 0xFF1C1219, 0xFF10090D,
                    0xFFF0E2C2, 0xFFFFF3DE, 0xFFB89F7A, 0xFF22171E,
                    0xFF120A0F, 0xFF37272E, 0xFF181116);
            case "shadow_notice" -> secretStyle("shadow_notice", "ТЕНЕВАЯ ЗАПИСКА",
                    0xE4080710, 0xEF030306,
                    0xFFBC9662, 0xFF201721, 0xFF100A10, 0xFF191118, 0xFF0E090D,
                    0xFFEAD7B2, 0xFFF8EBCB, 0xFFAD936A, 0xFF21161D,
                    0xFF120A0E, 0xFF32242B, 0xFF171015);
            case "buried_seal" -> secretStyle("buried_seal", "ПОДЗЕМНАЯ ПЕЧАТЬ",
                    0xE4070810, 0xF0020305,
                    0xFF9E8971, 0xFF1B171C, 0xFF0E0B0F, 0xFF161217, 0xFF0C090D,
                    0xFFDAD1C2, 0xFFECE5D9, 0xFF9E9487, 0xFF1C171B,
                    0xFF0F0B0E, 0xFF2B252A, 0xFF151014);
            case "black_seal" -> secretStyle("black_seal", "ЧЁРНАЯ ПЕЧАТЬ",
                    0xEA07070A, 0xF1030305,
                    0xFFC84E57, 0xFF241218, 0xFF12080B, 0xFF1A0D12, 0xFF0E0608,
                    0xFFE9DED2, 0xFFF1E6D8, 0xFFB79A7C, 0xFF230F14,
                    0xFF11070A, 0xFF3B171E, 0xFF1A0B10);
            case "shadow_form" -> secretStyle("shadow_form", "ТЕНЕВОЙ ПРИКАЗ",
                    0xE4080710, 0xEF030306,
                    0xFF7A8BA8, 0xFF1E2026, 0xFF0D0F13, 0xFF171A20, 0xFF0B0D10,
                    0xFFE4DED3, 0xFFF0E7DA, 0xFFB0A394, 0xFF1B1E24,
                    0xFF0B0D10, 0xFF2B303A, 0xFF151820);
            case "matriach_letter" -> pastelStyle("matriach_letter", "БОЛЬШАЯ СЕСТРА", 0xDA2A1722, 0xE6150B12,
                    0xFFFF8FC8, 0xFFFFEAF4, 0xFFFFFBFD, 0xFFFFF2F8, 0xFFF8DCEB,
                    0xFFFFFFFF, 0xFFFFF0F7);
            // Vote and result share a palette, but the key passed through still tells them apart.
            case "vote", "result" -> pastelStyle(key, "EMC", 0xD82A1B27, 0xE4180E16,
                    0xFFEFB8D0, 0xFFFDEAF3, 0xFFFFFAFC, 0xFFFFF1F7, 0xFFF8E2EC,
                    0xFFFFFDFE, 0xFFFFF3F8);
            case "form" -> pastelStyle("form", "EMC", 0xD82A1B27, 0xE4180E16,
                    0xFFEFBAD1, 0xFFFDECF4, 0xFFFFFBFD, 0xFFFFF3F8, 0xFFF9E4EE,
                    0xFFFFFFFF, 0xFFFFF5F9);
            default -> pastelStyle((key == null || key.isBlank()) ? "default" : key, "EMC",
                    0xD82A1B27, 0xE4180E16,
                    0xFFEFB8D0, 0xFFFDEBF4, 0xFFFFFAFC, 0xFFFFF2F7, 0xFFF8E2EC,
                    0xFFFFFDFE, 0xFFFFF4F8);
        };
    }

    /**
     * Positional: the accent argument fills the record's border slot, and the card arguments fill
     * the inner slots. The record's accent, main and muted text, and card colours are the same
     * constants for every pastel style.
     */
    private DialogStyle pastelStyle(
            String key,
            String badge,
            int overlayTop,
            int overlayBottom,
            int accent,
            int panelTop,
            int panelBottom,
            int cardTop,
            int cardBottom,
            int buttonTop,
            int buttonBottom
    ) {
        return new DialogStyle(
                key,
                badge,
                overlayTop,
                overlayBottom,
                accent,
                panelTop,
                panelBottom,
                cardTop,
                cardBottom,
                0xFFEFB8D0,
                0xFF3F2D37,
                0xFF6F5866,
                0x66FFFFFF,
                0x4CEFB8D0,
                buttonTop,
                buttonBottom
        );
    }

    private DialogStyle secretStyle(
            String key,
            String badge,
            int overlayTop,
            int overlayBottom,
            int border,
            int panelTop,
            int panelBottom,
            int innerTop,
            int innerBottom,
            int accent,
            int textMain,
            int textMuted,
            int cardTop,
            int cardBottom,
            int buttonTop,
            int buttonBottom
    ) {
        return new DialogStyle(
                key,
                badge,
                overlayTop,
                overlayBottom,
                border,
                panelTop,
                panelBottom,
                innerTop,
                innerBottom,
                accent,
                textMain,
                textMuted,
                cardTop,
                cardBottom,
                buttonTop,
                buttonBottom
        );
    }

    /**
     * Must list exactly the keys that styleFor builds with secretStyle. A key missing here is
     * drawn with the pastel background and panel.
     */
    private boolean isSecretTemplate(String key) {
        return key != null && (
                key.equals("secret")
                        || key.equals("secret_oath")
                        || key.equals("shadow_letter")
                        || key.equals("shadow_notice")
                        || key.equals("shadow_form")
                        || key.equals("buried_seal")
                        || key.equals("black_seal")
        );
    }

    private boolean isSecretTemplate(DialogStyle style) {
        return style != null && isSecretTemplate(style.key());
    }

    /**
     * Later fills paint over earlier ones, so the order is base dim, gradient, then decoration.
     */
    private void drawUnifiedBackground(class_332 context, DialogStyle style) {
        if (isSecretTemplate(style)) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xB8000000);
            SpaosiDialogSkin.fillVerticalGradient(
                    context,
                    0,
                    0,
                    this.field_22789,
                    this.field_22790,
                    style.overlayTop(),
                    style.overlayBottom()
            );

            // The halo is centred and never smaller than 180x120. At width 427, 427/3 = 142, so
            // 180 is used.
            int haloW = Math.max(180, this.field_22789 / 3);
            int haloH = Math.max(120, this.field_22790 / 4);
            int haloX1 = this.field_22789 / 2 - haloW / 2;
            int haloY1 = this.field_22790 / 2 - haloH / 2;
            int haloX2 = haloX1 + haloW;
            int haloY2 = haloY1 + haloH;
            context.method_25294(haloX1, haloY1, haloX2, haloY2, withAlpha(style.accent(), 14));

            int bandX = Math.max(26, this.field_22789 / 8);
            int bandY = Math.max(24, this.field_22790 / 8);
            context.method_25294(0, 0, this.field_22789, bandY, 0x26000000);
            context.method_25294(0, this.field_22790 - bandY, this.field_22789, this.field_22790, 0x36000000);
            context.method_25294(0, 0, bandX, this.field_22790, 0x20000000);
            context.method_25294(this.field_22789 - bandX, 0, this.field_22789, this.field_22790, 0x20000000);

            // Eight sparks drift on wrapped paths. The extra 64 and 48 pixels, shifted back by 32
            // and 24, let a spark leave one edge fully before reappearing at the other.
            for (int i = 0; i < 8; i++) {
                int x = Math.floorMod((i * 137) + ticks * (i % 3 + 1), Math.max(1, this.field_22789 + 64)) - 32;
                int y = Math.floorMod((i * 83) + (ticks / 4) * (i % 2 + 1), Math.max(1, this.field_22790 + 48)) - 24;
                int spark = (i % 2 == 0) ? withAlpha(style.accent(), 20) : 0x14FFFFFF;
                context.method_25294(x, y + 2, x + 9, y + 3, spark);
                context.method_25294(x + 3, y, x + 6, y + 6, spark);
            }
            // Secret styles skip the pastel petals and bands below.
            return;
        }

        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x7A000000);
        SpaosiDialogSkin.fillVerticalGradient(
                context,
                0,
                0,
                this.field_22789,
                this.field_22790,
                style.overlayTop(),
                style.overlayBottom()
        );

        // Petal count scales with screen area, bounded by the 5 and 14 passed to clamp. At 854x480
        // the raw value is 409920/90000 = 4.
        int count = SpaosiDialogSkin.clamp((this.field_22789 * this.field_22790) / 90000, 5, 14);
        for (int i = 0; i < count; i++) {
            int x = Math.floorMod((i * 113) + ticks * (i % 2 + 1), Math.max(1, this.field_22789 + 48)) - 24;
            int y = Math.floorMod((i * 67) + (ticks / 3) * (i % 2 + 1), Math.max(1, this.field_22790 + 36)) - 18;
            int petal = i % 3 == 0 ? 0x36F2B8CC : i % 3 == 1 ? 0x2EFFDCE8 : 0x28FFFFFF;
            context.method_25294(x + 1, y, x + 7, y + 1, petal);
            context.method_25294(x, y + 1, x + 8, y + 3, petal);
            context.method_25294(x + 2, y + 3, x + 6, y + 4, petal);
        }

        int bandX = Math.max(18, this.field_22789 / 9);
        int bandY = Math.max(18, this.field_22790 / 8);
        context.method_25294(0, 0, this.field_22789, bandY, 0x24190F16);
        context.method_25294(0, this.field_22790 - bandY, this.field_22789, this.field_22790, 0x2A120A10);
        context.method_25294(0, 0, bandX, this.field_22790, 0x1A20121B);
        context.method_25294(this.field_22789 - bandX, 0, this.field_22789, this.field_22790, 0x1A20121B);
    }

    /**
     * Frames are drawn from the outermost margin inward, then the panel and inner gradients on
     * top, so each earlier fill shows only as a border.
     */
    private void drawUnifiedPanel(class_332 context, int x1, int y1, int x2, int y2, DialogStyle style) {
        if (isSecretTemplate(style)) {
            context.method_25294(x1 - 18, y1 - 18, x2 + 18, y2 + 18, 0x19000000);
            context.method_25294(x1 - 8, y1 - 8, x2 + 8, y2 + 8, withAlpha(style.border(), 54));
            context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, withAlpha(style.accent(), 72));
            SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, style.panelTop(), style.panelBottom());
            SpaosiDialogSkin.fillVerticalGradient(
                    context,
                    x1 + 8,
                    y1 + 8,
                    x2 - 8,
                    y2 - 8,
                    style.innerTop(),
                    style.innerBottom()
            );

            // The glow is centred on the panel and at least 120 wide. For x1=100, x2=400 the width
            // is 120 and it starts at (500-120)/2 = 190.
            int topGlowH = Math.max(18, (y2 - y1) / 12);
            int topGlowW = Math.max(120, (x2 - x1) / 3);
            int topGlowX1 = (x1 + x2 - topGlowW) / 2;
            int topGlowX2 = topGlowX1 + topGlowW;
            SpaosiDialogSkin.fillVerticalGradient(
                    context,
                    topGlowX1,
                    y1 + 10,
                    topGlowX2,
                    y1 + 10 + topGlowH,
                    withAlpha(style.accent(), 34),
                    withAlpha(style.accent(), 0)
            );
            context.method_25294(x1 + 12, y1 + 12, x2 - 12, y1 + 13, withAlpha(0xFFFFFF, 34));
            context.method_25294(x1 + 12, y2 - 13, x2 - 12, y2 - 12, withAlpha(style.accent(), 34));
            return;
        }

        context.method_25294(x1 - 10, y1 - 10, x2 + 10, y2 + 10, 0x16000000);
        // For pastel styles this ring uses the record's shared accent, not the accent argument
        // given to pastelStyle.
        context.method_25294(x1 - 5, y1 - 5, x2 + 5, y2 + 5, withAlpha(style.accent(), 78));
        context.method_25294(x1 - 2, y1 - 2, x2 + 2, y2 + 2, 0xB8FFFFFF);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, style.panelTop(), style.panelBottom());
        SpaosiDialogSkin.fillVerticalGradient(
                context,
                x1 + 6,
                y1 + 6,
                x2 - 6,
                y2 - 6,
                style.innerTop(),
                style.innerBottom()
        );
        context.method_25294(x1 + 8, y1 + 8, x2 - 8, y1 + 9, 0x74FFFFFF);
        context.method_25294(x1 + 8, y2 - 9, x2 - 8, y2 - 8, withAlpha(style.accent(), 54));
    }

    private void drawUnifiedDivider(class_332 context, int x1, int y, int x2, DialogStyle style) {
    }

}
