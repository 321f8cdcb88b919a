// Stand-in for Minecraft's registry lookup; the mod only passes it through and the stand-in's
// storage passes null.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
