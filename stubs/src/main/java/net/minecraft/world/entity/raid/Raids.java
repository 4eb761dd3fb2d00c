// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raids: a level's raids by id, started by a player's Raid Omen and ticked with the level.
package net.minecraft.world.entity.raid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;

public class Raids {
    private final Map<Integer, Raid> raids = new LinkedHashMap<>();
    private int nextId = 1;

    /** Each raid ticks; a stopped one is dropped. */
    public void tick(ServerLevel level) {
        for (Map.Entry<Integer, Raid> entry : new ArrayList<>(raids.entrySet())) {
            if (entry.getValue().isStopped()) raids.remove(entry.getKey());
            else entry.getValue().tick(level);
        }
    }

    /** The raid of that id, as a raider's save names it. */
    public Raid get(int id) {
        return raids.get(id);
    }

    /** The raid's id, or -1 for one this level doesn't hold. */
    public int getId(Raid raid) {
        for (Map.Entry<Integer, Raid> entry : raids.entrySet()) if (entry.getValue() == raid) return entry.getKey();
        return -1;
    }

    /** A raider may join a raid while it lives and may join raids. */
    public static boolean canJoinRaid(Raider raider) {
        return raider.isAlive() && raider.canJoinRaid();
    }

    /** The raid near the position takes the player's omen, or a new raid starts there; none on peaceful or without the raids rule. */
    public Raid createOrExtendRaid(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (player.isSpectator() || level.getDifficulty() == Difficulty.PEACEFUL || !level.getGameRules().get(GameRules.RAIDS)) return null;
        Raid raid = getNearbyRaid(pos, 9216);
        if (raid == null) {
            raid = new Raid(pos, level.getDifficulty());
            raids.put(nextId++, raid);
        }
        raid.absorbRaidOmen(player);
        return raid;
    }

    /** The nearest raid not stopped whose centre lies within the squared distance. */
    public Raid getNearbyRaid(BlockPos pos, int distanceSqr) {
        Raid nearest = null;
        for (Raid raid : raids.values()) {
            double d = raid.getCenter().distSqr(pos);
            if (!raid.isStopped() && d < distanceSqr && (nearest == null || d < nearest.getCenter().distSqr(pos))) nearest = raid;
        }
        return nearest;
    }
}
