package net.minecraft;

/** Stand-in for Minecraft's ordered text: one laid-out line, its code points visited with their styles. */
@FunctionalInterface
public interface class_5481 {
    /** Visits each code point until the visitor returns false; true when all were visited. */
    boolean accept(class_5224 visitor);

    /** Stand-in: the line as the player reads it. */
    default String standInString() {
        StringBuilder text = new StringBuilder();
        accept((index, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }
}
