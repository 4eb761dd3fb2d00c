/*
 * Adds civic data to every Mob through CivicIdentity.Holder: a lineage string, an optional
 * identity, a last civic tick and a catalog flag. Lineage, identity and catalog flag go into the
 * entity's save data and are read back on load. When a mob converts, CivicRuntime.transfer hands
 * the data to the new mob, and a villager is first reported to ColonyExecution.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyExecution;

import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
abstract class CivicMobMixin implements CivicIdentity.Holder {
    /**
     * Null until set or first read; the getter then fills it with the mob's UUID string.
     */
    @Unique private String forest$civicLineage;
    @Unique private CivicIdentity forest$civic;
    /**
     * Never saved, so it is zero after every load.
     */
    @Unique private long forest$lastCivicTick;
    @Unique private boolean forest$civicCatalog;

    /**
     * Lazy default: a mob with no stored lineage takes its own UUID string, so an unrelated mob
     * gets a unique lineage.
     */
    @Override public String forest$civicLineage() {
        if (this.forest$civicLineage == null) this.forest$civicLineage = ((Mob)(Object)this).getUUID().toString();
        return this.forest$civicLineage;
    }
    @Override public void forest$civicLineage(String value) { this.forest$civicLineage = value; }
    @Override public CivicIdentity forest$civic() { return this.forest$civic; }
    @Override public void forest$civic(CivicIdentity value) { this.forest$civic = value; }
    @Override public long forest$lastCivicTick() { return this.forest$lastCivicTick; }
    @Override public void forest$lastCivicTick(long value) { this.forest$lastCivicTick = value; }
    @Override public boolean forest$civicCatalog() { return this.forest$civicCatalog; }
    @Override public void forest$civicCatalog(boolean value) { this.forest$civicCatalog = value; }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void save(ValueOutput output, CallbackInfo info) {
        // Lineage is written only when an identity or the catalog flag exists, so a plain mob
        // saves no civic keys. Calling the getter here fills in the UUID default before writing.
        if (this.forest$civic != null || this.forest$civicCatalog)
            output.putString("forest_civic_lineage", forest$civicLineage());
        if (this.forest$civic != null) output.store("forest_civic_identity", CivicIdentity.CODEC, this.forest$civic);
        if (this.forest$civicCatalog) output.putBoolean("forest_civic_catalog", true);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void read(ValueInput input, CallbackInfo info) {
        // Every key is read unconditionally, so a missing key resets its field. Lineage becomes
        // null and falls back to the UUID on its next read, identity becomes null and the flag
        // becomes false.
        this.forest$civicLineage = input.getStringOr("forest_civic_lineage", null);
        this.forest$civic = input.read("forest_civic_identity", CivicIdentity.CODEC).orElse(null);
        this.forest$civicCatalog = input.getBooleanOr("forest_civic_catalog", false);
    }

    /**
     * The full descriptor pins the four-argument convertTo overload.
     */
    @Inject(method = "convertTo(Lnet/minecraft/world/entity/EntityType;Lnet/minecraft/world/entity/ConversionParams;Lnet/minecraft/world/entity/EntitySpawnReason;Lnet/minecraft/world/entity/ConversionParams$AfterConversion;)Lnet/minecraft/world/entity/Mob;", at = @At("RETURN"))
    private void converted(EntityType<?> type, ConversionParams params, EntitySpawnReason reason, ConversionParams.AfterConversion<?> after, CallbackInfoReturnable<Mob> info) {
        // A null return means no conversion took place, so nothing is transferred.
        if (info.getReturnValue() != null) {
            // ColonyExecution sees the villager and its replacement before CivicRuntime.transfer
            // moves the civic data.
            if ((Object) this instanceof Villager villager)
                ColonyExecution.converted(villager, info.getReturnValue());
            CivicRuntime.transfer((Mob) (Object) this, info.getReturnValue());
        }
    }
}
