/*
 * Client page for choosing the minimum corner at which a structure project is generated, then
 * previewing that placement or requesting it from the server. Three integer fields hold X, Y and
 * Z. Buttons fill them from the aimed block, from selection corner `a`, or from the draft's
 * recorded origin. Preview and confirm both read the fields through `coordinates()`, then check
 * `sameWorld()` against the level captured at construction. Confirm opens a dialog showing the
 * inclusive bounds; accepting it sends the request through `StructureEditorNetwork` and navigates
 * back.
 */
package dev.dorbetro.realmcontrol.structure.client.gui;

import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.client.gui.ui.NumberType;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticButton;
import dev.dorbetro.kineticcore.api.client.gui.widget.KineticNumberField;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.EditorClient;
import dev.dorbetro.realmcontrol.structure.client.PlacementProjection;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class GenerateStructurePage extends KineticPage {
    private final StructureProject draft;
    /**
     * Level of the local player when the page was opened, or null if there was none. `sameWorld`
     * compares it by identity, so any different level object blocks preview and generation.
     */
    @Nullable
    private final Level world;
    /**
     * One field per axis: 0 is X, 1 is Y, 2 is Z. The array outlives each `build` call, so
     * rebuilding the page can carry typed values over.
     */
    private final KineticNumberField[] fields = new KineticNumberField[3];
    /**
     * When non-null, this seeds the fields on first build instead of `target()`.
     */
    @Nullable
    private final BlockPos initialAnchor;

    public GenerateStructurePage(StructureProject draft) {
        this(draft, null);
    }

    public GenerateStructurePage(StructureProject draft, @Nullable BlockPos initialAnchor) {
        super(KineticI18n.translatable("gui.realmcontrol.structure.generate"));
        this.useCanvas(640, 360, 4);
        this.draft = draft;
        LocalPlayer player = KineticClientRuntime.localPlayer();
        this.world = player == null ? null : player.level();
        this.initialAnchor = initialAnchor;
    }

    // Position next to the face of the block the player is looking at, or the player's own position.
    private static BlockPos target() {
        LocalPlayer player = KineticClientRuntime.localPlayer();
        if (player == null) return BlockPos.ZERO;
        // Ray of 512 blocks at partial tick 1.0, ignoring fluids.
        HitResult hit = player.pick(512.0, 1.0f, false);
        // Looking at the top face of the block at (10, 64, 10) gives (10, 65, 10). A miss or
        // entity hit falls back to the player's block position.
        return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                ? block.getBlockPos().relative(block.getDirection()) : player.blockPosition();
    }

    @Override
    protected void build(KineticUi ui) {
        ui().button(4, 4, 44).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back")).onClick(this::navigateBack).build();
        // Evaluated on every build, but only used for axes whose field has no parsable earlier
        // value.
        BlockPos start = initialAnchor != null ? initialAnchor : target();
        int[] coords = {start.getX(), start.getY(), start.getZ()};
        for (int axis = 0; axis < 3; axis++) {
            // Read before the field is replaced, so a rebuild keeps user input. It is null on
            // first build or when the text does not parse.
            Integer previous = fields[axis] == null ? null : fields[axis].getIntValue();
            // Fields sit at x = 18, 118 and 218 to line up with the X/Y/Z labels drawn in
            // `renderForeground`. Values are clamped to ±30,000,000.
            fields[axis] = ui().numberField(18 + axis * 100, 66, 88, NumberType.INT)
                    .allowNegative(true).range(-30_000_000, 30_000_000)
                    .value(previous == null ? coords[axis] : previous).build();
        }
        ui().button(18, 94, 92).text(KineticI18n.translatable("gui.realmcontrol.structure.generate.aim")).onClick(() -> fill(target())).build();
        // Captured once per build; both the enabled state and the click handler use this snapshot.
        BlockPos corner = EditorClient.selection().a;
        KineticButton cornerButton = ui().button(114, 94, 92)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.generate.corner"))
                .onClick(() -> { if (corner != null) fill(corner); }).build();
        cornerButton.setEnabled(corner != null);
        LocalPlayer local = KineticClientRuntime.localPlayer();
        // The source button works only when the origin was recorded in the current world with no
        // source variant (negative `sourceVariant`). The player's dimension identifier must also
        // equal `draft.dimension`.
        boolean hasOrigin = draft.originInCurrentWorld && draft.sourceVariant < 0
                && local != null && local.level().dimension().identifier().toString().equals(draft.dimension);
        ui().button(210, 94, 98)
                .text(KineticI18n.translatable("gui.realmcontrol.structure.generate.source"))
                .onClick(() -> fill(new BlockPos(draft.origin[0], draft.origin[1], draft.origin[2]))).build()
                .setEnabled(hasOrigin);
        ui().button(18, 134, 138).text(KineticI18n.translatable("gui.realmcontrol.structure.generate.preview"))
                .onClick(() -> { BlockPos min = coordinates(); if (min != null && sameWorld()) PlacementProjection.start(draft, min); }).build();
        ui().button(160, 134, 138).text(KineticI18n.translatable("gui.realmcontrol.structure.generate.at_coords"))
                .onClick(this::confirm).build();
    }

    /**
     * Requires `build` to have run, otherwise the fields are still null.
     */
    private void fill(BlockPos pos) {
        fields[0].setIntValue(pos.getX());
        fields[1].setIntValue(pos.getY());
        fields[2].setIntValue(pos.getZ());
    }

    @Nullable
    private BlockPos coordinates() {
        int[] xyz = new int[3];
        for (int axis = 0; axis < fields.length; axis++) {
            Integer number = fields[axis].getIntValue();
            // Stops at the first unreadable axis, so only that field flashes and later axes are
            // not checked.
            if (number == null) {
                fields[axis].flashValidationError();
                return null;
            }
            xyz[axis] = number;
        }
        return new BlockPos(xyz[0], xyz[1], xyz[2]);
    }

    private void confirm() {
        BlockPos min = coordinates();
        if (min == null || !sameWorld()) return;
        int x = min.getX(), y = min.getY(), z = min.getZ();
        // Upper bounds are inclusive and computed as long to avoid int overflow. A minimum of
        // (100, 64, -5) with size (8, 4, 8) shows a maximum of (107, 67, 2).
        openDialog(title(), KineticI18n.translatable("gui.realmcontrol.structure.generate.confirm",
                draft.name, x, y, z, (long) x + draft.size[0] - 1, (long) y + draft.size[1] - 1, (long) z + draft.size[2] - 1),
                title(), KineticI18n.translatable("gui.realmcontrol.worldgen.config.back"), () -> {
                    // Checked again because the dialog can stay open while the player changes
                    // world. Passing it also guarantees `world` is non-null below.
                    if (!sameWorld()) return;
                    StructureEditorNetwork.generateAtCoordinates(
                            draft.id, min, world.dimension().identifier().toString(), draft.projectionStamp);
                    navigateBack();
                }, () -> {});
    }

    private boolean sameWorld() {
        LocalPlayer player = KineticClientRuntime.localPlayer();
        if (player == null || world != player.level()) {
            KineticClientRuntime.displayClientMessage(KineticI18n.translatable("gui.realmcontrol.structure.projection.changed_world"), true);
            return false;
        }
        return true;
    }

    @Override
    protected void renderBackground(KineticGraphics g, int mx, int my, float pt) {
        KineticTheme.panel(g, 0, 0, width(), height());
        KineticTheme.separator(g, 4, 24, width() - 8);
    }

    @Override
    protected void renderForeground(KineticGraphics g, int mx, int my, float pt) {
        // The title width leaves 104 pixels of margin, clearing the back button at the left.
        g.scrollingTextCentered(title(), width() / 2, 8, width() - 104, 0xFFFFAA00, false);
        g.scrollingText(KineticI18n.translatable("gui.realmcontrol.structure.generate.bounds",
                draft.name, draft.size[0], draft.size[1], draft.size[2]), 18, 34, width() - 36, 0xFFFFFFFF, false);
        // Single-letter axis labels drawn at y 53, just above the fields at y 66.
        for (int i = 0; i < 3; i++) g.scrollingText(Component.literal("XYZ".substring(i, i + 1)), 18 + 100 * i, 53, 88, 0xFFBBBBBB, false);
        g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.generate.help"), 18, 164, width() - 36, 0xFFBBBBBB);
    }
}
