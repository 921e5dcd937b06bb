/*
 * Lets the player position a structure project's destination corner in the world and confirm its
 * placement. One static `Session` holds the draft, the level it started in, the anchor and the
 * lock flag. `tick` keeps the anchor on the aimed block while the session is unlocked. `interact`
 * and `scroll` consume input to lock, unlock, move or confirm. The render hooks pass the anchor to
 * `PlacementGhostRenderer`, whose lifetime `start` and `end` tie to the session. `ConfirmPage`
 * checks the whole state again before sending the placement request.
 */
package dev.dorbetro.realmcontrol.structure.client;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.client.gui.page.KineticPage;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.gui.theme.KineticTheme;
import dev.dorbetro.kineticcore.api.client.gui.ui.KineticUi;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.client.gui.GenerateStructurePage;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.project.StructureProject;

import java.util.ArrayList;

import javax.annotation.Nullable;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Lets the player choose the destination corner of a structure project in the world before it is placed.
 *
 * <p>The corner follows the aimed block face while unlocked. Use toggles the lock, attack cancels, Ctrl plus the mouse wheel moves the
 * corner, and sneak plus use opens the confirmation page.
 */
public final class PlacementProjection {

    /**
     * Prefix of every translation key used by `text`.
     */
    private static final String TEXT = "gui.realmcontrol.structure.projection.";

    @Nullable private static Session current;
    /**
     * The latch flags are set when a key is already held at start or after a press is consumed.
     * `tick` clears them on release, and `interact` swallows presses while they are set.
     */
    private static boolean useLatched;
    private static boolean attackLatched;

    private PlacementProjection() {}

    public static boolean start(StructureProject draft) {
        return start(draft, null);
    }

    /**
     * Starts a projection, locked at the given corner if one is supplied, otherwise following the aimed block.
     */
    public static boolean start(StructureProject draft, @Nullable BlockPos lockedCorner) {
        var player = KineticClientRuntime.localPlayer();
        if (player == null) {
            return false;
        }

        end();
        // A supplied corner starts the session locked. Otherwise the corner comes from the current
        // aim and follows it.
        current = new Session(draft, player.level(), lockedCorner == null ? aimedCorner(player) : lockedCorner, lockedCorner != null);
        // Keys still held from opening the flow must not trigger an action until released.
        useLatched = KineticClientRuntime.useKeyDown();
        attackLatched = KineticClientRuntime.attackKeyDown();
        // The screen is closed so that world input reaches `interact`, and the preview request
        // starts alongside the session.
        KineticGui.closeScreen();
        PlacementGhostRenderer.begin(draft);
        return true;
    }

    public static boolean active() {
        return current != null;
    }

    public static boolean locked() {
        return current != null && current.locked;
    }

    @Nullable
    public static BlockPos anchor() {
        return current == null ? null : current.anchor;
    }

    public static void end() {
        if (current == null) {
            return;
        }
        current = null;
        PlacementGhostRenderer.end();
    }

    /**
     * The block in front of the aimed face, or a point eight blocks ahead when nothing is hit.
     */
    private static BlockPos aimedCorner(LocalPlayer player) {
        // The pick reaches 152 blocks and ignores fluids, so the corner lands on solid surfaces.
        HitResult target = player.pick(152.0D, 1.0F, false);
        if (target instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
            // Offsetting along the hit face puts the corner in the block next to the surface, not
            // inside it.
            return hit.getBlockPos().relative(hit.getDirection());
        }

        var look = player.getEyePosition(1.0F).add(player.getViewVector(1.0F).scale(8.0D));
        return BlockPos.containing(look.x, look.y, look.z);
    }

    /**
     * Releases latched keys, follows the aimed block while unlocked and ends the session when the player leaves or dies.
     */
    static void tick() {
        // Latches are released even without a session, because the confirm action sets
        // `attackLatched` after ending the session.
        if (useLatched && !KineticClientRuntime.useKeyDown()) {
            useLatched = false;
        }
        if (attackLatched && !KineticClientRuntime.attackKeyDown()) {
            attackLatched = false;
        }

        var session = current;
        if (session == null) {
            return;
        }

        var player = KineticClientRuntime.localPlayer();
        // The session is bound to the level it started in. Changing level, dying or losing the
        // player ends it.
        if (player == null || player.level() != session.world || !player.isAlive()) {
            end();
            return;
        }

        // The anchor is frozen while it is locked, while the controller is not held and while any
        // screen is open.
        if (session.locked || !ControllerClient.holding() || KineticGui.isScreenOpen()) {
            return;
        }
        session.anchor = aimedCorner(player);
    }

