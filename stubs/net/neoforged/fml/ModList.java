// Stand-in for NeoForge's list of loaded mods: the mod itself and the companion mods the console
// host was started with.
package net.neoforged.fml;

import java.util.Collection;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private Set<String> loaded = Set.of();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String id) {
        return loaded.contains(id);
    }

    public void setLoaded(Collection<String> ids) {
        loaded = Set.copyOf(ids);
    }
}
