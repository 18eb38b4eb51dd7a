package net.minecraft;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import standin.game.Out;

/**
 * Stand-in for Minecraft's client: the one instance, its player, world and screen, options, window,
 * HUD, keyboard, toasts and textures, and the task queue that {@link #execute} feeds and the
 * stand-in's main loop drains.
 */
public class class_310 implements Executor {
    private static class_310 instance;

    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private final class_1041 window = new class_1041();
    private final class_374 toastManager = new class_374();
    private final class_1060 textureManager = new class_1060();
    public final Path field_1697;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    public final class_329 field_1705 = new class_329(this);
    public final class_309 field_1774 = new class_309();
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    private Consumer<String> commandRunner = command -> {
    };

    public class_310(Path gameDir) {
        this.field_1697 = gameDir;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Stand-in: runs the queued tasks on the client thread, then tells what landed on the clipboard. */
    public void standInRunTasks() {
        if (Thread.currentThread() != thread) return;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        field_1774.standInReportClipboard();
    }

    /** Closes the open screen (it is told it was removed) and opens the given one, if any. */
    public void method_1507(class_437 screen) {
        class_437 previous = field_1755;
        if (previous != null) previous.method_25432();
        field_1755 = screen;
        if (screen != null) {
            screen.standInInit(this, window.method_4486(), window.method_4502());
            Out.line("screen", "open " + screen.getClass().getSimpleName() + " \"" + screen.field_22785.getString() + "\"");
        } else if (previous != null) {
            Out.line("screen", "closed");
        }
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    /** Stand-in: how typed client commands run (set by the stand-in client). */
    public void standInCommands(Consumer<String> runner) {
        commandRunner = runner;
    }

    /** Stand-in: runs a command as if typed, without the slash. */
    public void standInRunCommand(String command) {
        commandRunner.accept(command);
    }
}
