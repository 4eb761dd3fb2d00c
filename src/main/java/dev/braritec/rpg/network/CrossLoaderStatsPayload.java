/*
 * Carries seven derived attribute bonuses as one custom packet payload, encoded as seven doubles
 * in the order the record components are declared. The compact constructor range-checks every
 * value, and the codec decodes through that constructor, so a malformed incoming packet fails with
 * an exception instead of producing a payload. from and stats convert to and from DerivedStats.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.attributes.DerivedStats;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CrossLoaderStatsPayload(double damage, double health, double attackSpeed, double movement,
        double resistance, double experience, double luck) implements CustomPacketPayload {
    public static final Type<CrossLoaderStatsPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "cross_loader_stats_v1"));
    /**
     * Each double takes eight bytes, so the payload body is always 56 bytes; the field order here
     * must match the constructor order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CrossLoaderStatsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, CrossLoaderStatsPayload::damage,
            ByteBufCodecs.DOUBLE, CrossLoaderStatsPayload::health,
            ByteBufCodecs.DOUBLE, CrossLoaderStatsPayload::attackSpeed,
            ByteBufCodecs.DOUBLE, CrossLoaderStatsPayload::movement,
            ByteBufCodecs.DOUBLE, CrossLoaderStatsPayload::resistance,
            ByteBufCodecs.DOUBLE, CrossLoaderStatsPayload::experience,
            ByteBufCodecs.DOUBLE, CrossLoaderStatsPayload::luck,
            CrossLoaderStatsPayload::new);

    public CrossLoaderStatsPayload {
        for (double value : new double[] {damage, health, attackSpeed, movement, resistance, experience, luck}) {
            // Each value must be finite and between 0 and 1,000,000 inclusive: NaN, infinity, -0.5
            // or 1,000,001 all throw.
            if (!Double.isFinite(value) || value < 0 || value > 1_000_000) {
                throw new IllegalArgumentException("Invalid derived attribute bonus");
            }
        }
    }

    /**
     * Reads the DerivedStats accessors one by one into the matching components.
     */
    public static CrossLoaderStatsPayload from(DerivedStats stats) {
        return new CrossLoaderStatsPayload(stats.attackDamageBonus(), stats.maxHealthBonus(), stats.attackSpeedBonus(),
                stats.movementSpeedPercent(), stats.resistance(), stats.experienceGainPercent(), stats.luckBonus());
    }

    /**
     * Builds a new DerivedStats from the seven values by position.
     */
    public DerivedStats stats() {
        return new DerivedStats(damage, health, attackSpeed, movement, resistance, experience, luck);
    }

    @Override
    public Type<CrossLoaderStatsPayload> type() {
        return TYPE;
    }
}
