package net.minecraft;

/** Stand-in for Minecraft's text renderer: every character is 6 wide, 7 when bold. */
public class class_327 {
    public int method_27525(class_2561 text) {
        int[] width = {0};
        text.standInVisit(class_2583.field_24360, (index, style, codePoint) -> {
            width[0] += standInWidth(style);
            return true;
        });
        return width[0];
    }

    /** Stand-in: the width of one character in this style. */
    public int standInWidth(class_2583 style) {
        return style.method_10984() ? 7 : 6;
    }
}
