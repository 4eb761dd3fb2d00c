/*
 * Runs a per-player trade route campaign for a colony town, keeping all progress as string fields
 * under one key prefix in the shared ColonyCampaignState. A player moves through stages by taking
 * on a resident, talking to two faction staff, surveying a rail route's two station desks with a
 * spyglass, solving a ruin three times and delivering a freight quota after a boss encounter, then
 * picks a reward and may take repeatable deliveries. Menu actions re-check the council conditions
 * before each step because they run later. Freight, boss and challenge events arrive through
 * public hooks that only raise recorded progress.
 */
package dev.braritec.rpg.settlement.colony;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.WaveDefense;
import dev.braritec.rpg.classarena.WaveLedger;
import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosCreature;
import dev.braritec.rpg.endgame.ecos.EcosRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.dungeon.DungeonRewardAccount;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.rail.FreightState;
import dev.braritec.rpg.industry.rail.StationService;
import dev.braritec.rpg.industry.rail.StationState;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.faction.FactionCounter;
import dev.braritec.rpg.settlement.faction.FactionService;
import dev.braritec.rpg.settlement.faction.NpcFaction;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.tutorial.TutorialService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Static-only holder; every method reads or writes campaign fields through the per-player prefix,
 * so callers need no instance and no setup call.
 */
public final class TradeRouteCampaign {
    /**
     * The list position is both the menu label suffix "reward_style.<index>" and the index
     * reward() resolves, so reordering changes which item each label grants.
     */
    private static final List<ArtifactKind> REWARDS = List.of(ArtifactKind.HORN, ArtifactKind.FEATHER, ArtifactKind.SEEDS, ArtifactKind.HEALER);
    /**
     * Game time before which a player's next spyglass survey is ignored; weak keys let entries go
     * with the player object, and clear() drops a stopping server's players.
     */
    private static final Map<ServerPlayer, Long> INSPECTED = new WeakHashMap<>();
    /**
     * Servers that have already logged a paused-proof error, so each hook logs at most once per
     * server until clear() removes it.
     */
    private static final Set<MinecraftServer> WARNED = Collections.newSetFromMap(new WeakHashMap<>());

    private TradeRouteCampaign() {
    }

    private static ColonyCampaignState state(ServerPlayer player) {
        return ColonyCampaignState.get(player.level().getServer());
    }

    private static String prefix(UUID uuid) {
        return "trade/player/" + uuid + "/";
    }

    /**
     * Every per-player field lives under "trade/player/<uuid>/<field>", so deliveredProof and
     * recordChallengeProof can rebuild the key from a UUID alone without a ServerPlayer.
     */
    private static String read(ServerPlayer player, String field) {
        return state(player).get(prefix(player.getUUID()) + field);
    }

    private static int number(ServerPlayer player, String field) {
        return state(player).number(prefix(player.getUUID()) + field);
    }

    private static void put(ServerPlayer player, String field, String value) {
        state(player).set(prefix(player.getUUID()) + field, value);
    }

    /**
     * All campaign texts share the "trade_route.braritec_rpg." translation prefix, so keys
     * elsewhere in this class are written without it.
     */
    public static MutableComponent text(String key, Object... arguments) {
        return Component.translatable("trade_route.braritec_rpg." + key, arguments);
    }

    /**
     * Null both when no config exists and when it exists but is disabled; callers that dereference
     * it rely on session() having already required it to be non-null.
     */
    private static TradeRouteConfig config(ServerPlayer player) {
        return TradeRouteConfig.get(player.level().getServer()).filter(TradeRouteConfig::enabled).orElse(null);
    }

    /**
     * Common gate for every player action: the store must be valid and below 64900 entries, a
     * player with a home must carry schema "1", the config must be enabled, faction and tutorial
     * checks must pass, the cursor stack must be empty and the economy journal must not be locked
     * for the player.
     */
    private static boolean session(ServerPlayer player) {
        return state(player).valid()
                && state(player).entries.size() < 64900
                && (read(player, "home").isEmpty() || read(player, "schema").equals("1"))
                && config(player) != null && FactionService.session(player)
                && !TutorialService.borrowed(player)
                && player.inventoryMenu.getCarried().isEmpty()
                && !EconomyJournal.locked(player);
    }

    /**
     * Adds to session() the presence rule for town actions: the named town exists with an enabled
     * charter in the player's dimension, its center chunk is loaded, the player is within 8 blocks
     * of the center (64 is the squared distance) and CivicRuntime allows access there.
     */
    private static boolean council(ServerPlayer player, String town) {
        ColonyTown colony = ColonyState.get(player.level().getServer()).town(town);
        return session(player) && colony != null && colony.charter.enabled()
                && colony.charter.dimension().equals(player.level().dimension().identifier().toString())
                && player.level().hasChunkAt(colony.charter.center())
                && colony.charter.center().distToCenterSqr(player.position()) <= 64.0
                && CivicRuntime.allowed(player, colony.charter.center(), false);
    }

    private static String encode(GlobalPos point) {
        return GlobalPos.CODEC.encodeStart(JsonOps.INSTANCE, point).getOrThrow().toString();
    }

