package net.minecraft;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import standin.game.Out;

/**
 * Stand-in for Minecraft's client: the one instance, with its player, world, screen, options,
 * window, text renderer, particles, HUD, game renderer, keyboard, toasts, textures and network
 * handler, and the task queue that {@link #execute} feeds and the stand-in's main loop drains.
 */
public class class_310 implements Executor {
    private static class_310 instance;

    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    public final Path field_1697;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    public final class_315 field_1690;
    public final class_327 field_1772 = new class_327();
    public final class_702 field_1713 = new class_702();
    public final class_329 field_1705;
    public final class_757 standInGameRenderer;
    public final class_309 field_1774 = new class_309();
    public class_636 field_1761;
    public class_239 field_1765;
    public class_1297 field_1692;
    private final class_1041 window;
    private final class_4599 bufferBuilders = new class_4599();
    private final class_1060 textureManager = new class_1060();
    private final class_374 toastManager = new class_374();
    private class_634 networkHandler;
    private Consumer<String> commandRunner = command -> {
    };

    public class_310(Path gameDir) {
        instance = this;
        this.field_1697 = gameDir;
        this.field_1690 = new class_315(gameDir);
        this.window = new class_1041(field_1690);
        this.field_1705 = new class_329(this);
        this.standInGameRenderer = new class_757(this);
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

    /** Opens a screen, or closes the open one with null; prints which. */
    public void method_1507(class_437 screen) {
        class_437 previous = field_1755;
        if (previous != null && previous != screen) previous.method_25432();
        field_1755 = screen;
        if (screen != null) {
            screen.standInInit(this, window.method_4486(), window.method_4502());
            Out.line("screen", standInName(screen));
        } else if (previous != null) {
            Out.line("screen", "closed " + standInName(previous));
        }
    }

    /** The screen's class name, and its title when it has one. */
    public static String standInName(class_437 screen) {
        String title = screen.method_25440() == null ? "" : screen.method_25440().getString();
        return screen.getClass().getSimpleName() + (title.isEmpty() ? "" : " \"" + title + "\"");
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    /** Stand-in: the connection to a server starts (a handler) or ends (null). */
    public void standInSetNetworkHandler(class_634 handler) {
        this.networkHandler = handler;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_4599 method_22940() {
        return bufferBuilders;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_374 method_1566() {
        return toastManager;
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
