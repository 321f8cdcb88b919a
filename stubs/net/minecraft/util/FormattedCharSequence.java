// Stand-in for Minecraft's client text line: one line of text as the font split it, with its
// boldness.
package net.minecraft.util;

public record FormattedCharSequence(String text, boolean bold) {
}
