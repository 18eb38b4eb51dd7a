/*
 * Opens bridge dialogs with dialog_open payloads and vanilla dialogs with dialog actions, then
 * types, pastes, clicks and scrolls at screen coordinates and checks the printed lines. Each test
 * is one long Launcher.run whose assertions depend on the order of its actions. The first two
 * tests tick 20 times before anything else, so their positions assume the 640x360 layout that
 * follows. shown removes fill lines from the output so failure messages stay readable.
 */
package online.albevan.spaosi.dls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

/** D12-D14: bridge dialogs, the passport card, the backstab fallback and skinned vanilla dialogs. */
class SpaosiDialogTest {
    /**
     * Two inputs: a target of at most 12 characters and an amount that starts at "5". Three
     * buttons: a send action, a back action and a close button with no action. The dialog is
     * opened twice in the first test.
     */
    private static final String TRANSFER = "payload spaosi_core:dialog_open {\"id\":\"gos_transfer\",\"title\":\"Перевод\","
            + "\"body\":\"Кому перевести деньги?\",\"inputs\":[{\"key\":\"target\",\"label\":\"Ник игрока\",\"maxLength\":12},"
            + "{\"key\":\"amount\",\"label\":\"Сумма\",\"initial\":\"5\"}],\"buttons\":[{\"label\":\"Отправить\","
            + "\"action\":\"spaosi_core:transfer\"},{\"label\":\"Назад\",\"action\":\"spaosi_core:emc_menu_control\"},{\"label\":\"Закрыть\"}]}";

    @TempDir
    Path game;

    /** The lines without the fills, for failure messages. */
    static String shown(List<String> lines) {
        // Passed to assertions as a supplier, so the string is only built when an assertion fails.
        return String.join("\n", lines.stream().filter(line -> !line.startsWith("draw: fill")).toList());
    }

    @Test
    void passportCardThenADialogWhoseInputsGoBackWithTheButton() {
        // tick 20 applies GUI scale 3 (640x360); the blank passport line and the cut-off JSON are the mistakes.
        List<String> lines = Launcher.run(game, "join", "tick 20", "player Bobby 2 64 2", "player Boris 4 64 4",
                "payload spaosi_core:dialog_open {\"id\":\"player_passport_overlay\",\"subject\":\"Bobby\","
                        + "\"lines\":[\"Пиздабол: Нет\",\"  \"],\"durationSeconds\":1}",
                "tick 10", "hud", "tick 10", "hud",
                "payload spaosi_core:dialog_open {\"id\":\"gos_transfer\",\"title\":\"Перевод\"",
                TRANSFER, "screen", "type Bo", "press tab", "press tab", "clipboard   00  ",
                "hold key.keyboard.left.control", "press v", "release key.keyboard.left.control", "screen", "click 320 280",
                TRANSFER, "screen", "click 115 62");

        // The card lasts one second, and exactly one of the two hud frames, taken 10 ticks apart,
        // draws it.
        assertEquals(1, lines.stream().filter(line -> line.startsWith("draw: text \"Паспорт\" at 340,154")).count(), () -> shown(lines));
        // The value after the colon is drawn on its own, in its own colour.
        assertTrue(lines.contains("draw: text \"Нет\" at 398,177 #FFFF7A84"), () -> shown(lines));
        // The truncated dialog_open payload gives this chat notice instead of a screen.
        assertTrue(lines.contains("chat: §cОкно не открылось. Обновите клиентский мод с mods.example."), () -> shown(lines));
        // Typed prefix, suggestions of the online names, Tab takes the first, the pasted text is trimmed.
        assertTrue(lines.contains("draw: text \"Boris\" at 164,234 #FF3F2D37"), () -> shown(lines));
        // Tab fills the target with Bobby, and a second Tab moves to the amount. The pasted "   00
        // " is trimmed to "00" and added after the initial "5", which gives 500; the underscore is
        // the cursor.
        assertTrue(lines.contains("draw: text \"500_\" at 162,233 #FF3F2D37"), () -> shown(lines));
        assertTrue(lines.contains("sent spaosi_core:dialog_response: {\"id\":\"gos_transfer\",\"action\":\"spaosi_core:transfer\","
                + "\"inputs\":{\"target\":\"Bobby\",\"amount\":\"500\"}}"), () -> shown(lines));
        // The "Назад" button became the back action at the top left.
        assertTrue(lines.contains("sent spaosi_core:dialog_response: {\"id\":\"gos_transfer\",\"action\":\"spaosi_core:emc_menu_control\","
                + "\"inputs\":{\"target\":\"\",\"amount\":\"5\"}}"), () -> shown(lines));
        // Closed once by the send click and once by the back click; the second opening starts with
        // fresh inputs.
        assertEquals(2, lines.stream().filter(line -> line.equals("screen: closed SpaosiBridgeScreen \"Перевод\"")).count(), () -> shown(lines));
    }

