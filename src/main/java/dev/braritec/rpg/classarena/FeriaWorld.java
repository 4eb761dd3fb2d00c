/*
 * Lays out and locates the venues of the fair-style adventure modes. build either hands the job to
 * FeriaLivingProjects or reads the JSON layout named by template and stamps each block relative to
 * the slot-0 origin. It then adds extras for some modes: four workshop booths for FAIR and five
 * perforated floors for DROPPER. origin, station and plot share the same offsets, so build and
 * spawn agree on where booths, plots and floors are; spawn applies them to the round's slot.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.io.BufferedReader;
import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Venue geometry for the fair-style adventure modes. */
public final class FeriaWorld {
    /**
     * Maps a mode to its layout file name; any mode outside these five throws
     * IllegalArgumentException.
     */
    public static String template(AdventureMode mode) {
        return switch (mode) {
            case FAIR -> "forest_fair";
            case BUILDERS -> "builders_contest";
            case HIDEOUTS -> "enchanted_hideouts";
            case DROPPER -> "abyss_descent";
            case CALAMITIES -> "realm_calamities";
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * The venue corner sits half its width back on x and z from the slot position, e.g. FAIR gives
     * at(slot, -21, 64, -21); DROPPER uses half 16 and starts lower, at y 45.
     */
    public static BlockPos origin(int slot, AdventureMode mode) {
        int half = mode == AdventureMode.DROPPER ? 16 : mode == AdventureMode.FAIR ? 21 : 19;
        return AdventureWorld.at(slot, -half, mode == AdventureMode.DROPPER ? 45 : 64, -half);
    }

    static void build(AdventureWorld.Job job) {
        // Modes handled by FeriaLivingProjects skip both the JSON layout and every extra below.
        if (FeriaLivingProjects.supports(job.mode)) {
            FeriaLivingProjects.build(job);
            return;
        }
        ServerLevel level = AdventureGames.level();
        Identifier id = IndustryCatalog.id("forest_layout/living/" + template(job.mode) + ".json");
        // The layout holds a palette of encoded block states and a list of blocks; each pos is
        // relative to origin and each state must index the palette. A missing resource or read
        // error becomes IllegalStateException, and a state that fails to decode throws from
        // getOrThrow.
        try (BufferedReader reader = level.getServer().getResourceManager().getResourceOrThrow(id).openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray paletteJson = root.getAsJsonArray("palette");
            BlockState[] palette = new BlockState[paletteJson.size()];
            RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            for (int i = 0; i < palette.length; i++) {
                palette[i] = BlockState.CODEC.parse(ops, paletteJson.get(i)).getOrThrow();
            }
            // Built at slot 0; spawn applies the same origin offsets to the round's own slot.
            BlockPos originPos = origin(0, job.mode);
            for (var value : root.getAsJsonArray("blocks")) {
                JsonObject blockJson = value.getAsJsonObject();
                JsonArray p = blockJson.getAsJsonArray("pos");
                int x = originPos.getX() + p.get(0).getAsInt();
                int y = originPos.getY() + p.get(1).getAsInt();
                int z = originPos.getZ() + p.get(2).getAsInt();
                job.fill(x, y, z, x, y, z, palette[blockJson.get("state").getAsInt()]);
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Feria architecture unavailable: " + id, exception);
        }
        if (job.mode == AdventureMode.FAIR) {
            for (int isle = 0; isle < 4; isle++) {
                // station(0, isle) puts the booth centres at (±10, 65, ±11), one per quadrant;
                // each booth covers 11 by 9 blocks around its centre.
                BlockPos center = station(0, isle);
                // Clear the booth volume, then lay its deck, workbench, wool pads and targets.
                job.box(center.getX() - 5, 65, center.getZ() - 4, center.getX() + 5, 73, center.getZ() + 4, Blocks.AIR);
                job.box(center.getX() - 5, 64, center.getZ() - 4, center.getX() + 5, 64, center.getZ() + 4, Blocks.SMOOTH_STONE);
                job.box(center.getX() - 4, 65, center.getZ(), center.getX() - 4, 65, center.getZ(), Blocks.CRAFTING_TABLE);
                // Four wool pads replace deck blocks at x-3, x-1, x+1 and x+3 along z-3, coloured
                // red, blue, yellow and lime by color(i).
                for (int i = 0; i < 4; i++) job.box(center.getX() - 3 + i * 2, 64, center.getZ() - 3, center.getX() - 3 + i * 2, 64, center.getZ() - 3, color(i));
                // Three targets sit at y 68 on the back edge z+4, three blocks apart.
                for (int i = 0; i < 3; i++) job.box(center.getX() - 3 + i * 3, 68, center.getZ() + 4, center.getX() - 3 + i * 3, 68, center.getZ() + 4, Blocks.TARGET);
            }
        }
        if (job.mode == AdventureMode.DROPPER) {
            BlockPos o = origin(0, job.mode);
            // Five purpur floors are placed 7 blocks apart, at y 53, 60, 67, 74 and 81. Each has
            // an 11 by 11 hole whose centre alternates between x 20 and x 12 and steps through z
            // 13, 16 and 19, so the hole shifts on every floor.
            for (int floor = 0; floor < 5; floor++) {
                int y = o.getY() + 8 + floor * 7;
                int cx = 16 + (floor % 2 == 0 ? 4 : -4);
                int cz = 16 + (floor % 3 - 1) * 3;
                for (int x = 1; x < 32; x++) for (int z = 1; z < 32; z++) {
                    boolean gap = Math.abs(x - cx) <= 5 && Math.abs(z - cz) <= 5;
                    job.box(o.getX() + x, y, o.getZ() + z, o.getX() + x, y, o.getZ() + z,
                        gap ? Blocks.AIR : Blocks.PURPUR_BLOCK);
                }
            }
        }
    }

    /**
     * Even indices take x -10 and odd ones x 10; index / 2 picks z -11 for 0 and 1, and z 11 for
     * anything larger, so index 4 lands where 2 does.
     */
    static BlockPos station(int slot, int index) {
        return AdventureWorld.at(slot, index % 2 == 0 ? -10 : 10, 65,
            index / 2 == 0 ? -11 : 11);
    }

    static Block color(int i) {
        // floorMod keeps negative i in range, so color(-1) is lime, like color(3).
        return switch (Math.floorMod(i, 4)) {
            case 0 -> Blocks.WOOL.red();
            case 1 -> Blocks.WOOL.blue();
            case 2 -> Blocks.WOOL.yellow();
            default -> Blocks.WOOL.lime();
        };
    }

    static BlockPos plot(int slot, int index) {
        // Plots sit at offsets 4 or 24 from the BUILDERS origin, one block up: index 0 is at(slot,
        // -15, 65, -15) and index 3 is at(slot, 5, 65, 5).
        return origin(slot, AdventureMode.BUILDERS).offset(index % 2 == 0 ? 4 : 24, 1, index / 2 == 0 ? 4 : 24);
    }

    static AABB plotBounds(int slot, int index) {
        BlockPos o = plot(slot, index);
        // The box reaches 11 blocks on x and z and 10 on y from the plot corner; AABB uses corner
        // coordinates, so it covers blocks corner through corner+10.
        return new AABB(o.getX(), o.getY(), o.getZ(), o.getX() + 11, o.getY() + 10, o.getZ() + 11);
    }

    static BlockPos spawn(AdventureGames.Round round, int index) {
        // Living-project modes choose their own spawns. FAIR places a player one block north of
        // their booth centre, BUILDERS at plot corner +5 (mid-plot), and DROPPER at y 91, above
        // the top floor at 81.
        if (FeriaLivingProjects.supports(round.mode)) return FeriaLivingProjects.spawn(round, index);
        return switch (round.mode) {
            case FAIR -> station(round.slot, index).offset(0, 0, -1);
            case BUILDERS -> plot(round.slot, index).offset(5, 0, 5);
            case DROPPER -> origin(round.slot, round.mode).offset(16, 46, 3);
            default -> origin(round.slot, round.mode).offset(19, 1, 2);
        };
    }

    private FeriaWorld() {}
}
