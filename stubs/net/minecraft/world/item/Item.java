// Stand-in for Minecraft's item; its name is the translated description id item.NAMESPACE.PATH.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;

public class Item {
    public Item(Properties properties) {
    }

    public String getDescriptionId() {
        var name = Registry.of(Registries.ITEM).getKey(this);
        return "item." + name.namespace() + "." + name.getPath();
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /** The stand-in has no stack sizes, durability or rarity, so the settings change nothing. */
    public static class Properties {
    }
}
