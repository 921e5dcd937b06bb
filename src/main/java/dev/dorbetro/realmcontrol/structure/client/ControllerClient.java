/*
 * Drives the Structure Controller on the client. The install method registers a key binding and
 * hooks for interaction, scrolling, ticks, world and HUD rendering, and tooltips. Most of these
 * hooks give an active PlacementProjection priority, and otherwise act only while the controller
 * is in either hand. Clicks and wheel moves become selection actions sent through
 * StructureEditorNetwork, while the selection that is drawn is read from EditorClient. Static
 * fields shared by the hooks hold the current mode, the clear-confirmation time, the block
 * targeted on the last tick and the time the key hints expire.
 */
package dev.dorbetro.realmcontrol.structure.client;

import dev.dorbetro.kineticcore.api.client.event.KineticClientEvents;
import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.client.input.KineticKeyBindings;
import dev.dorbetro.kineticcore.api.event.KineticEventPriority;
import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;
import dev.dorbetro.kineticcore.api.text.KineticI18n;
import dev.dorbetro.realmcontrol.structure.StructureEditorModule;
import dev.dorbetro.realmcontrol.structure.network.StructureEditorNetwork;
import dev.dorbetro.realmcontrol.structure.selection.Selection;
import dev.dorbetro.realmcontrol.structure.selection.SelectionStore;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Controller input, selection rendering and placement editing on the client.
 */
public final class ControllerClient {
    /**
     * In SELECT mode, clicks set and push the selection corners. In CUTOUT mode, they set, push
     * and delete cutout boxes. Alt+wheel cycles through these values in declaration order.
     */
    public enum Mode { SELECT, CUTOUT }

    /**
     * Pick distance in blocks, used for block targeting and for cutout hits. It is also shown as
     * an integer in the tooltip and in the no-target message.
     */
    private static final double REACH = 512.0;

    /** The clear that deletes a selection needs to be asked for twice within this time. */
    private static final long CLEAR_CONFIRM_NANOS = 3_000_000_000L;

    /**
     * How long the control hints stay on the HUD after the controller is raised
     * or {@link #showKeys()} is called.
     */
    private static final long KEYS_SHOWN_NANOS = 10_000_000_000L;

    private static Mode mode = Mode.SELECT;
    /**
     * The nanoTime of the first clear request. It is reset to zero once CLEAR has been sent.
     */
    private static long clearArmed;
    /**
     * The block under the crosshair, refreshed every client tick. It is null when the controller
     * isn't held, a projection is active or no block is within reach.
     */
    @Nullable private static BlockPos lookedAt;

    /**
     * The nanoTime until which the HUD shows the control hints.
     */
    private static long keysShownUntil;
    /**
     * The holding state from the previous tick, used to detect the tick on which the controller is
     * raised.
     */
    private static boolean wasHolding;

    /**
     * Set by install and null before it runs, which is why editorKeyName falls back to a literal
     * K.
     */
    @Nullable private static KineticKeyBindings.Binding editorBinding;

    private ControllerClient() {}

