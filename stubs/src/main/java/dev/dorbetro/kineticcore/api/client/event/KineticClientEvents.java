// Stand-in for the platform's client events: the members this project calls.
package dev.dorbetro.kineticcore.api.client.event;

import dev.dorbetro.kineticcore.api.client.gui.render.KineticGraphics;
import dev.dorbetro.kineticcore.api.event.KineticEventPriority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The client's events. The project registers listeners with the {@code on...} methods; the host's
 * client tick and the tests fire them with the {@code fire...} methods, each listener in the
 * order registered (by priority first where one is given).
 */
public final class KineticClientEvents {
    private static final List<Phased<TickPhase, Runnable>> TICK = new CopyOnWriteArrayList<>();
    private static final List<Phased<LevelRenderStage, Consumer<LevelRenderContext>>> LEVEL_RENDER =
            new CopyOnWriteArrayList<>();
    private static final List<Consumer<InteractionKeyContext>> INTERACTION = new CopyOnWriteArrayList<>();
    private static final List<Phased<KineticEventPriority, Consumer<MouseScrollContext>>> SCROLL =
            new CopyOnWriteArrayList<>();
    private static final List<Consumer<ItemTooltipContext>> TOOLTIP = new CopyOnWriteArrayList<>();
    private static final List<Runnable> LOGOUT = new CopyOnWriteArrayList<>();
    private static final List<HudRenderListener> HUD = new CopyOnWriteArrayList<>();

    private KineticClientEvents() {
    }

    /** Runs the listener on every client tick, in that phase. */
    public static void onTick(TickPhase phase, Runnable listener) {
        TICK.add(new Phased<>(phase, listener));
    }

    /** Runs the listener at that stage of every world frame. */
    public static void onLevelRender(LevelRenderStage stage, Consumer<LevelRenderContext> listener) {
        LEVEL_RENDER.add(new Phased<>(stage, listener));
    }

    /** Runs the listener when the use, attack or pick key is pressed in game. */
    public static void onInteractionKey(Consumer<InteractionKeyContext> listener) {
        INTERACTION.add(listener);
    }

    /** Runs the listener when the mouse wheel turns in game. */
    public static void onMouseScroll(KineticEventPriority priority, Consumer<MouseScrollContext> listener) {
        SCROLL.add(new Phased<>(priority, listener));
    }

    /** Runs the listener when an item's tooltip is built. */
    public static void onItemTooltip(Consumer<ItemTooltipContext> listener) {
        TOOLTIP.add(listener);
    }

    /** Draws on the HUD after the game's own HUD. */
    @FunctionalInterface
    public interface HudRenderListener {
        void render(KineticGraphics graphics, float partialTick);
    }

    /** Runs the listener at that stage of every HUD frame. */
    public static void onHudRender(HudStage stage, HudRenderListener listener) {
        HUD.add(listener);
    }

    /** Fires the HUD listeners with the frame's drawing context. */
    public static void fireHudRender(KineticGraphics graphics, float partialTick) {
        HUD.forEach(listener -> listener.render(graphics, partialTick));
    }

    /** Runs the listener when the client leaves a world. */
    public static void onLogout(Runnable listener) {
        LOGOUT.add(listener);
    }

    /** Fires the tick listeners of a phase. */
    public static void fireTick(TickPhase phase) {
        for (Phased<TickPhase, Runnable> entry : TICK) {
            if (entry.phase() == phase) {
                entry.listener().run();
            }
        }
    }

    /** Fires one world frame: the listeners of every stage, stage by stage. */
    public static void fireLevelRender(LevelRenderContext context) {
        for (LevelRenderStage stage : LevelRenderStage.values()) {
            for (Phased<LevelRenderStage, Consumer<LevelRenderContext>> entry : LEVEL_RENDER) {
                if (entry.phase() == stage) {
                    entry.listener().accept(context);
                }
            }
        }
    }

    /** Fires a key press; listeners after a cancel are skipped. True when it was cancelled. */
    public static boolean fireInteraction(InteractionKeyContext context) {
        for (Consumer<InteractionKeyContext> listener : INTERACTION) {
            if (context.isCancelled()) {
                break;
            }
            listener.accept(context);
        }
        return context.isCancelled();
    }

    /** Fires a wheel turn, high priority first; listeners after a cancel are skipped. True when cancelled. */
    public static boolean fireMouseScroll(MouseScrollContext context) {
        List<Phased<KineticEventPriority, Consumer<MouseScrollContext>>> ordered = new ArrayList<>(SCROLL);
        ordered.sort(Comparator.comparing(Phased::phase));
        for (Phased<KineticEventPriority, Consumer<MouseScrollContext>> entry : ordered) {
            if (context.isCancelled()) {
                break;
            }
            entry.listener().accept(context);
        }
        return context.isCancelled();
    }

    /** Fires a tooltip build; listeners add lines to the context's list. */
    public static void fireItemTooltip(ItemTooltipContext context) {
        TOOLTIP.forEach(listener -> listener.accept(context));
    }

    /** Fires the logout listeners. */
    public static void fireLogout() {
        LOGOUT.forEach(Runnable::run);
    }

    /** The phases of a client tick. */
    public enum TickPhase {
        END
    }

    /** The points in a world frame where listeners draw, in drawing order. */
    public enum LevelRenderStage {
        AFTER_PARTICLES,
        AFTER_WEATHER
    }

    /** The points in a HUD frame where listeners draw. */
    public enum HudStage {
        END
    }

    /** The camera of one world frame: eye position, turn and tilt in degrees, vertical field of view. */
    public record LevelRenderContext(Vec3 cameraPosition, float yRot, float xRot, float fov) {
    }

    /** A press of the use or attack key; a listener cancels the game's action and sets the swing. */
    public static final class InteractionKeyContext {
        private final boolean useItem;
        private final boolean attack;
        private boolean cancelled;
        private boolean swingHand = true;

        /** A press of the use key, the attack key, or with both false another interaction key. */
        public InteractionKeyContext(boolean useItem, boolean attack) {
            this.useItem = useItem;
            this.attack = attack;
        }

        /** Whether the use key was pressed. */
        public boolean useItem() {
            return useItem;
        }

        /** Whether the attack key was pressed. */
        public boolean attack() {
            return attack;
        }

        /** Stops the game's own action. */
        public void cancel() {
            cancelled = true;
        }

        /** Whether the hand swings for the press; it does unless a listener says no. */
        public void swingHand(boolean swing) {
            swingHand = swing;
        }

        /** Whether a listener cancelled the press. */
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** A turn of the mouse wheel: positive up. */
    public static final class MouseScrollContext {
        private final double vertical;
        private boolean cancelled;

        public MouseScrollContext(double vertical) {
            this.vertical = vertical;
        }

        /** The vertical amount turned, positive up. */
        public double vertical() {
            return vertical;
        }

        /** Stops the game's own use of the wheel (the hotbar). */
        public void cancel() {
            cancelled = true;
        }

        /** Whether a listener cancelled the turn. */
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** An item's tooltip being built: listeners add to its lines. */
    public record ItemTooltipContext(ItemStack itemStack, List<Component> tooltip) {
    }

    private record Phased<P, L>(P phase, L listener) {
    }
}
