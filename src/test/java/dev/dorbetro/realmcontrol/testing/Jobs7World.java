package dev.dorbetro.realmcontrol.testing;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticScreen;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticControl;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticTextField;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork.ProjectRequestPacket;
import dev.dorbetro.realmcontrol.structure.project.ProjectStore;
import dev.dorbetro.realmcontrol.structure.project.ScanService;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;
import dev.dorbetro.realmcontrol.structure.project.Tile;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The small project the editing-job tests share: an 8×4×8 region at the origin of the overworld,
 * grass at its bottom layer, a plank wall, a chest holding items, a zombie spawner, a pig and a
 * cow, marked with the player's selection and scanned through CREATE as the new-project page does.
 */
public final class Jobs7World {
    /** The project's id. */
    public static final String ID = "realmcontrol:jobs7";
    /** The chest, in project coordinates (the region starts at 0, 64, 0). */
    public static final BlockPos CHEST = new BlockPos(2, 1, 2);
    /** The spawner, in project coordinates. */
    public static final BlockPos SPAWNER = new BlockPos(5, 1, 5);
    /** A plank, in project coordinates. */
    public static final BlockPos PLANK = new BlockPos(6, 1, 1);

    private Jobs7World() {
    }

    /** Builds the region, selects it and scans it; returns the project. */
    public static StructureProject scan(Game game) {
        ServerLevel level = game.host().server().overworld();
        // Planks at y 65 and 66 are PLANK and the block above it in project coordinates, the
        // region starting at y 64.
        for (int y = 65; y <= 66; y++) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(new BlockPos(6, y, 1), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        }
        // World 2, 65, 2 is CHEST at 2, 1, 2 in project coordinates.
        place(game, new BlockPos(2, 65, 2), Blocks.CHEST, "{Items:[{Slot:0b,id:\"minecraft:diamond\",count:3},"
                + "{Slot:4b,id:\"minecraft:bread\",count:5}]}");
        place(game, new BlockPos(5, 65, 5), Blocks.SPAWNER, "{SpawnData:{entity:{id:\"minecraft:zombie\"}},Delay:20s}");
        spawn(level, EntityType.PIG, 3.5, 65, 5.5);
        spawn(level, EntityType.COW, 5.5, 65, 2.5);
        // Corners 0, 64, 0 and 7, 67, 7 are inclusive: 8 × 4 × 8 blocks.
        select(SelectionStore.Action.SET_A, new BlockPos(0, 64, 0));
        select(SelectionStore.Action.SET_B, new BlockPos(7, 67, 7));
        // The server applies the two selection actions on this tick, before CREATE reads the
        // selection.
        game.host().tick();
        StructureEditorNetwork.request(ProjectRequestPacket.Kind.CREATE, ID, "Jobs Seven");
        // Up to 4000 ticks; the two ticks after let the end-of-tick work finish before the project
        // is loaded.
        game.until(() -> ProjectStore.exists(ID) && !ScanService.busy(ID), 4000);
        game.host().tick(2);
        return ProjectStore.load(ID);
    }

    /** Sends a selection action as the controller does; the server applies it on the next tick. */
    public static void select(SelectionStore.Action action, @Nullable BlockPos pos) {
        StructureEditorNetwork.selectionAction(action, pos, 0, 0);
    }

    /** The text the page on screen draws. */
    public static List<String> texts() {
        return KineticScreen.render().texts();
    }

    /** Types the text into the selector page on screen (item, entity or NBT) and clicks its Done. */
    public static void pick(String text) {
        // The text field is found by the page point 10, 42 it covers.
        Game.retype(control(KineticTextField.class, 10, 42), text);
        Game.click(Game.button("gui.kineticcore.done"));
    }

    /** Opens the dropdown whose top left corner is at x, y and picks its option at index. */
    public static void choose(int x, int y, int index) {
        KineticScreen.click(x + 2, y + 2);
        // Options are 20 pixels apart below the dropdown: index 0 is clicked at y + 30, index 2 at
        // y + 70.
        KineticScreen.click(x + 2, y + 20 * (index + 1) + 10);
    }

    /** The shown control of a type that covers the point x, y of the page on screen. */
    public static <T extends KineticControl> T control(Class<T> type, int x, int y) {
        return Game.all(type).stream().filter(c -> c.controlVisible() && c.contains(x, y)).findFirst()
                .orElseThrow(() -> new AssertionError("No " + type.getSimpleName() + " at " + x + "," + y));
    }

    /** The draft's tile holding every block of the project (it fits one tile). */
    public static Tile tile() {
        try {
            // Tile 0, 0 holds the whole 8 × 8 footprint.
            return ProjectStore.readTile(ID, 0, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Places a block with block-entity data (SNBT) in the overworld, at a world position. */
    public static void place(Game game, BlockPos pos, Block block, String snbt) {
        ServerLevel level = game.host().server().overworld();
        level.setBlock(pos, block.defaultBlockState(), 3);
        try {
            // The block must have a block entity, or getBlockEntity gives null; any parse or load
            // failure becomes IllegalStateException.
            level.getBlockEntity(pos).loadWithComponents(TagParser.parseCompoundFully(snbt), level.registryAccess());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void spawn(ServerLevel level, EntityType<?> type, double x, double y, double z) {
        Entity entity = type.create(level);
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
    }
}
