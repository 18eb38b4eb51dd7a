package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

/** Stand-in for Minecraft's screenshot recorder. */
public class class_318 {
    /** Saves the frame under screenshots/ and tells the player the file name. */
    public static void method_1659(File gameDirectory, class_276 framebuffer, Consumer<class_2561> messageReceiver) {
        method_1663(framebuffer, image -> {
            try (image) {
                File directory = new File(gameDirectory, "screenshots");
                directory.mkdirs();
                File file = new File(directory, DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss").format(LocalDateTime.now()) + ".png");
                image.method_4314(file.toPath());
                messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
            } catch (IOException exception) {
                messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + exception.getMessage()));
            }
        });
    }

    /** Hands a copy of the frame to the callback. */
    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        callback.accept(framebuffer.standInCapture());
    }
}
