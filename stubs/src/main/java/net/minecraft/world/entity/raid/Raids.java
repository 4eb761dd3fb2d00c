// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raids: a level's raids, started by a player's Raid Omen and ticked with the level.
package net.minecraft.world.entity.raid;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;

public class Raids {
    private final List<Raid> raids = new ArrayList<>();

    /** Each raid ticks; a stopped one is dropped. */
    public void tick(ServerLevel level) {
        for (Raid raid : new ArrayList<>(raids)) {
            if (raid.isStopped()) raids.remove(raid);
            else raid.tick(level);
        }
    }

    /** The raid near the position takes the player's omen, or a new raid starts there; none on peaceful or without the raids rule. */
    public Raid createOrExtendRaid(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        if (player.isSpectator() || level.getDifficulty() == Difficulty.PEACEFUL || !level.getGameRules().get(GameRules.RAIDS)) return null;
        Raid raid = getNearbyRaid(pos, 9216);
        if (raid == null) {
            raid = new Raid(pos, level.getDifficulty());
            raids.add(raid);
        }
        raid.absorbRaidOmen(player);
        return raid;
    }

    /** The nearest raid not stopped whose centre lies within the squared distance. */
    public Raid getNearbyRaid(BlockPos pos, int distanceSqr) {
        Raid nearest = null;
        for (Raid raid : raids) {
            double d = raid.getCenter().distSqr(pos);
            if (!raid.isStopped() && d < distanceSqr && (nearest == null || d < nearest.getCenter().distSqr(pos))) nearest = raid;
        }
        return nearest;
    }
}
