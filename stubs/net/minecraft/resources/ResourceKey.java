// Stand-in for Minecraft's resource key: an entry's location within a registry.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
}
