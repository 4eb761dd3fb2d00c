/*
 * Tags a TNT minecart with the player who first primed it, so ProjectilePlayerOrigin can report
 * that player later. Unlike the TNT and cloud tags, this one holds only the player's UUID and is
 * not bound to any owner. The lookup returns null when there is no tag, more than one tag, or an
 * unparsable tag.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.combat.ProjectilePlayerOrigin;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Records the player who first primed a TNT minecart as an entity tag. */
@Mixin(MinecartTNT.class)
abstract class CombatMinecartOriginMixin implements ProjectilePlayerOrigin {
    @Unique private static final String FOREST_ORIGIN = "forest_player_minecart_v1:";

    @Override public UUID forest$knownPlayerOrigin() {
        UUID found = null;
        for (String tag : ((MinecartTNT) (Object) this).entityTags()) {
            if (!tag.startsWith(FOREST_ORIGIN)) continue;
            try {
                // A second prefixed tag makes the origin ambiguous, so nothing is returned.
                if (found != null) return null;
                found = UUID.fromString(tag.substring(FOREST_ORIGIN.length()));
            } catch (IllegalArgumentException invalid) { return null; }
        }
        return found;
    }

    /** Only the priming that lights an unlit cart records an origin. */
    @WrapMethod(method = "primeFuse")
    private void forest$firstPriming(DamageSource source, Operation<Void> original) {
        MinecartTNT self = (MinecartTNT) (Object) this;
        // Read before vanilla runs, because primeFuse itself marks the cart as primed.
        boolean first = !self.isPrimed();
        original.call(source);
        // Re-priming a cart that is already lit, a call that left the cart unprimed, and
        // client-side calls all keep any existing tag untouched.
        if (self.level().isClientSide() || !first || !self.isPrimed()) return;
        UUID owner = CombatAttribution.playerId(source);
        // Without a player in the source, the explosion origin currently held by CombatAttribution
        // is used instead.
        if (owner == null) owner = CombatAttribution.explosionOrigin();
        if (owner == null) return;
        // Old origin tags are cleared before writing, which keeps the at-most-one rule the lookup
        // relies on.
        self.entityTags().removeIf(tag -> tag.startsWith(FOREST_ORIGIN));
        self.addTag(FOREST_ORIGIN + owner);
    }
}
