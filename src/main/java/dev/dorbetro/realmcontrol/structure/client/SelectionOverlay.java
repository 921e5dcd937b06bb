package dev.dorbetro.realmcontrol.structure.client;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.render.KineticWorldRender;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.selection.Selection;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.Vec2;

/**
 * World visualization for selection/cutout state: translucent boxes, outlines, the
 * moving-target box, screen-space dimension labels and a themed HUD panel that wraps its
 * status pieces onto extra rows at small window sizes.
 *
 * <p>The palette encodes meaning: {@value REGION} is a valid region, {@value PROBLEM}
 * flags a region with a problem, {@value CUTOUT} cutouts, {@value ACTIVE} the highlighted
 * box side, {@value CORNER} the region corners and {@value TARGET} the live aim target.
 */
final class SelectionOverlay {
    /** Latest frame's projection, captured during world rendering for the screen-space labels. */
    @Nullable
    private static KineticWorldRender.WorldProjection frame;

    /** Region fill (valid). */
    private static final int REGION = 0x4D9BFF;        // blue
    /** Region with a problem (shared with HUD problem rows). */
    private static final int PROBLEM = 0xFF5555;       // red
    /** Cutout fill. */
    private static final int CUTOUT = 0xFF5555;        // red
    /** Highlighted box side face tint. */
    private static final int ACTIVE = 0xFFD24A;        // gold
    /** Corner marker fill. */
    private static final int CORNER = 0x55DD77;        // green
    /** Live aim-target fill. */
    private static final int TARGET = 0xFFFFFF;        // white

    private static final int LABEL_BACK = 0xD0141A22;
    private static final int LABEL_TEXT = 0xFFFFFFFF;
    private static final int MUTED_TEXT = 0xFF9AA4B2;

    /** Inflation so faces do not z-fight the geometry they overlay. */
    private static final double GROW = 0.01;

    private SelectionOverlay() {
    }

    /** Prospective box spanned from the anchoring corner to the aimed block, or null. */
    @Nullable
    static Selection.Box preview(Selection selection, ControllerClient.Mode mode,
                                 @Nullable BlockPos target, boolean shift) {
        if (target == null) {
            return null;
        }
        BlockPos anchor;
        if (mode == ControllerClient.Mode.CUTOUT) {
            // A cutout preview needs Shift, a pending first corner and room for another cutout.
            anchor = shift && selection.cutouts.size() < Selection.MAX_CUTOUTS ? selection.cutA : null;
        } else {
            // With Shift held, the preview spans from corner A; otherwise it spans from corner B.
            // With no such corner, there is no preview.
            anchor = shift ? selection.a : selection.b;
        }
        if (anchor == null) {
            return null;
        }
        Selection.Box box = Selection.Box.of(anchor, target);
        // A preview identical to the current region shows nothing new.
        return mode == ControllerClient.Mode.SELECT && box.equals(selection.region()) ? null : box;
    }

