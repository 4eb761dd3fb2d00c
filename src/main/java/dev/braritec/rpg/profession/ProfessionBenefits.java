/*
 * Turns a player's profession bonus into concrete gameplay effects. A bonus is in basis points
 * (ProfessionWork.bonus: the configured base scaled by level over 50, at most 1000 = 10%), and each
 * effect is capped by the matching server setting: speedCap for faster breaking and shorter timed
 * work, savingsCap for spared energy and materials, durabilityCap for spared wear, rangeCap and
 * luckCap for the flat range and luck additions (bonus / 1000). On the server every value is read
 * live; on the client the values come from the last ProfessionBenefitPayload the server sent, and
 * only the local player (matched by UUID) gets them. Spared fractions of energy are carried in the
 * activity tag under "utility_savings", like the spell forge's lapis savings, so small bonuses still
 * add up to whole units over repeated work.
 */
package dev.braritec.rpg.profession;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class ProfessionBenefits {
    /**
     * Last benefits the server sent to this client, or null before the first packet and after a
     * disconnect. Only touched on the client thread.
     */
    private static volatile ProfessionBenefitPayload presentation;
    /**
     * Reads the local player's mastery data on the client; installed by the client at start-up and
     * never set on a dedicated server.
     */
    private static volatile Supplier<ProfessionMasteryData> client;

    private ProfessionBenefits() {}

    public static void presentation(ProfessionBenefitPayload payload) {
        presentation = payload;
    }

    public static void client(Supplier<ProfessionMasteryData> supplier) {
        client = supplier;
    }

    /**
     * The local player's mastery data, or the initial data when no client supplier is installed
     * or it has nothing to give.
     */
    public static ProfessionMasteryData clientData() {
        Supplier<ProfessionMasteryData> source = client;
        ProfessionMasteryData data = source == null ? null : source.get();
        return data == null ? ProfessionMasteryData.initial() : data;
    }

    /**
     * The luck cap the server announced; 0 until the first payload, so no luck is predicted before
     * the server has spoken.
     */
    public static double clientLuckCap() {
        ProfessionBenefitPayload current = presentation;
        return current == null ? 0 : current.luckCap();
    }

    /**
     * The player's bonus in basis points. A server player reads it live; any other player gets the
     * value from the last payload when it was sent for that same player, and 0 otherwise.
     */
    public static int bonus(Player player, Profession profession) {
        if (player == null || profession == null) return 0;
        if (player instanceof ServerPlayer serverPlayer) {
            return ProfessionWork.ready() ? Math.max(0, ProfessionWork.bonus(serverPlayer, profession)) : 0;
        }
        ProfessionBenefitPayload current = presentation;
        return current != null && current.player().equals(player.getUUID()) ? current.bonus(profession) : 0;
    }

    /**
     * Breaking speed: natural stone and ores follow Mining and logs follow Woodworking. For
     * example, a bonus of 500 under the cap turns a vanilla speed of 8.0 into 8.4.
     */
    public static float speed(Player player, BlockState state, float vanilla) {
        if (state == null || vanilla <= 0) return vanilla;
        Profession trade = state.is(BlockTags.LOGS) ? Profession.WOODWORKING
                : ProfessionActions.mining(state) || ProfessionCatalog.isMiningBlock(state) ? Profession.MINING : null;
        if (trade == null) return vanilla;
        int bonus = bonus(player, trade);
        if (bonus <= 0) return vanilla;
        int basis = Math.min(speedCap(player), bonus);
        return basis <= 0 ? vanilla : vanilla * (1 + basis / 10_000F);
    }

    /**
     * Block interaction range grows with Construction by bonus / 1000 blocks, capped by rangeCap:
     * a bonus of 400 adds 0.4 blocks unless the cap is lower.
     */
    public static double range(Player player, double vanilla) {
        int bonus = bonus(player, Profession.CONSTRUCTION);
        if (bonus <= 0) return vanilla;
        double cap = player instanceof ServerPlayer serverPlayer ? ProfessionConfig.get(serverPlayer.level().getServer()).rangeCap()
                : presentation == null ? 0 : presentation.rangeCap();
        return vanilla + Math.min(cap, bonus / 1000.0);
    }

    /**
     * Shortens a timed profession task. The work advances faster by the capped bonus, so the
     * duration is divided by (1 + bonus / 10000) and rounded up: 160 ticks with a bonus of 1000
     * become 146. A positive base never drops below one tick.
     */
    public static int duration(ServerPlayer player, Profession profession, int baseTicks) {
        if (baseTicks <= 1 || player == null || !ProfessionWork.ready()) return baseTicks;
        int basis = Math.min(ProfessionConfig.get(player.level().getServer()).speedCap(), bonus(player, profession));
        if (basis <= 0) return baseTicks;
        return Math.max(1, (int) Math.ceil(baseTicks * 10_000.0 / (10_000 + basis)));
    }

    /**
     * Returns how much of base the player is actually charged. The capped bonus accrues per unit
     * in ten-thousandths under "utility_savings", key "&lt;profession&gt;:&lt;key&gt;", and each
     * whole 10000 spares one unit; at least one unit is always charged. For example, base 3 with a
     * bonus of 1000 and a stored carry of 8000 gives carry 11000, so 2 are charged and 1000 is
     * kept. A base of 1 or less, or an invalid player, pays in full and stores nothing.
     */
    public static int energy(ServerPlayer player, Profession profession, int base, String key) {
        if (base <= 1 || player == null || profession == null || !ProfessionWork.ready() || ProfessionWork.invalid(player)) {
            return base;
        }
        int basis = Math.min(ProfessionConfig.get(player.level().getServer()).savingsCap(), bonus(player, profession));
        if (basis <= 0) return base;
        String entry = profession.getSerializedName() + ":" + key;
        CompoundTag state = ProfessionWork.activity(player).copy();
        CompoundTag savings = state.getCompoundOrEmpty("utility_savings");
        long carry = Math.clamp(savings.getIntOr(entry, 0), 0, 9999) + (long) base * basis;
        int spared = (int) Math.min(base - 1, carry / 10_000);
        savings.putInt(entry, (int) Math.min(9999, carry - spared * 10_000L));
        state.put("utility_savings", savings);
        ProfessionWork.store(player, ProfessionWork.data(player), state);
        return base - spared;
    }

    /**
     * Durability damage after the profession that owns the item spares some of it: a capped bonus
     * of 1000 spares one point on 10% of hits. A null player (the path without a player) and items
     * no profession owns take the full amount.
     */
    public static int durability(ServerPlayer player, ItemStack stack, int amount) {
        if (player == null || amount <= 0 || stack == null || !ProfessionWork.ready()) return amount;
        Profession trade = durabilityTrade(stack);
        if (trade == null) return amount;
        int basis = Math.min(ProfessionConfig.get(player.level().getServer()).durabilityCap(), bonus(player, trade));
        if (basis <= 0) return amount;
        return ProfessionMasteryRules.reducedDurabilityDamage(amount, basis, player.getRandom().nextInt(10_000));
    }

    /**
     * The profession whose work wears and repairs this item: the profession that would craft it,
     * as ProfessionActions.principal decides (Smithing for metal gear, Woodworking for wooden
     * tools and bows, Tailoring for leather, Aviation for elytra). Items that take no damage have
     * none.
     */
    public static Profession durabilityTrade(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.isDamageableItem()) return null;
        return ProfessionActions.principal(stack);
    }

    /**
     * Describes the player's current effect for this profession.
     */
    public static Component description(ServerPlayer player, Profession profession) {
        return description(player, profession, bonus(player, profession));
    }

    /**
     * Describes the effect a bonus of the given basis points would have for this profession, with
     * the server cap that applies to its kind of effect already taken into account.
     */
    public static Component description(ServerPlayer player, Profession profession, int basisPoints) {
        ProfessionConfig.Settings settings = ProfessionConfig.get(player.level().getServer());
        int basis = Math.max(0, basisPoints);
        String kind = kind(profession);
        String value = switch (kind) {
            case "range" -> String.format(Locale.ROOT, "+%.2f", Math.min(settings.rangeCap(), basis / 1000.0));
            case "luck" -> String.format(Locale.ROOT, "+%.2f", Math.min(settings.luckCap(), basis / 1000.0));
            case "speed", "duration" -> percent(Math.min(settings.speedCap(), basis));
            case "savings" -> percent(Math.min(settings.savingsCap(), basis));
            case "durability" -> percent(Math.min(settings.durabilityCap(), basis));
            case "trade" -> percent(Math.min(settings.tradeCap(), basis));
            default -> percent(basis);
        };
        return ProfessionMenu.text("benefit." + kind, value);
    }

    /**
     * Names the kind of effect a profession's bonus drives, following where each profession's
     * bonus is spent: breaking and handling speed, timed work, spared wear, spared energy and
     * materials, trade rewards, range, luck, or a plain chance or quality bonus.
     */
    private static String kind(Profession profession) {
        return switch (profession) {
            case MINING, WOODWORKING, ARCHAEOLOGY, HUSBANDRY -> "speed";
            case MEDICINE, LOGISTICS, TRACKING, INVESTIGATION, EXPLORATION, ASTRONOMY -> "duration";
            case SMITHING, TAILORING, AVIATION -> "durability";
            case ENCHANTING, RESONANCE_ARTIFICE, TAMING, NAVIGATION, SETTLEMENT_MANAGEMENT -> "savings";
            case TRADING -> "trade";
            case CONSTRUCTION -> "range";
            case FISHING -> "luck";
            default -> "bonus";
        };
    }

    private static String percent(int basisPoints) {
        return String.format(Locale.ROOT, "%.1f%%", basisPoints / 100.0);
    }

    /**
     * Client predictions use the announced cap; a server player reads the live setting.
     */
    private static int speedCap(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return ProfessionConfig.get(serverPlayer.level().getServer()).speedCap();
        }
        ProfessionBenefitPayload current = presentation;
        return current == null ? 0 : current.speedCap();
    }
}
