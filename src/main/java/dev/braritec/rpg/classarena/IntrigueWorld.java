/*
 * Defines the intrigue venue: a walled hall with six task rooms, a central bell ringed by seats,
 * two repair seals and three vents. build stamps blocks in slot-0 coordinates, while the locator
 * methods apply the same offsets for any slot through AdventureWorld.at. labels puts floating text
 * over one slot's task tables, seals and bell. TASKS and ROOMS pair up by index, so task n's name
 * belongs to room n.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.tutorial.TutorialWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** Layout of the intrigue venue: task rooms, seats, seals, vents and bell. */
public final class IntrigueWorld {
    public static final String[] TASKS = {
        "Archivo de ecos", "Destilería lunar", "Forja de sellos",
        "Jardín de runas", "Observatorio", "Cámara de cristales"
    };

    /**
     * Room centres as x, z offsets: the row at z -24 comes first, then z 24, each ordered x -26,
     * 0, 26.
     */
    private static final int[][] ROOMS = {{-26, -24}, {0, -24}, {26, -24}, {-26, 24}, {0, 24}, {26, 24}};

    public static BlockPos task(int slot, int n) {
        // n must be 0–5, since it indexes ROOMS directly.
        return AdventureWorld.at(slot, ROOMS[n][0], 65, ROOMS[n][1]);
    }

    public static BlockPos seat(int slot, int n) {
        // Steps of π/5 place ten seats on a radius-5 circle, e.g. n = 0 gives (5, 0), n = 2 rounds
        // to (2, 5) and n = 5 gives (-5, 0).
        double angle = n * Math.PI / 5;
        return AdventureWorld.at(slot, (int) Math.round(Math.cos(angle) * 5), 65,
            (int) Math.round(Math.sin(angle) * 5));
    }

    public static BlockPos repair(int slot, int n) {
        // n = 0 selects the west seal at x -36 and any other n the east seal at x 36, matching the
        // lodestones that build places.
        return AdventureWorld.at(slot, n == 0 ? -36 : 36, 65, 0);
    }

    /**
     * Vents sit in rooms 0, 2 and 4, offset (4, 0, 2) from each table, so n must be 0–2.
     */
    public static BlockPos vent(int slot, int n) { return task(slot, n * 2).offset(4, 0, 2); }

    public static BlockPos bell(int slot) { return AdventureWorld.at(slot, 0, 65, 0); }

