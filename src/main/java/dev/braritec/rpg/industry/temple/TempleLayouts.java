/*
 * Builds the buried room under a generated jungle or desert temple in one of three variants. plan
 * turns the desert flag and variant into fixed local coordinates, and choose picks the variant
 * from the seed and the piece position. generate carves the room and places the traps, the iron
 * gate, the loot and a lectern book. Every block goes through put, which hands local coordinates
 * to the piece as a TemplePieceAccess. Block entities are filled only when their world position
 * lies inside the clip box.
 */
package dev.braritec.rpg.industry.temple;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.network.Filterable;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * The authored variants for the generated jungle and desert temples.
 *
 * <p>Each structure has three variants selected deterministically from the
 * world seed and its piece geometry, so the kind is stable for a given world
 * yet varies between structures.
 *
 * <p>This class works in local room coordinates and translates through {@link
 * TemplePieceAccess}.
 */
public final class TempleLayouts {
    public static final String VERSION = "ForestTempleVersion";
    public static final String VARIANT = "ForestTempleVariant";
    public static final String DONE = "ForestTempleChunks";

    private TempleLayouts() {
    }

    /** Concrete room coordinates for one variant. */
    public record Plan(boolean desert, int variant, int min, int max, int floor,
                       int gateZ, int rear, int doorX) {
        /**
         * The walking level is one above the floor slab, so every placed block stands at feet().
         */
        public int feet() {
            return floor + 1;
        }

        public BlockPos door() {
            return new BlockPos(doorX, feet(), gateZ);
        }

        /**
         * One block east, one up and one south of the door, on the inner side of the gate wall.
         * generate puts a chiseled block just north of it for the lever to hang on.
         */
        public BlockPos lever() {
            return door().offset(1, 1, 1);
        }

        /**
         * The decoy goes to the side of the room away from the door. For desert, the midpoint is
         * (5+15)/2 = 10, so door x 7 gives 14, while 10 and 13 give 6. The test is strict, unlike
         * breach().
         */
        public int decoyX() {
            return doorX < (min + max) / 2 ? max - 1 : min + 1;
        }

        /**
         * Raised one block and one row past the gate. generate puts a dispenser in the gate wall
         * just north of it.
         */
        public BlockPos decoy() {
            return new BlockPos(decoyX(), feet() + 1, gateZ + 1);
        }

        /**
         * Steps two blocks east per variant along the row in front of the rear wall. For desert
         * variant 2 this gives x = 5 + 2 + 4 = 11.
         */
        public BlockPos trap() {
            return new BlockPos(min + 2 + variant * 2, feet(), rear - 1);
        }

        public BlockPos entrance() {
            return desert ? new BlockPos(10, feet(), 10) : new BlockPos(5, feet(), 8);
        }

        public BlockPos lectern() {
            return new BlockPos(min + 1, feet(), rear - 1);
        }

        /**
         * Also placed away from the door, but the test is <=. For jungle, the midpoint is 11/2 =
         * 5, so door x 3 and 5 give 9 and door x 8 gives 2.
         */
        public BlockPos breach() {
            return new BlockPos(doorX <= (min + max) / 2 ? max - 2 : min + 2, feet(), gateZ);
        }

        public List<BlockPos> chests() {
            return desert
                    ? List.of(new BlockPos(6, feet(), 6), new BlockPos(8, feet(), 6),
                    new BlockPos(12, feet(), 6), new BlockPos(14, feet(), 6))
                    : List.of(new BlockPos(2, feet(), 2), new BlockPos(9, feet(), 2));
        }
    }

    /**
     * Only variants 0 to 2 exist, matching the three door x values in each array.
     */
    public static Plan plan(boolean desert, int variant) {
        if (variant < 0 || variant > 2) {
            throw new IllegalArgumentException();
        }
        return desert
                ? new Plan(true, variant, 5, 15, -12, 8, 14, new int[]{7, 10, 13}[variant])
                : new Plan(false, variant, 0, 11, -4, 4, 13, new int[]{3, 5, 8}[variant]);
    }

    /** Mixes the seed with the piece position. Equal worlds and equal geometry select the same kind. */
    public static int choose(long seed, StructurePiece piece, boolean desert) {
        // The result depends only on the seed, the box's min corner and the kind, so it repeats
        // across reloads. Moving the piece changes it.
        BoundingBox box = piece.getBoundingBox();
        long hash = seed
                ^ (long) box.minX() * 341873128712L
                ^ (long) box.minZ() * 132897987541L
                ^ (desert ? 13_852_231L : 664_037L);
        // A multiply-xorshift finalizer spreads the high bits into the low bits before the modulo.
        // floorMod keeps the result in 0..2 even when the hash is negative.
        hash = (hash ^ (hash >>> 33)) * -49064778989728563L;
        return Math.floorMod(hash ^ (hash >>> 33), 3);
    }

