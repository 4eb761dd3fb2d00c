// Stand-in for Minecraft's compostable item component: how many composter layers an item adds.
package net.minecraft.world.item.component;

import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProvider;

public record Compostable(ContextIntProvider layers) {
    /** An item of this chance adds one layer to the composter rolled against: always to an empty one, else with the chance. */
    public static Compostable chance(float chance) {
        return new Compostable((context, fallback) -> {
            BlockState composter = context.getOptionalParameter(LootContextParams.BLOCK_STATE);
            boolean empty = composter != null && composter.hasProperty(ComposterBlock.LEVEL) && composter.getValue(ComposterBlock.LEVEL) == 0;
            return chance > 0.0F && (empty || context.getRandom().nextFloat() < chance) ? 1 : 0;
        });
    }
}
