/*
 * Builds and enforces custom trade lists for villagers and wandering traders. offers() swaps a
 * merchant's list for entries from a JSON catalog, filtered by villager level and town tier. It
 * caches the list per merchant and tags each offer with its Spec. Use counts live in CivicState
 * under a per-lineage key rather than on the offer. So offers() copies them onto the offers each
 * time, mayTake() checks them with world and permission conditions before a trade, and traded()
 * adds to them afterwards. prices() sets emerald discounts on its own.
 */
package dev.braritec.rpg.settlement;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.RecipeBalance;
import dev.braritec.rpg.industry.rail.RailwayVillager;
import dev.braritec.rpg.permissions.PermissionFeedback;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.BedBlock;

public final class CivicTrades {
    /**
     * One catalog entry, filled by Gson from JSON fields of the same names. The first cost is
     * input with count, material with materials is an optional second cost, and output with
     * outputs is the result. level and town are the minimum villager level and town tier, and
     * stock caps shared uses per reset window. enchant with enchantLevel is an optional
     * enchantment in the default namespace.
     */
    public record Spec(
            String id,
            String input,
            int count,
            String material,
            int materials,
            String output,
            int outputs,
            int level,
            int town,
            int stock,
            String enchant,
            int enchantLevel
    ) {
    }

    /**
     * Holds the last list built for a merchant and the signature it was built for. offers is
     * compared by identity against the list the game passes back in.
     */
    private record Cache(String signature, MerchantOffers offers) {
    }

    /**
     * Links an offer back to its catalog entry; offers without a tag are skipped by use syncing
     * and refused by mayTake().
     */
    private record Tag(Spec spec) {
    }

    /**
     * Both maps have weak keys, so entries can be dropped once the merchant or offer is no longer
     * strongly referenced.
     */
    private static final Map<AbstractVillager, Cache> CACHE = new WeakHashMap<>();
    private static final Map<MerchantOffer, Tag> TAGS = new WeakHashMap<>();
    /**
     * Loaded once at class initialization, so a missing or unreadable resource makes the class
     * fail to load.
     */
    private static final Map<String, List<Spec>> CATALOG = load();

    private CivicTrades() {
    }

    /**
     * Prefixes the key, so "trade_changed" is sent as the translation
     * "civic.braritec_rpg.trade_changed".
     */
    private static void feedback(ServerPlayer player, String key, Object... arguments) {
        PermissionFeedback.show(player, Component.translatable(
                "civic.braritec_rpg." + key,
                arguments
        ));
    }

