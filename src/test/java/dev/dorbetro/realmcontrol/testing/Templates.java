/*
 * Builds a structure template as an NBT compound and writes it gzip-compressed into the world's
 * test data pack. The compound holds a size list, a palette whose entries carry only a block Name,
 * and a blocks list of positions with palette indexes. Missing directories are created first, and
 * any IOException is rethrown unchecked.
 */
package dev.dorbetro.realmcontrol.testing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;

/** Writes structure template files into a world's data pack, as the game reads them. */
public final class Templates {
    private Templates() {
    }

    /** Writes {@code <world>/datapacks/test/data/<ns>/structure/<path>.nbt}; each block is {x, y, z, palette index}. */
    public static void write(Path world, Identifier id, int[] size, List<String> palette, List<int[]> blocks) {
        CompoundTag tag = new CompoundTag();
        tag.put("size", ints(size));
        ListTag states = new ListTag();
        for (String name : palette) {
            CompoundTag state = new CompoundTag();
            state.putString("Name", name);
            states.add(state);
        }
        tag.put("palette", states);
        ListTag list = new ListTag();
        for (int[] block : blocks) {
            CompoundTag entry = new CompoundTag();
            entry.put("pos", ints(block[0], block[1], block[2]));
            // block[3] must index into palette; nothing here checks it.
            entry.putInt("state", block[3]);
            list.add(entry);
        }
        tag.put("blocks", list);
        Path file = world.resolve("datapacks/test/data").resolve(id.getNamespace()).resolve("structure")
                .resolve(id.getPath() + ".nbt");
        try {
            // Creating the parent folders lets the first write succeed in a fresh world folder.
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns ints into a ListTag of IntTags, used for size and pos, so {0, 1, 0} becomes [0,1,0].
     */
    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) {
            list.add(IntTag.valueOf(value));
        }
        return list;
    }
}
