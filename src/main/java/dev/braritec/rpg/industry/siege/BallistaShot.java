/*
 * Holds one paid ballista shot as an immutable value: the device, owner, operator and arrow UUIDs,
 * the launch dimension and block, a sequence number, one ammunition item, the start point,
 * velocity and expiry time. CODEC stores all eleven fields by name. The compact constructor
 * rejects any shot that breaks its limits. The ammunition stack is copied on the way in and on
 * every read, so no caller shares the stored stack.
 */
package dev.braritec.rpg.industry.siege;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record BallistaShot(
        UUID device, UUID owner, UUID operator, UUID shot,
        String dimension, BlockPos origin, long sequence,
        ItemStack ammunition, Vec3 start, Vec3 velocity, long expires
) {
    public static final Codec<BallistaShot> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    UUIDUtil.CODEC.fieldOf("device").forGetter(BallistaShot::device),
                    UUIDUtil.CODEC.fieldOf("owner").forGetter(BallistaShot::owner),
                    UUIDUtil.CODEC.fieldOf("operator").forGetter(BallistaShot::operator),
                    UUIDUtil.CODEC.fieldOf("shot").forGetter(BallistaShot::shot),
                    Codec.STRING.fieldOf("dimension").forGetter(BallistaShot::dimension),
                    BlockPos.CODEC.fieldOf("origin").forGetter(BallistaShot::origin),
                    Codec.LONG.fieldOf("sequence").forGetter(BallistaShot::sequence),
                    ItemStack.CODEC.fieldOf("ammunition").forGetter(BallistaShot::ammunition),
                    Vec3.CODEC.fieldOf("start").forGetter(BallistaShot::start),
                    Vec3.CODEC.fieldOf("velocity").forGetter(BallistaShot::velocity),
                    Codec.LONG.fieldOf("expires").forGetter(BallistaShot::expires)
            ).apply(i, BallistaShot::new));

    /**
     * Sequence must be 1 to 1,000,000,000, and dimension must look like a lowercase
     * namespace:path. start must lie within 3 blocks (9 squared) of the origin's center. Speed
     * must be between 0.1 and just over 2.6, since 2.6² is 6.76.
     */
    public BallistaShot {
        if (device == null || owner == null || operator == null || shot == null
                || origin == null || dimension == null
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || sequence < 1L || sequence > 1_000_000_000L || expires < 0L
                || ammunition == null || ammunition.getCount() != 1
                || !BallistaAmmunition.accepts(ammunition)
                || !finite(start) || !finite(velocity)
                || start.distanceToSqr(Vec3.atCenterOf(origin)) > 9.0
                || velocity.lengthSqr() < 0.01 || velocity.lengthSqr() > 6.760001) {
            throw new IllegalArgumentException("Invalid paid ballista shot");
        }
        origin = origin.immutable();
        ammunition = ammunition.copy();
    }

    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    @Override
    public ItemStack ammunition() {
        return ammunition.copy();
    }
}