    /** Boxes, face tints and outlines for the current selection state. */
    static void world(KineticClientEvents.LevelRenderContext context, Selection selection,
                      ControllerClient.Mode mode, Direction facing,
                      @Nullable BlockPos target, boolean shift) {
        Selection.Box region = selection.region();
        Selection.Box preview = preview(selection, mode, target, shift);
        // The preview is red while cutting and blue while selecting. This matches the DANGER/MUTED
        // outline choice for the preview below.
        int cut = mode == ControllerClient.Mode.CUTOUT ? CUTOUT : REGION;
        // Captured every frame before drawing, so that labels() projects with the latest camera.
        // Until the first capture, labels() draws nothing.
        frame = KineticWorldRender.captureProjection(context);
        // try-with-resources closes the translucent batch before the line batch opens, so each
        // batch is flushed on its own.
        try (KineticWorldRender.GlowBatch faces = KineticWorldRender.beginTintBatch(context)) {
            if (region != null) {
                AABB box = aabb(region).inflate(GROW);
                int tint = Selection.problem(region) == null ? REGION : PROBLEM;
                fill(faces, box, tint, 24);
                if (mode == ControllerClient.Mode.SELECT) {
                    // Highlight the side the player is facing.
                    face(faces, box, facing, ACTIVE, 80);
                }
            }
            for (int i = 0; i < selection.cutouts.size(); i++) {
                AABB cube = aabb(selection.cutouts.get(i)).inflate(GROW);
                fill(faces, cube, CUTOUT, 38);
                // Only the newest cutout gets the highlighted face.
                if (mode == ControllerClient.Mode.CUTOUT
                        && i == selection.cutouts.size() - 1) {
                    face(faces, cube, facing, ACTIVE, 80);
                }
            }
            if (preview != null) {
                fill(faces, aabb(preview).inflate(GROW), cut, 20);
            }
            if (selection.a != null) {
                // The corner markers inflate more than GROW, and the target inflates more again
                // (0.03). This keeps them outside any region face they coincide with.
                fill(faces, block(selection.a).inflate(0.02), CORNER, 88);
            }
            if (selection.b != null) {
                fill(faces, block(selection.b).inflate(0.02), CORNER, 88);
            }
            // First corner of a pending cutout stays visible while the second is being aimed.
            if (selection.cutA != null) {
                fill(faces, block(selection.cutA).inflate(0.02), CUTOUT, 88);
            }
            if (target != null) {
                fill(faces, block(target).inflate(0.03), TARGET, 52);
            }
        }
        try (KineticWorldRender.LineBatch lines = KineticWorldRender.beginLineBatch(context)) {
            if (region != null) {
                lines.boxThroughBlocks(aabb(region),
                    Selection.problem(region) == null ? KineticWorldRender.Indicator.INFO
                        : KineticWorldRender.Indicator.DANGER);
            }
            for (Selection.Box cube : selection.cutouts) {
                lines.boxThroughBlocks(aabb(cube), KineticWorldRender.Indicator.DANGER);
            }
            if (preview != null) {
                lines.boxThroughBlocks(aabb(preview),
                    mode == ControllerClient.Mode.CUTOUT ? KineticWorldRender.Indicator.DANGER
                        : KineticWorldRender.Indicator.MUTED);
            }
            if (selection.a != null) {
                lines.boxThroughBlocks(block(selection.a), KineticWorldRender.Indicator.SUCCESS);
            }
            if (selection.b != null) {
                lines.boxThroughBlocks(block(selection.b), KineticWorldRender.Indicator.SUCCESS);
            }
            if (selection.cutA != null) {
                lines.boxThroughBlocks(block(selection.cutA), KineticWorldRender.Indicator.DANGER);
            }
            if (target != null) {
                lines.box(block(target), KineticWorldRender.Indicator.WARNING);
            }
        }

    }

    /**
     * Corner A/B labels, per-axis dimensions, the newest cutout's size and the preview's
     * size. Positions are projected from the camera captured in {@link #world} and drawn
     * on the GUI layer.
     */
    private static void labels(KineticGraphics g, int screenWidth, int screenHeight,
                               Selection selection, ControllerClient.Mode mode,
                               @Nullable BlockPos target, @Nullable Selection.Box preview) {
        KineticWorldRender.WorldProjection camera = frame;
        if (camera == null) {
            return; // No frame captured yet.
        }
        Selection.Box region = selection.region();
        if (region != null) {
            sizeLabels(g, camera, screenWidth, screenHeight, aabb(region), region);
        }
        if (selection.a != null) {
            label(g, camera, screenWidth, screenHeight,
                Vec3.atCenterOf(selection.a).add(0, 0.9, 0), "A", 0xFF77DD77);
        }
        if (selection.b != null) {
            label(g, camera, screenWidth, screenHeight,
                Vec3.atCenterOf(selection.b).add(0, 0.9, 0), "B", 0xFF77DD77);
        }
        if (mode == ControllerClient.Mode.CUTOUT && !selection.cutouts.isEmpty()) {
            // Only the newest cutout gets a size label, matching its highlighted face in world().
            Selection.Box newest = selection.cutouts.get(selection.cutouts.size() - 1);
            AABB box = aabb(newest);
            label(g, camera, screenWidth, screenHeight,
                new Vec3(box.getCenter().x, box.maxY + 0.4, box.getCenter().z),
                newest.sizeX() + "\u00d7" + newest.sizeY() + "\u00d7" + newest.sizeZ(), 0xFFFF9C9C);
        }
        if (preview != null && target != null) {
            // A selection preview with a problem shows its dimensions in red.
            label(g, camera, screenWidth, screenHeight,
                Vec3.atCenterOf(target).add(0, 0.9, 0),
                preview.sizeX() + "\u00d7" + preview.sizeY() + "\u00d7" + preview.sizeZ(),
                Selection.problem(preview) != null && mode != ControllerClient.Mode.CUTOUT
                    ? 0xFFFF7777 : LABEL_TEXT);
        }
    }

