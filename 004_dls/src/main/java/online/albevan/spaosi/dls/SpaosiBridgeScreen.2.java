package online.albevan.spaosi.dls;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class SpaosiBridgeScreen extends class_437 {


    private BridgeDialog dialog;
    private final List<ButtonRect> buttonRects = new ArrayList<>();
    private final List<InputRect> inputRects = new ArrayList<>();
    private final List<SuggestionRect> suggestionRects = new ArrayList<>();
    private CloseRect closeRect;
    private CloseRect backRect;
    private CloseRect confirmOpenRect;
    private CloseRect confirmCancelRect;
    private CloseRect buttonScrollRect;
    /**
     * While non-null, the confirm overlay is drawn above the dialog.
     */
    private String pendingHiddenUrl;
    /**
     * -1 means no input has focus.
     */
    private int activeInput = -1;
    private int bodyScrollOffset;
    private int buttonScrollOffset;
    /**
     * Empty means the EMC overview is shown instead of one category.
     */
    private String emcOpenCategory = "";


    @Environment(EnvType.CLIENT)
    private record DialogStyle(String key, String badge, int overlayTop, int overlayBottom,
                               int border, int panelTop, int panelBottom, int innerTop, int innerBottom,
                               int accent, int textMain, int textMuted, int cardTop, int cardBottom,
                               int buttonTop, int buttonBottom) {
    }

    @Environment(EnvType.CLIENT)
    private record EmcCategory(String id, String title, String description, List<BridgeButton> buttons) {
    }

    @Environment(EnvType.CLIENT)
    private static final class BridgeInput {
        String key = "";
        String label = "";
        String value = "";
        String type = "";
        /**
         * Default limit for input length.
         */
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
    private record InputRect(int x1, int y1, int x2, int y2) {
        boolean contains(double x, double y) {
            // Edges are inclusive on all four sides.
            return x >= this.x1 && x <= this.x2 && y >= this.y1 && y <= this.y2;
        }
    }

    @Environment(EnvType.CLIENT)
    private record CloseRect(int x1, int y1, int x2, int y2) {
        boolean contains(double x, double y) {
            return x >= this.x1 && x <= this.x2 && y >= this.y1 && y <= this.y2;
        }
    }

    private void playRabbitLetterOpenSound() {
        class_310 client = class_310.method_1551();
        // No sound is played unless both the client and field_1724 exist.
        if (client == null || client.field_1724 == null) {
            return;
        }

        client.field_1724.method_5783(class_3417.field_17481, 0.72F, 1.18F);
        client.field_1724.method_5783(class_3417.field_26980, 0.32F, 1.65F);
        client.field_1724.method_5783(class_3417.field_14693, 0.28F, 1.35F);
    }

    private void playRabbitButtonSound(BridgeButton button) {
        class_310 client = class_310.method_1551();
        // A null button is ignored, like a missing client.
        if (client == null || client.field_1724 == null || button == null) {
            return;
        }

        // A null action counts as empty. Actions containing "decline" or "keep" play a single
        // lower-pitched sound instead of the two-sound confirm.
        String action = button.action == null ? "" : button.action.toLowerCase(Locale.ROOT);
        if (action.contains("decline") || action.contains("keep")) {
            client.field_1724.method_5783(class_3417.field_17481, 0.54F, 0.86F);
            return;
        }

        client.field_1724.method_5783(class_3417.field_26980, 0.42F, 1.48F);
        client.field_1724.method_5783(class_3417.field_14627, 0.34F, 1.62F);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Hit areas are rebuilt from nothing on every frame. A rect that stays null here means
        // that control was not drawn this frame, so clicks test only what is currently on screen.
        this.buttonRects.clear();
        this.inputRects.clear();
        this.suggestionRects.clear();
        this.closeRect = null;
        this.backRect = null;
        this.confirmOpenRect = null;
        this.confirmCancelRect = null;
        this.buttonScrollRect = null;

        class_327 tr = this.field_22793;
        DialogStyle style = this.resolveStyle();

        this.renderUnifiedDialog(context, tr, mouseX, mouseY, style);

        // The confirmation is drawn after the dialog so it sits on top of it. It is only drawn
        // while pendingHiddenUrl is non-null.
        if (this.pendingHiddenUrl != null) {
            this.renderHiddenLinkConfirm(context, tr, mouseX, mouseY);
        }
    }

    private void renderUnifiedDialog(class_332 context, class_327 tr, int mouseX, int mouseY, DialogStyle style) {
        Layout layout = this.computeLayout(tr, this.field_22789, this.field_22790);
        int x1 = layout.panel.x1();
        int y1 = layout.panel.y1();
        int x2 = layout.panel.x2();
        int y2 = layout.panel.y2();



        // EMC main dialogs use their own sizing and return before the shared background, panel,
        // back and close chrome is drawn.
        if (this.isEmcMainDialog()) {
            this.renderEmcMainDialog(context, tr, mouseX, mouseY, style);
            return;
        }

        this.drawUnifiedBackground(context, style);
        this.drawUnifiedPanel(context, x1, y1, x2, y2, style);

        if (this.shouldShowBackButton()) {
            // For example, a 480 px panel gives height 20 and width 48, which is raised to the 54
            // px minimum.
            int backH = SpaosiDialogSkin.clamp(layout.panel.width() / 24, 18, 25);
            int backW = SpaosiDialogSkin.clamp(layout.panel.width() / 10, 54, 82);
            int bx1 = x1 + 14;
            int by1 = y1 + 13;
            int bx2 = bx1 + backW;
            int by2 = by1 + backH;
            boolean backHover = mouseX >= bx1 && mouseX <= bx2 && mouseY >= by1 && mouseY <= by2;
            this.drawUnifiedBackButton(context, tr, bx1, by1, bx2, by2, backHover, style);
            this.backRect = new CloseRect(bx1, by1, bx2, by2);
        }

        if (this.dialog.canClose) {
            // The close button is square, scaling with panel width between 18 and 25 px.
            int closeSize = SpaosiDialogSkin.clamp(layout.panel.width() / 22, 18, 25);
            int cx1 = x2 - closeSize - 14;
            int cy1 = y1 + 13;
            int cx2 = cx1 + closeSize;
            int cy2 = cy1 + closeSize;
            boolean closeHover = mouseX >= cx1 && mouseX <= cx2 && mouseY >= cy1 && mouseY <= cy2;
            this.drawUnifiedCloseButton(context, tr, cx1, cy1, cx2, cy2, closeHover, style);
            this.closeRect = new CloseRect(cx1, cy1, cx2, cy2);
        }

        int titleX = this.field_22789 / 2;
        int titleY = layout.titleY;

        if (!style.badge().isBlank()) {
            String badge = style.badge();
            // Badge width is the text width plus 20 px padding for the secret template, or 16 px
            // otherwise.
            int badgeW = tr.method_1727(badge) + (this.isSecretTemplate(style) ? 20 : 16);
            int badgeX1 = titleX - badgeW / 2;
            // The badge sits 20 px above the title but never closer than 14 px to the panel top.
            int badgeY1 = Math.max(y1 + 14, titleY - 20);
            if (this.isSecretTemplate(style)) {
                context.method_25294(badgeX1 - 2, badgeY1 - 2, badgeX1 + badgeW + 2, badgeY1 + 13, this.withAlpha(style.accent(), 70));
                context.method_25294(badgeX1 - 1, badgeY1 - 1, badgeX1 + badgeW + 1, badgeY1 + 12, this.withAlpha(style.border(), 180));
                SpaosiDialogSkin.fillVerticalGradient(context, badgeX1, badgeY1, badgeX1 + badgeW, badgeY1 + 11, this.withAlpha(style.panelTop(), 246), this.withAlpha(style.panelBottom(), 236));
                context.method_51439(tr, class_2561.method_43470(badge), badgeX1 + 10, badgeY1 + 2, style.textMuted(), false);
            } else {
                context.method_25294(badgeX1 - 1, badgeY1 - 1, badgeX1 + badgeW + 1, badgeY1 + 11, this.withAlpha(style.accent(), 115));
                context.method_25294(badgeX1, badgeY1, badgeX1 + badgeW, badgeY1 + 10, this.withAlpha(style.panelBottom(), 230));
                context.method_51439(tr, class_2561.method_43470(badge), badgeX1 + 8, badgeY1 + 2, style.accent(), false);
            }
        }

        // Room is reserved for the close (50 px) and back (80 px) buttons, but the title keeps at
        // least 60 px.
        String title = SpaosiDialogSkin.ellipsize(tr, this.dialog.title, Math.max(60, layout.contentW - (this.dialog.canClose ? 50 : 0) - (this.shouldShowBackButton() ? 80 : 0)));
        this.drawTextCentered(context, tr, title, titleX, titleY, style.textMain());

        // The offset is clamped again every frame because a resize or new body text can lower
        // bodyScrollMax below the stored offset.
        this.bodyScrollOffset = SpaosiDialogSkin.clamp(this.bodyScrollOffset, 0, layout.bodyScrollMax);
        int cursor = layout.contentTop;
        if (!layout.bodyLines.isEmpty() && layout.bodyVisibleLines > 0) {
            int visibleLines = Math.min(layout.bodyVisibleLines, layout.bodyLines.size());
            // The first line can be at most size minus visible. For example, 10 lines with 4
            // visible allow firstLine 0..6, and lastLine is then firstLine + 4.
            int firstLine = SpaosiDialogSkin.clamp(this.bodyScrollOffset, 0, Math.max(0, layout.bodyLines.size() - visibleLines));
            int lastLine = Math.min(layout.bodyLines.size(), firstLine + visibleLines);
            int cardX1 = layout.bodyX;
            int cardY1 = cursor;
            int cardX2 = layout.bodyX + layout.bodyW;
            // Card height covers only the visible lines plus padding on both sides. For example, 4
            // lines × 10 px + 2 × 6 px padding gives 52 px.
            int cardY2 = cursor + visibleLines * layout.lineH + layout.cardPadY * 2;
            this.drawUnifiedMessageCard(context, cardX1, cardY1, cardX2, cardY2, style);
            int lineY = cardY1 + layout.cardPadY;
            int lineMaxW = Math.max(24, layout.bodyW - 30);
            // Centring is used only for short plain messages: at most two lines, no inputs and at
            // most four buttons.
            boolean centered = layout.bodyLines.size() <= 2 && this.dialog.inputs.isEmpty() && this.dialog.buttons.size() <= 4;
            for (int i = firstLine; i < lastLine; i++) {
                String line = SpaosiDialogSkin.ellipsize(tr, layout.bodyLines.get(i), lineMaxW);
                if (centered) {
                    this.drawTextCentered(context, tr, line, (cardX1 + cardX2) / 2, lineY, style.textMuted());
                } else {
                    this.drawTextLeft(context, tr, line, cardX1 + 15, lineY, style.textMuted());
                }
                lineY += layout.lineH;
            }
            if (layout.bodyScrollMax > 0) {
                this.drawBodyScrollBar(context, cardX1, cardY1, cardX2, cardY2, layout, visibleLines);
            }
            cursor = cardY2 + layout.afterBodyGap;
        }

        for (int i = 0; i < this.dialog.inputs.size(); i++) {
            BridgeInput input = this.dialog.inputs.get(i);
            int bx1 = layout.panel.x1() + (layout.panel.width() - layout.inputW) / 2;
            int by1 = cursor + layout.inputLabelGap;
            int bx2 = bx1 + layout.inputW;
            int by2 = by1 + layout.inputH;
            // A secret input shows one bullet per character. The real value stays in input.value.
            String visible = input.secret ? "•".repeat(Math.max(0, input.value.length())) : input.value;
            this.drawUnifiedInput(context, tr, bx1, by1, bx2, by2, input.label, visible, i == this.activeInput, style);
            this.inputRects.add(new InputRect(bx1, by1, bx2, by2));
            cursor += layout.inputStep;
        }

        if (!this.dialog.inputs.isEmpty() && !this.dialog.buttons.isEmpty()) {
            cursor += layout.sectionGap;
        }

        // Width of one full row. For example, 3 columns of 100 px with a 6 px gap give 312 px.
        int rowW = layout.columns * layout.buttonW + (layout.columns - 1) * layout.buttonGap;
        int startX = layout.panel.x1() + (layout.panel.width() - rowW) / 2;
        this.buttonScrollOffset = SpaosiDialogSkin.clamp(this.buttonScrollOffset, 0, layout.buttonScrollMax);
        int visibleRows = Math.max(0, layout.buttonVisibleRows);
        // Without scrolling the window always starts at row 0.
        int firstRow = layout.buttonScrollMax > 0 ? this.buttonScrollOffset : 0;
        // With no visible-row limit (zero or less), every row is drawn.
        int lastRow = visibleRows <= 0 ? layout.buttonRows : Math.min(layout.buttonRows, firstRow + visibleRows);

        if (!this.dialog.buttons.isEmpty()) {
            int listY1 = cursor - 2;
            int listY2 = cursor + Math.max(0, visibleRows) * layout.buttonH + Math.max(0, visibleRows - 1) * layout.buttonGap + 2;
            this.buttonScrollRect = new CloseRect(startX - 8, listY1, startX + rowW + 8, listY2);
        }

        for (int i = 0; i < this.dialog.buttons.size(); i++) {
            BridgeButton b = this.dialog.buttons.get(i);
            // Buttons fill rows left to right, then top to bottom.
            int col = i % layout.columns;
            int row = i / layout.columns;
            if (row < firstRow || row >= lastRow) {
                continue;
            }
            int bx1 = startX + col * (layout.buttonW + layout.buttonGap);
            // Rows are positioned relative to firstRow, so the first visible row always sits at
            // the cursor.
            int by1 = cursor + (row - firstRow) * (layout.buttonH + layout.buttonGap);
            int bx2 = bx1 + layout.buttonW;
            int by2 = by1 + layout.buttonH;
            this.drawBridgeButton(context, tr, b, bx1, by1, bx2, by2, mouseX, mouseY);
        }

        if (layout.buttonScrollMax > 0 && this.buttonScrollRect != null) {
            this.drawButtonScrollBar(context, this.buttonScrollRect.x1(), this.buttonScrollRect.y1(), this.buttonScrollRect.x2(), this.buttonScrollRect.y2(), layout);
        }

        this.renderPlayerSuggestions(context, tr, style, mouseX, mouseY);
    }

    private boolean isEmcMainDialog() {
        // The id is matched ignoring case and surrounding spaces, with or without the spaosi_core:
        // prefix.
        String id = this.dialog != null && this.dialog.id != null ? this.dialog.id.trim().toLowerCase(Locale.ROOT) : "";
        if (id.equals("emc_menu_main") || id.equals("spaosi_core:emc_menu_main") || id.equals("emc_main") || id.equals("spaosi_core:emc_main") || id.equals("emc_male_menu") || id.equals("spaosi_core:emc_male_menu")) {
            return true;
        }

        // The title fallback applies only to dialogs with no inputs and at least five buttons.
        String title = this.dialog != null && this.dialog.title != null ? this.dialog.title.trim().toLowerCase(Locale.ROOT) : "";
        return this.dialog != null
                && this.dialog.inputs.isEmpty()
                && this.dialog.buttons.size() >= 5
                && (title.equals("меню emc") || title.equals("emc menu") || title.equals("emc"));
    }

    private void renderEmcMainDialog(class_332 context, class_327 tr, int mouseX, int mouseY, DialogStyle style) {
        // Wide mode needs at least 760×420. Otherwise the narrow sizes below are used.
        boolean wide = this.field_22789 >= 760 && this.field_22790 >= 420;
        int maxPanelW = Math.max(280, this.field_22789 - 20);
        int maxPanelH = Math.max(260, this.field_22790 - 20);
        // Example: a width of 1000 in wide mode gives round(840) = 840, inside 650..980. A narrow
        // width of 400 gives 372, inside 300..380.
        int panelW = wide
                ? SpaosiDialogSkin.clamp((int) Math.round(this.field_22789 * 0.84), Math.min(650, maxPanelW), Math.min(1030, maxPanelW))
                : SpaosiDialogSkin.clamp(this.field_22789 - 28, Math.min(300, maxPanelW), Math.min(560, maxPanelW));
        int panelH = wide
                ? SpaosiDialogSkin.clamp((int) Math.round(this.field_22790 * 0.86), Math.min(390, maxPanelH), Math.min(690, maxPanelH))
                : SpaosiDialogSkin.clamp((int) Math.round(this.field_22790 * 0.90), Math.min(300, maxPanelH), Math.min(620, maxPanelH));
        panelW = Math.min(panelW, maxPanelW);
        panelH = Math.min(panelH, maxPanelH);
        int x1 = (this.field_22789 - panelW) / 2;
        int y1 = (this.field_22790 - panelH) / 2;
        int x2 = x1 + panelW;
        int y2 = y1 + panelH;

        this.drawUnifiedBackground(context, style);
        this.drawUnifiedPanel(context, x1, y1, x2, y2, style);

        if (this.dialog.canClose) {
            int closeSize = 22;
            int cx1 = x2 - closeSize - (wide ? 15 : 10);
            int cy1 = y1 + (wide ? 14 : 10);
            boolean closeHover = mouseX >= cx1 && mouseX <= cx1 + closeSize && mouseY >= cy1 && mouseY <= cy1 + closeSize;
            this.drawUnifiedCloseButton(context, tr, cx1, cy1, cx1 + closeSize, cy1 + closeSize, closeHover, style);
            this.closeRect = new CloseRect(cx1, cy1, cx1 + closeSize, cy1 + closeSize);
        }

        // A missing or blank title falls back to "EMC".
        String title = this.dialog.title != null && !this.dialog.title.isBlank() ? this.dialog.title : "EMC";
        this.drawTextCentered(context, tr, title, this.field_22789 / 2, y1 + (wide ? 27 : 23), style.textMain());
        String status = this.dialog.body != null && !this.dialog.body.isBlank()
                ? this.cleanMainBody(this.dialog.body)
                : "Быстрые действия и понятные разделы сервера.";
        this.drawTextCentered(context, tr, SpaosiDialogSkin.ellipsize(tr, status, panelW - (wide ? 96 : 42)), this.field_22789 / 2, y1 + (wide ? 47 : 41), style.textMuted());

        int pad = wide ? 28 : 16;
        int contentX = x1 + pad;
        int contentW = panelW - pad * 2;
        int contentTop = y1 + (wide ? 70 : 60);
        int footerTop = y2 - (wide ? 43 : 38);
        int contentBottom = footerTop - (wide ? 12 : 8);
        // Scroll wheel input applies to the content area between the header and the footer, not to
        // the footer.
        this.buttonScrollRect = new CloseRect(contentX, contentTop, contentX + contentW, contentBottom);

        List<EmcCategory> categories = this.emcCategories();
        // A blank category shows the overview. The overview is also shown whenever the lookup
        // yields null.
        EmcCategory selected = this.emcOpenCategory != null && !this.emcOpenCategory.isBlank()
                ? this.findEmcCategory(categories, this.emcOpenCategory)
                : null;

        if (selected == null) {
            // Math.max(1, …) keeps the visible height positive on panels too short for the header
            // and footer.
            this.renderEmcOverview(context, tr, mouseX, mouseY, style, contentX, contentTop, contentW, Math.max(1, contentBottom - contentTop), categories, wide);
        } else {
            this.renderEmcCategoryPage(context, tr, mouseX, mouseY, style, contentX, contentTop, contentW, Math.max(1, contentBottom - contentTop), selected, wide);
        }

        this.renderEmcFooter(context, tr, mouseX, mouseY, style, contentX, footerTop, contentW, wide);
    }

    private void renderEmcOverview(
            class_332 context,
            class_327 tr,
            int mouseX,
            int mouseY,
            DialogStyle style,
            int x,
            int y,
            int w,
            int visibleH,
            List<EmcCategory> categories,
            boolean wide
    ) {
        List<BridgeButton> quick = this.quickMainButtons();
        int cardGap = wide ? 12 : 9;
        // Three card columns appear only in wide mode with at least 760 px of content. Otherwise
        // there are two from 520 px, else one.
        int columns = wide && w >= 760 ? 3 : w >= 520 ? 2 : 1;
        int sectionCardH = wide ? 78 : columns == 1 ? 86 : 76;
        int cardW = columns == 1 ? w : (w - cardGap * (columns - 1)) / columns;
        int qGap = 8;
        int qH = wide ? 30 : 27;
        // Quick columns never exceed the number of quick buttons. Rows use ceiling division, so 5
        // buttons in 3 columns give 2 rows.
        int qColumns = quick.isEmpty() ? 1 : Math.min(quick.size(), wide && w >= 680 ? 4 : w >= 420 ? 3 : 2);
        int qRows = quick.isEmpty() ? 0 : (quick.size() + qColumns - 1) / qColumns;
        // The 22 px covers the section title above the quick buttons.
        int quickH = quick.isEmpty() ? 0 : 22 + qRows * qH + Math.max(0, qRows - 1) * qGap;
        int nonEmpty = 0;
        for (EmcCategory category : categories) {
            if (category != null && !category.buttons().isEmpty()) {
                nonEmpty++;
            }
        }
        // Ceiling division over non-empty categories only. For example, 5 categories in 2 columns
        // give 3 rows.
        int rows = (nonEmpty + Math.max(1, columns) - 1) / Math.max(1, columns);
        // Total height is the quick block plus gap, then the 22 px "Sections" title, then the card
        // rows with gaps between them.
        int totalH = (quick.isEmpty() ? 0 : quickH + cardGap) + 22 + rows * sectionCardH + Math.max(0, rows - 1) * cardGap;
        this.buttonScrollOffset = SpaosiDialogSkin.clamp(this.buttonScrollOffset, 0, this.emcMainScrollMax(totalH, visibleH, 32));
        // The scroll offset counts 32 px steps, so an offset of 3 moves the content up 96 px.
        int scroll = Math.max(0, this.buttonScrollOffset) * 32;
        int cursor = y - scroll;
        int clipBottom = y + visibleH;

        if (!quick.isEmpty()) {
            int quickY = cursor;
            // Nothing is clipped per pixel. The quick block is drawn only when it lies wholly
            // inside the content area, otherwise it is left out entirely.
            if (quickY >= y && quickY + quickH <= clipBottom) {
                this.drawEmcSectionTitle(context, tr, this.emcText("Быстро:", "Quick:"), "", x, quickY, w, style);
                int qTop = quickY + 22;
                int qW = (w - qGap * (qColumns - 1)) / qColumns;
                for (int i = 0; i < quick.size(); i++) {
                    int col = i % qColumns;
                    int row = i / qColumns;
                    int bx1 = x + col * (qW + qGap);
                    int by1 = qTop + row * (qH + qGap);
                    int bx2 = bx1 + qW;
                    int by2 = by1 + qH;
                    if (by1 >= y && by2 <= clipBottom) {
                        this.drawBridgeButton(context, tr, quick.get(i), bx1, by1, bx2, by2, mouseX, mouseY);
                    }
                }
            }
            // The cursor advances even when the block was skipped, so the sections below keep the
            // same positions at every scroll step.
            cursor += quickH + cardGap;
        }

        // The title is drawn when its 16 px fit, but the cursor always advances by the full 22 px.
        if (cursor >= y && cursor + 16 <= clipBottom) {
            this.drawEmcSectionTitle(context, tr, this.emcText("Разделы:", "Sections:"), "", x, cursor, w, style);
        }
        cursor += 22;

        // idx counts only non-empty categories, so empty ones leave no gap in the grid. This
        // matches the nonEmpty count used for the height.
        int idx = 0;
        for (EmcCategory category : categories) {
            if (category == null || category.buttons().isEmpty()) {
                continue;
            }
            int col = idx % columns;
            int row = idx / columns;
            int bx1 = x + col * (cardW + cardGap);
            int by1 = cursor + row * (sectionCardH + cardGap);
            int bx2 = bx1 + cardW;
            int by2 = by1 + sectionCardH;
            // A card is drawn only when it fits entirely. Partly visible cards are hidden.
            if (by1 >= y && by2 <= clipBottom) {
                this.drawEmcCategoryCard(context, tr, category, bx1, by1, bx2, by2, mouseX, mouseY, style);
            }
            idx++;
        }
    }


}
