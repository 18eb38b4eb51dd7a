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

    /**
     * Breaks the text into lines no wider than the width, at spaces where it can (a word wider
     * than a line keeps a line of its own) and at line breaks; each character keeps its style.
     */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<Glyph> glyphs = new ArrayList<>();
        text.standInVisit(class_2583.field_24360, (index, style, codePoint) -> glyphs.add(new Glyph(codePoint, style)));
        List<class_5481> lines = new ArrayList<>();
        List<Glyph> line = new ArrayList<>();
        int wordStart = 0;
        for (int i = 0; i <= glyphs.size(); i++) {
            int codePoint = i == glyphs.size() ? '\n' : glyphs.get(i).codePoint();
            if (codePoint != ' ' && codePoint != '\n') continue;
            List<Glyph> word = glyphs.subList(wordStart, i);
            if (!line.isEmpty() && (line.size() + 1 + word.size()) * 6 > width) {
                lines.add(standInLine(line));
                line = new ArrayList<>();
            }
            if (!line.isEmpty()) line.add(glyphs.get(wordStart - 1));
            line.addAll(word);
            if (codePoint == '\n') {
                lines.add(standInLine(line));
                line = new ArrayList<>();
            }
            wordStart = i + 1;
        }
        return lines;
    }

    private static class_5481 standInLine(List<Glyph> line) {
        List<Glyph> glyphs = List.copyOf(line);
        return visitor -> {
            for (int index = 0; index < glyphs.size(); index++) {
                if (!visitor.accept(index, glyphs.get(index).style(), glyphs.get(index).codePoint())) return false;
            }
            return true;
        };
    }

    private record Glyph(int codePoint, class_2583 style) {
    }
}
