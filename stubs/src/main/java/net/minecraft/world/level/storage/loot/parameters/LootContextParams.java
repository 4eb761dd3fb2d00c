// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParams: the typed keys of loot parameters.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    public static final Param<BlockState> BLOCK_STATE = new Param<>("block_state");
    public static final Param<Vec3> ORIGIN = new Param<>("origin");
    public static final Param<BlockEntity> BLOCK_ENTITY = new Param<>("block_entity");
    public static final Param<net.minecraft.world.item.ItemInstance> TOOL = new Param<>("tool");
    public static final Param<net.minecraft.world.entity.Entity> THIS_ENTITY = new Param<>("this_entity");
    public static final Param<net.minecraft.world.damagesource.DamageSource> DAMAGE_SOURCE = new Param<>("damage_source");

    /**
     * Each key holds only a bare name string, where Minecraft's loot parameter keys are named by a
     * namespaced identifier.
     */
    public record Param<T>(String name) {
    }
}
