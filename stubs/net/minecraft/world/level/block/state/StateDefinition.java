// Stand-in for Minecraft's state definition: the properties a block's states carry.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class StateDefinition<O, S> {
    private final S any;

    StateDefinition(S any) {
        this.any = any;
    }

    /** The state with every property at its first value. */
    public S any() {
        return any;
    }

    public static final class Builder<O, S> {
        final List<EnumProperty<?>> properties = new ArrayList<>();

        public Builder<O, S> add(EnumProperty<?>... added) {
            for (EnumProperty<?> property : added) {
                if (properties.contains(property)) throw new IllegalArgumentException("Duplicate property " + property);
                properties.add(property);
            }
            return this;
        }
    }
}
