// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBlockEntity: a beacon with its beam sections.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class BeaconBlockEntity extends BlockEntity {
    private final List<Object> beamSections = new ArrayList<>();
    private int levels;

    public BeaconBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<Object> getBeamSections() {
        return beamSections;
    }

    public int getLevels() {
        return levels;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

    /** Gives every player within the beacon's range (10 blocks per level, plus 10, up to the sky) its primary effect. */
    private static void applyEffects(Level level, BlockPos pos, int levels, Holder<MobEffect> primary, Holder<MobEffect> secondary) {
        if (level.isClientSide() || primary == null) return;
        AABB range = new AABB(pos).inflate(levels * 10 + 10).expandTowards(0.0, level.getHeight(), 0.0);
        for (Player player : level.getEntitiesOfClass(Player.class, range)) player.addEffect(new MobEffectInstance(primary, 340, 0, true, true));
    }
}
