package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Stand-in for Minecraft's mutable text: a literal or a translation key, a style and siblings. */
public final class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public String standInContent() {
        if (literal != null) return literal;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof class_2561 text ? text.getString() : args[i];
        }
        return standin.game.Lang.format(key, shown);
    }

    @Override
    public class_2583 standInStyle() {
        return style;
    }

    @Override
    public List<class_2561> standInSiblings() {
        return siblings;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27693(String sibling) {
        return method_10852(class_2561.method_43470(sibling));
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styler) {
        style = styler.apply(style);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) {
            method_27692(formatting);
        }
        return this;
    }

    /**
     * Gives the text as the player reads it, unlike Minecraft, whose toString shows the content,
     * siblings and style in a debug form.
     */
    @Override
    public String toString() {
        return getString();
    }
}
