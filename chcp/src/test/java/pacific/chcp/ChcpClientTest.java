/*
 * Drives a scripted game client through Launcher.run with action strings such as join, chat, key,
 * wait, screen, command and click x y button modifier. Assertions then look for output lines
 * starting with clipboard:, toast:, draw: and screen:. Each test gets a fresh temporary game
 * folder, and config writes config/chcp.json into it before the run, so the mod starts with those
 * settings. Chat tests go through inChat for four known rows, and screenshot tests read the chat
 * card with CARD to learn the saved name and id.
 */
package pacific.chcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.launch.Launcher;

/** Runs under an X display (xvfb-run): the copies go to the AWT clipboard. The GUI is 480x270; chat rows: y 225 is the newest, each row 9 higher. */
class ChcpClientTest {
    /**
     * Long enough to wrap into two chat rows, so one message covers rows 1 and 2. Its first 45
     * characters plus ... form the expected toast.
     */
    private static final String BOB = "<Bob> this is a long message that needs to wrap onto a second row of the chat box for sure";
    /**
     * Group 1 is the saved file name; group 2 is the 36-character id that the Copy link passes to
     * /chcp_copy_ss.
     */
    private static final Pattern CARD = Pattern.compile(
            "chat: Screenshot  \\[Open]\\{open (.+\\.png)}  \\[Copy]\\{/chcp_copy_ss ([0-9a-f-]{36})}");

    @TempDir
    Path game;

    /** Rows from the bottom: 0 "Server: last line", 1 and 2 Bob's message, 3 Alice's. */
    private List<String> inChat(String... actions) {
        // Alice's line is sent first, so it ends up highest. The trailing key key.chat opens the
        // chat so the clicks reach the rows.
        List<String> all = new ArrayList<>(List.of("join", "chat <Alice> hello there", "chat " + BOB,
                "chat Server: a: b", "key key.chat"));
        all.addAll(List.of(actions));
        return Launcher.run(game, all.toArray(String[]::new));
    }

    private void config(String json) throws IOException {
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/chcp.json"), json);
    }

    private static void has(List<String> lines, String line) {
        assertTrue(lines.contains(line), () -> "no " + line + " in " + lines);
    }

