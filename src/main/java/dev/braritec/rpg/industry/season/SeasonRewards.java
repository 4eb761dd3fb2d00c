/*
 * Getter and setter pair for season reward NBT data.
 */
package dev.braritec.rpg.industry.season;

import net.minecraft.nbt.CompoundTag;

public interface SeasonRewards {
    CompoundTag forestSeasonRewards();
    void forestSeasonRewards(CompoundTag rewards);
}
