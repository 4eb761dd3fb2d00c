/*
 * Immutable, serialisable record of one turret shot, binding turret, owner, projectile UUID,
 * dimension, origin, sequence, mode, ammunition, launch point, velocity and expiry tick. The
 * compact constructor rejects any inconsistent value, so every instance, including ones read
 * through CODEC, satisfies these bounds.
 */
package dev.braritec.rpg.industry.turret;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * A prepaid identity that authenticates one server-owned projectile at impact.
 */
public record TurretShot(
        UUID turret,
        UUID owner,
        UUID shot,
        String dimension,
        BlockPos origin,
        long sequence,
        int mode,
        ItemStack ammunition,
        Vec3 at,
        Vec3 velocity,
        long expires
) {
    /**
     * Every field is required, and decoding runs the compact constructor, so malformed saved data
     * fails with IllegalArgumentException.
     */
    public static final Codec<TurretShot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("turret").forGetter(TurretShot::turret),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(TurretShot::owner),
            UUIDUtil.CODEC.fieldOf("shot").forGetter(TurretShot::shot),
            Codec.STRING.fieldOf("dimension").forGetter(TurretShot::dimension),
            BlockPos.CODEC.fieldOf("origin").forGetter(TurretShot::origin),
            Codec.LONG.fieldOf("sequence").forGetter(TurretShot::sequence),
            Codec.INT.fieldOf("mode").forGetter(TurretShot::mode),
            ItemStack.CODEC.fieldOf("ammunition").forGetter(TurretShot::ammunition),
            Vec3.CODEC.fieldOf("at").forGetter(TurretShot::at),
            Vec3.CODEC.fieldOf("velocity").forGetter(TurretShot::velocity),
            Codec.LONG.fieldOf("expires").forGetter(TurretShot::expires)
    ).apply(instance, TurretShot::new));

    /**
     * Accepts one authority-owned immutable paid runic shot.
     */
    public TurretShot {
        // Dimension must look like namespace:path in lowercase. The launch point must lie within 3
        // blocks of the origin block's centre (9 is 3 squared), and the velocity length must be
        // between 0.1 and 2, since 0.01 and 4.0 are the squared limits.
        if (turret == null
                || owner == null
                || shot == null
                || dimension == null
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || origin == null
                || sequence < 1
                || sequence > 1000000000L
                || mode < 0
                || mode >= TurretAuthority.Mode.values().length
                || ammunition == null
                || ammunition.getCount() != 1
                || !TurretAmmunition.accepts(ammunition)
                || !finite(at)
                || !finite(velocity)
                || at.distanceToSqr(Vec3.atCenterOf(origin)) > 9.0
                || velocity.lengthSqr() < 0.01
                || velocity.lengthSqr() > 4.0
                || expires < 0) {
            throw new IllegalArgumentException("Invalid paid runic projectile");
        }
        origin = origin.immutable();
        // Copying the stack on the way in, and again in the accessor, keeps callers from mutating
        // the ammunition held by the record.
        ammunition = ammunition.copy();
    }

    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    public TurretAuthority.Mode defenceMode() {
        // Indexing is always in range because the constructor bounds mode by the number of Mode
        // values.
        return TurretAuthority.Mode.values()[mode];
    }

    public ItemStack ammunition() {
        return ammunition.copy();
    }
}