    @Test
    void screenshotIsSavedUnderAFreeNameAndCardedInChat() throws IOException {
        // Names go by the second: taken ones for the next seconds make the new file get _1.
        Path dir = Files.createDirectories(game.resolve("screenshots"));
        // Ten names cover the current second and the nine after it, so the capture taken after
        // join lands on a taken name as long as it happens within that window.
        for (int s = 0; s < 10; s++) {
            Files.createFile(dir.resolve(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss").format(LocalDateTime.now().plusSeconds(s)) + ".png"));
        }
        List<String> lines = Launcher.run(game, "join", "screenshot", "wait 2500", "key key.chat", "click 10 225", "screen");
        Matcher card = lines.stream().map(CARD::matcher).filter(Matcher::matches).findFirst().orElseThrow();
        assertTrue(card.group(1).matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d_1\\.png"), card.group(1));
        assertTrue(Files.size(dir.resolve(card.group(1))) > 0);
        assertTrue(lines.stream().anyMatch(l -> l.matches("draw: tooltip \"" + Pattern.quote(card.group(1)) + "\\\\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\" at 10,225")), lines::toString);
    }

    @Test
    void copyButtonAndCommandCopyTheScreenshotById() {
        // x 150 on the newest row hits the card's Copy link, while x 10 in the other tests hits
        // the file name.
        List<String> lines = Launcher.run(game, "join", "screenshot", "wait 2500", "key key.chat",
                "click 150 225", "wait 3000", "command chcp_copy_ss 00000000-0000-0000-0000-000000000000");
        String name = lines.stream().map(CARD::matcher).filter(Matcher::matches).findFirst().orElseThrow().group(1);
        has(lines, "clipboard: image 1920x1080, image/png 1920x1080");
        has(lines, "toast: CHCP — Screenshot copied | " + name);
        has(lines, "toast: CHCP | Screenshot not found");
    }

    @Test
    void copyScreenshotCommandTakesTheLatestOrSaysNone() {
        // The first command runs before any screenshot exists and gives the No screenshot toast.
        // The second follows a capture and puts the image on the clipboard.
        List<String> lines = Launcher.run(game, "join", "command chcp_copy_screenshot", "screenshot", "wait 2500",
                "command chcp_copy_screenshot", "wait 3000");
        has(lines, "toast: CHCP | No screenshot to copy");
        has(lines, "clipboard: image 1920x1080, image/png 1920x1080");
    }

    @Test
    void copyScreenshotKeyWorksInAWorld() {
        List<String> lines = Launcher.run(game, "join", "screenshot", "wait 2500", "key key.chcp.copyScreenshot", "wait 3000");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("toast: CHCP — Screenshot copied | ")), lines::toString);
    }

    @Test
    void configScreenCyclesTogglesAndSavesOnDone() throws IOException {
        config("{\"singleCopyKey\": \"SHIFT\"}");
        // On the 480x270 GUI these clicks land on the first modifier button (y 67..87), the
        // copyMessageOnly button (y 115..135) and Done (y 151..171).
        List<String> lines = Launcher.run(game, "join", "key key.chcp.openConfig", "screen",
                "click 150 72", "click 150 120", "click 150 156");
        has(lines, "screen: ChcpConfigScreen \"CHCP settings\"");
        has(lines, "draw: text \"Copy message: Shift\" at 183,73 #FFFFFFFF");
        has(lines, "draw: text \"Select range: Shift\" at 183,97 #FFFFFFFF");
        has(lines, "screen: closed ChcpConfigScreen \"CHCP settings\"");
        String saved = Files.readString(game.resolve("config/chcp.json"));
        // The first button started at SHIFT from the file, so one click ending at CTRL means the
        // cycle wraps from the last constant back to the first.
        assertTrue(saved.contains("\"singleCopyKey\": \"CTRL\"") && saved.contains("\"copyMessageOnly\": true"), saved);
    }

    @Test
    void hoveringTheScreenshotTitleDrawsItsPreview() {
        List<String> lines = Launcher.run(game, "join", "screenshot", "wait 2500", "key key.chat",
                "click 10 225", "screen", "wait 2000", "screen");
        // 240x135 is the 1920x1080 capture scaled by one eighth. The preview is looked for in the
        // second screen dump, taken after the wait.
        assertTrue(lines.stream().anyMatch(l -> l.matches("draw: texture chcp:ss_preview/[0-9a-f-]{36} at 22,80 240x135 #FFFFFFFF")), lines::toString);
    }

    @Test
    void modifierLeftClickCopiesTheWholeMessage() {
        // y 207 is row 2, Bob's first row, yet the whole message reaches the clipboard.
        List<String> lines = inChat("click 10 207 0 ctrl");
        has(lines, "clipboard: text " + BOB);
        has(lines, "toast: CHCP — Copied | " + BOB.substring(0, 45) + "...");
    }

    @Test
    void rangeClicksCopyTheRowsBetweenAndHighlightThemMeanwhile() {
        // Row k spans y 230-9(k+1) to 230-9k. So the start row at 198 fills 194..203, and the rows
        // up to the pointer at 216 fill 203..221 in the lighter colour. The plain click in between
        // moves the pointer without ending the selection.
        List<String> lines = inChat("click 10 198 0 shift", "click 10 216 0", "screen", "click 10 216 0 shift");
        has(lines, "toast: CHCP — Selection started | Shift + left click another line to copy");
        has(lines, "draw: fill 2,194 322,203 #6600C8FF");
        has(lines, "draw: fill 2,203 322,212 #4400D46E");
        has(lines, "draw: fill 2,212 322,221 #4400D46E");
        // Rows are joined by newlines, and Bob's wrap point becomes a newline too, which gives the
        // count of 3 lines.
        has(lines, "clipboard: text <Alice> hello there\\n<Bob> this is a long message that needs to wrap onto\\na second row of the chat box for sure");
        has(lines, "toast: CHCP — Copied | 3 lines copied");
    }

    @Test
    void modifierRightClickCopiesTheMessageAsAnImage() {
        List<String> lines = inChat("click 10 216 1 ctrl");
        assertTrue(lines.stream().anyMatch(l -> l.matches("clipboard: image (\\d+)x36, image/png \\1x36")), lines::toString);
        has(lines, "toast: CHCP — Image copied | " + BOB.substring(0, 45) + "...");
    }

    @Test
    void rangeRightClicksCopyTheRowsAsOneImage() {
        // From row 0 at 225 to row 2 at 207 covers Server's row and both of Bob's, hence 3 lines.
        List<String> lines = inChat("click 10 225 1 shift", "click 10 207 1 shift");
        has(lines, "toast: CHCP — Image selection started | Shift + right click another line to copy as image");
        assertTrue(lines.stream().anyMatch(l -> l.matches("clipboard: image \\d+x50, image/png \\d+x50")), lines::toString);
        has(lines, "toast: CHCP — Image copied | 3 lines");
    }

    @Test
    void closingTheChatDropsAStartedSelection() {
        // After Escape and reopening the chat, a shift-click starts a new selection instead of
        // finishing the old one. So two start toasts appear and no fill or clipboard line.
        List<String> lines = inChat("click 10 198 0 shift", "press escape", "key key.chat", "screen", "click 10 225 0 shift");
        assertEquals(2, lines.stream().filter(l -> l.startsWith("toast: CHCP — Selection started")).count(), lines::toString);
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("draw: fill") || l.startsWith("clipboard:")), lines::toString);
    }

    @Test
    void messageOnlyStripsTheSenderFromEachCopiedRow() throws IOException {
        config("{\"copyMessageOnly\": true}");
        // Only the leading sender is removed: "<Alice> hello there" becomes "hello there" and
        // "Server: a: b" becomes "a: b".
        List<String> lines = inChat("click 10 198 0 ctrl", "click 10 225 0 ctrl", "click 10 225 1 ctrl");
        has(lines, "clipboard: text hello there");
        has(lines, "clipboard: text a: b");
        // The image toast keeps the sender.
        has(lines, "toast: CHCP — Image copied | Server: a: b");
    }

    @Test
    void equalModifiersCopySingleAndAnUnsetModifierOnlyRightClicks() throws IOException {
        config("{\"singleCopyKey\": \"ALT\", \"rangeSelectKey\": \"ALT\"}");
        // With both keys on ALT, Alt-click copies at once instead of starting a range. Ctrl
        // left-click and a plain click add no toast, while Ctrl right-click still copies an image.
        List<String> lines = inChat("click 10 198 0 alt", "click 10 225 0 ctrl", "click 10 225 1 ctrl", "click 10 225 0");
        assertEquals(List.of("toast: CHCP — Copied | <Alice> hello there", "toast: CHCP — Image copied | Server: a: b"),
                lines.stream().filter(l -> l.startsWith("toast:")).toList());
    }
}
