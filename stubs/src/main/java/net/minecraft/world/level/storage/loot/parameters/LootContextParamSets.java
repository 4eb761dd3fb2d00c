// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets: which parameters a kind of loot roll needs.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/**
 * Each set here lists only required parameters; Minecraft's sets also name optional ones that may
 * be passed.
 */
public class LootContextParamSets {
    public static final Set<LootContextParams.Param<?>> CHEST = Set.of(LootContextParams.ORIGIN);
    public static final Set<LootContextParams.Param<?>> BLOCK_INTERACT = Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN);
    public static final Set<LootContextParams.Param<?>> FISHING = Set.of(LootContextParams.ORIGIN, LootContextParams.TOOL);
    public static final Set<LootContextParams.Param<?>> GIFT = Set.of(LootContextParams.ORIGIN);
    public static final Set<LootContextParams.Param<?>> ENTITY = Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE);
    public static final Set<LootContextParams.Param<?>> SHEARING = Set.of(LootContextParams.ORIGIN, LootContextParams.THIS_ENTITY, LootContextParams.TOOL);
}
