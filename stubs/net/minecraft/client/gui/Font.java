// Stand-in for Minecraft's client font: every character is 6 pixels wide, 7 when bold; split wraps
// at word boundaries.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(Component text) {
        return width(text.getString(), text.getStyle().isBold());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text(), text.bold());
    }

    static int width(String text, boolean bold) {
        return text.codePointCount(0, text.length()) * (bold ? 7 : 6);
    }

    /**
     * Lines no wider than maxWidth, broken at spaces and at line breaks; a word wider than maxWidth
     * is broken where it fills the line. Empty text gives no lines.
     */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        boolean bold = text.getStyle().isBold();
        List<FormattedCharSequence> lines = new ArrayList<>();
        String source = text.getString();
        if (source.isEmpty()) return lines;
        for (String paragraph : source.split("\n", -1)) {
            String line = null;
            for (String word : paragraph.split(" ", -1)) {
                String joined = line == null ? word : line + " " + word;
                if (width(joined, bold) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (line != null) lines.add(new FormattedCharSequence(line, bold));
                while (width(word, bold) > maxWidth && word.codePointCount(0, word.length()) > 1) {
                    int fits = Math.max(1, maxWidth / (bold ? 7 : 6));
                    int end = word.offsetByCodePoints(0, fits);
                    lines.add(new FormattedCharSequence(word.substring(0, end), bold));
                    word = word.substring(end);
                }
                line = word;
            }
            lines.add(new FormattedCharSequence(line, bold));
        }
        return lines;
    }
}