    public static void install() {
        KineticKeyBindings.Builder editorKey = KineticKeyBindings.builder("key.realmcontrol.structure_editor");
        editorKey.category(Identifier.fromNamespaceAndPath(StructureEditorModule.MODID, "main"));
        // When a projection is active, the key opens its coordinate screen. Otherwise it asks the
        // server to open the editor, with empty strings as the arguments. The press handler
        // returns true in both cases.
        editorBinding = editorKey
                .context(KineticKeyBindings.Context.IN_GAME)
                .keyboard(KineticKeyBindings.Key.K)
                // Active while holding the controller or while a projection is shown.
                .enabledWhen(() -> holding() || PlacementProjection.active())
                .onPressed(() -> {
                    if (PlacementProjection.active()) {
                        PlacementProjection.openCoordinates();
                    } else {
                        StructureEditorNetwork.request(StructureEditorNetwork.ProjectRequestPacket.Kind.OPEN_EDITOR, "", "");
                    }
                    return true;
                })
                .register();

        KineticClientEvents.onInteractionKey(ControllerClient::onInteraction);
        KineticClientEvents.onMouseScroll(KineticEventPriority.HIGH, ControllerClient::onScroll);

        KineticClientEvents.onLogout(PlacementProjection::end);
        // Each client tick advances the projection, refreshes lookedAt and shows the key hints on
        // the tick the controller first appears in either hand.
        KineticClientEvents.onTick(KineticClientEvents.TickPhase.END, () -> {
            PlacementProjection.tick();
            boolean holding = holding();
            // No target marker while a projection is active.
            lookedAt = holding && !PlacementProjection.active() ? target() : null;
            if (holding && !wasHolding) {
                showKeys();
            }
            wasHolding = holding;
        });

        KineticClientEvents.onLevelRender(
                KineticClientEvents.LevelRenderStage.AFTER_PARTICLES, ControllerClient::render);
        KineticClientEvents.onLevelRender(
                KineticClientEvents.LevelRenderStage.AFTER_WEATHER, PlacementProjection::render);
        KineticClientEvents.onHudRender(KineticClientEvents.HudStage.END, ControllerClient::renderHud);
        // Lines are appended only for the controller stack. The select line shows REACH as 512,
        // and the editor line shows the current key name.
        KineticClientEvents.onItemTooltip(ctx -> {
            if (!ctx.itemStack().is(StructureEditorModule.CONTROLLER.get())) {
                return;
            }
            var lines = ctx.tooltip();
            lines.add(KineticI18n.translatable("tooltip.realmcontrol.structure_controller.select",
                    (int) REACH).withStyle(ChatFormatting.GRAY));
            lines.add(KineticI18n.translatable("tooltip.realmcontrol.structure_controller.wheel")
                    .withStyle(ChatFormatting.GRAY));
            lines.add(KineticI18n.translatable("tooltip.realmcontrol.structure_controller.inspect")
                    .withStyle(ChatFormatting.GRAY));
            lines.add(KineticI18n.translatable("tooltip.realmcontrol.structure_controller.clear")
                    .withStyle(ChatFormatting.GRAY));
            lines.add(KineticI18n.translatable("tooltip.realmcontrol.structure_controller.editor", editorKeyName())
                    .withStyle(ChatFormatting.GRAY));
        });
    }

    public static Mode mode() {
        return mode;
    }

    public static void setMode(Mode next) {
        // Switching modes also brings back the key hints.
        mode = next;
        showKeys();
    }

    /** Brings the control hints back for a while. */
    public static void showKeys() {
        // For example, a call at nanoTime T keeps the hints on screen until T plus ten seconds.
        keysShownUntil = System.nanoTime() + KEYS_SHOWN_NANOS;
    }

    /** The display name of the key that opens the editor, {@code K} if the binding is not registered. */
    public static Component editorKeyName() {
        return editorBinding == null ? Component.literal("K") : editorBinding.translatedKeyMessage();
    }

    public static boolean holding() {
        LocalPlayer player = KineticClientRuntime.localPlayer();
        // False when there is no local player; otherwise true if either the main hand or the
        // offhand holds the controller.
        return player != null
                && (player.getMainHandItem().is(StructureEditorModule.CONTROLLER.get())
                || player.getOffhandItem().is(StructureEditorModule.CONTROLLER.get()));
    }

