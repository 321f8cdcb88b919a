// Stand-in for Minecraft's client narration output; the stand-in does not narrate.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