    static void build(AdventureWorld.Job job) {
        // Outer shell: a floor at y 64 over x -42..42 and z -38..38, walls up to y 71 and a tinted
        // glass roof at y 72. The x walls stop at z ±37 because the z walls already fill the
        // corners.
        job.box(-42, 64, -38, 42, 64, 38, Blocks.POLISHED_DEEPSLATE);
        job.box(-42, 65, -38, 42, 71, -38, Blocks.DEEPSLATE_BRICKS);
        job.box(-42, 65, 38, 42, 71, 38, Blocks.DEEPSLATE_BRICKS);
        job.box(-42, 65, -37, -42, 71, 37, Blocks.DEEPSLATE_BRICKS);
        job.box(42, 65, -37, 42, 71, 37, Blocks.DEEPSLATE_BRICKS);
        job.box(-42, 72, -38, 42, 72, 38, Blocks.TINTED_GLASS);
        // Calcite paths: two east–west bands at z ±8..±12 and two north–south bands at x ±36..±40
        // beside the seals.
        job.box(-40, 64, -12, 40, 64, -8, Blocks.CALCITE);
        job.box(-40, 64, 8, 40, 64, 12, Blocks.CALCITE);
        job.box(-40, 64, -34, -36, 64, 34, Blocks.CALCITE);
        job.box(36, 64, -34, 40, 64, 34, Blocks.CALCITE);
        job.box(-7, 64, -7, 7, 64, 7, Blocks.CHISELED_QUARTZ_BLOCK);
        job.box(0, 65, 0, 0, 65, 0, Blocks.BELL);
        for (int i = 0; i < ROOMS.length; i++) {
            int x = ROOMS[i][0], z = ROOMS[i][1];
            job.box(x - 9, 65, z - 9, x + 9, 70, z - 9, Blocks.STONE_BRICKS);
            job.box(x - 9, 65, z + 9, x + 9, 70, z + 9, Blocks.STONE_BRICKS);
            job.box(x - 9, 65, z - 8, x - 9, 70, z + 8, Blocks.STONE_BRICKS);
            job.box(x + 9, 65, z - 8, x + 9, 70, z + 8, Blocks.STONE_BRICKS);
            // Doorways are cut after the walls, or the walls would close them again. Each room
            // gets a 5-wide gap in the wall facing the centre (z+9 for the negative row, z-9
            // otherwise) and one in each side wall.
            job.box(x - 2, 65, z < 0 ? z + 9 : z - 9, x + 2, 68, z < 0 ? z + 9 : z - 9, Blocks.AIR);
            job.box(x - 9, 65, z - 2, x - 9, 68, z + 2, Blocks.AIR);
            job.box(x + 9, 65, z - 2, x + 9, 68, z + 2, Blocks.AIR);
            job.box(x - 8, 64, z - 8, x + 8, 64, z + 8, i % 2 == 0 ? Blocks.MOSSY_STONE_BRICKS : Blocks.SMOOTH_QUARTZ);
            job.box(x, 65, z, x, 65, z, Blocks.ENCHANTING_TABLE);
            job.box(x, 71, z, x, 71, z, Blocks.SEA_LANTERN);
            // Per-room decor: bookshelves in room 0, flowering azalea in room 3 and tuff
            // elsewhere; room 5 also gets amethyst.
            job.box(x - 6, 65, z - 6, x - 4, 67, z - 5, i == 0 ? Blocks.BOOKSHELF :
                i == 3 ? Blocks.FLOWERING_AZALEA : Blocks.CHISELED_TUFF_BRICKS);
            job.box(x + 4, 65, z + 5, x + 6, 66, z + 6, i == 5 ? Blocks.AMETHYST_BLOCK : Blocks.POLISHED_BLACKSTONE);
        }
        for (int x : new int[]{-36, 36}) {
            job.box(x, 65, 0, x, 65, 0, Blocks.LODESTONE);
            job.box(x, 71, 0, x, 71, 0, Blocks.SEA_LANTERN);
        }
        for (int x : new int[]{-26, 0, 26}) for (int z : new int[]{-10, 10})
            job.box(x, 71, z, x, 71, z, Blocks.SEA_LANTERN);
        for (int i = 0; i < 3; i++) {
            // Vent spots come from vent(0, i), so the build and the per-slot locator stay in step;
            // only the floor block under each vent changes.
            BlockPos p = vent(0, i);
            job.box(p.getX(), 64, p.getZ(), p.getX(), 64, p.getZ(), Blocks.CRYING_OBSIDIAN);
        }
    }

    static void labels(ServerLevel level, int slot) {
        for (int i = 0; i < TASKS.length; i++) {
            BlockPos p = task(slot, i);
            // Each label floats above its table block's centre.
            TutorialWorld.text(level, p.getX() + .5, 67.4, p.getZ() + .5, TASKS[i] + "\nClic derecho · permanecer cerca", 180, "intrigue_task");
        }
        for (int i = 0; i < 2; i++) {
            BlockPos p = repair(slot, i);
            TutorialWorld.text(level, p.getX() + .5, 67.4, p.getZ() + .5, "Sello de contención\nClic derecho durante una fractura", 180, "intrigue_repair");
        }
        BlockPos b = bell(slot);
        TutorialWorld.text(level, b.getX() + .5, 68, b.getZ() + .5, "CONSEJO DEL SANTUARIO\nCampana: reunión · /intriga", 200, "intrigue_bell");
    }

    private IntrigueWorld() {}
}
