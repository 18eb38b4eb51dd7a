package online.albevan.spaosi.dls;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpaosiBridgeScreen extends class_437 {

    @Environment(EnvType.CLIENT)
    private record InputRect(int x1, int y1, int x2, int y2) {
        /**
         * Both edges are inclusive, so a point on a shared border counts as inside both
         * rectangles.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        }
    }

    @Environment(EnvType.CLIENT)
    private record ButtonRect(int x1, int y1, int x2, int y2, BridgeButton button) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        }
    }

    @Environment(EnvType.CLIENT)
    private record CloseRect(int x1, int y1, int x2, int y2) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2;
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class BridgeInput {
        String key = "";
        String label = "";
        String value = "";
        String type = "";
        int maxLength = 64;
        boolean secret;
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

    private BridgeDialog dialog;
    private final List<ButtonRect> buttonRects = new ArrayList<>();
    private final List<InputRect> inputRects = new ArrayList<>();
    private CloseRect closeRect;
    /**
     * -1 means no input is active; it never equals a loop index, which starts at 0.
     */
    private int activeInput = -1;
    private int ticks;

    private void renderRabbitLetterDialog(class_332 context, class_327 textRenderer, int mouseX, int mouseY) {
        SpaosiDialogSkin.fillVerticalGradient(context, 0, 0, field_22789, field_22790, -686091512, -536476413);

        int maxW = field_22789 - 58;
        // Width is clamped to 318..500 from the width minus a 58 px margin: 1000 gives 500, 400
        // gives 342. The 318 floor holds even when the margin leaves less room.
        int w = Math.min(500, Math.max(318, maxW));
        // The outer cap beats the 286 floor. With 480 the height is 356; with 300 the inner value
        // 258 is raised to 286, then capped to 266.
        int h = Math.min(field_22790 - 34, Math.max(286, Math.min(356, field_22790 - 42)));
        int x1 = field_22789 / 2 - w / 2;
        int y1 = field_22790 / 2 - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;

        // pulse swings between 0 and 16 as ticks advance.
        int pulse = (int) (8.0 + Math.sin(ticks * 0.055) * 8.0);
        // Shift binds tighter than OR, so the pulse only tints the green byte (18..34) under a
        // fixed 0x42 alpha.
        context.method_25294(x1 - 10, y1 - 10, x2 + 10, y2 + 10, 0x42000000 | (pulse + 18) << 8);
        context.method_25294(x1 - 6, y1 - 6, x2 + 6, y2 + 6, -1199285720);
        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, -421679257);

        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, -533088, -1524110);
        context.method_25294(x1 + 6, y1 + 6, x2 - 6, y2 - 6, 1275068415);
        context.method_25294(x1 + 9, y1 + 9, x2 - 9, y1 + 11, -1250276581);
        context.method_25294(x1 + 9, y2 - 11, x2 - 9, y2 - 9, -1503972074);
        context.method_25294(x1 + 9, y1 + 9, x1 + 11, y2 - 9, -1703261413);
        context.method_25294(x2 - 11, y1 + 9, x2 - 9, y2 - 9, -1703261413);

        for (int i = 0; i < 11; i++) {
            // Math.max(1, ...) keeps the modulus non-zero; an int remainder by zero throws
            // ArithmeticException. Dividing ticks slows the drift.
            int ox = (i * 43 + ticks / 3) % Math.max(1, w - 32);
            int oy = (i * 29 + ticks / 5) % Math.max(1, h - 36);
            drawTinyCarrot(context, x1 + 16 + ox, y1 + 18 + oy, 53);
        }
        drawRabbitSeal(context, x1 + 25, y1 + 21, false);
        drawRabbitSeal(context, x2 - 57, y1 + 22, true);

        if (dialog.canClose) {
            int closeSize = 20;
            int cx1 = x2 - closeSize - 14;
            int cy1 = y1 + 13;
            int cx2 = cx1 + closeSize;
            int cy2 = cy1 + closeSize;
            boolean hover = mouseX >= cx1 && mouseX <= cx2 && mouseY >= cy1 && mouseY <= cy2;
            context.method_25294(cx1 - 1, cy1 - 1, cx2 + 1, cy2 + 1, hover ? -4822208 : -1433774803);
            context.method_25294(cx1, cy1, cx2, cy2, hover ? -1464722 : -1916543);
            context.method_51433(textRenderer, "×", cx1 + 7, cy1 + 5, -10866154, false);
            // The close box is stored while drawing, so clicks are tested against the last drawn
            // position.
            closeRect = new CloseRect(cx1, cy1, cx2, cy2);
        }

        int headerY = y1 + 23;
        context.method_27534(textRenderer, class_2561.method_43470("Письмо из Морковной канцелярии"), field_22789 / 2, headerY, -8961003);

        String title = dialog.title == null || dialog.title.isBlank()
                ? "Большая морковная экспедиция"
                : dialog.title;
        // Emoji are stripped after the fallback check, so a title made only of them ends up empty
        // rather than falling back.
        title = title.replace("🐇", "").replace("🥕", "").trim();
        context.method_27534(
            textRenderer,
            class_2561.method_43470(SpaosiDialogSkin.ellipsize(textRenderer, title, w - 118)),
            field_22789 / 2,
            headerY + 18,
            -12901360
        );
        drawLetterDivider(context, x1 + 54, headerY + 34, x2 - 54);

        int bodyX1 = x1 + 34;
        int bodyX2 = x2 - 34;
        int bodyY1 = headerY + 50;
        // 54 vs 75 matches the side-by-side vs stacked choice below. No buttons and one button
        // both take the stacked height.
        int buttonAreaH = dialog.buttons.size() > 1 && w >= 390 ? 54 : 75;
        // The first input takes 58 px and each further one 42: three inputs reserve 58 + 2 * 42 =
        // 142.
        int inputAreaH = dialog.inputs.isEmpty() ? 0 : 58 + Math.max(0, dialog.inputs.size() - 1) * 42;
        int bodyY2 = y2 - buttonAreaH - inputAreaH - 16;
        // The body keeps at least 54 px even if that overlaps the input and button areas on a
        // short screen.
        bodyY2 = Math.max(bodyY1 + 54, bodyY2);

        context.method_25294(bodyX1 - 2, bodyY1 - 2, bodyX2 + 2, bodyY2 + 2, 1668959003);
        context.method_25294(bodyX1, bodyY1, bodyX2, bodyY2, -1073744946);
        List<String> lines = wrap(textRenderer, dialog.body, Math.max(100, bodyX2 - bodyX1 - 30));
        // Leaves 22 px of padding at 12 px per line: a 100 px body shows (100 - 22) / 12 = 6
        // lines.
        int maxLines = Math.max(1, (bodyY2 - bodyY1 - 22) / 12);
        int lineY = bodyY1 + 12;
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            String line = lines.get(i);
            // Only the last visible line of a truncated body gets the " ..." marker.
            if (i == maxLines - 1 && lines.size() > maxLines) {
                line = SpaosiDialogSkin.ellipsize(textRenderer, line + " ...", bodyX2 - bodyX1 - 30);
            }
            // Lines starting with these prefixes are coloured as header lines.
            int color = line.startsWith("От:") || line.startsWith("Кому:") ? -8697319 : -12965867;
            context.method_51439(textRenderer, class_2561.method_43470(line), bodyX1 + 15, lineY, color, false);
            lineY += 12;
        }

        int cursor = bodyY2 + 11;
        for (int i = 0; i < dialog.inputs.size(); i++) {
            BridgeInput input = dialog.inputs.get(i);
            int bx1 = bodyX1 + 10;
            int bx2 = bodyX2 - 10;
            int by1 = cursor + 16;
            int by2 = by1 + 28;
            boolean active = i == activeInput;
            String label = input.label == null || input.label.isBlank() ? "Имя" : input.label;
            context.method_51439(textRenderer, class_2561.method_43470(label), bx1, by1 - 13, -9945067, false);
            context.method_25294(bx1 - 2, by1 - 2, bx2 + 2, by2 + 2, active ? -23986 : -6593232);
            SpaosiDialogSkin.fillVerticalGradient(context, bx1, by1, bx2, by2, active ? -3633 : -6729, active ? -9827 : -1326716);
            context.method_25294(bx1 + 2, by1 + 2, bx2 - 2, by1 + 3, 2013265919);
            String visible = input.secret ? "•".repeat(Math.max(0, input.value.length())) : input.value;
            // A non-secret value of only spaces counts as empty and shows the placeholder. A
            // masked value never does, because bullets are not blank.
            boolean placeholder = visible == null || visible.isBlank();
            if (placeholder) {
                visible = "Нажми сюда и введи имя кролика";
            }
            int textColor = placeholder ? -1434825957 : -13689587;
            String shown = placeholder ? visible : inputTextViewport(textRenderer, visible, Math.max(40, bx2 - bx1 - 18), active);
            context.method_51439(textRenderer, class_2561.method_43470(shown), bx1 + 8, by1 + 10, textColor, false);
            // Blinks 12 ticks on, 12 off. Only drawn over the placeholder; otherwise the active
            // flag goes to inputTextViewport.
            if (active && placeholder && (ticks / 12) % 2 == 0) {
                context.method_51439(textRenderer, class_2561.method_43470("_"), bx1 + 8, by1 + 10, -13689587, false);
            }
            // Rectangles are appended in the same order as dialog.inputs, matching the index
            // compared with activeInput.
            inputRects.add(new InputRect(bx1, by1, bx2, by2));
            cursor = by2 + 10;
        }

        int count = Math.max(1, dialog.buttons.size());
        int gap = 10;
        boolean stacked = w < 390 || count == 1;
        // Side-by-side width is always half the row, whatever the count. At w = 500, bw = min(190,
        // 203) = 190 and two buttons span 390.
        int bw = stacked ? Math.min(230, w - 92) : Math.min(190, (w - 84 - gap) / 2);
        int bh = 30;
        // Stacked buttons step 37 px down, so a second one spans y2 - 33 to y2 - 3.
        int startY = stacked ? y2 - 70 : y2 - 47;
        int totalW = stacked ? bw : bw * count + gap * (count - 1);
        int startX = field_22789 / 2 - totalW / 2;
        for (int i = 0; i < dialog.buttons.size(); i++) {
            BridgeButton button = dialog.buttons.get(i);
            int bx1 = stacked ? field_22789 / 2 - bw / 2 : startX + i * (bw + gap);
            int by1 = stacked ? startY + i * (bh + 7) : startY;
            int bx2 = bx1 + bw;
            int by2 = by1 + bh;
            boolean hover = mouseX >= bx1 && mouseX <= bx2 && mouseY >= by1 && mouseY <= by2;
            drawRabbitLetterButton(context, textRenderer, button, bx1, by1, bx2, by2, hover);
            buttonRects.add(new ButtonRect(bx1, by1, bx2, by2, button));
        }
    }

    private void drawRabbitLetterButton(
        class_332 context,
        class_327 textRenderer,
        BridgeButton button,
        int x1,
        int y1,
        int x2,
        int y2,
        boolean hover
    ) {
        // A null button or kind falls back to "primary", and any kind other than "ghost" gets the
        // primary colours. Locale.ROOT keeps lower-casing independent of the user's locale.
        String kind = button == null || button.kind == null ? "primary" : button.kind.toLowerCase(Locale.ROOT);
        boolean ghost = kind.equals("ghost");
        int border = ghost ? -7707846 : -6399205;
        int top = ghost ? (hover ? -1452621 : -2572655) : (hover ? -19363 : -1009347);
        int bottom = ghost ? (hover ? -3299732 : -4617134) : (hover ? -2590942 : -4432362);

        context.method_25294(x1 - 3, y1 - 3, x2 + 3, y2 + 3, 872415232);
        context.method_25294(x1 - 1, y1 - 1, x2 + 1, y2 + 1, border);
        SpaosiDialogSkin.fillVerticalGradient(context, x1, y1, x2, y2, top, bottom);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y1 + 3, 1442840575);

        String label = button == null || button.label == null ? "" : button.label;
        String safe = SpaosiDialogSkin.ellipsize(textRenderer, label, Math.max(40, x2 - x1 - 18));
        context.method_27534(textRenderer, class_2561.method_43470(safe), (x1 + x2) / 2, y1 + 10, ghost ? -11914980 : -3630);
    }

    private void drawLetterDivider(class_332 context, int x1, int y, int x2) {
        context.method_25294(x1, y, x2, y + 1, -1216722149);
        context.method_25294(x1 + 22, y + 3, x2 - 22, y + 4, 1442840575);
        drawTinyCarrot(context, x1 + 8, y - 2, 221);
        drawTinyCarrot(context, x2 - 18, y - 2, 221);
    }

    private void drawRabbitSeal(class_332 context, int x, int y, boolean mirrored) {
        // mirrored swaps the two ear columns so the seals face each other.
        int earA = mirrored ? x + 22 : x + 7;
        int earB = mirrored ? x + 14 : x + 18;
        context.method_25294(earA, y, earA + 4, y + 15, -1055536);
        context.method_25294(earA + 1, y + 2, earA + 3, y + 13, -1463879);
        context.method_25294(earB, y + 2, earB + 4, y + 16, -1055536);
        context.method_25294(earB + 1, y + 4, earB + 3, y + 14, -1463879);

        context.method_25294(x + 7, y + 13, x + 29, y + 32, -1055536);
        context.method_25294(x + 10, y + 17, x + 26, y + 29, -2328);
        context.method_25294(x + 13, y + 21, x + 15, y + 23, -12834794);
        context.method_25294(x + 22, y + 21, x + 24, y + 23, -12834794);
        context.method_25294(x + 18, y + 25, x + 20, y + 27, -1732697);
        context.method_25294(x + 2, y + 27, x + 35, y + 35, 1438018368);
    }

    private void drawTinyCarrot(class_332 context, int x, int y, int alpha) {
        // Alpha is clamped to 0..255 and moved to the top byte before it is ORed with each RGB
        // colour.
        int a = Math.max(0, Math.min(255, alpha)) << 24;
        context.method_25294(x + 1, y + 2, x + 8, y + 5, a | 0xE97823);
        context.method_25294(x + 2, y + 5, x + 7, y + 7, a | 0xC75A18);
        context.method_25294(x + 7, y + 3, x + 10, y + 4, a | 0x4C9A39);
        context.method_25294(x + 8, y + 1, x + 11, y + 2, a | 0x6AB74B);
    }

    private void renderSecretClanDialog(class_332 context, class_327 textRenderer, int mouseX, int mouseY) {
        String id = dialog.id == null ? "" : dialog.id;
        // A null id counts as "", so only ids with this prefix get the sealed palette and texts.
        boolean sealed = id.startsWith("sealed_territory_");

        context.method_25294(0, 0, field_22789, field_22790, sealed ? -200998128 : -251658240);

        int maxW = field_22789 - 62;
        int w = Math.min(452, Math.max(318, maxW));
        // Height is fixed at 252 or 276 and is not clamped to the screen height.
        int h = dialog.inputs.isEmpty() ? 252 : 276;
        int x1 = field_22789 / 2 - w / 2;
        int y1 = field_22790 / 2 - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;

        int pulse = (int) (Math.sin(ticks * 0.065) * 9.0 + 9.0);
        // The sealed glow tints all three channels, with blue reaching 18 + 40 = 58. The other
        // variant varies red only, from 0 to 18.
        int pulseGlow = sealed ? (pulse + 18) << 16 | (pulse + 6) << 8 | (pulse + 40) : pulse << 16;
        context.method_25294(x1 - 8, y1 - 8, x2 + 8, y2 + 8, 0xAA000000 | pulseGlow);
        context.method_25294(x1 - 5, y1 - 5, x2 + 5, y2 + 5, sealed ? -871890154 : -871955708);
        context.method_25294(x1, y1, x2, y2, -100465916);
        context.method_25294(x1 + 2, y1 + 2, x2 - 2, y2 - 2, -116783352);
        context.method_25294(x1 + 10, y1 + 10, x2 - 10, y2 - 10, -1441723634);

        int edge = sealed ? -14348214 : -12972781;
        int gold = sealed ? -9218376 : -8558782;
        context.method_25294(x1 + 9, y1 + 9, x2 - 9, y1 + 11, edge);
        context.method_25294(x1 + 9, y2 - 11, x2 - 9, y2 - 9, edge);
        context.method_25294(x1 + 9, y1 + 9, x1 + 11, y2 - 9, edge);
        context.method_25294(x2 - 11, y1 + 9, x2 - 9, y2 - 9, edge);
        context.method_25294(x1 + 20, y1 + 18, x2 - 20, y1 + 19, gold);
        context.method_25294(x1 + 20, y2 - 19, x2 - 20, y2 - 18, -14016480);

        for (int i = 0; i < 9; i++) {
            // Same non-zero modulus guard as the carrot drift.
            int ox = (i * 47 + ticks / 2) % Math.max(1, w - 28);
            int oy = (i * 31 + ticks / 3) % Math.max(1, h - 34);
            context.method_25294(x1 + 14 + ox, y1 + 17 + oy, x1 + 16 + ox, y1 + 19 + oy, 1144659236);
        }

        if (dialog.canClose) {
            int closeSize = 20;
            int cx1 = x2 - closeSize - 13;
            int cy1 = y1 + 13;
            int cx2 = cx1 + closeSize;
            int cy2 = cy1 + closeSize;
            boolean hover = mouseX >= cx1 && mouseX <= cx2 && mouseY >= cy1 && mouseY <= cy2;
            context.method_25294(cx1, cy1, cx2, cy2, hover ? -1438904298 : 1712392202);
            context.method_51433(textRenderer, "×", cx1 + 7, cy1 + 5, hover ? -10297 : -7570576, false);
            closeRect = new CloseRect(cx1, cy1, cx2, cy2);
        }

        String fallbackTitle = sealed ? "Запечатанная территория" : "Тайное общество";
        String title = dialog.title == null || dialog.title.isBlank() ? fallbackTitle : dialog.title;
        context.method_27534(textRenderer, class_2561.method_43470(title), field_22789 / 2, y1 + 25, sealed ? -1910785 : -1911368);
        context.method_27534(textRenderer, class_2561.method_43470(sealed ? "◆" : "✦"), field_22789 / 2, y1 + 44, sealed ? -7385857 : -9757916);

        int bodyY = y1 + 63;
        int maxTextW = w - 62;
        List<String> lines = wrap(textRenderer, dialog.body, maxTextW);
        for (String line : lines) {
            context.method_27534(textRenderer, class_2561.method_43470(line), field_22789 / 2, bodyY, sealed ? -3160854 : -3621456);
            bodyY += 13;
        }

        // Inputs never start above y1 + 136. Body lines are not capped here, so a long body pushes
        // inputs and may overlap the buttons.
        int cursor = Math.max(bodyY + 10, y1 + 136);
        for (int i = 0; i < dialog.inputs.size(); i++) {
            BridgeInput input = dialog.inputs.get(i);
            int bx1 = x1 + 46;
            int bx2 = x2 - 46;
            int by1 = cursor + 12;
            int by2 = by1 + 25;
            boolean active = i == activeInput;
            context.method_51433(textRenderer, input.label == null ? "" : input.label, bx1, by1 - 12, sealed ? -7374888 : -7572400, false);
            context.method_25294(bx1 - 1, by1 - 1, bx2 + 1, by2 + 1, active ? (sealed ? -12574614 : -10873056) : (sealed ? -15200220 : -14610412));
            context.method_25294(bx1, by1, bx2, by2, -16448507);
            context.method_25294(bx1 + 1, by1 + 1, bx2 - 1, by2 - 1, active ? -15464437 : -16054520);
            String visible = input.secret ? "•".repeat(Math.max(0, input.value.length())) : input.value;
            String shown = inputTextViewport(textRenderer, visible == null ? "" : visible, Math.max(40, bx2 - bx1 - 18), active);
            context.method_51433(textRenderer, shown, bx1 + 8, by1 + 8, -1911368, false);
            inputRects.add(new InputRect(bx1, by1, bx2, by2));
            cursor = by2 + 12;
        }

        int bw = Math.min(192, w - 90);
        int bh = 29;
        int by = y2 - 50;
        int count = Math.max(1, dialog.buttons.size());
        int gap = 10;
        int totalW = count == 1 ? bw : bw * count + gap * (count - 1);
        // Narrows buttons when the row would pass w - 54, but never below 118. At w = 318, two
        // buttons of 192 span 394 > 264, so bw = max(118, (264 - 10) / 2) = 127 and the row spans
        // 264.
        if (totalW > w - 54) {
            bw = Math.max(118, (w - 54 - gap * (count - 1)) / count);
            totalW = bw * count + gap * (count - 1);
        }
        int startX = field_22789 / 2 - totalW / 2;
        for (int i = 0; i < dialog.buttons.size(); i++) {
            BridgeButton button = dialog.buttons.get(i);
            int bx1 = startX + i * (bw + gap);
            int bx2 = bx1 + bw;
            boolean hover = mouseX >= bx1 && mouseX <= bx2 && mouseY >= by && mouseY <= by + bh;
            drawSecretButton(context, textRenderer, button, bx1, by, bx2, by + bh, hover);
            buttonRects.add(new ButtonRect(bx1, by, bx2, by + bh, button));
        }
    }

}
