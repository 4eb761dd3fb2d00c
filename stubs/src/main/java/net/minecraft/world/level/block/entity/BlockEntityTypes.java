// Stand-in for Minecraft's block entity type constants (net.minecraft.world.level.block.entity.BlockEntityTypes): types registered under their ids.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;

public class BlockEntityTypes {
    /**
     * Trapped chests share this type in this stub, while Minecraft gives them their own
     * TRAPPED_CHEST type with a TrappedChestBlockEntity.
     */
    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", (pos, state) -> new ChestBlockEntity(BlockEntityTypes.CHEST, pos, state), Blocks.CHEST, Blocks.TRAPPED_CHEST, Blocks.COPPER_CHEST);
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper", (pos, state) -> new HopperBlockEntity(BlockEntityTypes.HOPPER, pos, state), Blocks.HOPPER);
    public static final BlockEntityType<BarrelBlockEntity> BARREL = register("barrel", (pos, state) -> new BarrelBlockEntity(BlockEntityTypes.BARREL, pos, state), Blocks.BARREL);
    public static final BlockEntityType<DispenserBlockEntity> DISPENSER = register("dispenser", (pos, state) -> new DispenserBlockEntity(BlockEntityTypes.DISPENSER, pos, state), Blocks.DISPENSER);
    /**
     * Droppers get a plain DispenserBlockEntity in this stub, where Minecraft uses its
     * DropperBlockEntity subclass.
     */
    public static final BlockEntityType<DispenserBlockEntity> DROPPER = register("dropper", (pos, state) -> new DispenserBlockEntity(BlockEntityTypes.DROPPER, pos, state), Blocks.DROPPER);
    /**
     * All three furnace types build the same AbstractFurnaceBlockEntity here; in Minecraft that
     * class is abstract and each type has its own subclass.
     */
    public static final BlockEntityType<AbstractFurnaceBlockEntity> FURNACE = register("furnace", (pos, state) -> new AbstractFurnaceBlockEntity(BlockEntityTypes.FURNACE, pos, state), Blocks.FURNACE);
    public static final BlockEntityType<AbstractFurnaceBlockEntity> BLAST_FURNACE = register("blast_furnace", (pos, state) -> new AbstractFurnaceBlockEntity(BlockEntityTypes.BLAST_FURNACE, pos, state), Blocks.BLAST_FURNACE);
    public static final BlockEntityType<AbstractFurnaceBlockEntity> SMOKER = register("smoker", (pos, state) -> new AbstractFurnaceBlockEntity(BlockEntityTypes.SMOKER, pos, state), Blocks.SMOKER);
    public static final BlockEntityType<BrewingStandBlockEntity> BREWING_STAND = register("brewing_stand", (pos, state) -> new BrewingStandBlockEntity(BlockEntityTypes.BREWING_STAND, pos, state), Blocks.BREWING_STAND);
    public static final BlockEntityType<LecternBlockEntity> LECTERN = register("lectern", (pos, state) -> new LecternBlockEntity(BlockEntityTypes.LECTERN, pos, state), Blocks.LECTERN);
    /**
     * Only three sign blocks are valid in this stub, while Minecraft's sign type accepts the
     * standing and wall signs of every wood.
     */
    public static final BlockEntityType<SignBlockEntity> SIGN = register("sign", (pos, state) -> new SignBlockEntity(BlockEntityTypes.SIGN, pos, state), Blocks.OAK_SIGN, Blocks.OAK_WALL_SIGN, Blocks.SPRUCE_WALL_SIGN);
    /**
     * Bee nests are not valid in this stub, unlike Minecraft, whose beehive type covers both
     * beehives and bee nests.
     */
    public static final BlockEntityType<BeehiveBlockEntity> BEEHIVE = register("beehive", (pos, state) -> new BeehiveBlockEntity(BlockEntityTypes.BEEHIVE, pos, state), Blocks.BEEHIVE);
    public static final BlockEntityType<EnderChestBlockEntity> ENDER_CHEST = register("ender_chest", (pos, state) -> new EnderChestBlockEntity(BlockEntityTypes.ENDER_CHEST, pos, state), Blocks.ENDER_CHEST);
    public static final BlockEntityType<CrafterBlockEntity> CRAFTER = register("crafter", (pos, state) -> new CrafterBlockEntity(BlockEntityTypes.CRAFTER, pos, state), Blocks.CRAFTER);
    public static final BlockEntityType<ChiseledBookShelfBlockEntity> CHISELED_BOOKSHELF = register("chiseled_bookshelf", (pos, state) -> new ChiseledBookShelfBlockEntity(BlockEntityTypes.CHISELED_BOOKSHELF, pos, state), Blocks.CHISELED_BOOKSHELF);
    public static final BlockEntityType<CreakingHeartBlockEntity> CREAKING_HEART = register("creaking_heart", (pos, state) -> new CreakingHeartBlockEntity(BlockEntityTypes.CREAKING_HEART, pos, state), Blocks.CREAKING_HEART);
    public static final BlockEntityType<SpawnerBlockEntity> MOB_SPAWNER = register("mob_spawner", (pos, state) -> new SpawnerBlockEntity(BlockEntityTypes.MOB_SPAWNER, pos, state), Blocks.SPAWNER);
    public static final BlockEntityType<BeaconBlockEntity> BEACON = register("beacon", (pos, state) -> new BeaconBlockEntity(BlockEntityTypes.BEACON, pos, state), Blocks.BEACON);
    public static final BlockEntityType<ConduitBlockEntity> CONDUIT = register("conduit", (pos, state) -> new ConduitBlockEntity(BlockEntityTypes.CONDUIT, pos, state), Blocks.CONDUIT);
    public static final BlockEntityType<DecoratedPotBlockEntity> DECORATED_POT = register("decorated_pot", (pos, state) -> new DecoratedPotBlockEntity(BlockEntityTypes.DECORATED_POT, pos, state), Blocks.DECORATED_POT);
    public static final BlockEntityType<BrushableBlockEntity> BRUSHABLE_BLOCK = register("brushable_block", (pos, state) -> new BrushableBlockEntity(BlockEntityTypes.BRUSHABLE_BLOCK, pos, state), Blocks.SUSPICIOUS_SAND, Blocks.SUSPICIOUS_GRAVEL);
    public static final BlockEntityType<SculkSensorBlockEntity> SCULK_SENSOR = register("sculk_sensor", (pos, state) -> new SculkSensorBlockEntity(BlockEntityTypes.SCULK_SENSOR, pos, state), Blocks.SCULK_SENSOR);
    public static final BlockEntityType<SculkSensorBlockEntity> CALIBRATED_SCULK_SENSOR = register("calibrated_sculk_sensor", (pos, state) -> new SculkSensorBlockEntity(BlockEntityTypes.CALIBRATED_SCULK_SENSOR, pos, state), Blocks.CALIBRATED_SCULK_SENSOR);

    private static <T extends BlockEntity> BlockEntityType<T> register(String id, BlockEntityType.BlockEntitySupplier<T> factory, Block... blocks) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>(factory, Set.of(blocks)));
    }

    public static final BlockEntityType<PistonMovingBlockEntity> PISTON = register("piston", (pos, state) -> new PistonMovingBlockEntity(BlockEntityTypes.PISTON, pos, state), Blocks.MOVING_PISTON);
}
