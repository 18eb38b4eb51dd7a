package net.minecraft;

import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Stand-in for Minecraft's client: the one instance, its player, world and screen, and the task
 * queue that {@link #execute} feeds and the stand-in's main loop drains.
 */
public class class_310 implements Executor {
    private static class_310 instance;

    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    public final Path field_1697;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;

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

    /** Stand-in: runs the queued tasks on the client thread. */
    public void standInRunTasks() {
        if (Thread.currentThread() != thread) return;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }
}