    /**
     * X/Y/Z dimensions pinned to the edges that meet at the box corner nearest the
     * camera, each axis in its own color.
     */
    private static void sizeLabels(KineticGraphics g, KineticWorldRender.WorldProjection camera,
                                   int screenWidth, int screenHeight,
                                   AABB box, Selection.Box region) {
        Vec3 middle = box.getCenter();
        Vec3 eye = camera.cameraPosition();
        // Corner nearest the viewer; each label sits at the middle of the edge parallel to its axis.
        double x = eye.x < middle.x ? box.minX : box.maxX;
        double y = eye.y < middle.y ? box.minY : box.maxY;
        double z = eye.z < middle.z ? box.minZ : box.maxZ;
        label(g, camera, screenWidth, screenHeight, new Vec3(middle.x, y, z),
            "X " + region.sizeX(), 0xFFFF8A80);
        label(g, camera, screenWidth, screenHeight, new Vec3(x, middle.y, z),
            "Y " + region.sizeY(), 0xFF9BE28E);
        label(g, camera, screenWidth, screenHeight, new Vec3(x, y, middle.z),
            "Z " + region.sizeZ(), 0xFF8AB4FF);
    }

    /** One text plate at a projected world point; skipped when the point is off screen. */
    private static void label(KineticGraphics g, KineticWorldRender.WorldProjection camera,
                              int screenWidth, int screenHeight,
                              Vec3 at, String text, int argb) {
        Vec2 point = camera.project(at, screenWidth, screenHeight);
        // A point behind the camera projects to null. A point past any screen edge is skipped as
        // well, so labels never draw outside the window.
        if (point == null || point.x < 0 || point.y < 0
            || point.x > screenWidth || point.y > screenHeight) {
            return;
        }
        int width = g.textWidth(text) + 6;
        int height = 12;
        // The plate is centered on the projected point. Its width is the text plus 3px padding on
        // each side, and the text is drawn at left + 3.
        int left = Math.round(point.x) - width / 2;
        int top = Math.round(point.y) - height / 2;
        // These three fills give the plate clipped corners. The middle band spans the full height,
        // and the one-pixel side columns leave out the top and bottom rows.
        g.fill(left + 1, top, left + width - 1, top + height, LABEL_BACK);
        g.fill(left, top + 1, left + 1, top + height - 1, LABEL_BACK);
        g.fill(left + width - 1, top + 1, left + width, top + height - 1, LABEL_BACK);
        g.text(text, left + 3, top + 2, argb, false);
    }

    /** A tinted cube: all six faces of the box through the shared translucent batch. */
    private static void fill(KineticWorldRender.GlowBatch faces, AABB b,
                             int rgb, int alpha) {
        for (Direction direction : Direction.values()) {
            face(faces, b, direction, rgb, alpha);
        }
    }

    /**
     * Builds one face of the box as a quad through the batch. The alpha goes into the top byte of
     * the 0xRRGGBB color. Example: an alpha of 80 on ACTIVE gives 0x50FFD24A. The alpha must stay
     * within 0..255, or it spills past the sign bit.
     */
    private static void face(KineticWorldRender.GlowBatch faces, AABB b,
                             Direction direction, int rgb, int alpha) {
        int argb = (alpha << 24) | rgb;
        switch (direction) {
            case EAST -> faces.quad(new Vec3(b.maxX, b.minY, b.minZ), new Vec3(b.maxX, b.maxY, b.minZ),
                new Vec3(b.maxX, b.maxY, b.maxZ), new Vec3(b.maxX, b.minY, b.maxZ), argb);
            case WEST -> faces.quad(new Vec3(b.minX, b.minY, b.minZ), new Vec3(b.minX, b.maxY, b.minZ),
                new Vec3(b.minX, b.maxY, b.maxZ), new Vec3(b.minX, b.minY, b.maxZ), argb);
            case UP -> faces.quad(new Vec3(b.minX, b.maxY, b.minZ), new Vec3(b.maxX, b.maxY, b.minZ),
                new Vec3(b.maxX, b.maxY, b.maxZ), new Vec3(b.minX, b.maxY, b.maxZ), argb);
            case DOWN -> faces.quad(new Vec3(b.minX, b.minY, b.minZ), new Vec3(b.maxX, b.minY, b.minZ),
                new Vec3(b.maxX, b.minY, b.maxZ), new Vec3(b.minX, b.minY, b.maxZ), argb);
            case SOUTH -> faces.quad(new Vec3(b.minX, b.minY, b.maxZ), new Vec3(b.maxX, b.minY, b.maxZ),
                new Vec3(b.maxX, b.maxY, b.maxZ), new Vec3(b.minX, b.maxY, b.maxZ), argb);
            case NORTH -> faces.quad(new Vec3(b.minX, b.minY, b.minZ), new Vec3(b.maxX, b.minY, b.minZ),
                new Vec3(b.maxX, b.maxY, b.minZ), new Vec3(b.minX, b.maxY, b.minZ), argb);
        }
    }

