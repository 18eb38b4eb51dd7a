package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's text renderer: every character is 6 pixels wide, a line 9 high. */
public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * 6;
    }

    public int method_27525(class_2561 text) {
        return method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(text.standInString());
    }

    /** Breaks the text into lines no wider than the width, at spaces where it can. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (method_1727(next) <= width || line.isEmpty()) {
                    line.setLength(0);
                    line.append(next);
                } else {
                    lines.add(standInLine(line.toString()));
                    line.setLength(0);
                    line.append(word);
                }
            }
            lines.add(standInLine(line.toString()));
        }
        return lines;
    }

    public static class_5481 standInLine(String text) {
        return () -> text;
    }
}