    /**
     * Consumes use and attack presses while a projection is active and the controller is held.
     */
    static boolean interact(KineticClientEvents.InteractionKeyContext input) {
        // `duplicate` is computed before the session check, so a still-held latched key is
        // swallowed even after the session has ended.
        boolean duplicate = input.useItem() && useLatched || input.attack() && attackLatched;
        var session = current;
        if (!duplicate && (session == null || !ControllerClient.holding())) {
            return false;
        }

        // Every press handled here is cancelled without a hand swing, so it never acts in the
        // world.
        input.cancel();
        input.swingHand(false);
        if (duplicate || session == null) {
            return true;
        }
        if (input.attack()) {
            // Attack cancels the projection; the held key is ignored until released.
            attackLatched = true;
            end();
            return true;
        }
        if (!input.useItem()) {
            return true;
        }

        useLatched = true;
        var player = KineticClientRuntime.localPlayer();
        if (player == null || player.level() != session.world) {
            end();
            return true;
        }
        // An unlocked anchor is refreshed to the aim at the moment of the click, so the lock
        // applies where the player is looking now.
        if (!session.locked) {
            session.anchor = aimedCorner(player);
        }
        if (KineticClientRuntime.shiftKeyDown()) {
            // Sneak plus use locks the corner and asks for confirmation.
            session.locked = true;
            // The confirm page opens only once the preview is ready. Otherwise the session stays
            // locked and the action bar shows the error or a loading message.
            if (PlacementGhostRenderer.ready()) {
                KineticGui.open(new ConfirmPage(session));
            } else {
                var reason = PlacementGhostRenderer.error();
                KineticClientRuntime.displayClientMessage(reason == null ? text("loading") : reason, true);
            }
            return true;
        }
        // A plain use press toggles between following and locked.
        session.locked = !session.locked;
        return true;
    }

    /**
     * With Ctrl held, moves the corner along the supplied facing, one block by default and sixteen with Shift, and locks it.
     */
    static void scroll(KineticClientEvents.MouseScrollContext input, Direction facing) {
        var session = current;
        if (session == null || !ControllerClient.holding() || !KineticClientRuntime.controlModifierDown()) {
            return;
        }
        input.cancel();
        // The scroll event is consumed even when there is no vertical movement, but the anchor
        // only moves for nonzero scrolling.
        if (input.vertical() == 0.0D) {
            return;
        }
        session.locked = true;
        int distance = KineticClientRuntime.shiftKeyDown() ? 16 : 1;
        // Scrolling up moves toward `facing` and scrolling down moves away. For example, a Shift
        // scroll down moves 16 blocks opposite `facing`.
        session.anchor = session.anchor.relative(facing, input.vertical() > 0.0D ? distance : -distance);
    }

    static void openCoordinates() {
        var session = current;
        if (session == null) {
            return;
        }
        end();
        // The session ends before the coordinate page opens, so the preview stops. The page
        // receives the draft and the last anchor.
        KineticGui.open(new GenerateStructurePage(session.draft, session.anchor));
    }

    @Nullable
    private static Session visibleSession() {
        var session = current;
        var player = KineticClientRuntime.localPlayer();
        // Returns null when the player is in a different level from the session, so nothing is
        // drawn in the wrong dimension.
        return session == null || player == null || player.level() != session.world ? null : session;
    }

    static void renderBounds(KineticClientEvents.LevelRenderContext context) {
        var session = visibleSession();
        if (session != null) {
            PlacementGhostRenderer.drawBounds(context, session.anchor);
        }
    }

    static void render(KineticClientEvents.LevelRenderContext context) {
        var session = visibleSession();
        if (session != null) {
            PlacementGhostRenderer.draw(context, session.anchor);
        }
    }

