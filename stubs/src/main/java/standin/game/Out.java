package standin.game;

import java.util.function.Consumer;

import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;

/**
 * Stand-in output: what a player would see or a server would receive, one line each, starting
 * with what it is ({@code chat:}, {@code sent <channel>:}, {@code event:} ...).
 */
public final class Out {
    private static volatile Consumer<String> sink = System.out::println;

    private Out() {
    }

    static void to(Consumer<String> out) {
        sink = out;
    }

    public static synchronized void line(String kind, String text) {
        sink.accept(kind + ": " + text);
    }

    /** The text as the player reads it; a clickable part is followed by its command in braces. */
    public static String text(class_2561 text) {
        StringBuilder builder = new StringBuilder();
        append(builder, text);
        return builder.toString();
    }

    private static void append(StringBuilder builder, class_2561 text) {
        builder.append(text.standInContent());
        for (class_2561 sibling : text.standInSiblings()) {
            append(builder, sibling);
        }
        class_2583 style = text.standInStyle();
        if (style.clickEvent() instanceof class_2558.class_10609 run) {
            builder.append('{').append(run.command()).append('}');
        } else if (style.clickEvent() instanceof class_2558.class_10607 open) {
            builder.append("{open ").append(open.file().getName()).append('}');
        }
    }
}
