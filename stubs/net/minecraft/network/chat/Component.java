// Stand-in for Minecraft's chat component: text that is literal or a translation key with arguments.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /** The plain text, translations resolved through the language files. */
    String getString();

    Style getStyle();

    MutableComponent copy();
}
