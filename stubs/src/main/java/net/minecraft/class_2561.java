package net.minecraft;

import java.util.List;

import com.mojang.brigadier.Message;

/** Stand-in for Minecraft's chat text (intermediary name). */
public interface class_2561 extends Message {
    static class_5250 method_43470(String literal) {
        return new class_5250(literal == null ? "" : literal, null, new Object[0]);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    /** Stand-in view: this part's own text, without its siblings. */
    String standInContent();

    class_2583 standInStyle();

    List<class_2561> standInSiblings();

    class_5250 method_27661();

    /** Stand-in: visits each code point with the style it shows in (this part's style over the parent's). */
    default boolean standInVisit(class_2583 parent, class_5224 visitor) {
        class_2583 style = standInStyle().standInOver(parent);
        String content = standInContent();
        for (int i = 0; i < content.length(); i += Character.charCount(content.codePointAt(i))) {
            if (!visitor.accept(i, style, content.codePointAt(i))) return false;
        }
        for (class_2561 sibling : standInSiblings()) {
            if (!sibling.standInVisit(style, visitor)) return false;
        }
        return true;
    }

    @Override
    default String getString() {
        StringBuilder builder = new StringBuilder(standInContent());
        for (class_2561 sibling : standInSiblings()) {
            builder.append(sibling.getString());
        }
        return builder.toString();
    }
}
