// Stand-in for the platform's selector screens (items, entity types, NBT): the members this project calls.
package dev.dorbetro.kineticcore.api.client.gui.selector;

import dev.dorbetro.kineticcore.api.client.gui.KineticGui;
import dev.dorbetro.kineticcore.api.inventory.KineticItemText;
import dev.dorbetro.kineticcore.api.registry.KineticRegistries;
import dev.dorbetro.kineticcore.api.resource.KineticResourceIds;
import dev.dorbetro.kineticcore.api.text.KineticI18n;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Opens selector pages over the current page. Each here is one text field and a Done button: the
 * typed text is checked, and on success the page closes and then the callback runs; otherwise the
 * problem is shown and the page stays.
 */
public final class KineticSelectors {
    private static final String TEXT = "gui.kineticcore.selector.";

    private KineticSelectors() {
    }

    /** What an item selector offers. */
    public static final class ItemSelectorOptions {
        @Nullable
        private final Component title;
        @Nullable
        private final ItemStack initial;
        private final Predicate<ItemStack> filter;

        private ItemSelectorOptions(@Nullable Component title, @Nullable ItemStack initial, Predicate<ItemStack> filter) {
            this.title = title;
            this.initial = initial;
            this.filter = filter;
        }

        /** Only items (no tags), titled (a default title when null), starting at initial, limited to filter. */
        public static ItemSelectorOptions itemsOnly(@Nullable Component title, @Nullable ItemStack initial,
                Predicate<ItemStack> filter) {
            return new ItemSelectorOptions(title, initial, filter);
        }
    }

    /** What an item selector picked. */
    public static final class Selection {
        private final ItemStack stack;

        private Selection(ItemStack stack) {
            this.stack = stack;
        }

        /** Whether an item was picked. */
        public boolean isItem() {
            return !stack.isEmpty();
        }

        /** The picked stack (empty when no item was picked). */
        public ItemStack stack() {
            return stack;
        }
    }

    /** Picks any item; the text is an item id with optional components, as in a command. */
    public static void openItemSelector(Consumer<Selection> onSelect) {
        openItemSelectorWithOptions(ItemSelectorOptions.itemsOnly(null, null, stack -> true), onSelect);
    }

    /** Picks an item the options allow; the text is an item id with optional components, as in a command. */
    public static void openItemSelectorWithOptions(ItemSelectorOptions options, Consumer<Selection> onSelect) {
        Component title = options.title != null ? options.title : KineticI18n.translatable(TEXT + "item");
        String initial = options.initial == null || options.initial.isEmpty() ? "" : KineticItemText.format(options.initial);
        KineticGui.openChild(new SelectorPage(title, initial, text -> {
            ItemStack stack;
            try {
                stack = KineticItemText.parse(text);
            } catch (IllegalArgumentException e) {
                return Result.refused(KineticI18n.translatable(TEXT + "unknown_item", text.trim()));
            }
            if (stack.isEmpty() || !options.filter.test(stack)) {
                return Result.refused(KineticI18n.translatable(TEXT + "not_allowed", text.trim()));
            }
            return Result.accepted(() -> onSelect.accept(new Selection(stack)));
        }));
    }

    /**
     * Picks entity types, starting with selected; the text is their ids separated by commas or
     * spaces, and the callback gets them in that order without repeats.
     */
    public static void openEntitySelector(Component title, List<String> selected, Consumer<List<String>> onDone) {
        KineticGui.openChild(new SelectorPage(title, String.join(", ", selected), text -> {
            List<String> ids = new ArrayList<>();
            for (String id : text.trim().split("[,\\s]+")) {
                if (id.isEmpty() || ids.contains(id)) continue;
                Identifier key = KineticResourceIds.tryParse(id);
                if (key == null || !KineticRegistries.entityTypes().contains(key)) {
                    return Result.refused(KineticI18n.translatable(TEXT + "unknown_entity", id));
                }
                ids.add(id);
            }
            return Result.accepted(() -> onDone.accept(List.copyOf(ids)));
        }));
    }

    /**
     * Edits NBT text starting at initial; check returns the problem with a text (null when it is
     * fine), and onSave gets the accepted text.
     */
    public static void openNbtEditor(String initial, Function<String, String> check, Consumer<String> onSave) {
        KineticGui.openChild(new SelectorPage(KineticI18n.translatable(TEXT + "nbt"), initial, text -> {
            String problem = check.apply(text);
            return problem != null ? Result.refused(Component.literal(problem)) : Result.accepted(() -> onSave.accept(text));
        }));
    }

    /** The outcome of checking a selector's text: what to run when accepted, or the problem to show. */
    record Result(@Nullable Runnable accepted, @Nullable Component problem) {
        static Result accepted(Runnable action) {
            return new Result(action, null);
        }

        static Result refused(Component problem) {
            return new Result(null, problem);
        }
    }
}
