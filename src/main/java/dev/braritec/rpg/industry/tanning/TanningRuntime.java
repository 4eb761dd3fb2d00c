/*
 * Decides whether a fermenting block entity is a drying rack and whether that rack has valid
 * support under it.
 */
package dev.braritec.rpg.industry.tanning;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.ferment.FermentCatalog;
import dev.braritec.rpg.industry.ferment.FermentEntity;
import dev.braritec.rpg.permissions.BaseAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

public final class TanningRuntime {
    public static boolean rack(FermentEntity be) { return be.getBlockState().is(FermentCatalog.block(TanningCatalog.RACK)); }

    /**
     * Returns an empty string when the block is not a rack or the support holds, and the
     * rack_support key otherwise. Support needs a loaded cauldron directly below that the owner
     * may reach under the electric, storage and city checks; a client-side level or an unowned
     * rack always fails.
     */
    public static String support(FermentEntity be) {
        if (!rack(be)) return "";
        if (!(be.getLevel() instanceof ServerLevel l) || be.owner == null) return "rack_support";
        BlockPos below = be.getBlockPos().below();
        return l.hasChunkAt(below) && l.getBlockState(below).is(Blocks.CAULDRON) && ElectricService.access(l, below, be.owner)
            && BaseAccess.storage(l, below, be.owner) && CityProtection.crossing(l, be.getBlockPos(), below) ? "" : "rack_support";
    }

    private TanningRuntime() {}
}
