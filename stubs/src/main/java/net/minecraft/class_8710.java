package net.minecraft;

import java.util.function.BiConsumer;
import java.util.function.Function;

/** Stand-in for Minecraft's custom payload. */
public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    /** A codec from a value-first writer and a reader. */
    static <T extends class_8710> class_9139<class_9129, T> method_56484(
            BiConsumer<T, class_9129> writer, Function<class_9129, T> reader) {
        return class_9139.method_56437(writer, reader);
    }

    /** The payload's channel id. */
    record class_9154<T extends class_8710>(class_2960 id) {
    }
}
