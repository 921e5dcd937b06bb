// Stand-in for the game's loot table: what the stand-in server keeps of a loot table file.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonObject;

/**
 * A loot table as its data-pack file gives it; the stand-in rolls nothing.
 *
 * @param json the table file's content
 */
public record LootTable(JsonObject json) {
}
