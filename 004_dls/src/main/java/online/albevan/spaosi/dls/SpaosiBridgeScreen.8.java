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
    private BridgeDialog dialog;
    private CloseRect confirmOpenRect;
    private CloseRect confirmCancelRect;
    private String pendingHiddenUrl;
    private int bodyScrollOffset;
    private int buttonScrollOffset;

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

    @Environment(EnvType.CLIENT)
    private record Layout(
        SpaosiDialogSkin.PanelBounds panel,
        int contentX,
        int contentW,
        int bodyX,
        int bodyW,
        int titleY,
        int contentTop,
        int lineH,
        int cardPadY,
        List<String> bodyLines,
        int bodyVisibleLines,
        int bodyScrollMax,
        int afterBodyGap,
        int inputW,
        int inputH,
        int inputLabelGap,
        int inputStep,
        int columns,
        int buttonW,
        int buttonH,
        int buttonGap,
        int sectionGap,
        int buttonRows,
        int buttonVisibleRows,
        int buttonScrollMax
    ) {
    }

    @Environment(EnvType.CLIENT)
    private static final class BridgeButton {
        /**
         * Every field starts non-null, so readers only see null if it is assigned later.
         */
        String label = "";
        String hint = "";
        String description = "";
        String category = "";
        String action = "";
        String kind = "";
        int color = 15395562;
        String url = "";
    }

    @Environment(EnvType.CLIENT)
    private record CloseRect(int x1, int y1, int x2, int y2) {
        boolean contains(double x, double y) {
            // All four edges count as inside.
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

    private void drawSecretButton(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, boolean hover) {
        // A missing button or kind is drawn as primary, and so is any kind other than danger or
        // ghost.
        String kind = button != null && button.kind != null ? button.kind.toLowerCase(Locale.ROOT) : "primary";
        boolean danger = kind.equals("danger");
        boolean ghost = kind.equals("ghost");
        int border = danger ? -9956325 : (ghost ? -14016480 : -10861014);
        int fill = danger
            ? (hover ? -13629685 : -15137529)
            : (ghost ? (hover ? -15265774 : -16185592) : (hover ? -14609397 : -15594488));
        int text = danger ? -1658712 : (ghost ? -7569291 : -1911368);
        context.method_25294(x1, y1, x2, y2, border);
        context.method_25294(x1 + 1, y1 + 1, x2 - 1, y2 - 1, fill);
        String label = button != null && button.label != null ? button.label : "";
        // The label is never ellipsized to less than 40 px, even on narrower buttons.
        String safe = SpaosiDialogSkin.ellipsize(tr, label, Math.max(40, x2 - x1 - 14));
        context.method_27534(tr, class_2561.method_43470(safe), (x1 + x2) / 2, y1 + 10, text);
    }

    private void drawButtonScrollBar(class_332 context, int x1, int y1, int x2, int y2, Layout layout) {
        int trackX = x2 + 8;
        int trackY1 = y1 + 3;
        int trackY2 = y2 - 3;
        int trackH = Math.max(12, trackY2 - trackY1);
        context.method_25294(trackX, trackY1, trackX + 2, trackY2, 1188676303);
        // The thumb is proportional to the visible share of rows: a 100 px track showing 4 of 10
        // rows gives 40 px, and offset 3 of 6 places it 30 px down.
        int thumbH = Math.max(12, (trackH * Math.max(1, layout.buttonVisibleRows)) / Math.max(1, layout.buttonRows));
        int travel = Math.max(1, trackH - thumbH);
        int thumbY = trackY1 + (layout.buttonScrollMax <= 0 ? 0 : (travel * buttonScrollOffset / layout.buttonScrollMax));
        context.method_25294(trackX - 1, thumbY, trackX + 3, thumbY + thumbH, -1192249136);
    }

    private void drawBodyScrollBar(class_332 context, int cardX1, int cardY1, int cardX2, int cardY2, Layout layout, int visibleLines) {
        int totalLines = Math.max(1, layout.bodyLines.size());
        int trackX1 = cardX2 - 8;
        int trackX2 = cardX2 - 5;
        int trackY1 = cardY1 + 8;
        int trackY2 = cardY2 - 8;
        int trackH = Math.max(1, trackY2 - trackY1);
        // The thumb is at least 10 px tall; travel drops to 0 when the thumb fills the track, and
        // the division is skipped when nothing scrolls.
        int thumbH = SpaosiDialogSkin.clamp(trackH * visibleLines / totalLines, 10, trackH);
        int travel = Math.max(0, trackH - thumbH);
        int thumbY = trackY1 + (layout.bodyScrollMax <= 0 ? 0 : (bodyScrollOffset * travel / layout.bodyScrollMax));
        context.method_25294(trackX1, trackY1, trackX2, trackY2, 1428168740);
        context.method_25294(trackX1, thumbY, trackX2, thumbY + thumbH, -860301313);
    }

    private void drawBridgeButton(class_332 context, class_327 tr, BridgeButton button, int x1, int y1, int x2, int y2, int mouseX, int mouseY) {
        drawUnifiedButton(context, tr, button, x1, y1, x2, y2, mouseX, mouseY, resolveStyle());
    }

    private boolean isLockedButton(BridgeButton button) {
        if (button == null) {
            return false;
        }
        String kind = button.kind == null ? "" : button.kind.toLowerCase(Locale.ROOT);
        String label = button.label == null ? "" : button.label;
        // A button counts as locked by kind "locked", a lock emoji in the label, or the word
        // "замок" in the label in any case.
        return kind.equals("locked") || label.contains("🔒") || label.toLowerCase(Locale.ROOT).contains("замок");
    }

    private boolean renderVoteStartButtons(class_332 context, class_327 tr, int mouseX, int mouseY, int cursor, Layout layout) {
        // The split layout applies only to vote_start with exactly three buttons, at least two
        // columns, and two buttons that fit the content width with 4 px slack; otherwise the
        // caller lays the buttons out normally.
        if (!"vote_start".equals(dialog.id) || dialog.buttons.size() != 3 || layout.columns < 2) {
            return false;
        }
        int totalW = layout.buttonW * 2 + layout.buttonGap;
        if (totalW > layout.contentW + 4) {
            return false;
        }
        // The pair is centred on the panel, not on contentX.
        int startX = layout.panel.x1() + (layout.panel.width() - totalW) / 2;
        int leftX = startX;
        int rightX = startX + layout.buttonW + layout.buttonGap;
        int tallH = layout.buttonH * 2 + layout.buttonGap;

        // First button spans two rows on the left; the other two are stacked on the right.
        drawBridgeButton(context, tr, dialog.buttons.get(0), leftX, cursor, leftX + layout.buttonW, cursor + tallH, mouseX, mouseY);
        drawBridgeButton(context, tr, dialog.buttons.get(1), rightX, cursor, rightX + layout.buttonW, cursor + layout.buttonH, mouseX, mouseY);
        drawBridgeButton(context, tr, dialog.buttons.get(2), rightX, cursor + layout.buttonH + layout.buttonGap, rightX + layout.buttonW, cursor + tallH, mouseX, mouseY);
        return true;
    }

    private void renderHiddenLinkConfirm(class_332 context, class_327 tr, int mouseX, int mouseY) {
        // The dialog width follows the screen width minus 48, kept within 250..330.
        int w = Math.min(330, Math.max(250, field_22789 - 48));
        int h = 128;
        int x1 = field_22789 / 2 - w / 2;
        int y1 = field_22790 / 2 - h / 2;
        int x2 = x1 + w;
        int y2 = y1 + h;

        context.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
        SpaosiDialogSkin.drawPanel(context, x1, y1, x2, y2);
        String confirmTitle = isTelegramUrl(pendingHiddenUrl) ? "Открыть Telegram?" : "Открыть сайт?";
        String confirmText = isTelegramUrl(pendingHiddenUrl)
            ? "Сейчас откроется браузер и вы перейдете к привязке."
            : "Сейчас откроется браузер и вы перейдете на сайт.";
        SpaosiDialogSkin.drawReadableCentered(context, tr, class_2561.method_43470(confirmTitle), field_22789 / 2, y1 + 24, SpaosiDialogSkin.textMainColor());
        SpaosiDialogSkin.drawReadableCentered(context, tr, class_2561.method_43470(confirmText), field_22789 / 2, y1 + 48, SpaosiDialogSkin.textMutedColor());

        int gap = 10;
        // Button width is capped at 128; at w = 330 the raw value (330 - 58 - 10) / 2 = 131 is cut
        // to 128.
        int bw = Math.min(128, (w - 58 - gap) / 2);
        int bh = 28;
        int by = y2 - 44;
        int openX = field_22789 / 2 - bw - gap / 2;
        int cancelX = field_22789 / 2 + gap / 2;
        boolean openHover = mouseX >= openX && mouseX <= openX + bw && mouseY >= by && mouseY <= by + bh;
        boolean cancelHover = mouseX >= cancelX && mouseX <= cancelX + bw && mouseY >= by && mouseY <= by + bh;
        SpaosiDialogSkin.drawButton(context, tr, openX, by, openX + bw, by + bh, "Открыть", "", "primary", 11468737, openHover, true);
        SpaosiDialogSkin.drawButton(context, tr, cancelX, by, cancelX + bw, by + bh, "Отмена", "", "ghost", 0xC8C8C8, cancelHover, true);
        // The hit areas are rebuilt on every render, so clicks are tested against the latest
        // screen size.
        confirmOpenRect = new CloseRect(openX, by, openX + bw, by + bh);
        confirmCancelRect = new CloseRect(cancelX, by, cancelX + bw, by + bh);
    }

    private boolean isTelegramUrl(String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("://t.me/")
            || lower.contains("://telegram.me/")
            || lower.startsWith("tg://");
    }

    private int preferredButtonColumns(int panelWidth) {
        int count = dialog.buttons.size();
        if (count <= 0) {
            return 1;
        }
        String template = normalizeTemplate(dialog.template);
        if (template.isBlank()) {
            template = inferTemplate();
        }
        String id = dialog.id == null ? "" : dialog.id.toLowerCase(Locale.ROOT);
        // Lists of players, candidates or picks always use one column, whatever the template or
        // button count.
        if (id.contains("player_list") || id.contains("candidate") || id.contains("pick")) {
            return 1;
        }
        // Because of this early return, the 9-button rule below only ever applies to ten or more
        // buttons.
        if (count <= 9) {
            return 1;
        }
        if (template.equals("form") || template.equals("confirm") || template.equals("danger") || template.equals("vote") || template.equals("result") || template.equals("letter") || template.equals("secret")) {
            return 1;
        }
        if (panelWidth >= 860 && count >= 12) {
            return 2;
        }
        if (panelWidth >= 660 && count >= 9) {
            return 2;
        }
        return 1;
    }

    private Layout computeLayout(class_327 tr, int width, int height) {
        SpaosiDialogSkin.PanelBounds base = SpaosiDialogSkin.panelBounds(width, height);
        int margin = SpaosiDialogSkin.responsiveMargin(width, height);
        DialogStyle computedStyle = resolveStyle();
        String templateKey = computedStyle.key();
        boolean secretTemplate = isSecretTemplate(templateKey);
        boolean tallStoryTemplate = templateKey.equals("matriach_letter");
        if (secretTemplate) {
            // Secret panels take 84% by 90% of the screen inside fixed bounds, for example 1000 px
            // wide gives 840.
            int pw = SpaosiDialogSkin.clamp((int) Math.round(width * 0.84), 560, 1040);
            int ph = SpaosiDialogSkin.clamp((int) Math.round(height * 0.90), 430, 820);
            int px1 = (width - pw) / 2;
            int py1 = (height - ph) / 2;
            base = new SpaosiDialogSkin.PanelBounds(px1, py1, px1 + pw, py1 + ph, margin);
        } else if (tallStoryTemplate) {
            int pw = SpaosiDialogSkin.clamp((int) Math.round(width * 0.82), 500, 960);
            int ph = SpaosiDialogSkin.clamp((int) Math.round(height * 0.88), 420, 780);
            int px1 = (width - pw) / 2;
            int py1 = (height - ph) / 2;
            base = new SpaosiDialogSkin.PanelBounds(px1, py1, px1 + pw, py1 + ph, margin);
        }
        // Content width is the panel width minus an inset of width / 10 clamped to 36..74 (secret:
        // width / 14, 24..58), and never below 170: a 600 px panel gives 540.
        int contentW = Math.max(170, base.width() - SpaosiDialogSkin.clamp(base.width() / (secretTemplate ? 14 : 10), secretTemplate ? 24 : 36, secretTemplate ? 58 : 74));
        int bodyW = Math.min(contentW, SpaosiDialogSkin.clamp((int) Math.round(base.width() * (secretTemplate ? 0.92 : tallStoryTemplate ? 0.90 : 0.90)), 240, secretTemplate ? 860 : (tallStoryTemplate ? 760 : 780)));
        boolean governmentMenu = dialog.id.startsWith("gos_") || dialog.title.startsWith("Государство") || dialog.title.startsWith("Королевство");
        boolean voteDialog = dialog.id.startsWith("vote_") || dialog.title.toLowerCase(Locale.ROOT).contains("голосован");
        boolean voteStart = false;
        int columns = preferredButtonColumns(base.width());
        int buttonGap = secretTemplate
            ? SpaosiDialogSkin.clamp(base.width() / 86, 5, 10)
            : SpaosiDialogSkin.clamp(base.width() / 58, 6, 13);
        int buttonH = secretTemplate
            ? SpaosiDialogSkin.clamp(base.height() / 18, 23, 30)
            : SpaosiDialogSkin.clamp(base.height() / 14, 23, 32);
        if (governmentMenu && dialog.buttons.size() >= 9) {
            buttonGap = SpaosiDialogSkin.clamp(base.width() / 70, 5, 10);
            buttonH = SpaosiDialogSkin.clamp(base.height() / 16, 21, 28);
        }
        int buttonW = SpaosiDialogSkin.buttonWidth(base.width(), columns);
        // Ceiling division: 10 buttons in 2 columns give 5 rows, and no buttons give 0 rows.
        int buttonRows = dialog.buttons.isEmpty() ? 0 : (dialog.buttons.size() + columns - 1) / columns;
        boolean scrollButtons = shouldScrollButtonList(buttonRows, base.height());
        // Secret dialogs always scroll their buttons past four rows, whatever the screen height.
        if (secretTemplate && buttonRows > 4) {
            scrollButtons = true;
        }
        int maxVisibleButtonRows = scrollButtons
            ? (secretTemplate ? SpaosiDialogSkin.clamp(height < 420 ? 3 : 4, 3, 4) : SpaosiDialogSkin.clamp(height < 420 ? 5 : (height < 620 ? 7 : 9), 4, 10))
            : buttonRows;
        // At least one row is visible whenever there are buttons, and never more rows than exist.
        int buttonVisibleRows = dialog.buttons.isEmpty() ? 0 : Math.min(buttonRows, Math.max(1, maxVisibleButtonRows));
        int buttonScrollMax = Math.max(0, buttonRows - buttonVisibleRows);
        int buttonBlockH = dialog.buttons.isEmpty() ? 0 : buttonVisibleRows * buttonH + Math.max(0, buttonVisibleRows - 1) * buttonGap;
        int lineH = secretTemplate ? 13 : 12;
        int cardPadY = secretTemplate ? 14 : 8;
        int inputH = SpaosiDialogSkin.clamp(base.height() / 15, 24, 32);
        int inputLabelGap = 16;
        int inputStep = inputH + inputLabelGap + 8;
        int inputBlockH = dialog.inputs.size() * inputStep;
        int sectionGap = secretTemplate
            ? SpaosiDialogSkin.clamp(base.height() / 42, 8, 14)
            : SpaosiDialogSkin.clamp(base.height() / 24, 8, 22);
        int inputW = Math.min(contentW, SpaosiDialogSkin.clamp((int) Math.round(base.width() * 0.70), 220, 500));
        int titleArea = secretTemplate
            ? SpaosiDialogSkin.clamp(base.height() / 6, 54, 82)
            : SpaosiDialogSkin.clamp(base.height() / 5, 48, 82);
        int footerGap = secretTemplate
            ? SpaosiDialogSkin.clamp(base.height() / 18, 16, 30)
            : SpaosiDialogSkin.clamp(base.height() / 10, 24, 44);
        // sectionGap is counted only when both an input block and a button block exist.
        int maxBodyH = Math.max(0, base.height() - titleArea - footerGap - inputBlockH - buttonBlockH - ((inputBlockH > 0 && buttonBlockH > 0) ? sectionGap : 0));
        // Lines that fit between the card paddings, for example (200 - 2 * 8) / 12 = 15.
        int maxBodyLines = Math.max(0, (maxBodyH - cardPadY * 2) / lineH);
        if (secretTemplate) {
            // Secret and letter templates keep their preferred line count even beyond the computed
            // space, bounded by the upper value; the panel height clamp below absorbs the excess.
            int preferredSecretLines = height < 420 ? 8 : (height < 620 ? 12 : 16);
            int upperSecretLines = height < 420 ? 12 : (height < 620 ? 18 : 24);
            maxBodyLines = Math.min(Math.max(maxBodyLines, preferredSecretLines), upperSecretLines);
        } else if (tallStoryTemplate) {
            int preferredStoryLines = height < 420 ? 10 : (height < 620 ? 16 : 22);
            int upperStoryLines = height < 420 ? 14 : (height < 620 ? 20 : 28);
            maxBodyLines = Math.min(Math.max(maxBodyLines, preferredStoryLines), upperStoryLines);
        } else if (dialog.inputs.size() + dialog.buttons.size() > 0) {
            // Dialogs with inputs or buttons show at most 12 body lines, or 3 on screens under 360
            // px; the rest scrolls.
            maxBodyLines = Math.min(maxBodyLines, height < 360 ? 3 : 12);
        }
        if (governmentMenu) {
            // This reduces to min(3, maxBodyLines), because the first term is never smaller than
            // the second: 12 gives 3, 1 gives 1.
            maxBodyLines = Math.max(Math.min(3, maxBodyLines), Math.min(2, Math.max(0, maxBodyLines)));
        }
        List<String> bodyLines = new ArrayList<>(wrap(tr, dialog.body, bodyW - 26));
        if (!bodyLines.isEmpty() && !secretTemplate && !tallStoryTemplate) {
            int minBodyLines = height < 360 ? 2 : 3;
            // Short bodies are padded with blank lines to at least 2 or 3 lines so the card keeps
            // a steady height, but never past maxBodyLines: one wrapped line with a limit of 12
            // becomes 3.
            int targetBodyLines = Math.min(Math.max(0, maxBodyLines), Math.max(bodyLines.size(), minBodyLines));
            while (bodyLines.size() < targetBodyLines) {
                bodyLines.add("");
            }
        }
        int bodyVisibleLines = Math.min(bodyLines.size(), Math.max(0, maxBodyLines));
        int bodyScrollMax = Math.max(0, bodyLines.size() - bodyVisibleLines);
        int bodyH = (!bodyLines.isEmpty() && bodyVisibleLines > 0) ? bodyVisibleLines * lineH + cardPadY * 2 : 0;
        int afterBodyGap = (!bodyLines.isEmpty() && bodyVisibleLines > 0) ? sectionGap : 0;
        int totalContentH = bodyH
            + afterBodyGap
            + inputBlockH
            + ((inputBlockH > 0 && buttonBlockH > 0) ? sectionGap : 0)
            + buttonBlockH;

        int neededH = totalContentH + titleArea + footerGap;
        // The panel grows from the base height to fit the content, but never past the screen minus
        // both margins; content still taller is handled by the body and button scroll limits.
        int panelH = Math.min(height - margin * 2, Math.max(base.height(), neededH));
        // The upper bound is raised to margin so the clamp range stays valid when the panel fills
        // the whole screen height.
        int panelY = SpaosiDialogSkin.clamp((height - panelH) / 2, margin, Math.max(margin, height - margin - panelH));
        SpaosiDialogSkin.PanelBounds panel = new SpaosiDialogSkin.PanelBounds(base.x1(), panelY, base.x2(), panelY + panelH, margin);
        int titleY = panel.y1() + SpaosiDialogSkin.clamp(panel.height() / 8, 24, 46);
        int contentTop = panel.y1() + titleArea;
        int contentBottom = panel.y2() - footerGap;
        int freeH = Math.max(0, contentBottom - contentTop - totalContentH);
        // Content starts centred in the free space, then the branches below shift it further down,
        // each shift limited to freeH.
        int cursor = contentTop + freeH / 2;
        if (!dialog.inputs.isEmpty()) {
            cursor += Math.min(freeH, SpaosiDialogSkin.clamp(panel.height() / 12, 20, 42));
        } else if (!secretTemplate && dialog.buttons.size() <= 4) {
            cursor += Math.min(freeH, SpaosiDialogSkin.clamp(panel.height() / 8, 28, 64));
        } else if (governmentMenu) {
            cursor += Math.min(freeH, SpaosiDialogSkin.clamp(panel.height() / 16, 14, 34));
        }
        if (voteDialog && dialog.inputs.isEmpty() && dialog.buttons.size() <= 4) {
            // Subtracts the shift already applied, so this second nudge only uses space that is
            // still free.
            int stillFreeH = Math.max(0, contentBottom - contentTop - totalContentH - (cursor - contentTop));
            cursor += Math.min(stillFreeH, SpaosiDialogSkin.clamp(panel.height() / 14, 12, 32));
        }
        // Pulls the content back up if the extra shifts would push its bottom past contentBottom,
        // but never above contentTop.
        cursor = Math.min(cursor, Math.max(contentTop, contentBottom - totalContentH));
        int contentX = panel.x1() + (panel.width() - contentW) / 2;
        int bodyX = panel.x1() + (panel.width() - bodyW) / 2;
        // contentTop carries the vertically placed start of the content stack (the cursor), not
        // panel.y1() + titleArea.
        return new Layout(panel, contentX, contentW, bodyX, bodyW, titleY, cursor, lineH, cardPadY, bodyLines, bodyVisibleLines, bodyScrollMax, afterBodyGap, inputW, inputH, inputLabelGap, inputStep, columns, buttonW, buttonH, buttonGap, sectionGap, buttonRows, buttonVisibleRows, buttonScrollMax);
    }
}
