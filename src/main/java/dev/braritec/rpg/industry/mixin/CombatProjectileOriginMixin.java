/*
 * Keeps a record, on each server-side projectile, of which player it came from, stored as one
 * entity tag that also holds the owner's UUID. Both setOwner overloads call forest$recordOrigin
 * after they return, and that method rewrites the tag. forest$knownPlayerOrigin reads the tag
 * back. It returns null when the tag is malformed, appears more than once, or names an owner other
 * than the current one, so a stale record is not trusted.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.combat.ProjectilePlayerOrigin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
abstract class CombatProjectileOriginMixin implements ProjectilePlayerOrigin {
    @Shadow protected EntityReference<Entity> owner;
    @Shadow public abstract Entity getOwner();

    @Override
    public java.util.UUID forest$knownPlayerOrigin() {
        if (owner == null) return null;
        java.util.UUID found = null;
        for (String tag : ((Entity)(Object)this).entityTags()) {
            if (!tag.startsWith(FOREST_ORIGIN)) continue;
            String value = tag.substring(FOREST_ORIGIN.length());
            if (value.length() != 73 || value.charAt(36) != ':') return null;
            try {
                if (!java.util.UUID.fromString(value.substring(0, 36)).equals(owner.getUUID())) return null;
                java.util.UUID id = java.util.UUID.fromString(value.substring(37));
                // A second valid tag makes the record ambiguous, so the method gives no answer
                // rather than picking one.
                if (found == null) found = id;
                else return null;
            } catch (IllegalArgumentException invalid) { return null; }
        }
        return found;
    }

    // Tag layout: prefix + owner UUID + ':' + originating player UUID
    @Unique private static final String FOREST_ORIGIN = "forest_player_projectile_v1:";

    @Unique
    private void forest$recordOrigin() {
        Entity self = (Entity)(Object)this;
        if (self.level().isClientSide()) return;
        // This runs after the owner has been set, so the read compares against the new owner's
        // UUID. An earlier origin carries over only if the owner UUID is unchanged.
        java.util.UUID known = forest$knownPlayerOrigin();
        java.util.UUID observed = CombatAttribution.playerId(getOwner());
        // A player found from the current owner replaces any carried-over origin.
        if (observed != null) known = observed;
        // All old tags are removed before the new one is added, which leaves at most one. A null
        // owner or unknown origin leaves none.
        self.entityTags().removeIf(tag -> tag.startsWith(FOREST_ORIGIN));
        if (owner != null && known != null) self.addTag(FOREST_ORIGIN + owner.getUUID() + ":" + known);
    }

    @Inject(method = "setOwner(Lnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"))
    private void forest$entityOwner(final Entity entity, final CallbackInfo ci) { forest$recordOrigin(); }

    @Inject(method = "setOwner(Lnet/minecraft/world/entity/EntityReference;)V", at = @At("RETURN"))
    private void forest$referenceOwner(final EntityReference<Entity> reference, final CallbackInfo ci) { forest$recordOrigin(); }
}
