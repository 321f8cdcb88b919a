// Stand-in for Minecraft's text style; only boldness matters to the stand-in's font.
package net.minecraft.network.chat;

public record Style(boolean isBold) {
    public static final Style EMPTY = new Style(false);

    public Style withBold(boolean bold) {
        return new Style(bold);
    }
}
