// Stand-in for the game's data fixer: upgrades old item stacks to components in their plainest form.
package net.minecraft.util.datafix;

import com.mojang.serialization.Dynamic;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.datafix.fixes.References;

/** Upgrades saved data written by older versions. */
public final class DataFixers {
    private static final DataFixer FIXER = new DataFixer();

    private DataFixers() {
    }

    /** The fixer. */
    public static DataFixer getDataFixer() {
        return FIXER;
    }

    /**
     * Upgrades data between versions. An item stack {@code {id, Count, tag}} becomes
     * {@code {id, count, components}}: the keys of its tag that no component owns go to
     * {@code minecraft:custom_data}, as the game does.
     */
    public static final class DataFixer {
        @SuppressWarnings("unchecked")
        public <T> Dynamic<T> update(String type, Dynamic<T> input, int fromVersion, int toVersion) {
            if (!References.ITEM_STACK.equals(type) || fromVersion >= toVersion) {
                return input;
            }
            Tag value = input.getOps().convertTo(NbtOps.INSTANCE, input.getValue());
            if (!(value instanceof CompoundTag old)) {
                return input;
            }
            CompoundTag fixed = new CompoundTag();
            if (old.get("id") != null) {
                fixed.put("id", old.get("id").copy());
            }
            fixed.putInt("count", old.get("Count") instanceof NumericTag count ? count.intValue() : 1);
            // Here the whole old tag becomes custom_data; the game first moves keys like Damage
            // and display into their own components.
            if (old.get("tag") instanceof CompoundTag tag && !tag.isEmpty()) {
                CompoundTag components = new CompoundTag();
                components.put("minecraft:custom_data", tag.copy());
                fixed.put("components", components);
            }
            return new Dynamic<>(input.getOps(), NbtOps.INSTANCE.convertTo(input.getOps(), fixed));
        }
    }
}