    /**
     * Box bounds are inclusive block positions, so the far side takes +1 to cover the whole last
     * block. Example: min 0 and max 2 span 0..3, three blocks.
     */
    static AABB aabb(Selection.Box box) {
        return new AABB(box.min().getX(), box.min().getY(), box.min().getZ(),
            box.max().getX() + 1, box.max().getY() + 1, box.max().getZ() + 1);
    }

    static AABB block(BlockPos pos) {
        return new AABB(pos.getX(), pos.getY(), pos.getZ(),
            pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    /**
     * One fragment of the HUD status panel. Pieces wrap as whole units. A non-null
     * {@code tag} draws the piece as a {@link KineticTheme#tag tinted chip} instead of
     * plain text in {@code argb}.
     */
    private record Piece(Component text, int argb, @Nullable KineticTheme.Indicator tag) {
        /**
         * A plain-text piece with no tag.
         */
        Piece(Component text, int argb) {
            this(text, argb, null);
        }

        /**
         * A chip piece; its argb is unused and left at 0.
         */
        Piece(Component text, KineticTheme.Indicator tag) {
            this(text, 0, tag);
        }

        int width(KineticGraphics g) {
            return tag != null ? KineticTheme.tagWidth(g, text) : g.textWidth(text);
        }
    }

    /**
     * Draws the world labels and the themed status panel above the bottom of the screen.
     * The key-hint row, which names {@code editorKey}, shows only when {@code keysShown}
     * is set and the screen is at least 240 pixels tall.
     */
    static void hud(KineticGraphics g, int screenWidth, int screenHeight,
                    Selection selection, ControllerClient.Mode mode,
                    @Nullable BlockPos target, @Nullable Selection.Box preview,
                    Component editorKey, boolean keysShown) {
        labels(g, screenWidth, screenHeight, selection, mode, target, preview);
        Selection.Box region = selection.region();
        List<Piece> pieces = new ArrayList<>();
        boolean cutting = mode == ControllerClient.Mode.CUTOUT;
        pieces.add(new Piece(KineticI18n.translatable(
            "gui.realmcontrol.structure.mode." + (cutting ? "cutout" : "select")),
            cutting ? KineticTheme.Indicator.DANGER : KineticTheme.Indicator.INFO));
        if (region != null) {
            // A region with a problem reads red.
            String problem = Selection.problem(region);
            pieces.add(new Piece(KineticI18n.translatable(
                "gui.realmcontrol.structure.hud.region", region.sizeX(),
                region.sizeY(), region.sizeZ()),
                problem == null ? LABEL_TEXT : 0xFFFF7777));
            pieces.add(new Piece(KineticI18n.translatable(
                "gui.realmcontrol.structure.hud.blocks", region.volume()), 0xFFCCCCCC));
            // The size tier comes from the larger horizontal side only; height does not count. Up
            // to 64 is small, up to 256 is medium, and anything larger is mega.
            int footprint = Math.max(region.sizeX(), region.sizeZ());
            String tier = footprint <= 64 ? "small" : footprint <= 256 ? "medium" : "mega";
            pieces.add(new Piece(
                KineticI18n.translatable("gui.realmcontrol.structure.tier." + tier),
                KineticTheme.Indicator.MUTED));
            if (problem != null) {
                // The problem string serves as the translation key, with the footprint limit as its
                // argument.
                pieces.add(new Piece(KineticI18n.translatable(problem,
                    Selection.MAX_FOOTPRINT), 0xFFFF7777));
            }
        } else {
            // Without a region, the HUD asks for corner A until it is set, then for corner B.
            pieces.add(new Piece(KineticI18n.translatable(selection.a == null
                ? "gui.realmcontrol.structure.hud.set_a"
                : "gui.realmcontrol.structure.hud.set_b"), LABEL_TEXT));
        }
        if (!selection.cutouts.isEmpty()) {
            pieces.add(new Piece(KineticI18n.translatable(
                "gui.realmcontrol.structure.hud.cutouts", selection.cutouts.size()),
                0xFFFF9C9C));
        }
        if (preview != null) {
            pieces.add(new Piece(KineticI18n.translatable(
                "gui.realmcontrol.structure.hud.preview",
                preview.sizeX(), preview.sizeY(), preview.sizeZ()), 0xFFFFD24A));
        } else if (target != null) {
            pieces.add(new Piece(KineticI18n.translatable(
                "gui.realmcontrol.structure.hud.target",
                target.getX(), target.getY(), target.getZ()), MUTED_TEXT));
        }
        Component keys = KineticI18n.translatable(cutting
            ? "gui.realmcontrol.structure.hud.keys.cutout"
            : "gui.realmcontrol.structure.hud.keys.select", editorKey);

        // Wrap whole pieces into rows no wider than the screen minus a 16px margin.
        final int PAD = 5;
        final int gap = 6;
        final int rowHeight = 12;
        // The floor keeps contentLimit at least 1 on very narrow screens, so the wrap test never
        // compares against zero or a negative width. Example: a screen 300 wide gives limit 284
        // and contentLimit 274.
        int limit = Math.max(PAD * 2 + 1, screenWidth - 16);
        int contentLimit = limit - PAD * 2;

        List<List<Piece>> rows = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        List<Piece> row = new ArrayList<>();
        int rowWidth = 0;
        int statusWidth = 0;
        for (Piece piece : pieces) {
            // Clamp to the content width so an over-wide piece sits alone on its row and scrolls.
            int pieceWidth = Math.min(piece.width(g), contentLimit);
            // A piece opens a new row only when the current row already has something in it. So
            // the first piece of a row is always placed, even when it alone fills contentLimit.
            // Without the isEmpty check, an over-wide piece would push out an empty row.
            if (!row.isEmpty() && rowWidth + gap + pieceWidth > contentLimit) {
                rows.add(row);
                widths.add(rowWidth);
                statusWidth = Math.max(statusWidth, rowWidth);
                row = new ArrayList<>();
                rowWidth = 0;
            }
            rowWidth += (row.isEmpty() ? 0 : gap) + pieceWidth;
            row.add(piece);
        }
        // The last row is flushed after the loop. Pieces always holds the mode chip, so this row
        // is never empty.
        rows.add(row);
        widths.add(rowWidth);
        statusWidth = Math.max(statusWidth, rowWidth);

        // The key-hint row is left out on screens under 240 pixels tall, even when it is
        // requested.
        boolean showKeys = keysShown && screenHeight >= 240;
        // The key row is clamped like the status pieces, so an overlong hint cannot widen the
        // panel beyond limit.
        int keysWidth = showKeys ? Math.min(g.textWidth(keys), limit - PAD * 2) : 0;
        int innerWidth = Math.max(statusWidth, keysWidth);
        int panelWidth = Math.min(limit, innerWidth + PAD * 2);
        // The two PAD margins plus one rowHeight per row, with the key row added when shown. Two
        // pixels are taken off the bottom. Example: two rows and no keys give 10 + 24 - 2 = 32.
        int panelHeight = PAD * 2 + rows.size() * rowHeight
            + (showKeys ? rowHeight : 0) - 2;
        // The panel is centered horizontally. Its width is at most limit, which keeps at least 8px
        // free on each side.
        int left = (screenWidth - panelWidth) / 2;
        // Docked 76px above the bottom of the screen.
        int top = screenHeight - 76 - panelHeight;
        KineticTheme.surface(g, left, top, panelWidth, panelHeight, KineticTheme.Surface.PANEL);

        int y = top + PAD;
        for (int i = 0; i < rows.size(); i++) {
            // Each row is centered on the panel.
            int x = left + Math.max(PAD, (panelWidth - widths.get(i)) / 2);
            for (Piece piece : rows.get(i)) {
                // This test uses the unclamped width. A piece wider than the content area has been
                // clamped in layout to exactly contentLimit, so it takes its row alone and scrolls
                // within that width.
                if (piece.width(g) > contentLimit) {
                    // Too wide for the panel: scroll it as plain text instead of a chip.
                    g.scrollingText(piece.text(), x, y + 1,
                        contentLimit, piece.tag() == null ? piece.argb() : LABEL_TEXT, false);
                } else if (piece.tag() != null) {
                    KineticTheme.tag(g, piece.text(), x, y - 1, piece.tag());
                } else {
                    g.text(piece.text(), x, y + 1, piece.argb(), false);
                }
                // The advance matches the clamped width used in layout, so the x positions line up
                // with the row widths computed above.
                x += Math.min(piece.width(g), contentLimit) + gap;
            }
            y += rowHeight;
        }
        if (showKeys) {
            // Centered and clipped to the panel; a long row scrolls.
            g.scrollingTextCentered(keys, left + panelWidth / 2, y + 2,
                panelWidth - PAD * 2, MUTED_TEXT, false);
        }
    }
}