    public static Component text(String key, Object... args) {
        return Component.translatable("temple.braritec_rpg." + key, args);
    }

    public static ResourceKey<LootTable> loot(boolean desert) {
        return ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.withDefaultNamespace("chests/"
                        + (desert ? "desert_pyramid" : "jungle_temple")));
    }

    public static void generate(StructurePiece piece, WorldGenLevel level, BoundingBox clip,
                                boolean desert, int variant) {
        var access = (TemplePieceAccess) piece;
        var p = plan(desert, variant);
        var stone = (desert ? Blocks.SANDSTONE : Blocks.MOSSY_COBBLESTONE).defaultBlockState();
        var trim = (desert ? Blocks.CUT_SANDSTONE : Blocks.STONE_BRICKS).defaultBlockState();
        var mark = (desert ? Blocks.CHISELED_SANDSTONE : Blocks.CHISELED_STONE_BRICKS)
                .defaultBlockState();
        // The desert room starts further back and has a lower ceiling. Both rooms lie below local
        // y 0.
        int front = desert ? 5 : 0;
        int top = desert ? -8 : 0;

        // Solid shell and its local air cavity.
        box(access, level, clip, p.min(), p.floor() - 1, front, p.max(), p.floor(), p.rear() + 1, stone);
        box(access, level, clip, p.min(), p.feet(), front, p.max(), top, p.rear() + 1, stone);
        box(access, level, clip, p.min() + 1, p.feet(), front + 1,
                p.max() - 1, top - 1, p.rear(), Blocks.AIR.defaultBlockState());
        for (int x = p.min() + 1; x < p.max(); ++x) {
            for (int z = front + 1; z <= p.rear(); ++z) {
                // Keeps the shell stone but turns every fifth diagonal into trim, shifted by the
                // variant. All coordinates here are non-negative, so % never goes negative.
                put(access, level, clip, (x + z + variant) % 5 == 0 ? trim : stone,
                        new BlockPos(x, p.floor(), z));
            }
        }
        // Variant 0 adds two pillars near the rear. Variant 1 adds a low wall with a two-wide gap
        // beside the door column. Variant 2 adds a north-south wall with a one-block opening.
        if (variant == 0) {
            for (int x : new int[]{p.min() + 3, p.max() - 3}) {
                box(access, level, clip, x, p.feet(), p.rear() - 2, x, top - 1, p.rear() - 2, mark);
            }
        }
        if (variant == 1) {
            box(access, level, clip, p.min() + 2, p.feet(), p.rear() - 3, p.max() - 2,
                    p.feet() + 1, p.rear() - 3, trim);
            box(access, level, clip, p.doorX() - 2, p.feet(), p.rear() - 3, p.doorX() - 1, p.feet() + 1,
                    p.rear() - 3, Blocks.AIR.defaultBlockState());
        }
        if (variant == 2) {
            box(access, level, clip, p.min() + 4, p.feet(), p.gateZ() + 2,
                    p.min() + 4, p.feet() + 1, p.rear() - 1, trim);
            box(access, level, clip, p.min() + 4, p.feet(), p.rear() - 2,
                    p.min() + 4, p.feet() + 1, p.rear() - 2, Blocks.AIR.defaultBlockState());
        }
        // Wall across the gate row; the iron door is set into it below.
        box(access, level, clip, p.min() + 1, p.feet(), p.gateZ(), p.max() - 1, top - 1, p.gateZ(), stone);

        // The door halves are set one by one because each placement writes a single state, with no
        // neighbour updates.
        var door = Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
        put(access, level, clip, door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), p.door());
        put(access, level, clip, door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), p.door().above());
        put(access, level, clip, mark, p.lever().north());
        put(access, level, clip, Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.WALL)
                .setValue(LeverBlock.FACING, Direction.SOUTH), p.lever());
        // A different block marks the weak spot in the gate wall opposite the door, two blocks
        // high.
        var repair = (desert ? Blocks.RED_SANDSTONE : Blocks.CRACKED_STONE_BRICKS).defaultBlockState();
        put(access, level, clip, repair, p.breach());
        put(access, level, clip, repair, p.breach().above());
        // The decoy dispenser sits in the gate wall and faces the player, with its lever just
        // south of it.
        dispenser(access, level, clip, p.decoy().north(), Direction.SOUTH);
        put(access, level, clip, Blocks.LEVER.defaultBlockState()
                .setValue(LeverBlock.FACE, AttachFace.WALL)
                .setValue(LeverBlock.FACING, Direction.SOUTH), p.decoy());

        var trap = p.trap();
        // The desert trap hides TNT under the plate. The jungle trap hides a dispenser that fires
        // upward.
        if (desert) {
            put(access, level, clip, Blocks.TNT.defaultBlockState(), trap.below());
        } else {
            dispenser(access, level, clip, trap.below(), Direction.UP);
        }
        put(access, level, clip, Blocks.STONE_PRESSURE_PLATE.defaultBlockState(), trap);
        put(access, level, clip, repair, trap.south().below());
        put(access, level, clip, repair, trap.east().below());
        // Trim row just inside the gate. The chiseled marker two blocks under the lever is placed
        // after it, so it replaces one trim block of that row.
        for (int x = p.min() + 1; x < p.max(); ++x) {
            put(access, level, clip, trim, new BlockPos(x, p.floor(), p.gateZ() + 1));
        }
        put(access, level, clip, mark, p.lever().below(2));

        for (var chest : p.chests()) {
            // Each chest's random source is seeded from the world seed and its own world position,
            // so the loot repeats for the same world.
            access.forest$chest(level, clip, RandomSource.create(level.getSeed()
                    ^ access.forest$position(chest.getX(), chest.getY(), chest.getZ()).asLong()),
                    chest.getX(), chest.getY(), chest.getZ(), loot(desert));
        }

        var entry = p.entrance();
        // The ladder shaft climbs from the room up to local y 1, with stone behind the ladder and
        // air in front. In the desert it runs from -11 to 1, which is 13 blocks.
        for (int y = p.feet(); y <= 1; ++y) {
            put(access, level, clip, stone, new BlockPos(entry.getX(), y, entry.getZ() + 1));
            put(access, level, clip, Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH),
                    new BlockPos(entry.getX(), y, entry.getZ()));
            put(access, level, clip, Blocks.AIR.defaultBlockState(), new BlockPos(entry.getX(), y, entry.getZ() - 1));
        }
        lectern(access, level, clip, p);
        put(access, level, clip, Blocks.LANTERN.defaultBlockState(), new BlockPos(p.min() + 1, p.feet(), p.gateZ() + 2));
        put(access, level, clip, Blocks.LANTERN.defaultBlockState(), new BlockPos(p.max() - 1, p.feet(), p.gateZ() - 1));
        put(access, level, clip, Blocks.LANTERN.defaultBlockState(), new BlockPos(p.max() - 1, p.feet(), p.gateZ() + 2));
    }

    private static void put(TemplePieceAccess access, WorldGenLevel level, BoundingBox clip,
                            BlockState state, BlockPos pos) {
        access.forest$place(level, state, pos.getX(), pos.getY(), pos.getZ(), clip);
    }

    private static void box(TemplePieceAccess access, WorldGenLevel level, BoundingBox clip,
                            int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        // betweenClosed includes both corners and takes min and max for each axis, so the corners
        // may be given in either order.
        for (var pos : BlockPos.betweenClosed(x1, y1, z1, x2, y2, z2)) {
            put(access, level, clip, state, pos);
        }
    }

    private static void dispenser(TemplePieceAccess access, WorldGenLevel level, BoundingBox clip,
                                  BlockPos pos, Direction facing) {
        put(access, level, clip, Blocks.DISPENSER.defaultBlockState()
                .setValue(DispenserBlock.FACING, facing), pos);
        var world = access.forest$position(pos.getX(), pos.getY(), pos.getZ());
        // The block entity exists only when placement actually happened, which means the position
        // lies inside the clip. Otherwise the loot setup is skipped.
        if (clip.isInside(world) && level.getBlockEntity(world) instanceof DispenserBlockEntity dispenser) {
            dispenser.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                    Identifier.withDefaultNamespace("chests/jungle_temple_dispenser")));
            // The seed is tied to the world seed and position, which keeps the dispenser contents
            // reproducible.
            dispenser.setLootTableSeed(level.getSeed() ^ world.asLong());
        }
    }

    private static void lectern(TemplePieceAccess access, WorldGenLevel level, BoundingBox clip, Plan p) {
        var pos = p.lectern();
        put(access, level, clip, Blocks.LECTERN.defaultBlockState()
                .setValue(LecternBlock.FACING, Direction.EAST)
                .setValue(LecternBlock.HAS_BOOK, true), pos);
        var world = access.forest$position(pos.getX(), pos.getY(), pos.getZ());
        // If the lectern falls outside this clip, it is left without a book.
        if (!clip.isInside(world) || !(level.getBlockEntity(world) instanceof LecternBlockEntity lectern)) {
            return;
        }
        var book = new ItemStack(Items.WRITTEN_BOOK);
        var pages = new ArrayList<Filterable<Component>>();
        var kind = p.desert() ? "desert" : "jungle";
        // The first page names the kind and variant, such as "desert.2". Three shared clue pages
        // follow, all as translation keys.
        pages.add(Filterable.passThrough(text(kind + "." + p.variant())));
        for (int i = 0; i < 3; ++i) {
            pages.add(Filterable.passThrough(text("clue." + i)));
        }
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough("Forest \u00b7 " + kind), "Forest", 0, pages, true));
        lectern.setBook(book);
    }
}
