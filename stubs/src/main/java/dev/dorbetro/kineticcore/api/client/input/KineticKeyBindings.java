// Stand-in for the platform's key bindings: the members this project calls.
package dev.dorbetro.kineticcore.api.client.input;

import dev.dorbetro.kineticcore.api.runtime.KineticClientRuntime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Key bindings the project registers; the host or a test presses a key with {@link #press}, which
 * runs the handlers of the bindings on that key that are active.
 */
public final class KineticKeyBindings {
    private static final List<Binding> BINDINGS = new CopyOnWriteArrayList<>();

    private KineticKeyBindings() {
    }

    /** Starts a binding named by its translation key; the name shows only in the game's controls screen. */
    public static Builder builder(String name) {
        return new Builder();
    }

    /**
     * Presses a key: each registered binding on it whose context holds and that is enabled runs
     * its handler, in registration order, until one reports it handled the press. True when one did.
     */
    public static boolean press(Key key) {
        for (Binding binding : BINDINGS) {
            if (binding.key == key && binding.context.active() && binding.enabled.getAsBoolean()
                    && binding.onPressed.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Where a binding works. */
    public enum Context {
        /** In a world with no screen open. */
        IN_GAME;

        boolean active() {
            return KineticClientRuntime.localPlayer() != null && KineticClientRuntime.currentScreen() == null;
        }
    }

    /** Keyboard keys. */
    public enum Key {
        K
    }

    /** Describes a binding, then registers it. */
    public static final class Builder {
        private Context context = Context.IN_GAME;
        private Key key;
        private BooleanSupplier enabled = () -> true;
        private BooleanSupplier onPressed = () -> false;

        private Builder() {
        }

        /** The group the binding is listed under in the game's controls screen. */
        public Builder category(Identifier value) {
            return this;
        }

        /** Where the binding works. */
        public Builder context(Context value) {
            context = value;
            return this;
        }

        /** The keyboard key it is bound to by default. */
        public Builder keyboard(Key value) {
            key = value;
            return this;
        }

        /** A condition that must hold for the binding to react. */
        public Builder enabledWhen(BooleanSupplier condition) {
            enabled = condition;
            return this;
        }

        /** The handler; it returns whether it handled the press. */
        public Builder onPressed(BooleanSupplier handler) {
            onPressed = handler;
            return this;
        }

        /** Registers the binding. */
        public Binding register() {
            Binding binding = new Binding(context, key, enabled, onPressed);
            BINDINGS.add(binding);
            return binding;
        }
    }

    /** A registered binding. */
    public static final class Binding {
        private final Context context;
        private final Key key;
        private final BooleanSupplier enabled;
        private final BooleanSupplier onPressed;

        private Binding(Context context, Key key, BooleanSupplier enabled, BooleanSupplier onPressed) {
            this.context = context;
            this.key = key;
            this.enabled = enabled;
            this.onPressed = onPressed;
        }

        /** The name of the key it is bound to, such as {@code K}. */
        public Component translatedKeyMessage() {
            return Component.literal(key.name());
        }
    }
}
