/*
 * Carries the profession benefits the server computed for one player to that player's client, so
 * client-side predictions (block breaking speed, interaction range, fishing luck) match what the
 * server applies. It holds the player's UUID, one benefit value in basis points per profession in
 * Profession.values() order, and the configured caps. The constructor validates every bound, and
 * the codec decodes through it, so a received payload always meets the same limits as the server
 * configuration.
 */
package dev.braritec.rpg.profession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public record ProfessionBenefitPayload(
        UUID player,
        List<Integer> bonuses,
        int speedCap,
        int savingsCap,
        int durabilityCap,
        double rangeCap,
        double luckCap
) implements CustomPacketPayload {

    public static final Type<ProfessionBenefitPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "profession_benefits")
    );
    /**
     * A UUID travels as its two halves, most significant first.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, UUID> UUID_CODEC = StreamCodec.composite(
            ByteBufCodecs.LONG, UUID::getMostSignificantBits,
            ByteBufCodecs.LONG, UUID::getLeastSignificantBits,
            UUID::new
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ProfessionBenefitPayload> CODEC = StreamCodec.composite(
            UUID_CODEC, ProfessionBenefitPayload::player,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(Profession.values().length)), ProfessionBenefitPayload::bonuses,
            ByteBufCodecs.VAR_INT, ProfessionBenefitPayload::speedCap,
            ByteBufCodecs.VAR_INT, ProfessionBenefitPayload::savingsCap,
            ByteBufCodecs.VAR_INT, ProfessionBenefitPayload::durabilityCap,
            ByteBufCodecs.DOUBLE, ProfessionBenefitPayload::rangeCap,
            ByteBufCodecs.DOUBLE, ProfessionBenefitPayload::luckCap,
            ProfessionBenefitPayload::new
    );

    public ProfessionBenefitPayload {
        // One value per profession, each within the 0 to 1000 basis points a level-50 profession
        // can reach; the caps use the same ranges ProfessionConfig.Settings accepts.
        if (player == null || bonuses == null || bonuses.size() != Profession.values().length
                || bonuses.stream().anyMatch(value -> value == null || value < 0 || value > ProfessionMasteryRules.MAX_BONUS_BASIS_POINTS)
                || speedCap < 0 || speedCap > 1000 || savingsCap < 0 || savingsCap > 1000
                || durabilityCap < 0 || durabilityCap > 1000
                || !Double.isFinite(rangeCap) || rangeCap < 0 || rangeCap > 0.5
                || !Double.isFinite(luckCap) || luckCap < 0 || luckCap > 1) {
            throw new IllegalArgumentException("Invalid profession benefit payload");
        }
        bonuses = List.copyOf(bonuses);
    }

    /**
     * Reads the player's current benefits. Before ProfessionWork is configured every value is 0,
     * and an invalid or suspended player also gets 0 through ProfessionWork.level.
     */
    public static ProfessionBenefitPayload from(ServerPlayer player) {
        ProfessionConfig.Settings settings = ProfessionConfig.get(player.level().getServer());
        List<Integer> values = new ArrayList<>();
        for (Profession profession : Profession.values()) {
            values.add(ProfessionWork.ready()
                    ? Math.clamp(ProfessionWork.bonus(player, profession), 0, ProfessionMasteryRules.MAX_BONUS_BASIS_POINTS)
                    : 0);
        }
        return new ProfessionBenefitPayload(player.getUUID(), values, settings.speedCap(), settings.savingsCap(),
                settings.durabilityCap(), settings.rangeCap(), settings.luckCap());
    }

    public int bonus(Profession profession) {
        return bonuses.get(profession.ordinal());
    }

    @Override
    public Type<ProfessionBenefitPayload> type() {
        return TYPE;
    }
}
