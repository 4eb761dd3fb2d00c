// Stand-in for Minecraft's net.minecraft.world.level.block.FireBlock: fire.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class FireBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AGE);
    }

    /** Fire ticks some 30 to 40 ticks after it is lit. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        level.scheduleTick(pos, this, 30 + level.getRandom().nextInt(10));
    }

    /** Each tick the fire may burn out the blocks around it (checkBurnOut), then ticks again later. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Unlike Minecraft, this code does not age the fire, put it out or check rain; it only
        // tries to burn neighbours.
        super.tick(state, level, pos, random);
        int age = state.getValue(AGE);
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values())
            checkBurnOut(level, pos.relative(direction), direction.getAxis() == net.minecraft.core.Direction.Axis.Y ? 250 : 300, random, age);
        level.scheduleTick(pos, this, 30 + random.nextInt(10));
    }

    private int getBurnOdds(BlockState state) {
        // Any block ignitedByLava gets odds 5 here; Minecraft reads per-block burn odds from its
        // flammable table.
        return state.ignitedByLava() ? 5 : 0;
    }

    private int getIgniteOdds(BlockState state) {
        // Nothing reads this, so fire here never spreads to new blocks, unlike Minecraft.
        return state.ignitedByLava() ? 5 : 0;
    }

    private void checkBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int age) {
        if (random.nextInt(chance) >= getBurnOdds(level.getBlockState(pos))) return;
        if (random.nextInt(age + 10) < 5) level.setBlockAndUpdate(pos, defaultBlockState().setValue(AGE, Math.min(age + 1, 7)));
        else level.removeBlock(pos, false);
    }

    /** An entity in fire is set alight (8 seconds) and hurt (1), unless it doesn't burn. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.InsideBlockEffectApplier effects, boolean intersects) {
        if (!(level instanceof ServerLevel server) || entity.fireImmune()) return;
        if (entity.getRemainingFireTicks() < 160) entity.igniteForSeconds(8.0F);
        entity.hurtServer(server, entity.damageSources().inFire(), 1.0F);
    }
}