    private static void onInteraction(KineticClientEvents.InteractionKeyContext ctx) {
        // A projection takes the interaction first, whether or not the
        // controller is held.
        if (PlacementProjection.interact(ctx)) {
            return;
        }
        if (!holding()) {
            return;
        }
        // Every click that gets this far cancels the default handling and suppresses the hand
        // swing, including a plain left-click, which sends nothing at all.
        ctx.cancel();
        ctx.swingHand(false);
        boolean shift = KineticClientRuntime.shiftKeyDown();

        if (ctx.useItem()) {
            // Ctrl+right-click inspects what is under the crosshair: an entity
            // if one is hit, otherwise the targeted block.
            if (KineticClientRuntime.controlModifierDown()) {
                HitResult hit = KineticClientRuntime.hitResult();
                // An entity is sent as its block position and its entity id. A block inspect sends
                // -1 as the id, and nothing is sent when no block is within reach.
                if (hit instanceof EntityHitResult entityHit) {
                    StructureEditorNetwork.inspect(entityHit.getEntity().blockPosition(),
                            entityHit.getEntity().getId());
                } else {
                    BlockPos pos = target();
                    if (pos != null) StructureEditorNetwork.inspect(pos, -1);
                }
                return;
            }
            // Right-click sets the first point; shift sets the second one.
            BlockPos pos = target();
            if (pos == null) {
                KineticClientRuntime.displayClientMessage(
                        KineticI18n.translatable("msg.realmcontrol.structure.no_target", (int) REACH),
                        true);
                return;
            }
            // Mode and shift together choose one of four actions: SELECT gives SET_A or SET_B, and
            // CUTOUT gives CUT_A or CUT_B. Both int arguments are sent as 0.
            SelectionStore.Action action = mode == Mode.SELECT
                    ? (shift ? SelectionStore.Action.SET_B : SelectionStore.Action.SET_A)
                    : (shift ? SelectionStore.Action.CUT_B : SelectionStore.Action.CUT_A);
            StructureEditorNetwork.selectionAction(action, pos, 0, 0);
        } else if (ctx.attack() && shift) {
            // In cutout mode, shift+left-click deletes the cutout under the crosshair.
            if (mode == Mode.CUTOUT) {
                int under = lookedAtCutout();
                // A negative index means no cutout is under the crosshair, so nothing is sent.
                if (under >= 0) {
                    StructureEditorNetwork.selectionAction(SelectionStore.Action.DELETE_CUTOUT, null, under, 0);
                }
                return;
            }
            // Shift+left-click clears the selection, twice to be sure.
            long now = System.nanoTime();
            // For example, a first shift-click at T arms the clear, and a second one before T plus
            // three seconds sends CLEAR and disarms it. A later click arms it again instead. An
            // empty selection never arms the clear, but a second click inside the window still
            // sends CLEAR.
            if (now - clearArmed < CLEAR_CONFIRM_NANOS) {
                clearArmed = 0;
                StructureEditorNetwork.selectionAction(SelectionStore.Action.CLEAR, null, 0, 0);
            } else if (!EditorClient.selection().isEmpty()) {
                clearArmed = now;
                KineticClientRuntime.displayClientMessage(
                        KineticI18n.translatable("msg.realmcontrol.structure.selection.clear_confirm"), true);
            }
        }
    }

    private static void onScroll(KineticClientEvents.MouseScrollContext ctx) {
        // An active projection takes the wheel.
        if (PlacementProjection.active()) {
            PlacementProjection.scroll(ctx, facing());
            return;
        }
        if (!holding() || ctx.vertical() == 0) {
            return;
        }
        // Alt+wheel steps the mode back on a positive vertical value and forward on a negative
        // one. Math.floorMod wraps the index, so with two modes either direction toggles between
        // SELECT and CUTOUT.
        if (KineticClientRuntime.altModifierDown()) {
            Mode[] modes = Mode.values();
            setMode(modes[Math.floorMod(mode.ordinal() + (ctx.vertical() > 0 ? -1 : 1), modes.length)]);
            KineticClientRuntime.displayClientMessage(
                    KineticI18n.translatable("msg.realmcontrol.structure.mode",
                            KineticI18n.translatable("gui.realmcontrol.structure.mode."
                                    + mode.name().toLowerCase(Locale.ROOT))),
                    true);
            ctx.cancel();
        } else if (KineticClientRuntime.controlModifierDown()) {
            // Ctrl+wheel pushes along the facing axis, which is sent as its ordinal, by one block
            // per notch or 16 with shift. The value is negative for a negative vertical scroll. A
            // wheel event with neither modifier is not cancelled.
            int steps = (KineticClientRuntime.shiftKeyDown() ? 16 : 1) * (ctx.vertical() > 0 ? 1 : -1);
            StructureEditorNetwork.selectionAction(
                    mode == Mode.SELECT ? SelectionStore.Action.PUSH : SelectionStore.Action.PUSH_CUTOUT,
                    null, facing().ordinal(), steps);
            ctx.cancel();
        }
    }

