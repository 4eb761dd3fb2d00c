/*
 * Sorts the entity that directly caused an explosion into a siege source and gives the damage it
 * deals in half units. Primed TNT takes its amount from TntCatalog, while every other source uses
 * the fixed values in Source.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.demolition.TntCatalog;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.cubemob.SulfurCube;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;

public final class SiegeSourcePolicy {
    private SiegeSourcePolicy() {}
    /**
     * halfUnits is the damage one blast of this source deals, counted in halves, so 2 equals one
     * whole unit and 10 equals five.
     */
    public enum Source {
        UNSUPPORTED("unsupported", 0), CREEPER("creeper", 1), TNT("tnt", 2),
        SULFUR_CUBE_TNT("sulfur_cube_tnt", 2), TNT_MINECART("tnt_minecart", 4),
        CHARGED_CREEPER("charged_creeper", 6), END_CRYSTAL("end_crystal", 10);
        private final String id; private final int halfUnits;
        Source(String id, int halfUnits) { this.id = id; this.halfUnits = halfUnits; }
        public String id() { return id; }
        public int halfUnits() { return halfUnits; }
        /**
         * Only UNSUPPORTED has zero half units, so it alone reports unsupported.
         */
        public boolean supported() { return halfUnits > 0; }
    }
    public static int halfUnits(Entity direct) {
        // Primed TNT skips the table's value of 2 and uses TntCatalog's per-entity amount;
        // classify still reports it as TNT.
        return direct instanceof PrimedTnt ? TntCatalog.units(direct) : classify(direct).halfUnits();
    }
    public static Source classify(Entity direct) {
        // Checks run in order and the first match wins; anything not listed is UNSUPPORTED with
        // zero damage.
        if (direct instanceof MinecartTNT) return Source.TNT_MINECART;
        if (direct instanceof PrimedTnt) return Source.TNT;
        if (direct instanceof EndCrystal) return Source.END_CRYSTAL;
        if (direct instanceof SulfurCube) return Source.SULFUR_CUBE_TNT;
        // A powered creeper counts as charged and deals 6 half units instead of 1.
        if (direct instanceof Creeper creeper) return creeper.isPowered() ? Source.CHARGED_CREEPER : Source.CREEPER;
        return Source.UNSUPPORTED;
    }
}
