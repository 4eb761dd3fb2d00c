/*
 * Defines a four-stage plant block whose kind string decides its behaviour: kinds ending in
 * "sapling" grow into a small tree, and all other kinds are harvested by hand once mature. Age
 * advances through random ticks, bone meal or mineral fertilizer, and the block breaks when it
 * loses support. A harvest checks access, rolls a profession-scaled double yield, hands over the
 * item and resets age to 0, then records fieldwork and profession evidence. Tree growth plans
 * every leaf and bark cell first and places them only if every cell is free and allowed.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LinkedPlantBlock extends Block implements BonemealableBlock {
  /**
   * Growth stage 0-3; 3 means mature for plants and ready to become a tree for saplings.
   */
  public static final IntegerProperty AGE = IntegerProperty.create("age", 0, 3);
  /**
   * Besides the sapling suffix and ash prefix checks, this names the catalog item given on
   * harvest.
   */
  public final String kind;

  public LinkedPlantBlock(String kind, BlockBehaviour.Properties properties) {
    super(properties);
    this.kind = kind;
    registerDefaultState(stateDefinition.any().setValue(AGE, 0));
  }

  @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    builder.add(AGE);
  }

  @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
    // The shape grows three pixels per stage, from 5 high at age 0 to 14 at age 3.
    return Block.box(3, 0, 3, 13, 5 + state.getValue(AGE) * 3, 13);
  }

  @Override protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
    BlockState below = level.getBlockState(pos.below());
    // Needs a solid block or farmland directly below; randomTick breaks the plant when this fails.
    return below.isSolidRender() || below.is(Blocks.FARMLAND);
  }

  @Override
  protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
    if (!stack.is(BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:mineral_fertilizer")))) {
      // Any other item defers to useWithoutItem, where mature plants are harvested.
      return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    if (!(player instanceof ServerPlayer serverPlayer)) {
      // The client predicts success; the server decides.
      return InteractionResult.SUCCESS;
    }
    // Saplings and fully grown plants don't take mineral fertilizer.
    if (kind.endsWith("sapling") || state.getValue(AGE) >= 3) {
      return InteractionResult.PASS;
    }
    if (!LivingTools.access(serverPlayer, pos, true)) {
      return InteractionResult.FAIL;
    }
    // Each fertilizer use advances exactly one stage, and the item is only used up after the
    // access check passes.
    level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_ALL);
    stack.consume(1, serverPlayer);
    level.levelEvent(LevelEvent.PARTICLES_PLANT_GROWTH, pos, 15);
    return InteractionResult.SUCCESS;
  }

  @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    if (!canSurvive(state, level, pos)) {
      // Unsupported plants break with drops before any growth roll.
      level.destroyBlock(pos, true);
      return;
    }
    // Growth happens on one random tick in eight.
    if (random.nextInt(8) != 0) {
      return;
    }
    if (kind.endsWith("sapling")) {
      if (state.getValue(AGE) < 3) {
        level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_CLIENTS);
      } else {
        // Kinds starting with ash grow ash wood, every other sapling grows chorus; if growth
        // fails, the sapling stays at age 3 and later ticks retry.
        growTree(level, pos, kind.startsWith("ash") ? "ash" : "chorus");
      }
    } else if (state.getValue(AGE) < 3) {
      level.setBlock(pos, state.setValue(AGE, state.getValue(AGE) + 1), Block.UPDATE_CLIENTS);
    }
  }

  @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
    if (!(player instanceof ServerPlayer serverPlayer)) {
      return InteractionResult.SUCCESS;
    }
    // Only mature non-sapling plants are harvested by hand.
    if (kind.endsWith("sapling") || state.getValue(AGE) < 3) {
      return InteractionResult.PASS;
    }
    if (!LivingTools.access(serverPlayer, pos, true)) {
      return InteractionResult.FAIL;
    }
    Profession trade = kind.equals("chorus_bulb") || kind.equals("heat_mushroom")
      ? Profession.AGRICULTURE : Profession.BOTANY;
    int bonus = ProfessionWork.invalid(serverPlayer) ? 0
      : Math.min(1000, ProfessionWork.bonus(serverPlayer, trade));
    int yield = serverPlayer.getRandom().nextInt(10_000) < bonus ? 2 : 1;
    // The harvest must be accepted before the plant is reset.
    ItemStack harvest = new ItemStack(LinkedCatalog.item(kind), yield);
    if (!ProfessionTransaction.give(serverPlayer, ProfessionTransaction.inventory(serverPlayer), harvest)) {
      return InteractionResult.FAIL;
    }
    level.setBlock(pos, state.setValue(AGE, 0), Block.UPDATE_ALL);
    serverPlayer.getInventory().add(harvest);
    LinkedFieldwork.record(serverPlayer, "garden");
    ProfessionEvidence.event(serverPlayer,
      kind.equals("chorus_bulb") || kind.equals("heat_mushroom") ? Profession.AGRICULTURE : Profession.BOTANY,
      "linked_harvest:" + kind, 4, 1);
    return InteractionResult.SUCCESS;
  }

  @Override public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
    // Saplings accept bone meal at any age, including 3 where it grows the tree; other plants stop
    // at maturity.
    return kind.endsWith("sapling") || state.getValue(AGE) < 3;
  }

  @Override public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
    // Every application counts; performBonemeal decides the outcome.
    return true;
  }

  @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
    if (state.getValue(AGE) < 3) {
      level.setBlock(pos, state.setValue(AGE, Math.min(3, state.getValue(AGE) + 1)), Block.UPDATE_ALL);
    } else if (kind.endsWith("sapling")) {
      growTree(level, pos, kind.startsWith("ash") ? "ash" : "chorus");
    }
  }

  /**
   * Returns false with nothing changed if any cell is in an unloaded chunk, the fortification
   * hooks are not ready or refuse automation from root into that cell, or the cell holds something
   * other than air or this wood's sapling or leaves. The root cell is part of the plan, so it must
   * itself hold the sapling.
   */
  public static boolean growTree(ServerLevel level, BlockPos root, String wood) {
    // Every cell is checked before any is placed, so growth is all or nothing.
    Map<BlockPos, BlockState> plan = tree(root, wood);
    for (var entry : plan.entrySet()) {
      if (!level.hasChunkAt(entry.getKey()) || !FortificationHooks.ready()
        || !FortificationHooks.get().automation(level, root, entry.getKey())) {
        return false;
      }
      BlockState existing = level.getBlockState(entry.getKey());
      if (!existing.isAir() && !existing.is(LinkedCatalog.block(wood + "_sapling"))
        && !existing.is(LinkedCatalog.block(wood + "_leaves"))) {
        return false;
      }
    }
    for (var entry : plan.entrySet()) {
      level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL);
    }
    return true;
  }

  /**
   * Leaves fill layers 3-5 as a 5x5 square minus its four corners (|x|+|z| < 4), 21 cells per
   * layer and 63 in all. The five trunk cells then replace the two central leaves at heights 3 and
   * 4 and add three more, giving 66 entries.
   */
  public static Map<BlockPos, BlockState> tree(BlockPos root, String wood) {
    LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
    for (int y = 3; y <= 5; y++) {
      for (int x = -2; x <= 2; x++) {
        for (int z = -2; z <= 2; z++) {
          if (Math.abs(x) + Math.abs(z) < 4) {
            plan.put(root.offset(x, y, z), LinkedCatalog.block(wood + "_leaves").defaultBlockState());
          }
        }
      }
    }
    // Five-block bark trunk starting at the sapling's position, overriding leaves in its column.
    for (int y = 0; y < 5; y++) {
      plan.put(root.above(y), EcosCatalog.block(wood + "_bark").defaultBlockState());
    }
    // Keys that were already present keep their first position in the map, so trunk cells at
    // heights 3 and 4 are placed in leaf order.
    return plan;
  }
}
