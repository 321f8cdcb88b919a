// Stand-in for Minecraft's registries: one table of named entries per registry key, filled when
// NeoForge's RegisterEvent for that registry fires.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> of(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.computeIfAbsent(key, ignored -> new Registry<>());
    }

    public void register(ResourceLocation name, T value) {
        if (entries.putIfAbsent(name, value) != null) throw new IllegalStateException("Duplicate registration " + name);
    }

    public Map<ResourceLocation, T> entries() {
        return entries;
    }

    /** The entry's name, or null when it is not registered. */
    public ResourceLocation getKey(T value) {
        for (var entry : entries.entrySet()) if (entry.getValue() == value) return entry.getKey();
        return null;
    }
}
