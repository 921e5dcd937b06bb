package dev.dorbetro.realmcontrol.structure.publish;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Streams a gzip structure template to a file without holding its blocks in memory: size and
 * palette (as TestPlacement writes its entries) first, then exactly the announced number of blocks, then the announced entities, then
 * the data version. A count that does not match what was announced throws.
 */
public final class TemplateWriter implements AutoCloseable {
    private final Path file;
    private final DataOutputStream out;
    private final int blocks;
    private int written;
    private int entities = -1;
    private int entitiesWritten;

    public TemplateWriter(Path file, int sizeX, int sizeY, int sizeZ, List<String> palette, int blocks)
            throws IOException {
        this.file = file;
        this.blocks = blocks;
        Files.createDirectories(file.getParent());
        // close() closes the whole chain, which writes the gzip trailer.
        this.out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))));
        // The root is an unnamed compound: its type byte, then an empty name.
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        // Every list header carries its element type and count up front. That is why blocks and
        // entities must be counted before they are written.
        listHeader("size", Tag.TAG_INT, 3);
        out.writeInt(sizeX);
        out.writeInt(sizeY);
        out.writeInt(sizeZ);
        listHeader("palette", Tag.TAG_COMPOUND, palette.size());
        for (String state : palette) {
            TestPlacement.paletteEntry(state).write(out);
        }
        // The constructor ends inside the open blocks list; block() writes its elements.
        listHeader("blocks", Tag.TAG_COMPOUND, blocks);
    }

    /** Writes the next block: its position, palette index and block entity data, if any. */
    public void block(int x, int y, int z, int state, @Nullable CompoundTag nbt) throws IOException {
        // Once startEntities has run, entities is at least 0 and the blocks list is closed.
        if (entities >= 0 || written >= blocks) throw new IOException("More blocks than announced in " + file);
        written++;
        listHeader("pos", Tag.TAG_INT, 3);
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(z);
        // List elements have no type byte or name of their own: each block is its fields ended by
        // TAG_END.
        out.writeByte(Tag.TAG_INT);
        out.writeUTF("state");
        out.writeInt(state);
        if (nbt != null) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("nbt");
            nbt.write(out);
        }
        out.writeByte(Tag.TAG_END);
    }

    /** Ends the blocks and announces the number of entities. */
    public void startEntities(int count) throws IOException {
        // A second call, or a block count short of the announced one, is refused because the list
        // header already states the count.
        if (entities >= 0 || written != blocks) {
            throw new IOException("Wrote " + written + " of " + blocks + " blocks in " + file);
        }
        entities = count;
        listHeader("entities", Tag.TAG_COMPOUND, count);
    }

    /** Writes the next entity at its position in the template, with its data. */
    public void entity(double x, double y, double z, CompoundTag nbt) throws IOException {
        if (entities < 0 || entitiesWritten >= entities) throw new IOException("More entities than announced in " + file);
        entitiesWritten++;
        listHeader("pos", Tag.TAG_DOUBLE, 3);
        out.writeDouble(x);
        out.writeDouble(y);
        out.writeDouble(z);
        listHeader("blockPos", Tag.TAG_INT, 3);
        // Floor, not an int cast: x -0.5 gives block -1, where a cast gives 0.
        out.writeInt((int) Math.floor(x));
        out.writeInt((int) Math.floor(y));
        out.writeInt((int) Math.floor(z));
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("nbt");
        nbt.write(out);
        out.writeByte(Tag.TAG_END);
    }

    /** Ends the entities and writes the data version. */
    public void finish(int dataVersion) throws IOException {
        // Also throws when startEntities never ran, since no entities list was written.
        if (entities < 0 || entitiesWritten != entities) {
            throw new IOException("Wrote " + entitiesWritten + " of " + Math.max(0, entities) + " entities in " + file);
        }
        // The last TAG_END closes the root compound.
        out.writeByte(Tag.TAG_INT);
        out.writeUTF("DataVersion");
        out.writeInt(dataVersion);
        out.writeByte(Tag.TAG_END);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    private void listHeader(String name, byte type, int size) throws IOException {
        out.writeByte(Tag.TAG_LIST);
        out.writeUTF(name);
        out.writeByte(type);
        out.writeInt(size);
    }
}
