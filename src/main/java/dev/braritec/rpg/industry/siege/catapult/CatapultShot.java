/*
 * Describes one paid catapult shot as a record that cannot exist unless every field passes its
 * checks, so any instance, whether built in code or decoded through CODEC, is well formed. Mutable
 * parts are detached: the position is made immutable, and the ammunition stack is copied both on
 * the way in and on every read.
 */
package dev.braritec.rpg.industry.siege.catapult;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Immutable, validated catapult shot. */
public record CatapultShot(UUID device, UUID owner, UUID operator, UUID shot, String dimension,
                           BlockPos origin, long sequence, ItemStack ammunition, Vec3 start, Vec3 velocity,
                           long expires) {
    /**
     * Decoding goes through the canonical constructor, so stored data that breaks any rule below
     * fails with its exception instead of yielding a shot.
     */
    public static final Codec<CatapultShot> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("device").forGetter(CatapultShot::device), UUIDUtil.CODEC.fieldOf("owner").forGetter(CatapultShot::owner),
            UUIDUtil.CODEC.fieldOf("operator").forGetter(CatapultShot::operator), UUIDUtil.CODEC.fieldOf("shot").forGetter(CatapultShot::shot),
            Codec.STRING.fieldOf("dimension").forGetter(CatapultShot::dimension), BlockPos.CODEC.fieldOf("origin").forGetter(CatapultShot::origin),
            Codec.LONG.fieldOf("sequence").forGetter(CatapultShot::sequence), ItemStack.CODEC.fieldOf("ammunition").forGetter(CatapultShot::ammunition),
            Vec3.CODEC.fieldOf("start").forGetter(CatapultShot::start), Vec3.CODEC.fieldOf("velocity").forGetter(CatapultShot::velocity),
            Codec.LONG.fieldOf("expires").forGetter(CatapultShot::expires)).apply(i, CatapultShot::new));

    public CatapultShot {
        // The start must lie within 3 blocks of the origin centre (squared distance 9), and the
        // speed must be between 0.1 and about 1.5 (squared 0.01 to 2.250001); the dimension must
        // have the form namespace:path.
        if (device == null || owner == null || operator == null || shot == null || origin == null
                || dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || sequence < 1L || sequence > 1_000_000_000L || expires < 0L
                || ammunition == null || ammunition.getCount() != 1 || !CatapultAmmunition.accepts(ammunition)
                || !finite(start) || !finite(velocity)
                || start.distanceToSqr(Vec3.atCenterOf(origin)) > 9.0D
                || velocity.lengthSqr() < 0.01D || velocity.lengthSqr() > 2.250001D) {
            throw new IllegalArgumentException("Invalid paid catapult shot");
        }
        origin = origin.immutable();
        ammunition = ammunition.copy();
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    @Override public ItemStack ammunition() { return ammunition.copy(); }
}
