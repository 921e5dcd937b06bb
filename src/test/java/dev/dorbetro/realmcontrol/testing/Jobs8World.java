package dev.dorbetro.realmcontrol.testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticDropdown;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket.Kind;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;

/** Small scanned projects for the publishing, test placement and generation jobs, and file readers. */
public final class Jobs8World {
    private Jobs8World() {
    }

    /**
     * Builds a sparse house with its lowest corner at {@code at}: a sizeX x sizeZ stone floor, a chest of three
     * diamonds at +1,+1,+1, a spawner at +2,+1,+1, a glass block at the top corner, a leashed pig at +1.5,+1,+2.5
     * and a cow at +3.5,+1,+3.5.
     */
    public static void house(Game game, BlockPos at, int sizeX, int sizeY, int sizeZ) {
        ServerLevel level = game.host().server().overworld();
        for (int x = 0; x < sizeX; x++) {
            for (int z = 0; z < sizeZ; z++) {
                // The floor lies at offset 0 only; the house is otherwise hollow.
                level.setBlock(at.offset(x, 0, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // The glass at the far top corner makes the building's extent sizeX × sizeY × sizeZ: sizeY
        // 5 puts it four above the floor.
        level.setBlock(at.offset(sizeX - 1, sizeY - 1, sizeZ - 1), Blocks.GLASS.defaultBlockState(), 3);
        level.setBlock(at.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 3);
        level.getBlockEntity(at.offset(1, 1, 1)).loadWithComponents(
                nbt("{Items:[{Slot:0b,id:\"minecraft:diamond\",count:3}]}"), level.registryAccess());
        level.setBlock(at.offset(2, 1, 1), Blocks.SPAWNER.defaultBlockState(), 3);
        level.getBlockEntity(at.offset(2, 1, 1)).loadWithComponents(
                nbt("{SpawnData:{entity:{id:\"minecraft:zombie\"}}}"), level.registryAccess());
        Entity pig = EntityType.PIG.create(level);
        // setPos comes after load so the loaded tag cannot move the pig.
        pig.load(nbt("{Leash:{UUID:[I;1,2,3,4]}}"));
        pig.setPos(at.getX() + 1.5, at.getY() + 1, at.getZ() + 2.5);
        level.addFreshEntity(pig);
        Entity cow = EntityType.COW.create(level);
        cow.setPos(at.getX() + 3.5, at.getY() + 1, at.getZ() + 3.5);
        level.addFreshEntity(cow);
    }

    /** Marks the corners as the controller does, sends CREATE as the new-project page does, and waits for the scan. */
    public static StructureProject scan(Game game, String id, BlockPos a, BlockPos b) {
        StructureEditorNetwork.selectionAction(SelectionStore.Action.SET_A, a, 0, 0);
        // The corners are applied on the server's next tick, before CREATE.
        StructureEditorNetwork.selectionAction(SelectionStore.Action.SET_B, b, 0, 0);
        game.host().tick();
        StructureEditorNetwork.request(Kind.CREATE, id, id);
        // Up to 2000 ticks; the scan must have ended as well as written the project.
        game.until(() -> ProjectStore.load(id) != null && !ScanService.busy(id), 2000);
        game.host().tick(2);
        return ProjectStore.load(id);
    }

    /**
     * Gives the player the controller with the chat command and puts it in the client player's hand too,
     * as the game's inventory sync does.
     */
    public static void wand(Game game) {
        game.command("/kt structure wand");
        // Slot 0 is copied to the client player by hand, there being no inventory sync in the
        // test.
        KineticClientRuntime.localPlayer().getInventory().setItem(0, game.host().player().getInventory().getItem(0));
    }

    /** Opens the structure editor with the chat command. */
    public static void openEditor(Game game) {
        game.command("/kt structure");
        game.host().tick(2);
    }

    /**
     * Ticks without pausing until the first toast shows, and returns what the page on screen showed
     * while the project's row had a task running: each tick lands between two reports of a worker thread.
     */
    public static List<String> watchRow(Game game, String id) {
        List<String> shown = new ArrayList<>();
        // No sleeps, so a worker thread reports between ticks; at most 200000 ticks, and texts are
        // gathered only while the row has a task.
        for (int i = 0; i < 200_000 && game.toasts().isEmpty(); i++) {
            game.host().tick();
            if (EditorClient.task(id) != null) {
                shown.addAll(KineticScreen.render().texts());
            }
        }
        return shown;
    }

    /**
     * The server handles what the client sent, the client draws a frame, then the tick goes on: the
     * frame a player sees before the server's end-of-tick work (scans, placements) runs.
     */
    public static List<String> frame(Game game) {
        // Runs one server tick with an empty callback, then one client tick, then draws.
        game.host().server().tick(() -> { });
        KineticClientRuntime.tick();
        return KineticScreen.render().texts();
    }

    /** Opens a dropdown and clicks the option with that value. */
    public static void pick(KineticDropdown dropdown, String value) {
        Game.click(dropdown);
        // A value not in the list gives -1, and the click then lands on the dropdown itself.
        int row = dropdown.options().stream().map(KineticDropdown.Option::value).toList().indexOf(value);
        // Option rows lie below the closed box, one HEIGHT each: option 0 at y + HEIGHT + 2.
        KineticScreen.click(dropdown.x() + 2, dropdown.y() + (row + 1) * KineticDropdown.HEIGHT + 2);
    }

    /** The block entry of a structure template at a position. */
    public static CompoundTag blockAt(CompoundTag template, int x, int y, int z) {
        // Matched against the text of the pos list tag, written here as [x,y,z]; null when no
        // block is there.
        String pos = "[" + x + "," + y + "," + z + "]";
        return template.getListOrEmpty("blocks").stream().map(CompoundTag.class::cast)
                .filter(block -> block.get("pos").toString().equals(pos)).findFirst().orElse(null);
    }

    /** Reads a gzip NBT file. */
    public static CompoundTag readNbt(Path file) {
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a JSON object file. */
    public static JsonObject readJson(Path file) {
        try {
            return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Parses SNBT. */
    public static CompoundTag nbt(String text) {
        try {
            return TagParser.parseCompoundFully(text);
        } catch (Exception e) {
            // The failing text is the message.
            throw new IllegalArgumentException(text, e);
        }
    }
}
