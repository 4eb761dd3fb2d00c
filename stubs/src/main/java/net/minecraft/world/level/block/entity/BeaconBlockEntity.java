// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BeaconBlockEntity: a beacon with its beam sections and pyramid levels.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.Blocks;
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

    /**
     * A beacon's tick: its beam rises to the sky unless a block that stops light stands above it (one section; a beam block
     * such as stained glass, which only colours it, and bedrock let it through), and every 80 game ticks it counts its
     * pyramid's complete layers of beacon base blocks below it (up to 4).
     */
    public static void tick(Level level, BlockPos pos, BlockState state, BeaconBlockEntity beacon) {
        beacon.beamSections.clear();
        if (beamReachesSky(level, pos)) beacon.beamSections.add(new Object());
        if (level.getGameTime() % 80L != 0L) return;
        int layers = 0;
        while (layers < 4 && pos.getY() - layers - 1 >= level.getMinY() && complete(level, pos.below(layers + 1), layers + 1)) layers++;
        beacon.levels = layers;
    }

    private static boolean beamReachesSky(Level level, BlockPos pos) {
        for (int y = pos.getY() + 1; y <= level.getMaxY(); y++) {
            BlockState above = level.getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!(above.getBlock() instanceof BeaconBeamBlock) && above.getLightDampening() >= 15 && !above.is(Blocks.BEDROCK)) return false;
        }
        return true;
    }

    private static boolean complete(Level level, BlockPos centre, int radius) {
        for (int x = -radius; x <= radius; x++)
            for (int z = -radius; z <= radius; z++)
                if (!level.getBlockState(centre.offset(x, 0, z)).is(BlockTags.BEACON_BASE_BLOCKS)) return false;
        return true;
    }

    /** Gives every player within the beacon's range (10 blocks per level, plus 10, up to the sky) its primary effect. */
    private static void applyEffects(Level level, BlockPos pos, int levels, Holder<MobEffect> primary, Holder<MobEffect> secondary) {
        if (level.isClientSide() || primary == null) return;
        AABB range = new AABB(pos).inflate(levels * 10 + 10).expandTowards(0.0, level.getHeight(), 0.0);
        for (Player player : level.getEntitiesOfClass(Player.class, range)) player.addEffect(new MobEffectInstance(primary, 340, 0, true, true));
    }
}
