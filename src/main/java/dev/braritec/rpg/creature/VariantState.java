/*
 * Keeps mutable per-mob variant bookkeeping that the mob itself supplies through the Carrier
 * interface, and resolves a mob's VariantKind by decoding the byte id it exposes. assign checks
 * the variant against the mob's entity type before storing the ordinal.
 */
package dev.braritec.rpg.creature;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** Per-mob variant state, held by the mob through {@link Carrier}. */
public final class VariantState {
    /**
     * Always reset to false by assign, so it reads false after every new assignment.
     */
    public boolean installed;
    public boolean evaded;
    public int cooldown;
    public int warning;
    public int phase;
    public BlockPos home;
    public String dimension = "";
    public Vec3 direction = Vec3.ZERO;
    public LivingEntity committed;

    private VariantState() {}
    public static VariantState create() { return new VariantState(); }
    /**
     * Anything that is not a Carrier, including null, resolves to NONE instead of throwing.
     */
    public static VariantKind kind(final Object mob) {
        return mob instanceof Carrier carrier ? VariantKind.decode(carrier.forest$variantId()) : VariantKind.NONE;
    }
    public interface Carrier {
        VariantState forest$variantState();
        byte forest$variantId();
        void forest$variantId(byte id);
        void forest$clearVariantGoals(boolean target, boolean random, boolean activity);
    }
    /**
     * Unlike kind, this cast throws ClassCastException for a mob that does not implement Carrier.
     */
    public static VariantState of(final Mob mob) { return ((Carrier) mob).forest$variantState(); }
    public static void assign(final Mob mob, final VariantKind kind) {
        // The variant's nativeId must equal the mob's entity-type registry path, e.g. FROST_WITCH
        // passes on a witch but throws on a zombie; NONE always throws.
        if (kind == VariantKind.NONE || !BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getPath()
                .equals(kind.nativeId)) {
            throw new IllegalArgumentException("Variant incompatible with native type");
        }
        ((Carrier) mob).forest$variantId((byte) kind.ordinal());
        of(mob).installed = false;
    }
}