    static void hud(KineticGraphics g) {
        var session = current;
        if (session == null) {
            return;
        }

        boolean held = ControllerClient.holding();
        var corner = session.anchor;
        var mode = text(!held ? "paused" : session.locked ? "locked" : "following");
        var lines = new ArrayList<Component>(4);
        lines.add(text("position", session.draft.name, mode, corner.getX(), corner.getY(), corner.getZ()));
        var reason = PlacementGhostRenderer.error();
        if (reason != null) {
            lines.add(reason);
        } else if (!PlacementGhostRenderer.ready()) {
            lines.add(text("loading"));
        }
        if (held) {
            lines.add(text("controls"));
        }
        lines.add(text(held ? "adjust" : "unheld", ControllerClient.editorKeyName()));

        // The panel fits the widest line plus 12 pixels of padding but never exceeds the scaled
        // screen width minus 8.
        int width = Math.min(KineticClientRuntime.guiScaledWidth() - 8, lines.stream().mapToInt(g::textWidth).max().orElse(0) + 12);
        int height = lines.size() * (g.lineHeight() + 2) + 8;
        int x = 4;
        int y = 4;
        KineticTheme.surface(g, x, y, width, height, KineticTheme.Surface.PANEL);
        for (int i = 0; i < lines.size(); i++) {
            // The first line, which shows name, mode and position, gets a distinct colour.
            g.scrollingText(lines.get(i), x + 5, y + 5 + i * (g.lineHeight() + 2), width - 10, i == 0 ? 0xFFD1F9FF : 0xFFE0E3E8, false);
        }
    }

    private static Component text(String suffix, Object... args) {
        return KineticI18n.translatable(TEXT + suffix, args);
    }

    /**
     * Confirms placement at the corner captured when the page was opened.
     */
    public static final class ConfirmPage extends KineticPage {

        private final Session session;
        private final BlockPos destination;

        private ConfirmPage(Session session) {
            super(KineticI18n.translatable("gui.realmcontrol.structure.generate"));
            useCanvas(360, 138, 4);
            this.session = session;
            // An immutable copy of the anchor is captured here. `confirm` compares it with the
            // live anchor to detect any move made while the page was open.
            this.destination = session.anchor.immutable();
        }

        @Override
        protected void build(KineticUi ui) {
            ui.button(10, height() - 26, 98).text(KineticI18n.translatable("gui.realmcontrol.worldgen.config.back")).onClick(KineticGui::closeScreen).build();
            ui.button(width() - 136, height() - 26, 126).text(title()).onClick(this::confirm).build();
        }

        private void confirm() {
            // Only confirm if the same projection is still active, locked at the captured corner, and the player is still able to place.
            var player = KineticClientRuntime.localPlayer();
            // Confirmation requires the same session, still locked at the captured corner, the
            // player alive in the same level and holding the controller, and a ready preview.
            boolean valid = current == session && session.locked && session.anchor.equals(destination) && player != null && player.level() == session.world && player.isAlive() && ControllerClient.holding() && PlacementGhostRenderer.ready();
            KineticGui.closeScreen();
            if (!valid) {
                KineticClientRuntime.displayClientMessage(text("unavailable"), true);
                return;
            }
            // An empty projection stamp is reported as stale, and nothing is sent.
            if (session.draft.projectionStamp.isEmpty()) {
                KineticClientRuntime.displayClientMessage(text("stale"), true);
                return;
            }

            // Ignore the attack key until it is released so the confirming click does not act in the world.
            attackLatched = true;
            end();
            // The request carries the project id, the captured corner, the level's dimension id as
            // a string and the draft's stamp.
            StructureEditorNetwork.placeProjection(session.draft.id, destination, session.world.dimension().identifier().toString(),
                    session.draft.projectionStamp);
        }

        @Override
        protected void renderBackground(KineticGraphics g, int mouseX, int mouseY, float delta) {
            KineticTheme.panel(g, 0, 0, width(), height());
        }

        @Override
        protected void renderForeground(KineticGraphics g, int mouseX, int mouseY, float delta) {
            g.scrollingTextCentered(title(), width() / 2, 9, width() - 18, 0xFFFFCC70, false);
            int[] size = session.draft.size;
            int x = destination.getX();
            int y = destination.getY();
            int z = destination.getZ();
            // The end coordinates are inclusive and computed in long to avoid int overflow. For
            // example, x = 100 with size 10 shows 109.
            g.wrappedText(KineticI18n.translatable("gui.realmcontrol.structure.generate.confirm", session.draft.name, x, y, z,
                    (long) x + size[0] - 1, (long) y + size[1] - 1, (long) z + size[2] - 1), 10, 32, width() - 20, 0xFFF2F2F2);
        }
    }

    /**
     * `draft` and `world` are fixed at start, while `anchor` and `locked` change through tick,
     * interact and scroll.
     */
    private static final class Session {

        final StructureProject draft;
        final Level world;
        BlockPos anchor;
        boolean locked;

        Session(StructureProject draft, Level world, BlockPos anchor, boolean locked) {
            this.draft = draft;
            this.world = world;
            this.anchor = anchor.immutable();
            this.locked = locked;
        }
    }
}
