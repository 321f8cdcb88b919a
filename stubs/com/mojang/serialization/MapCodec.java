// Stand-in for DataFixerUpper's MapCodec: the mod only names the type of its block codec; nothing in
// the stand-in serializes blocks.
package com.mojang.serialization;

public final class MapCodec<A> {
}