    /**
     * Expects a JSON object whose keys are profession path names and whose values are arrays of
     * Spec objects. offers() looks up the key "wandering_trader" for wandering traders. The map
     * and its lists are immutable.
     */
    private static Map<String, List<Spec>> load() {
        try (InputStream input = CivicTrades.class.getResourceAsStream(
                "/data/braritec_rpg/reward_policy/civic_trades.json")) {
            if (input == null) {
                throw new IllegalStateException("Missing civic trades");
            }
            var root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            var result = new LinkedHashMap<String, List<Spec>>();
            var gson = new Gson();
            root.asMap().forEach((key, value) -> result.put(
                    key,
                    List.of(gson.fromJson(value, Spec[].class))
            ));
            return Map.copyOf(result);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static Map<String, List<Spec>> catalog() {
        return CATALOG;
    }

    /**
     * The next offers() call rebuilds every merchant's list. Offers already handed out lose their
     * tags, so mayTake() refuses them as changed.
     */
    public static void clear() {
        CACHE.clear();
        TAGS.clear();
    }

    /**
     * Adds the minecraft namespace when none is given, so "emerald" and "minecraft:emerald" name
     * the same item.
     */
    private static Item item(String identifier) {
        return BuiltInRegistries.ITEM.getValue(
                Identifier.parse(identifier.contains(":") ? identifier : "minecraft:" + identifier)
        );
    }

    /**
     * Takes the merchant's current list and returns the list to use instead. Client-side calls,
     * and merchants that are neither villagers nor wandering traders, get previous back unchanged.
     * Wandering traders count as level 1 and tier 0, and they also get entries from
     * WanderingVisit.
     */
    public static MerchantOffers offers(AbstractVillager merchant, MerchantOffers previous) {
        if (merchant.level().isClientSide()
                || !(merchant instanceof Villager)
                        && !(merchant instanceof WanderingTrader)) {
            return previous;
        }
        var tier = merchant instanceof Villager villager
                ? CivicRuntime.tier(villager)
                : 0;
        var level = merchant instanceof Villager villager
                ? villager.getVillagerData().level()
                : 1;
        var profession = merchant instanceof Villager villager
                ? villager.getVillagerData().profession().unwrapKey()
                        .orElseThrow().identifier().getPath()
                : "wandering_trader";
        var now = CivicRuntime.now(merchant.level().getServer());
        // A level-up or a change of town tier changes the signature, for example "farmer/2/1"
        // becoming "farmer/3/1". That forces a rebuild unless the trade screen is open.
        var signature = profession + "/" + level + "/" + tier
                + (merchant instanceof WanderingTrader wanderer
                        ? "/" + WanderingVisit.region(wanderer)
                        : "");
        var state = CivicState.get(merchant.level().getServer());
        var cache = CACHE.get(merchant);
        // Keep the cached list while the signature matches or a player has the trade screen open
        var offers = cache != null
                && cache.offers == previous
                && (cache.signature.equals(signature)
                        || merchant.getTradingPlayer() instanceof ServerPlayer player
                                && player.containerMenu instanceof MerchantMenu)
                ? previous
                : null;
        if (offers == null) {
            offers = new MerchantOffers();
            var specs = new ArrayList<>(CATALOG.getOrDefault(profession, List.of()));
            if (merchant instanceof WanderingTrader wanderer) {
                specs.addAll(WanderingVisit.offers(wanderer));
            }
            for (var spec : specs) {
                // At villager level 3 and town tier 1, only entries with level up to 3 and town up
                // to 1 are offered.
                if (spec.level <= level && spec.town <= tier) {
                    var output = new ItemStack(item(spec.output), spec.outputs);
                    if (spec.enchant != null && !spec.enchant.isEmpty()) {
                        output.enchant(
                                merchant.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(
                                        ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(spec.enchant))
                                ),
                                spec.enchantLevel
                        );
                    }
                    var cost = new ItemCost(item(spec.input), spec.count);
                    var second = spec.material == null || spec.material.isEmpty()
                            ? Optional.<ItemCost>empty()
                            : Optional.of(new ItemCost(item(spec.material), spec.materials));
                    // Experience is 3 plus twice the entry level, so a level 4 entry gives 11. The
                    // zero price multiplier keeps demand from changing the price.
                    var offer = new MerchantOffer(
                            cost,
                            second,
                            output,
                            spec.stock,
                            3 + spec.level * 2,
                            0.0F
                    );
                    TAGS.put(offer, new Tag(spec));
                    offers.add(offer);
                    // Carry over uses from the merchant's vanilla offers the first time the catalog is applied
                    var used = ((CivicIdentity.Holder) merchant).forest$civicCatalog()
                            ? 0
                            : previous.stream()
                                    .filter(other -> ItemStack.isSameItemSameComponents(other.getResult(), output)
                                            && other.getBaseCostA().is(item(spec.input)))
                                    .mapToInt(MerchantOffer::getUses)
                                    .max()
                                    .orElse(0);
                    // The counter changes only when the carried-over count is higher. The
                    // difference is passed to the same three-argument call traded() uses for one
                    // trade, so 5 vanilla uses against 2 stored passes 3.
                    var shared = key(merchant, spec);
                    if (used > state.used(shared, now)) {
                        state.used(shared, used - state.used(shared, now), now);
                    }
                }
            }
            ((CivicIdentity.Holder) merchant).forest$civicCatalog(true);
            CACHE.put(merchant, new Cache(signature, offers));
        }
        // Runs on every call, cached or not, because other merchants of the same lineage share the
        // counter. Each tagged offer is reset and stepped up to the stored count, capped at its
        // max uses: 7 stored uses on a stock of 5 show as 5.
        for (var offer : offers) {
            var tag = TAGS.get(offer);
            if (tag == null) {
                continue;
            }
            var used = state.used(key(merchant, tag.spec), now);
            if (offer.getUses() != used) {
                offer.resetUses();
                for (var index = 0; index < Math.min(used, offer.getMaxUses()); index++) {
                    offer.increaseUses();
                }
            }
        }
        return offers;
    }

    /**
     * All merchants sharing a lineage share stock per entry, under a key such as
     * "merchant/<lineage>/<id>".
     */
    private static String key(AbstractVillager merchant, Spec spec) {
        return "merchant/" + ((CivicIdentity.Holder) merchant).forest$civicLineage() + "/" + spec.id;
    }

    /**
     * Every refusal sends feedback, and non-server players or non-villager merchants are always
     * allowed. The checks run in order: journal readiness, then living players within 8 blocks
     * (squared distance 64) in the same level, then area permission and wandering-trader access.
     * Colony stock, the offer's tag and the shared stock come after that.
     */
    public static boolean mayTake(Player player, Merchant merchant, MerchantOffer offer) {
        if (!(player instanceof ServerPlayer serverPlayer)
                || !(merchant instanceof AbstractVillager villager)) {
            return true;
        }
        if (!EconomyJournal.ready()) {
            feedback(serverPlayer, "trade_recovery");
            return false;
        }
        if (!serverPlayer.isAlive()
                || serverPlayer.isSpectator()
                || !villager.isAlive()
                || serverPlayer.level() != villager.level()
                || !EconomyRealm.player(serverPlayer)
                || serverPlayer.distanceToSqr(villager) > 64.0) {
            feedback(serverPlayer, "trade_context");
            return false;
        }
        if (!CivicRuntime.allowed(serverPlayer, villager.blockPosition(), false)) {
            PermissionFeedback.denied(serverPlayer, villager.blockPosition(), "comercio");
            return false;
        }
        if (villager instanceof WanderingTrader wanderingTrader
                && !WanderingService.access(serverPlayer, wanderingTrader)) {
            return false;
        }
        if (offer == null) {
            feedback(serverPlayer, "trade_changed");
            return false;
        }
        if (!ColonyCommerce.available(villager, offer)) {
            PermissionFeedback.show(serverPlayer, ColonyRuntime.text("trade_stock"));
            return false;
        }
        var tag = TAGS.get(offer);
        if (tag == null) {
            feedback(serverPlayer, "trade_changed");
            return false;
        }
        var now = CivicRuntime.now(serverPlayer.level().getServer());
        var state = CivicState.get(serverPlayer.level().getServer());
        // Stock is counted per lineage and entry. The message's rounding gives 1 minute for 1 or
        // 1200 remaining ticks and 2 minutes for 1201.
        if (state.used(key(villager, tag.spec), now) >= tag.spec.stock) {
            // Remaining ticks rounded up to minutes
            feedback(serverPlayer, "trade_exhausted", (state.resetIn(now) + 1199L) / 1200L);
            return false;
        }
        var acceptedBed = true;
        // The villager or town may no longer meet the entry's minimums since the list was built.
        // The bed and job-site result does not refuse here; it feeds the final decision.
        if (villager instanceof Villager trading) {
            if (trading.getVillagerData().level() < tag.spec.level
                    || CivicRuntime.tier(trading) < tag.spec.town) {
                feedback(serverPlayer, "trade_changed");
                return false;
            }
            var home = trading.getBrain().getMemory(MemoryModuleType.HOME);
            var job = trading.getBrain().getMemory(MemoryModuleType.JOB_SITE);
            // Needs home and job site in the player's dimension with their chunks loaded, a bed at
            // home, and a job-site block matching the profession. The villager must also be within
            // 8 blocks of that job site.
            acceptedBed = home.isPresent()
                    && job.isPresent()
                    && home.get().dimension().equals(serverPlayer.level().dimension())
                    && job.get().dimension().equals(serverPlayer.level().dimension())
                    && serverPlayer.level().hasChunkAt(home.get().pos())
                    && serverPlayer.level().hasChunkAt(job.get().pos())
                    && serverPlayer.level().getBlockState(home.get().pos()).getBlock() instanceof BedBlock
                    && PoiTypes.forState(serverPlayer.level().getBlockState(job.get().pos()))
                            .filter(trading.getVillagerData().profession().value().heldJobSite())
                            .isPresent()
                    && trading.blockPosition().distSqr(job.get().pos()) <= 64.0;
        }
        // The message names BENCHES entry benchTier - 1, so tier 1 names the first bench.
        var benchTier = BenchRules.required(offer.getResult());
        if (benchTier > 0 && villager instanceof Villager trading) {
            var job = trading.getBrain().getMemory(MemoryModuleType.JOB_SITE);
            if (job.isEmpty()
                    || !job.get().dimension().equals(serverPlayer.level().dimension())
                    || RecipeBalance.adjacentTier(serverPlayer.level(), job.get().pos()) < benchTier) {
                PermissionFeedback.show(serverPlayer, Component.translatable(
                        "industry.braritec_rpg.service_requires",
                        Component.translatable("block.braritec_rpg." + IndustryCatalog.BENCHES.get(benchTier - 1).id())
                ));
                return false;
            }
        }
        if (villager instanceof Villager trading
                && RailwayVillager.railway(trading)
                && !RailwayVillager.workplace(trading)) {
            PermissionFeedback.show(serverPlayer, Component.translatable("railway.braritec_rpg.workplace_required"));
            return false;
        }
        // Holds the player's remaining emerald payout for the window: 24 minus what is used, never
        // below zero. With 20 used it is 4, so an offer paying 5 emeralds is refused.
        var payoutUsed = Math.max(0,
                24 - state.used("payout/" + serverPlayer.getUUID(), now));
        if (offer.getResult().is(Items.EMERALD)
                && offer.getResult().getCount() > payoutUsed) {
            feedback(serverPlayer, "trade_payout_quota", payoutUsed, 24, (state.resetIn(now) + 1199L) / 1200L);
            return false;
        }
        // Combines the bed and job-site result with the payout limit; a refusal here sends the
        // generic blocked message.
        var accepted = acceptedBed && (!offer.getResult().is(Items.EMERALD)
                || state.used("payout/" + serverPlayer.getUUID(), now) + offer.getResult().getCount() <= 24);
        if (!accepted) {
            feedback(serverPlayer, "trade_blocked");
        }
        return accepted;
    }

    /**
     * Adds one use to the shared stock counter. When a server player takes an emerald result, it
     * also adds the emerald count to that player's payout counter. Untagged offers and client
     * calls are ignored.
     */
    public static void traded(AbstractVillager merchant, MerchantOffer offer) {
        var tag = TAGS.get(offer);
        if (tag == null || merchant.level().isClientSide()) {
            return;
        }
        var now = CivicRuntime.now(merchant.level().getServer());
        var state = CivicState.get(merchant.level().getServer());
        state.used(key(merchant, tag.spec), 1, now);
        if (merchant.getTradingPlayer() instanceof ServerPlayer player
                && offer.getResult().is(Items.EMERALD)) {
            state.used("payout/" + player.getUUID(), offer.getResult().getCount(), now);
        }
    }

    public static void prices(Villager merchant, Player player) {
        if (merchant.level().isClientSide()) {
            return;
        }
        var tier = CivicRuntime.tier(merchant);
        var reputation = VillageCommissionState.get(merchant.level().getServer())
                .standing(player.getUUID().toString(), CivicRuntime.townKey(
                        (ServerLevel) merchant.level(),
                        merchant.blockPosition()
                ))
                .reputation();
        // Tier times 3, plus reputation over 20 in integer division, plus 3 for Hero of the
        // Village, clamped to -10..15. Tier 2, reputation 100 and the hero effect give 14, and a
        // 20-emerald cost gets -(280/100) = -2. A clamped -10 on the same cost gives +2, raising
        // the price. Offers paid in other items get no difference.
        var percent = Math.clamp(
                tier * 3 + reputation / 20
                        + (player.hasEffect(MobEffects.HERO_OF_THE_VILLAGE) ? 3 : 0),
                -10,
                15
        );
        for (var offer : merchant.getOffers()) {
            var base = offer.getBaseCostA().getCount();
            offer.setSpecialPriceDiff(offer.getBaseCostA().is(Items.EMERALD)
                    ? -(base * percent / 100)
                    : 0);
        }
    }
}
