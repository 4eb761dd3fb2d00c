// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.BuiltInLootTables: keys of vanilla loot tables.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class BuiltInLootTables {
    public static final ResourceKey<LootTable> FISHING = ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("gameplay/fishing"));
    public static final ResourceKey<LootTable> SHEAR_SHEEP = ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("shearing/sheep"));
}
