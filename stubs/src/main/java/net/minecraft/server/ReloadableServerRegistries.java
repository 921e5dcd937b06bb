// Stand-in for the game's reloadable server registries: the members this project calls.
package net.minecraft.server;

import com.mojang.serialization.DataResult;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries a data-pack load fills apart from the world's: the loot tables. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** Loads the packs' {@code loot_table/*.json} files into the {@link Registries#LOOT_TABLE} registry. */
    public static Holder load(ResourceManager resources) {
        Registry<LootTable> lootTables = new Registry<>(Registries.LOOT_TABLE);
        // Any JSON object is kept unread, where the game decodes each loot table with its codec.
        RegistryDataLoader.load(resources, lootTables, json -> json.isJsonObject()
                ? DataResult.success(new LootTable(json.getAsJsonObject()))
                : DataResult.error(() -> "A loot table is a JSON object"));
        RegistryAccess access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        access.put(lootTables);
        return new Holder(access);
    }

    /** The loaded registries. */
    public static final class Holder {
        private final RegistryAccess lookup;

        private Holder(RegistryAccess lookup) {
            this.lookup = lookup;
        }

        /** The loaded registries with the built-in ones; a {@link RegistryAccess}. */
        public HolderLookup.Provider lookup() {
            return lookup;
        }
    }
}