    @Test
    void linkAsksFirstEmcMenuScrollsOpensCategoriesTemplatesStyleAndAutoClose() {
        // Link button, confirmation and escape, then link button and confirmation accepted; then
        // the menu is scrolled, opened and clicked; then the timed note.
        List<String> lines = Launcher.run(game, "join", "tick 20",
                "payload spaosi_core:dialog_open {\"id\":\"auth_link\",\"title\":\"Привязка\",\"body\":\"Привяжите аккаунт.\","
                        + "\"buttons\":[{\"label\":\"Telegram\",\"url\":\"https://t.me/example_bot\"}]}",
                "screen", "click 320 260", "screen", "press escape", "screen", "click 320 260", "screen", "click 250 212",
                "payload spaosi_core:dialog_open {\"id\":\"emc_menu_main\",\"title\":\"Меню EMC\",\"buttons\":["
                        + "{\"label\":\"Телепорт\",\"action\":\"spaosi_core:emc_menu_teleport\"},{\"label\":\"Паспорт\",\"action\":\"spaosi_core:passport\"},"
                        + "{\"label\":\"Государство\",\"action\":\"spaosi_core:gos_menu\"},{\"label\":\"Рывок\",\"action\":\"spaosi_core:emc_action_tool\"},"
                        + "{\"label\":\"Закрыть\"}]}",
                "screen", "scroll 320 200 -1", "screen", "scroll 320 200 1", "click 400 190", "screen", "click 180 166",
                "payload spaosi_core:dialog_open {\"id\":\"thief_note\",\"title\":\"Тень\",\"body\":\"Печать сломана.\",\"template\":\"shadow\","
                        + "\"autoCloseSeconds\":1,\"buttons\":[{\"label\":\"Понятно\",\"action\":\"spaosi_core:thief_ok\"}]}",
                "screen", "tick 19", "screen", "tick");

        // Escape dismissed only the confirmation; the second one opened the link.
        assertEquals(2, lines.stream().filter(line -> line.startsWith("draw: text \"Открыть Telegram?\"")).count(), () -> shown(lines));
        // The link opens only after the second confirmation is accepted.
        assertTrue(lines.contains("event: open link https://t.me/example_bot"), () -> shown(lines));
        assertTrue(lines.contains("draw: text \"Быстро:\" at 56,78 #FF3F2D37"), () -> shown(lines));
        // The powers card below the first screen is reached by scrolling.
        assertTrue(lines.contains("draw: text \"Силы\" at 69,221 #FF3F2D37"), () -> shown(lines));
        assertTrue(lines.contains("draw: text \"← Все разделы\" at 83,87 #FF3F2D37"), () -> shown(lines));
        assertTrue(lines.contains("sent spaosi_core:dialog_response: {\"id\":\"emc_menu_main\",\"action\":\"spaosi_core:gos_menu\",\"inputs\":{}}"),
                () -> shown(lines));
        // The note is drawn once at opening and once after 19 ticks. It closes on the 20th tick of
        // its one-second timer, so the close is the last line printed.
        assertEquals(2, lines.stream().filter(line -> line.startsWith("draw: text \"ТЕНЕВАЯ ЗАПИСКА\"")).count(), () -> shown(lines));
        assertEquals("screen: closed SpaosiBridgeScreen \"Тень\"", lines.getLast());
    }

    @Test
    void vanillaDialogButtonsAreSkinnedAndTheBackstabPromptReplacesItsDialog() {
        // The first prompt arrives while another dialog is open. The two later prompts differ only
        // in case and leading space, and both arrive over the backstab dialog.
        List<String> lines = Launcher.run(game, "join", "player Bobby 2 64 2", "dialog Меню|[ Да ]|Закрыть", "screen",
                "actionbar Впиши ник цели для удара в спину", "wait 950", "dialog Удар в спину|Ударить",
                "actionbar  ВПИШИ НИК ЦЕЛИ: УДАР В СПИНУ", "actionbar Впиши ник цели: удар в спину", "screen",
                "type Bo", "press tab", "type -and-a-name-far-too-long", "press enter");

        // The bracketed label is drawn bare on the skin's button, the close button as a cross.
        assertTrue(lines.contains("draw: text \"Да\" at 233,159 #FF372832"), () -> shown(lines));
        // The close button is drawn as a cross instead of its label.
        assertTrue(lines.contains("draw: text \"×\" at 391,44 #FF372832"), () -> shown(lines));
        // The label never appears with its brackets.
        assertTrue(lines.stream().noneMatch(line -> line.contains("\"[ Да ]\"")), () -> shown(lines));
        // Over another dialog the prompt opens nothing; over the game's backstab dialog it opens once.
        assertEquals(1, lines.stream().filter(line -> line.equals("screen: SpaosiBridgeScreen \"Удар в спину\"")).count(), () -> shown(lines));
        assertTrue(lines.contains("draw: text \"ТЕНЕВОЙ ПРИКАЗ\" at 198,23 #FFB0A394"), () -> shown(lines));
        // Tab completes Bobby, and typing the suffix gives 29 characters, of which the field keeps
        // the first 24.
        assertTrue(lines.contains("sent spaosi_core:dialog_response: {\"id\":\"thief_backstab\",\"action\":\"spaosi_core:thief_backstab_apply\","
                + "\"inputs\":{\"thief_backstab_target\":\"Bobby-and-a-name-far-too\"}}"), () -> shown(lines));
    }
}
