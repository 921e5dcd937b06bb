// Stand-in for the game's item component type: the members this project calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** A kind of data an item stack can carry, with the codec that saves it. */
public final class DataComponentType<T> {
    private final Codec<T> codec;

    public DataComponentType(Codec<T> codec) {
        this.codec = codec;
    }

    /** The codec of the component's value. */
    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
