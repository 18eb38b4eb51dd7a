package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import standin.game.Out;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for Minecraft's options: the movement and use keys, the player-list and chat keys, the
 * HUD hidden flag, the chat's scale and width, and the GUI scale, saved to options.txt in the game
 * folder.
 */
public class class_315 {
    public final class_304 field_1894 = key("key.forward");
    public final class_304 field_1881 = key("key.back");
    public final class_304 field_1913 = key("key.left");
    public final class_304 field_1849 = key("key.right");
    public final class_304 field_1903 = key("key.jump");
    public final class_304 field_1832 = key("key.sneak");
    public final class_304 field_1904 = key("key.use");
    /** Stand-in: the key that shows the player list while held. */
    public final class_304 standInPlayerListKey = new class_304("key.playerlist", class_3675.class_307.field_1668, GLFW.GLFW_KEY_TAB, null);
    /** Stand-in: the key that opens the chat. */
    public final class_304 standInChatKey = new class_304("key.chat", class_3675.class_307.field_1668, GLFW.GLFW_KEY_T, null);
    public boolean field_1842;
    private final class_7172<Double> chatScale = new class_7172<>(1.0);
    private final class_7172<Double> chatWidth = new class_7172<>(1.0);
    private final class_7172<Integer> guiScale = new class_7172<>(0);
    private final Path file;

    public class_315(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        if (Files.isRegularFile(file)) {
            Properties saved = new Properties();
            try (var reader = Files.newBufferedReader(file)) {
                saved.load(reader);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            guiScale.method_41748(Integer.parseInt(saved.getProperty("guiScale", "0")));
        }
    }

    private static class_304 key(String translationKey) {
        return new class_304(translationKey, class_3675.class_307.field_1668, -1, null);
    }

    public class_7172<Integer> method_42474() {
        return guiScale;
    }

    public class_7172<Double> method_42554() {
        return chatScale;
    }

    public class_7172<Double> method_42556() {
        return chatWidth;
    }

    /** Saves the options. */
    public void method_1640() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "guiScale=" + guiScale.method_41753() + "\n");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        Out.line("file", file.getFileName() + " guiScale=" + guiScale.method_41753());
    }
}
