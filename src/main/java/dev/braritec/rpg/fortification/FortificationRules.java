/*
 * Decides how strongly a block resists attack. applies filters out blocks that should never count,
 * such as air, liquids, unbreakable or itemless blocks, TNT and the EXCLUDED tag. For the rest,
 * tier ranks the material and category sorts blocks into broad kinds. volume gives the fraction of
 * a full cube the block fills. halfUnits and hardness combine these into the two numbers other
 * code reads, so a change to tier, category or volume shifts both.
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.industry.living.LivingArenaFixtureBlock;
import dev.braritec.rpg.industry.living.LivingArenaFixtures;
import dev.braritec.rpg.industry.living.LivingDecorBlock;
import dev.braritec.rpg.mixedslab.MixedSlabBlock;
import dev.braritec.rpg.wayplate.WayplateBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

public final class FortificationRules {
  /**
   * Tags in the braritec_rpg namespace. EXCLUDED opts a block out of applies, while GLASS and
   * MACHINES choose the category and so the resilience factor used in halfUnits.
   */
  public static final TagKey<Block> EXCLUDED = tag("fortification_excluded");
  public static final TagKey<Block> GLASS = tag("fortification/glass");
  public static final TagKey<Block> MACHINES = tag("fortification/machines");
  public enum Category {
    GEOLOGY,
    GLASS,
    MACHINE,
    GATE,
    MASONRY
  }
  /**
   * Checks run in a fixed order, so a block tagged as both terrain and glass is GEOLOGY. Anything
   * unmatched, wood included, falls through to MASONRY.
   */
  public static Category category(BlockState state) {
    if (state.is(ORES) || state.is(TERRAIN)) return Category.GEOLOGY;
    if (state.is(GLASS)) return Category.GLASS;
    if (state.is(MACHINES)) return Category.MACHINE;
    if (state.getBlock() instanceof ArcaneGateBlock || state.getBlock() instanceof DoorBlock) {
      return Category.GATE;
    }
    return Category.MASONRY;
  }
  public static final TagKey<Block> TERRAIN = tag("mining_terrain");
  public static final TagKey<Block> ORES = tag("mining_ores");
  /**
   * One tag per tier, filled once at class load from the tier id; IRON, for example, maps to
   * fortification/iron.
   */
  private static final Map<FortificationTier, TagKey<Block>> TAGS =
      new EnumMap<>(FortificationTier.class);

  static {
    for (var tier : FortificationTier.values()) {
      TAGS.put(tier, tag("fortification/" + tier.id));
    }
  }

  private static TagKey<Block> tag(String path) {
    return TagKey.create(
        Registries.BLOCK, Identifier.fromNamespaceAndPath("braritec_rpg", path));
  }

  /**
   * A block passes only if every check holds; breakable blocks need a destroy time strictly above
   * zero.
   */
  public static boolean applies(BlockState state) {
    var block = state.getBlock();
    return !state.isAir()
        && !state.is(EXCLUDED)
        && block.defaultDestroyTime() >= 0
        && !(block instanceof LiquidBlock)
        && block.asItem() != Items.AIR
        && block != Blocks.BEACON
        && block != Blocks.REINFORCED_DEEPSLATE
        && !(block instanceof TntBlock)
        && block.defaultDestroyTime() > 0;
  }

  /**
   * Explicit tiers come first: tiered gates and doors carry their own field, and tags beat the
   * material heuristics further down.
   */
  public static FortificationTier tier(BlockState state) {
    // A mixed slab is only as strong as its weaker half.
    if (state.getBlock() instanceof MixedSlabBlock) {
      var first = tier(state.getValue(MixedSlabBlock.FIRST).slab().defaultBlockState());
      var second = tier(state.getValue(MixedSlabBlock.SECOND).slab().defaultBlockState());
      // Ties go to second, which is the same tier. An oak half (WOOD) with a pickaxe-mineable
      // stone half (STONE) yields WOOD.
      return first.ordinal() < second.ordinal() ? first : second;
    }
    if (state.getBlock() instanceof ArcaneGateBlock gate) return gate.tier;
    if (state.getBlock() instanceof TierDoorBlock door) return door.tier;
    // Highest tagged tier wins.
    var tiers = FortificationTier.values();
    // Scans from the highest ordinal down and returns the first match, so a block tagged both
    // copper and iron gets IRON.
    for (int i = tiers.length - 1; i >= 0; i--) {
      if (state.is(TAGS.get(tiers[i]))) return tiers[i];
    }
    if (state.is(ORES) || state.is(TERRAIN)) return FortificationTier.STONE;
    if (state.is(BlockTags.PLANKS)
        || state.is(BlockTags.LOGS)
        || state.is(BlockTags.WOODEN_DOORS)
        || state.is(BlockTags.WOODEN_SLABS)
        || state.is(BlockTags.WOODEN_STAIRS)
        || state.is(BlockTags.WOODEN_FENCES)
        || state.is(BlockTags.WOODEN_TRAPDOORS)
        || state.getBlock() instanceof ChestBlock
        || state.getBlock() instanceof BarrelBlock
        || state.getBlock() instanceof CraftingTableBlock
        || state.is(Blocks.BOOKSHELF)
        || state.is(Blocks.CHISELED_BOOKSHELF)) return FortificationTier.WOOD;
    // Last resort for untagged blocks: anything with explosion resistance of at least 3, or
    // mineable with a pickaxe, counts as STONE; everything else is FRAGILE.
    if (state.getBlock().getExplosionResistance() >= 3 || state.is(BlockTags.MINEABLE_WITH_PICKAXE))
      return FortificationTier.STONE;
    return FortificationTier.FRAGILE;
  }

  /**
   * Takes the tier's wall TNT, scales it by volume and by a category factor, then doubles it. A
   * stone-tier stair scores 8 × 0.75 × 1 = 6, which becomes 12.
   */
  public static int halfUnits(BlockState state) {
    var tier = tier(state);
    float units = tier.wallTnt() * volume(state);
    float resilience =
        switch (category(state)) {
          case GLASS -> 0.625f;
          case MACHINE -> 0.5f;
          default -> 1f;
        };
    // The value is clamped to at least 1 before doubling, so the result is always even and at
    // least 2. A STONE-tier glass cube gives round(8 × 0.625) = 5, which becomes 10.
    return Math.max(1, Math.round(units * resilience)) * 2;
  }

  /**
   * Ores and terrain bypass the tier table and use fixed or clamped values. An ore with destroy
   * time 1 is raised to 3, and one with 10 is cut to 6.
   */
  public static float hardness(BlockState state) {
    if (state.is(ORES)) {
      return state.getBlock() == Blocks.ANCIENT_DEBRIS
          ? 30f
          : Math.max(3f, Math.min(6f, state.getBlock().defaultDestroyTime()));
    }
    if (state.is(TERRAIN)) {
      if (state.is(Blocks.DEEPSLATE)) return 3.5f;
      if (state.is(Blocks.STONE)
          || state.is(Blocks.GRANITE)
          || state.is(Blocks.DIORITE)
          || state.is(Blocks.ANDESITE)) return 2.25f;
      return state.getBlock().defaultDestroyTime();
    }
    // Volume is floored at 0.5 here, so a STONE-tier iron bar (volume 0.25) gets 6 × 0.5 = 3
    // rather than 1.5.
    return tier(state).hardness * Math.max(0.5f, volume(state));
  }

  /**
   * Returns the fraction of a full cube the block fills. Living decor and arena fixtures supply
   * their own value; for fixtures it depends on the ACTIVE state. Double slabs fall through to 1.
   */
  private static float volume(BlockState state) {
    var block = state.getBlock();
    if (block instanceof LivingDecorBlock decor) return decor.physicalVolume();
    if (block instanceof LivingArenaFixtureBlock fixture) {
      return LivingArenaFixtures.volume(
          LivingArenaFixtures.shape(
              fixture.kind, state.getValue(LivingArenaFixtureBlock.ACTIVE)));
    }
    if (block instanceof ArcaneGateBlock) return 1f;
    if (block instanceof DoorBlock
        || block instanceof TrapDoorBlock
        || block instanceof FenceBlock
        || block instanceof FenceGateBlock
        || block instanceof WallBlock) return 0.5f;
    if (block instanceof SlabBlock && state.getValue(SlabBlock.TYPE) != SlabType.DOUBLE)
      return 0.5f;
    if (block instanceof StairBlock) return 0.75f;
    if (block instanceof IronBarsBlock || block instanceof WayplateBlock) return 0.25f;
    return 1f;
  }

  private FortificationRules() {}
}