    /**
     * Returns null for an absent field, a value over 1024 characters or anything the codec or JSON
     * parser rejects, so a damaged field reads as no route instead of throwing.
     */
    private static GlobalPos position(ServerPlayer player, String field) {
        try {
            String raw = read(player, field);
            return raw.isEmpty() || raw.length() > 1_024 ? null
                    : GlobalPos.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(raw)).getOrThrow();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Investigation is done only when both endpoint bits are set (1 | 2 == 3) and both faction
     * contacts are recorded.
     */
    private static boolean investigated(ServerPlayer player) {
        return number(player, "endpoints") == 3 && !read(player, "contact_a").isEmpty()
                && !read(player, "contact_b").isEmpty();
    }

    /**
     * Stage is derived from fields, never stored: no home gives 0, a chosen reward gives 5,
     * otherwise missing surveys or contacts give 1, fewer than three ruin connections give 2, and
     * then "arrived" splits 3 from 4. For example home set, endpoints 3, both contacts,
     * connections 3 and no arrival gives stage 3.
     */
    public static int stage(ServerPlayer player) {
        if (read(player, "home").isEmpty()) {
            return 0;
        }
        if (!read(player, "reward").isEmpty()) {
            return 5;
        }
        if (!investigated(player)) {
            return 1;
        }
        if (number(player, "connections") < 3) {
            return 2;
        }
        return read(player, "arrived").isEmpty() ? 3 : 4;
    }

    /**
     * Always returns false so guarded lambdas can end with "return notice(...)" and signal failure
     * in one step.
     */
    private static boolean notice(ServerPlayer player, String key, Object... arguments) {
        player.sendOverlayMessage(text(key, arguments));
        return false;
    }

    /**
     * Builds the readable status page; the recovery and capacity texts replace it entirely when
     * the store is unusable, matching the first two session() checks.
     */
    public static Component document(ServerPlayer player) {
        if (!state(player).valid()) {
            return Component.translatable("legacy.braritec_rpg.recovery");
        }
        if (state(player).entries.size() >= 64900) {
            return Component.translatable("legacy.braritec_rpg.capacity");
        }
        int current = stage(player);
        MutableComponent result = text("title").append("\n").append(text("stage." + current)).append("\n\n")
                .append(text("next." + current));
        if (config(player) == null) {
            result.append("\n\n").append(text("disabled"));
        }
        if (current > 0) {
            result.append("\n\n").append(text("contact", read(player, "resident_name"))).append("\n")
                    .append(read(player, "source").isEmpty() ? text("no_route")
                            : text("route", read(player, "source_name"), read(player, "destination_name")));
            // Progress shows surveyed endpoints as the bit count of the flags (0 to 2), contacts
            // as 0 to 2, and the ruin connection count.
            result.append("\n").append(text("progress", Integer.bitCount(number(player, "endpoints")),
                    (read(player, "contact_a").isEmpty() ? 0 : 1) + (read(player, "contact_b").isEmpty() ? 0 : 1),
                    number(player, "connections")));
            if (current == 3) {
                result.append("\n").append(text(read(player, "encounter_completed").isEmpty() ? "encounter_needed" : "encounter_done"));
            }
            if (current == 3 || current == 4) {
                // Delivery progress is clamped to the goal, so an earned value above the goal
                // still reads as goal out of goal.
                result.append("\n").append(text("delivery", Math.min(number(player, "goal"), number(player, "earned")), number(player, "goal")));
            }
            if (current == 5) {
                result.append("\n\n").append(text("repeat_progress", number(player, "chronicles"),
                        number(player, "repeat_earned"), number(player, "repeat_goal")));
            }
        }
        return result;
    }

    private static ContextActionMenu.Action action(Item icon, String key, Component detail, Runnable behaviour) {
        return new ContextActionMenu.Action(icon, text(key), detail, behaviour);
    }

    /**
     * Builds the council menu from the current stage; every action closes over town and
     * re-validates itself, and the menu's keep-open predicate is council(), so walking away or
     * losing access closes it.
     */
    public static void open(ServerPlayer player, String town) {
        if (!council(player, town)) {
            return;
        }
        int current = stage(player);
        ArrayList<ContextActionMenu.Action> actions = new ArrayList<>();
        actions.add(action(Items.BOOK, "read", document(player), () -> reading(player, town)));
        // A player already bound to a different home town only gets the read action here, since
        // each campaign belongs to one town.
        if (current > 0 && !town.equals(read(player, "home"))) {
            player.sendSystemMessage(text("home_only"));
            ContextActionMenu.open(player, text("title"), actions, () -> council(player, town));
            return;
        }
        if (current == 0) {
            actions.add(action(Items.WRITABLE_BOOK, "begin", text("begin_detail", config(player).firstDelivery()), () -> begin(player, town)));
        } else {
            // Route choice is offered in stages 1 to 3 and 5, never in 4, where only the reward is
            // pending.
            if (current < 4 || current == 5) {
                actions.add(action(Items.MAP, "choose_route", text("route_detail"), () -> routes(player, town, 0)));
            }
            if (current == 3) {
                actions.add(action(Items.CHEST_MINECART, "shipment", text("shipment_detail", number(player, "goal")), () -> orders(player, town, false)));
            }
            if (current == 4) {
                // The index is copied into an effectively final local because the lambda cannot
                // capture the changing loop variable.
                for (int index = 0; index < REWARDS.size(); index++) {
                    int selected = index;
                    Item item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", REWARDS.get(index).id));
                    actions.add(new ContextActionMenu.Action(item, text("reward_style." + index),
                            text("reward_detail", new ItemStack(item).getHoverName()), () -> reward(player, town, selected)));
                }
            }
            if (current == 5) {
                if (number(player, "repeat_goal") > 0) {
                    actions.add(action(Items.CHEST_MINECART, "repeat_shipment", text("repeat_delivery_detail"), () -> orders(player, town, true)));
                } else {
                    // The goal is captured from the config when the menu is built; repeat()
                    // refuses it if the config changed before the click.
                    actions.add(action(Items.CLOCK, "repeat", text("repeat_detail", config(player).repeatDelivery()),
                            () -> repeat(player, town, config(player).repeatDelivery())));
                }
            }
        }
        ContextActionMenu.open(player, text("title"), actions, () -> council(player, town));
    }

    /**
     * Opens a one-entry menu with the status page whose back arrow returns to the council menu.
     */
    private static void reading(ServerPlayer player, String town) {
        if (council(player, town)) {
            ContextActionMenu.open(player, text("read"), List.of(action(Items.ARROW, "back", document(player), () -> open(player, town))), () -> council(player, town));
        }
    }

    /**
     * Starts the campaign only from stage 0 and only with a nearby resident to act as contact.
     */
    private static void begin(ServerPlayer player, String town) {
        if (!council(player, town) || stage(player) != 0) {
            return;
        }
        ColonyTown colony = ColonyState.get(player.level().getServer()).town(town);
        // Picks the closest resident that is alive, adult, awake, within 8 blocks and able to see
        // the player; if none qualifies nothing is written.
        var companions = ColonyRuntime.residents(player.level(), colony).stream()
                .filter(resident -> resident.isAlive() && !resident.isBaby() && !resident.isSleeping()
                        && resident.hasLineOfSight(player) && player.distanceToSqr(resident) <= 64.0)
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (companions == null) {
            notice(player, "resident_missing");
            return;
        }
        // Schema goes in before home because session() rejects any player whose home is set
        // without schema "1"; writing home is what moves the stage from 0 to 1.
        put(player, "schema", "1");
        put(player, "home", town);
        put(player, "resident", companions.getStringUUID());
        put(player, "resident_name", CivicRuntime.identity(companions).fullName());
        put(player, "goal", Integer.toString(config(player).firstDelivery()));
        player.sendSystemMessage(text("dialogue.begin", CivicRuntime.identity(companions).fullName()));
        open(player, town);
    }

    /**
     * A valid route pair has two different desks both owned by the player, both in the player's
     * dimension, the first inside the home charter and the second listed among the first's
     * destinations. Only the first desk has to lie in the colony.
     */
    private static boolean option(ServerPlayer player, String town, StationState.Station first, StationState.Station second) {
        ColonyTown colony = ColonyState.get(player.level().getServer()).town(town);
        return colony != null && first != null && second != null && !first.desk().equals(second.desk())
                && first.owner().equals(player.getUUID()) && second.owner().equals(player.getUUID())
                && first.desk().dimension().equals(player.level().dimension())
                && second.desk().dimension().equals(player.level().dimension())
                && colony.charter.contains(first.desk().pos())
                && first.destinations().contains(second.desk());
    }

    /**
     * Lists every valid station pair, seven per page, with a "more" entry that cycles pages.
     */
    private static void routes(ServerPlayer player, String town, int page) {
        if (!council(player, town) || !town.equals(read(player, "home")) || stage(player) < 1 || stage(player) == 4) {
            return;
        }
        StationState stations = StationState.get(player.level().getServer());
        ArrayList<List<StationState.Station>> options = new ArrayList<>();
        for (StationState.Station first : stations.all()) {
            for (GlobalPos destination : first.destinations()) {
                StationState.Station second = stations.at(destination);
                if (option(player, town, first, second)) {
                    options.add(List.of(first, second));
                }
            }
        }
        if (options.isEmpty()) {
            notice(player, "route_missing");
            return;
        }
        ArrayList<ContextActionMenu.Action> actions = new ArrayList<>();
        // Page count is a ceiling division: 15 options give (15+6)/7 = 3 pages. floorMod wraps any
        // page into range, so -1 becomes 2, next then wraps to 0, and page 2 shows only index 14.
        int pages = (options.size() + 6) / 7;
        page = Math.floorMod(page, pages);
        int next = (page + 1) % pages;
        for (int index = page * 7; index < Math.min(options.size(), page * 7 + 7); index++) {
            var route = options.get(index);
            StationState.Station first = route.getFirst();
            StationState.Station second = route.getLast();
            actions.add(new ContextActionMenu.Action(Items.MAP, text("route", first.name(), second.name()),
                    text("route_select_detail"), () -> select(player, town, first, second)));
        }
        if (pages > 1) {
            actions.add(action(Items.ARROW, "more_routes", text("more_routes"), () -> routes(player, town, next)));
        }
        ContextActionMenu.open(player, text("choose_route"), actions,
                () -> council(player, town) && stage(player) > 0 && stage(player) != 4);
    }

    /**
     * Runs after a menu click, so the stations passed in may be stale.
     */
    private static void select(ServerPlayer player, String town, StationState.Station first, StationState.Station second) {
        if (!council(player, town) || !town.equals(read(player, "home")) || stage(player) < 1 || stage(player) == 4) {
            return;
        }
        StationState stations = StationState.get(player.level().getServer());
        // Both stations must still equal what the registry holds at their desks and still form a
        // valid pair; otherwise the player is told the route changed.
        if (!first.equals(stations.at(first.desk())) || !second.equals(stations.at(second.desk())) || !option(player, town, first, second)) {
            notice(player, "route_changed");
            return;
        }
        // A null stored position never equals a desk, so a first selection always counts as moved.
        boolean moved = !first.desk().equals(position(player, "source")) || !second.desk().equals(position(player, "destination"));
        String firstRevision = PublishedRoute.revision(first), secondRevision = PublishedRoute.revision(second);
        // Reselecting the same desks with unchanged revisions keeps all progress; a revision
        // change alone clears only the endpoint surveys, which then have to be redone.
        if (moved || !firstRevision.equals(read(player, "source_revision")) || !secondRevision.equals(read(player, "destination_revision"))) {
            put(player, "source", encode(first.desk()));
            put(player, "destination", encode(second.desk()));
            put(player, "source_name", first.name());
            put(player, "destination_name", second.name());
            put(player, "source_revision", firstRevision);
            put(player, "destination_revision", secondRevision);
            put(player, "endpoints", "0");
            // Only a change of desks drops both shipment choices and their earned counts, because
            // deliveredProof matches orders against the stored source and destination.
            if (moved) {
                put(player, "order", "");
                put(player, "earned", "0");
                put(player, "repeat_order", "");
                put(player, "repeat_earned", "0");
            }
        }
        player.sendSystemMessage(text("survey_help", first.name(), second.name()));
    }

    /**
     * Wraps contactProof so any runtime failure is logged once per server and does not reach the
     * caller; campaign state is left as it was.
     */
    public static void contact(ServerPlayer player, ColonyTown town, Villager resident, NpcFaction faction) {
        try {
            contactProof(player, town, resident, faction);
        } catch (RuntimeException exception) {
            if (WARNED.add(player.level().getServer())) {
                org.slf4j.LoggerFactory.getLogger("ForestTradeRoute")
                        .error("Optional conversation proof paused; original campaign and NPC service retained ({})",
                                exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Counts a faction staff conversation only in stage 1 and only when FactionCounter.staff
     * accepts the resident as staff.
     */
    private static void contactProof(ServerPlayer player, ColonyTown town, Villager resident, NpcFaction faction) {
        if (!session(player) || stage(player) != 1 || town == null
                || !FactionCounter.staff(player, town, resident, faction)) {
            return;
        }
        String first = read(player, "contact_a"), second = read(player, "contact_b");
        // A contact is recorded as "<town>/<faction id>", which lets the second contact be checked
        // against the first by prefix and suffix.
        String answer = town.charter.town() + "/" + faction.id;
        if (first.isEmpty()) {
            put(player, "contact_a", answer);
            player.sendSystemMessage(text("dialogue.faction." + faction.id, CivicRuntime.identity(resident).fullName()));
        } else if (second.isEmpty() && !first.startsWith(town.charter.town() + "/") && !first.endsWith("/" + faction.id)) {
            put(player, "contact_b", answer);
            player.sendSystemMessage(text("dialogue.faction." + faction.id, CivicRuntime.identity(resident).fullName()));
        }
    }

    /**
     * Handles a spyglass click on a block with the main hand.
     */
    public static InteractionResult field(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.SPYGLASS) || !session(player)
                || stage(player) == 0 || !player.isWithinBlockInteractionRange(hit.getBlockPos(), 0.0)) {
            // Null, rather than a result, is returned for every click that does not hit a route
            // endpoint; once it does, SUCCESS is returned even when the survey is refused.
            return null;
        }
        GlobalPos source = position(player, "source");
        GlobalPos destination = position(player, "destination");
        if (source == null || destination == null) {
            return null;
        }
        GlobalPos location = GlobalPos.of(player.level().dimension(), hit.getBlockPos());
        StationState stations = StationState.get(player.level().getServer());
        StationState.Station station = stations.at(location);
        // The clicked block must hold a station and be exactly the stored source or destination
        // desk.
        if (station == null || (!location.equals(source) && !location.equals(destination))) {
            return null;
        }
        // Checked before ownership so a route whose publication changed is reported as changed
        // rather than as an access problem.
        if (!publication(player)) {
            notice(player, "route_changed");
            return InteractionResult.SUCCESS;
        }
        if (!station.owner().equals(player.getUUID()) || !CivicRuntime.allowed(player, hit.getBlockPos(), false)
                || !TerritoryCompatibility.allows(player.level(), hit.getBlockPos(), player.getUUID(),
                TerritoryCompatibility.Action.ACCESS)) {
            notice(player, "access");
            return InteractionResult.SUCCESS;
        }
        // Surveys are throttled to one per 20 game ticks per player; the cooldown is set before
        // the station condition check, so a broken station also uses it.
        long time = player.level().getGameTime();
        if (time < INSPECTED.getOrDefault(player, 0L)) {
            return InteractionResult.SUCCESS;
        }
        INSPECTED.put(player, time + 20L);
        if (!StationService.condition(player.level(), station).equals("ready")) {
            notice(player, "station_broken");
            return InteractionResult.SUCCESS;
        }
        // Source sets bit 1 and destination bit 2; surveying the source then the destination gives
        // 1 | 2 = 3, bit count 2, and repeated surveys of the same end leave the flags unchanged.
        int flags = number(player, "endpoints") | (location.equals(source) ? 1 : 2);
        put(player, "endpoints", Integer.toString(flags));
        player.sendSystemMessage(text("surveyed", station.name(), Integer.bitCount(flags)));
        // Surveying the destination is also how deliveries are handed in, so arrival() runs on
        // every successful destination survey in any stage above 0.
        if (location.equals(destination)) {
            arrival(player);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Stage 2 ruin work requires an observatory dial in reach whose site qualifies under ruin().
     */
    public static boolean canInvestigate(ServerPlayer player, BlockPos pos) {
        return session(player) && stage(player) == 2 && ruin(player, pos);
    }

    /**
     * The menu offers redstone and alchemy through contribute() and only help text for magic,
     * which goes through magic() instead; it stays open only while canInvestigate's conditions
     * hold.
     */
    public static boolean ruinMenu(ServerPlayer player, BlockPos pos) {
        if (!canInvestigate(player, pos)) {
            return false;
        }
        EcosRuntime.Site site = EcosRuntime.site(player.level(), pos);
        ContextActionMenu.open(player, text("ruin"), List.of(
                new ContextActionMenu.Action(Items.REDSTONE, Component.translatable("legacy.braritec_rpg.path.redstone"),
                        Component.translatable("legacy.braritec_rpg.path_cost.redstone", ElectricService.config().sensorPower()),
                        () -> contribute(player, pos, site.key(), "redstone")),
                new ContextActionMenu.Action(Items.GLASS_BOTTLE, Component.translatable("legacy.braritec_rpg.path.alchemy"),
                        Component.translatable("legacy.braritec_rpg.path_cost.alchemy"),
                        () -> contribute(player, pos, site.key(), "alchemy")),
                new ContextActionMenu.Action(Items.AMETHYST_SHARD, Component.translatable("legacy.braritec_rpg.path.magic"),
                        Component.translatable("legacy.braritec_rpg.path_cost.magic"),
                        () -> player.sendSystemMessage(Component.translatable("legacy.braritec_rpg.magic_help")))
        ), () -> session(player) && stage(player) == 2 && ruin(player, pos));
        return true;
    }

    /**
     * The block must be an "observatory_dial" in reach, loaded and accessible, and its site must
     * be of kind "resonance_observatory".
     */
    private static boolean ruin(ServerPlayer player, BlockPos pos) {
        if (!player.isWithinBlockInteractionRange(pos, 0.0) || !player.level().hasChunkAt(pos) || !EcosRuntime.access(player, pos)
                || !player.level().getBlockState(pos).is(EcosCatalog.block("observatory_dial"))) {
            return false;
        }
        EcosRuntime.Site site = EcosRuntime.site(player.level(), pos);
        // Once a site key is stored in "ruin" only that site is accepted, so all three connections
        // have to be made at the same observatory.
        return site != null && site.kind().equals("resonance_observatory")
                && (read(player, "ruin").isEmpty() || read(player, "ruin").equals(site.key()));
    }

    /**
     * Spends materials for one ruin phase; ColonyCampaign.ruinReady must first approve this phase
     * number and method.
     */
    private static void contribute(ServerPlayer player, BlockPos pos, String site, String method) {
        if (!session(player) || stage(player) != 2 || !ruin(player, pos)
                || !ColonyCampaign.ruinReady(player, pos, site, number(player, "connections"), method)) {
            return;
        }
        ColonyCampaign.initializeEconomy();
        // The body runs through EconomyJournal.runAttached and may run later, so stage and ruin
        // are checked again inside it before anything is taken.
        EconomyJournal.runAttached(List.of(player), "trade_ruin_" + method, Set.of("colony_campaign"), () -> {
            if (stage(player) != 2 || !ruin(player, pos)) {
                return false;
            }
            var transaction = ProfessionTransaction.inventory(player);
            Item requirement = method.equals("redstone") ? Items.REDSTONE : LinkedCatalog.item("prepared_tide_focused");
            // Redstone costs two and the alchemy path one prepared item; a failed take returns
            // false through notice() and records nothing.
            if (!ProfessionTransaction.take(player, transaction, requirement, method.equals("redstone") ? 2 : 1)) {
                return notice(player, "materials");
            }
            CivicInventory.restore(player, transaction);
            return recordRuin(player, pos, site, method);
        });
    }

    /**
     * Records a magic solution with no material cost and outside the journal, once ruinReady
     * approves it.
     */
    public static boolean magic(ServerPlayer player, BlockPos pos) {
        if (!session(player) || stage(player) != 2 || !ruin(player, pos)) {
            return false;
        }
        EcosRuntime.Site site = EcosRuntime.site(player.level(), pos);
        return ColonyCampaign.ruinReady(player, pos, site.key(), number(player, "connections"), "magic")
                && recordRuin(player, pos, site.key(), "magic");
    }

    /**
     * Records one connection only while ColonyCampaign.ruinPhase for the site equals the stored
     * count, so one phase cannot be recorded twice; at 3 the stage moves to 3.
     */
    public static boolean recordRuin(ServerPlayer player, BlockPos pos, String site, String method) {
        if (stage(player) != 2 || !ruin(player, pos)
                || ColonyCampaign.ruinPhase(player, pos, site) != number(player, "connections")) {
            return false;
        }
        int phase = number(player, "connections");
        put(player, "ruin", site);
        // Each phase's method is kept as "solution/<phase>", for phases 0, 1 and 2.
        put(player, "solution/" + phase, method);
        put(player, "connections", Integer.toString(phase + 1));
        player.sendOverlayMessage(text("connections", phase + 1));
        return true;
    }

    private static String filter(ServerPlayer player, FreightState.Plan plan) {
        return filter(player.level(), plan);
    }

    /**
     * Rebuilds JSON with object keys sorted at every depth and array order kept, so equal item
     * stacks serialize to the same text however the codec orders keys.
     */
    private static JsonElement canonical(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject result = new JsonObject();
            value.getAsJsonObject().keySet().stream().sorted().forEach(key -> result.add(key, canonical(value.getAsJsonObject().get(key))));
            return result;
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            value.getAsJsonArray().forEach(element -> result.add(canonical(element)));
            return result;
        }
        return value;
    }

    /**
     * Hashes the canonical JSON of the plan's filter stack; chooseOrder stores this hash and
     * deliveredProof compares it, so changing the filter item breaks delivery tracking for that
     * order.
     */
    private static String filter(ServerLevel level, FreightState.Plan plan) {
        JsonElement encoded = ItemStack.CODEC.encodeStart(level.registryAccess().createSerializationContext(JsonOps.INSTANCE), plan.filter()).getOrThrow();
        return ArenaFiles.sha(canonical(encoded).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * True only while the stored desks still form a valid pair for the home town and
     * PublishedRoute.current accepts the stored revisions.
     */
    private static boolean publication(ServerPlayer player) {
        GlobalPos source = position(player, "source");
        GlobalPos destination = position(player, "destination");
        if (source == null || destination == null) {
            return false;
        }
        StationState stations = StationState.get(player.level().getServer());
        StationState.Station first = stations.at(source), second = stations.at(destination);
        return option(player, read(player, "home"), first, second) && PublishedRoute.current(first, second, player.getUUID(),
                read(player, "source_revision"), read(player, "destination_revision"));
    }

    /**
     * An order belongs to the campaign when the player owns its plan and the plan runs from the
     * stored source to the stored destination.
     */
    private static boolean order(ServerPlayer player, FreightState.Order order) {
        return order != null && order.plan().owner().equals(player.getUUID())
                && order.plan().source().equals(position(player, "source"))
                && order.plan().destination().equals(position(player, "destination"));
    }

    /**
     * Lists the player's freight orders on the surveyed route; repeat selects the repeat-delivery
     * fields and needs stage 5 with an active repeat goal, while the first delivery needs stage 3.
     */
    private static void orders(ServerPlayer player, String town, boolean repeat) {
        if (!council(player, town) || !town.equals(read(player, "home")) || stage(player) != (repeat ? 5 : 3)
                || repeat && number(player, "repeat_goal") == 0) {
            return;
        }
        ArrayList<ContextActionMenu.Action> actions = new ArrayList<>();
        if (!publication(player)) {
            notice(player, "route_changed");
            return;
        }
        for (FreightState.Order order : FreightState.get(player.level().getServer()).all()) {
            if (order(player, order)) {
                FreightState.Plan plan = order.plan();
                actions.add(new ContextActionMenu.Action(plan.filter().getItem(), text("shipment_choice", plan.filter().getHoverName()),
                        text("shipment_select_detail", repeat ? number(player, "repeat_goal") : number(player, "goal")),
                        () -> chooseOrder(player, town, plan.id(), repeat)));
            }
        }
        if (actions.isEmpty()) {
            notice(player, "shipment_missing");
            return;
        }
        ContextActionMenu.open(player, text("shipment"), actions, () -> council(player, town) && stage(player) == (repeat ? 5 : 3));
    }

    /**
     * Binds a freight order to the main or repeat delivery after re-checking stage, publication
     * and ownership, since the menu entry may be stale.
     */
    private static void chooseOrder(ServerPlayer player, String town, java.util.UUID id, boolean repeat) {
        if (!council(player, town) || !town.equals(read(player, "home")) || stage(player) != (repeat ? 5 : 3)
                || repeat && number(player, "repeat_goal") == 0) {
            return;
        }
        if (!publication(player)) {
            notice(player, "route_changed");
            return;
        }
        FreightState.Order order = FreightState.get(player.level().getServer()).at(id);
        if (!order(player, order)) {
            notice(player, "order_changed");
            return;
        }
        String field = repeat ? "repeat_" : "";
        String filter = filter(player, order.plan());
        // Choosing the same order with the same filter keeps the count; a different order or
        // filter resets it, and the baseline records the order's delivered total at that point so
        // only later deliveries count.
        if (!read(player, field + "order").equals(id.toString()) || !read(player, field + "filter").equals(filter)) {
            put(player, field + "order", id.toString());
            put(player, field + "filter", filter);
            put(player, field + "baseline", Long.toString(order.run().delivered()));
            put(player, field + "earned", "0");
        }
        player.sendSystemMessage(text("shipment_selected", order.plan().filter().getHoverName(),
                repeat ? number(player, "repeat_goal") : number(player, "goal")));
    }

    /**
     * Freight hook; failures are logged once per server and kept away from the freight system.
     */
    public static void delivered(ServerLevel level, FreightState.Plan plan, long total) {
        try {
            deliveredProof(level, plan, total);
        } catch (RuntimeException exception) {
            if (WARNED.add(level.getServer())) {
                org.slf4j.LoggerFactory.getLogger("ForestTradeRoute")
                        .error("Optional route proof paused; freight and original campaign data retained ({})",
                                exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Credits a delivery to the plan owner's campaign using the state store directly, so no
     * ServerPlayer is needed.
     */
    private static void deliveredProof(ServerLevel level, FreightState.Plan plan, long total) {
        if (TradeRouteConfig.get(level.getServer()).filter(TradeRouteConfig::enabled).isEmpty()) {
            return;
        }
        ColonyCampaignState state = ColonyCampaignState.get(level.getServer());
        if (!state.valid() || state.entries.size() >= 64900) {
            return;
        }
        String k = prefix(plan.owner());
        if (state.get(k + "home").isEmpty()) {
            return;
        }
        // The empty mode checks the first delivery and "repeat_" the repeat one; one plan can feed
        // both when both fields name it.
        for (String mode : List.of("", "repeat_")) {
            if (!state.get(k + mode + "order").equals(plan.id().toString())
                    || !state.get(k + "source").equals(encode(plan.source()))
                    || !state.get(k + "destination").equals(encode(plan.destination()))
                    || !state.get(k + mode + "filter").equals(filter(level, plan))) {
                continue;
            }
            long baseline;
            try {
                baseline = Long.parseLong(state.get(k + mode + "baseline"));
            } catch (NumberFormatException ignored) {
                continue;
            }
            int goal = state.number(k + (mode.isEmpty() ? "goal" : "repeat_goal"));
            // A missing goal, a negative baseline or a total below the baseline skips the mode
            // rather than recording a negative count.
            if (goal < 1 || baseline < 0 || total < baseline) {
                continue;
            }
            // With baseline 100, total 130 and goal 20, earned is min(20, 30) = 20; the stored
            // count is only ever raised, so an older, lower total cannot lower it.
            int earned = (int) Math.min(goal, total - baseline);
            if (earned > state.number(k + mode + "earned")) {
                state.set(k + mode + "earned", Integer.toString(earned));
            }
        }
    }

    /**
     * Runs when the destination is surveyed: hands in the first delivery in stage 3 or finishes a
     * repeat round in stage 5.
     */
    private static void arrival(ServerPlayer player) {
        if (stage(player) == 3) {
            // The first delivery also needs a goal between 1 and 64 and a completed boss encounter
            // before the earned count is even checked.
            if (number(player, "goal") < 1 || number(player, "goal") > 64 || read(player, "encounter_completed").isEmpty()) {
                notice(player, "encounter_needed");
                return;
            }
            if (number(player, "earned") < number(player, "goal")) {
                notice(player, "delivery", number(player, "earned"), number(player, "goal"));
                return;
            }
            put(player, "arrived", "1");
            player.sendSystemMessage(text("dialogue.arrival"));
        } else if (stage(player) == 5 && number(player, "repeat_goal") > 0) {
            if (number(player, "repeat_earned") < number(player, "repeat_goal")) {
                notice(player, "delivery", number(player, "repeat_earned"), number(player, "repeat_goal"));
                return;
            }
            // A repeat round is finished by either a recorded boss kill or a well-formed challenge
            // or wave proof.
            if (read(player, "repeat_boss").isEmpty() && !challengeProof(read(player, "repeat_challenge"))) {
                notice(player, "challenge_needed");
                return;
            }
            // Finishing a round counts a chronicle (capped at 999) and clears the repeat goal and
            // order, which brings back the "repeat" menu entry.
            put(player, "chronicles", Integer.toString(Math.min(999, number(player, "chronicles") + 1)));
            put(player, "repeat_goal", "0");
            put(player, "repeat_order", "");
            player.sendSystemMessage(text("repeat_completed"));
        }
    }

    /**
     * Grants one artifact for finishing stage 4; setting "reward" moves the campaign to stage 5
     * permanently.
     */
    private static void reward(ServerPlayer player, String town, int selected) {
        if (selected < 0 || selected >= REWARDS.size() || !council(player, town) || !town.equals(read(player, "home")) || stage(player) != 4) {
            return;
        }
        ColonyCampaign.initializeEconomy();
        EconomyJournal.runAttached(List.of(player), "trade_route_reward", Set.of("colony_campaign"), () -> {
            if (stage(player) != 4 || !town.equals(read(player, "home"))) {
                return false;
            }
            var transaction = ProfessionTransaction.inventory(player);
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", REWARDS.get(selected).id));
            // An id that resolves to air, or a give that fails for lack of space, ends the attempt
            // with nothing recorded.
            if (item == net.minecraft.world.item.Items.AIR || !ProfessionTransaction.give(player, transaction, new ItemStack(item))) {
                return notice(player, "space");
            }
            CivicInventory.restore(player, transaction);
            put(player, "reward", REWARDS.get(selected).id);
            return true;
        });
    }

    /**
     * Notes which boss the player fights, for MOLT_CUSTODIAN or HORIZON_WEAVER bosses tied to a
     * site, once all three connections exist.
     */
    public static void participated(ServerPlayer player, EcosCreature boss) {
        if (!session(player) || read(player, "home").isEmpty() || number(player, "connections") != 3 || boss.site().isEmpty()
                || boss.species != EcosCatalog.Species.MOLT_CUSTODIAN && boss.species != EcosCatalog.Species.HORIZON_WEAVER) {
            return;
        }
        // Only stage 3, or stage 5 with an active repeat goal, records the encounter; later fights
        // overwrite it with the newest boss.
        if (stage(player) == 3 || stage(player) == 5 && number(player, "repeat_goal") > 0) {
            put(player, "encounter", boss.getStringUUID());
        }
    }

    /**
     * When such a boss is finished, each player within 48 blocks whose recorded encounter is this
     * boss gets stage 3 encounter credit or a repeat-round boss proof.
     */
    public static void completed(ServerLevel level, EcosCreature boss) {
        if (boss.site().isEmpty() || boss.species != EcosCatalog.Species.MOLT_CUSTODIAN && boss.species != EcosCatalog.Species.HORIZON_WEAVER) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            if (!session(player) || player.distanceToSqr(boss) >= 48 * 48.0 || !read(player, "encounter").equals(boss.getStringUUID())) {
                continue;
            }
            if (stage(player) == 3) {
                put(player, "encounter_completed", boss.getStringUUID());
                player.sendSystemMessage(text("encounter_done"));
            } else if (stage(player) == 5 && number(player, "repeat_goal") > 0) {
                put(player, "repeat_boss", boss.getStringUUID());
            }
        }
    }

    /**
     * Turns a finished generator challenge into a proof, only when the last wave is reached with
     * no mobs left and the registry still holds this exact instance.
     */
    public static void challengeCompleted(MinecraftServer server, ChallengeGenerator core) {
        try {
            if (!core.active() || core.activation() < 1 || core.currentWave() != core.totalWaves()
                    || !core.activeMobs().isEmpty() || ChallengeGeneratorState.get(server).at(core.dimensionId(), core.pos()) != core) {
                return;
            }
            // The proof is "<reward identity>:<activation>", so each activation of the same
            // generator yields a distinct proof.
            recordChallengeProof(server, core.contributors(), core.rewardIdentity() + ":" + core.activation(), false);
        } catch (RuntimeException exception) {
            if (WARNED.add(server)) {
                org.slf4j.LoggerFactory.getLogger("ForestTradeRoute")
                        .error("Optional fresh challenge proof paused; native encounter and original campaign records retained ({})",
                                exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * A wave victory counts only while it is still the player's current WaveDefense account entry.
     */
    public static void wavesCompleted(MinecraftServer server, WaveLedger.Entry victory) {
        try {
            if (victory == null || !victory.state().equals("VICTORY") || WaveDefense.account(victory.player()) != victory) {
                return;
            }
            // A wave run gives the proof "<hash of waves/run>:1"; repeat() builds the same string
            // to mark an already-won run as seen.
            String identity = ArenaFiles.sha(("waves/" + victory.run()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            recordChallengeProof(server, List.of(victory.player()), identity + ":1", true);
        } catch (RuntimeException exception) {
            if (WARNED.add(server)) {
                org.slf4j.LoggerFactory.getLogger("ForestTradeRoute")
                        .error("Optional fresh wave proof paused; native wave result and original campaign records retained ({})",
                                exception.getClass().getSimpleName());
            }
        }
    }

    /**
     * Stores a challenge proof for each contributor who has finished the campaign (schema 1, home
     * and reward set).
     */
    private static void recordChallengeProof(MinecraftServer server, List<UUID> contributors, String proof, boolean wave) {
        if (TradeRouteConfig.get(server).filter(TradeRouteConfig::enabled).isEmpty()) {
            return;
        }
        ColonyCampaignState state = ColonyCampaignState.get(server);
        if (!state.valid() || state.entries.size() >= 64900
                || state.entries.size() + 2L * contributors.size() > 65000L
                || !challengeProof(proof)) {
            return;
        }
        for (UUID player : contributors) {
            String k = prefix(player);
            int goal = state.number(k + "repeat_goal");
            if (!state.get(k + "schema").equals("1") || state.get(k + "home").isEmpty() || state.get(k + "reward").isEmpty()) {
                continue;
            }
            // Waves are remembered as a single last-seen proof per player; generator challenges
            // use per-generator activation tracking in rememberChallenge.
            if (wave) {
                if (state.get(k + "repeat_wave_seen").equals(proof)) {
                    continue;
                }
                state.set(k + "repeat_wave_seen", proof);
            } else if (!rememberChallenge(state, k, proof)) {
                continue;
            }
            // A proof becomes the round's proof only when a repeat goal between 1 and 64 is active
            // and none is stored yet; when no round is active, only the seen marker is written.
            if (goal >= 1 && goal <= 64 && state.get(k + "repeat_challenge").isEmpty()) {
                state.set(k + "repeat_challenge", proof);
            }
        }
    }

    /**
     * Keeps the highest activation seen per 64-character identity and accepts only a strictly
     * higher one: with 5 stored, ":5" is refused and ":6" is stored and accepted.
     */
    private static boolean rememberChallenge(ColonyCampaignState state, String prefix, String proof) {
        if (!challengeProof(proof)) {
            return false;
        }
        String field = prefix + "repeat_challenge_seen/" + proof.substring(0, 64);
        String raw = state.get(field);
        long seen;
        try {
            seen = raw.isEmpty() ? 0 : Long.parseLong(raw);
        } catch (NumberFormatException ignored) {
            return false;
        }
        if (seen < 0) {
            return false;
        }
        // Parsing cannot fail here because challengeProof already required a positive long after
        // the colon at index 64.
        long activation = Long.parseLong(proof.substring(65));
        if (activation <= seen) {
            return false;
        }
        state.set(field, Long.toString(activation));
        return true;
    }

    /**
     * A proof must have its first colon at index 64 after 64 lowercase hex characters, be at most
     * 84 characters long and end in a long above zero; anything else, including an empty string,
     * is rejected.
     */
    private static boolean challengeProof(String value) {
        int colon = value.indexOf(':');
        if (colon != 64 || value.length() > 84 || !value.substring(0, colon).matches("[0-9a-f]{64}")) {
            return false;
        }
        try {
            return Long.parseLong(value.substring(colon + 1)) > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Sums (ordinal + 1) over the dungeon reward book's receipts, so receipts 0 and 2 give 4;
     * BigInteger keeps large sums from overflowing, and null means the book is invalid.
     */
    private static BigInteger challenges(ServerPlayer player) {
        DungeonRewardAccount.Book book = ((DungeonRewardAccount) player).forest$dungeonRewardBook();
        if (!book.valid()) {
            return null;
        }
        BigInteger total = BigInteger.ZERO;
        for (long ordinal : book.receipts().values()) {
            total = total.add(BigInteger.valueOf(ordinal).add(BigInteger.ONE));
        }
        return total;
    }

    /**
     * Drops this server's cooldowns, config and warning flag together.
     */
    public static void clear(MinecraftServer server) {
        INSPECTED.keySet().removeIf(player -> player.level().getServer() == server);
        TradeRouteConfig.clear(server);
        WARNED.remove(server);
    }

    /**
     * Starts a repeat round from stage 5 when none is active.
     */
    private static void repeat(ServerPlayer player, String town, int goal) {
        if (!council(player, town) || stage(player) != 5 || number(player, "repeat_goal") > 0) {
            return;
        }
        TradeRouteConfig config = config(player);
        // A goal captured by an older menu that no longer matches the config is ignored.
        if (goal != config.repeatDelivery()) {
            return;
        }
        BigInteger total = challenges(player);
        if (total == null) {
            notice(player, "recovery");
            return;
        }
        // A wave already won or paid is marked as seen first, so recordChallengeProof skips it and
        // it cannot count toward the new round.
        WaveLedger.Entry wave = WaveDefense.account(player.getUUID());
        if (wave != null && java.util.Set.of("VICTORY", "PAID").contains(wave.state())) {
            put(player, "repeat_wave_seen",
                    ArenaFiles.sha(("waves/" + wave.run()).getBytes(java.nio.charset.StandardCharsets.UTF_8)) + ":1");
        }
        // An unused proof from the previous round is remembered as seen so it cannot be reused,
        // except the wave proof that was just marked.
        String previous = read(player, "repeat_challenge");
        if (challengeProof(previous) && !previous.equals(read(player, "repeat_wave_seen"))) {
            rememberChallenge(state(player), prefix(player.getUUID()), previous);
        }
        // Every per-round field is reset before the goal is set, so no proof, boss, order or count
        // carries over into the new round.
        put(player, "repeat_boss", "");
        put(player, "repeat_challenge", "");
        put(player, "encounter", "");
        put(player, "repeat_goal", Integer.toString(goal));
        put(player, "repeat_challenges", total.toString());
        put(player, "repeat_earned", "0");
        put(player, "repeat_order", "");
        put(player, "repeat_filter", "");
        player.sendSystemMessage(text("repeat_started", goal));
    }
}
