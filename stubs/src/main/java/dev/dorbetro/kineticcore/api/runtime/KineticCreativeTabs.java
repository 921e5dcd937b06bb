// Stand-in for the platform's creative tab hook: the members this project calls.
package dev.dorbetro.kineticcore.api.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

/** Lets mods add items to creative tabs as the client builds them. */
public final class KineticCreativeTabs {
    private static final List<Consumer<BuildContext>> LISTENERS = new CopyOnWriteArrayList<>();

    private KineticCreativeTabs() {
    }

    /** What a listener sees while a tab is built: the tab, and where to add items. */
    public record BuildContext(ResourceKey<CreativeModeTab> tabKey, List<Item> contents) {
        /** Adds an item to the tab. */
        public void accept(ItemLike item) {
            contents.add(item.asItem());
        }
    }

    /** Runs the listener whenever a tab's contents are built. */
    public static void onBuildContents(Consumer<BuildContext> listener) {
        LISTENERS.add(listener);
    }

    /** Builds a tab's contents from the listeners; the host calls this. */
    public static List<Item> build(ResourceKey<CreativeModeTab> tab) {
        BuildContext context = new BuildContext(tab, new ArrayList<>());
        LISTENERS.forEach(listener -> listener.accept(context));
        return context.contents();
    }
}