    /** The face the player is looking through — the axis that gets pushed. */
    private static Direction facing() {
        LocalPlayer player = KineticClientRuntime.localPlayer();
        // With no local player, the view falls back to +Z, which gives SOUTH.
        Vec3 look = player == null ? new Vec3(0, 0, 1) : player.getViewVector(1.0F);
        double ax = Math.abs(look.x);
        double ay = Math.abs(look.y);
        double az = Math.abs(look.z);
        // The largest component of the look vector wins, with ties going to vertical first and
        // then to X over Z. For example, a look of (0.3, -0.8, 0.5) gives DOWN, and (0.6, 0.2,
        // -0.6) gives EAST.
        if (ay >= ax && ay >= az) {
            return look.y > 0 ? Direction.UP : Direction.DOWN;
        }
        if (ax >= az) {
            return look.x > 0 ? Direction.EAST : Direction.WEST;
        }
        return look.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @Nullable
    private static BlockPos target() {
        LocalPlayer player = KineticClientRuntime.localPlayer();
        if (player == null) {
            return null;
        }
        // Only blocks are picked, because the false flag leaves fluids out, up to REACH blocks
        // away. A miss or a non-block hit returns null.
        HitResult hit = player.pick(REACH, 1.0F, false);
        return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                ? block.getBlockPos() : null;
    }

    /** Which cutout the crosshair is on, or {@code -1}. The nearest wins. */
    private static int lookedAtCutout() {
        LocalPlayer player = KineticClientRuntime.localPlayer();
        if (player == null) {
            return -1;
        }
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(REACH));
        List<Selection.Box> boxes = EditorClient.selection().cutouts;
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = SelectionOverlay.aabb(boxes.get(i));
            // A ray from the eye, REACH blocks along the view, is clipped against each cutout box.
            // An eye inside a box counts as a hit at distance zero. Because the comparison is
            // strict, ties keep the lower index.
            Optional<Vec3> hit = box.contains(eye) ? Optional.of(eye) : box.clip(eye, end);
            if (hit.isPresent() && hit.get().distanceToSqr(eye) < bestDistance) {
                bestDistance = hit.get().distanceToSqr(eye);
                best = i;
            }
        }
        return best;
    }

    private static void render(KineticClientEvents.LevelRenderContext ctx) {
        // An active projection draws its bounds instead of the selection.
        if (PlacementProjection.active()) {
            PlacementProjection.renderBounds(ctx);
            return;
        }
        if (!holding()) {
            return;
        }
        SelectionOverlay.world(ctx, EditorClient.selection(), mode, facing(), lookedAt,
                KineticClientRuntime.shiftKeyDown());
    }

    private static void renderHud(KineticGraphics g, float partialTick) {
        // Nothing is drawn while the GUI is hidden or any screen is open, and that includes the
        // projection HUD.
        if (KineticClientRuntime.guiHidden() || KineticClientRuntime.currentScreen() != null) {
            return;
        }
        // An active projection owns the HUD instead of the controller hints.
        if (PlacementProjection.active()) {
            PlacementProjection.hud(g);
            return;
        }
        if (!holding()) {
            return;
        }
        Selection selection = EditorClient.selection();
        // The final argument stays true until keysShownUntil has passed, which controls whether
        // the control hints are drawn.
        SelectionOverlay.hud(g, KineticClientRuntime.guiScaledWidth(), KineticClientRuntime.guiScaledHeight(),
                selection, mode, lookedAt,
                SelectionOverlay.preview(selection, mode, lookedAt, KineticClientRuntime.shiftKeyDown()),
                editorKeyName(), System.nanoTime() < keysShownUntil);
    }
}
