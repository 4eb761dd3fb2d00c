/*
 * Ties a primed TNT to the player behind it with a tag made of the prefix, the vanilla owner's
 * UUID or none, a colon, and the player's UUID. The tag is written once, when the TNT is
 * constructed on the server. forest$knownPlayerOrigin reads it back through
 * ProjectilePlayerOrigin. It returns null when the tag is missing, malformed or repeated, or when
 * the tag's owner part no longer matches the TNT's current owner.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.combat.ProjectilePlayerOrigin;

import java.util.UUID;

import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the player behind a primed TNT as an entity tag bound to the TNT's vanilla owner.
 *
 * The tag is only trusted while its owner part still matches the current owner.
 */
@Mixin(PrimedTnt.class)
abstract class CombatChargeOriginMixin implements ProjectilePlayerOrigin {
    /**
     * Only tags that start with this prefix are read or written here; all other entity tags are
     * ignored.
     */
    @Unique private static final String FOREST_ORIGIN = "forest_player_charge_v1:";
    @Shadow private EntityReference<LivingEntity> owner;

    @Override public UUID forest$knownPlayerOrigin() {
        PrimedTnt self = (PrimedTnt) (Object) this;
        // Builds the same text the constructor hook writes, so a TNT with no owner matches a tag
        // whose owner part is none.
        String expected = owner == null ? "none" : owner.getUUID().toString();
        UUID found = null;
        for (String tag : self.entityTags()) {
            if (!tag.startsWith(FOREST_ORIGIN)) continue;
            // The -1 limit keeps empty trailing parts. A value such as owner: with nothing after
            // the colon gives two parts and then fails in UUID.fromString, and an extra colon
            // gives three parts and fails the length check.
            String[] parts = tag.substring(FOREST_ORIGIN.length()).split(":", -1);
            // A mismatch rejects the whole lookup, not just this tag.
            if (parts.length != 2 || !parts[0].equals(expected)) return null;
            try {
                if (found != null) return null; // More than one origin tag is ambiguous.
                found = UUID.fromString(parts[1]);
            } catch (IllegalArgumentException invalid) { return null; }
        }
        return found;
    }

    /** Runs after the constructor has set the vanilla owner. */
    @Inject(method = "<init>(Lnet/minecraft/world/level/Level;DDDLnet/minecraft/world/entity/LivingEntity;)V",
            at = @At("RETURN"))
    private void forest$primedByObservedActor(Level level,
            double x, double y, double z, LivingEntity actor,
            CallbackInfo ci) {
        // A player actor gives that player's id. Otherwise the explosion origin held by
        // CombatAttribution is used, which CombatExplosionContextMixin sets from each explosion's
        // player owner.
        if (level.isClientSide()) return;
        UUID player = CombatAttribution.playerId(actor);
        if (player == null) player = CombatAttribution.explosionOrigin();
        // With no player found no tag is written, so knownPlayerOrigin later returns null for this
        // TNT.
        if (player == null) return;
        ((PrimedTnt) (Object) this).addTag(FOREST_ORIGIN + (owner == null ? "none" : owner.getUUID())
                + ":" + player);
    }
}
