/*
 * Keeps an effect cloud's player origin in a tag holding the cloud owner's UUID and the player's
 * UUID, rewritten on the server each time setOwner runs. forest$knownPlayerOrigin accepts only a
 * single well-formed tag whose owner part equals the current owner; anything else yields null.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.combat.ProjectilePlayerOrigin;

import java.util.UUID;

import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the player behind an effect cloud as an entity tag bound to the cloud's own vanilla
 * owner. The tag is only trusted while its owner part still matches the current owner. */
@Mixin(AreaEffectCloud.class)
abstract class CombatCloudOriginMixin implements ProjectilePlayerOrigin {
    @Unique private static final String FOREST_ORIGIN = "forest_player_cloud_v1:";
    @Shadow private EntityReference<LivingEntity> owner;

    @Override public UUID forest$knownPlayerOrigin() {
        // Unlike the TNT lookup, a cloud without an owner never reports an origin.
        if (owner == null) return null;
        UUID found = null;
        for (String tag : ((AreaEffectCloud) (Object) this).entityTags()) {
            if (!tag.startsWith(FOREST_ORIGIN)) continue;
            String value = tag.substring(FOREST_ORIGIN.length());
            // Expects two 36-character UUID strings joined by a colon at index 36, 73 characters
            // in all. Any other shape voids the lookup.
            if (value.length() != 36 + 1 + 36 || value.charAt(36) != ':') return null;
            try {
                // A stale tag naming an earlier owner, or a second matching tag, returns null.
                if (!UUID.fromString(value.substring(0, 36)).equals(owner.getUUID())
                        || found != null) return null;
                found = UUID.fromString(value.substring(37));
            } catch (IllegalArgumentException invalid) { return null; }
        }
        return found;
    }

    @Inject(method = "setOwner", at = @At("RETURN"))
    private void forest$observedCloudOwner(LivingEntity actor, CallbackInfo ci) {
        AreaEffectCloud self = (AreaEffectCloud) (Object) this;
        if (self.level().isClientSide()) return;
        UUID id = CombatAttribution.playerId(actor);
        // Old tags are dropped first, so at most one origin tag exists even after the owner
        // changes.
        self.entityTags().removeIf(tag -> tag.startsWith(FOREST_ORIGIN));
        // The shadowed owner is read after vanilla's setOwner has returned. If the owner or the
        // player id is missing, the cloud ends up with no origin tag.
        if (owner != null && id != null)
            self.addTag(FOREST_ORIGIN + owner.getUUID() + ":" + id);
    }
}
