// Stand-in for DataFixerUpper's MapCodec: the mod only names the type of its block codec; nothing in
// the stand-in serializes blocks, so the codec keeps just the constructor it was made from.
package com.mojang.serialization;

import java.util.function.Function;

public final class MapCodec<A> {
    private final Function<?, A> constructor;

    public MapCodec(Function<?, A> constructor) {
        this.constructor = constructor;
    }

    public Function<?, A> constructor() {
        return constructor;
    }
}
