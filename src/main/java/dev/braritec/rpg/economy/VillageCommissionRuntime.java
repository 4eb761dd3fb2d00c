/*
 * Runs village contracts for players: offering them, accepting them, recording progress and paying
 * out rewards. A click on a villager or a board command shows an offer and remembers it as a
 * short-lived preview. A second matching request before the preview ends turns it into a contract
 * held in VillageCommissionState. Gameplay hooks (repairs, rescues, torch placement, kills and
 * provisions handed over) advance that contract through advance(). Completion pays emeralds,
 * experience and villager gossip, or hands hunt rewards to VillageCommissionHunt. expireContracts
 * drops stale contracts and previews and reports expiries to players who are online.
 */
package dev.braritec.rpg.economy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

/**
 * Presentación y usos vanilla de los contratos. Un aldeano muestra una oferta por
 * poblado y día; un segundo clic dentro del plazo de vista previa la acepta.
 */
public final class VillageCommissionRuntime {
    /**
     * Size of a village sector in blocks on X and Z. Every position inside the same 128×128
     * column, in one dimension, gets the same village key.
     */
    private static final int VILLAGE_SECTOR_SIZE = 128;
    /**
     * Length of a preview: the second click must land within 200 ticks, which is 10 seconds at the
     * normal 20 ticks per second. The check is inclusive, so a preview made at tick 1000 still
     * accepts at tick 1200.
     */
    private static final long PREVIEW_TICKS = 200;
    /**
     * Pending villager offers, first by server identity and then by player UUID. A player has at
     * most one pending offer per server, and a new offer replaces the old one.
     */
    private static final Map<MinecraftServer, Map<UUID, Preview>> PREVIEWS = new IdentityHashMap<>();
    /**
     * Pending board listings, held the same way as PREVIEWS. Each entry records which board
     * position and which village produced the numbered choices.
     */
    private static final Map<MinecraftServer, Map<UUID, BoardPreview>> BOARD_PREVIEWS = new IdentityHashMap<>();
    /**
     * Callback run with "offered" when a villager offer is shown and with "completed" on every
     * completion. The default does nothing.
     */
    private static java.util.function.BiConsumer<ServerPlayer, String> milestone = (player, event) -> {};

    /**
     * Replaces the milestone callback. A null hook fails here, so milestone is never null.
     */
    public static void configure(java.util.function.BiConsumer<ServerPlayer, String> hook) {
        milestone = java.util.Objects.requireNonNull(hook);
    }

    /**
     * Drops this server's previews and hunt data. These static maps are keyed by server instance,
     * so without this call they keep entries for a server that has stopped.
     */
    public static void clear(MinecraftServer server) {
        PREVIEWS.remove(server);
        BOARD_PREVIEWS.remove(server);
        VillageCommissionHunt.clear(server);
    }

    private VillageCommissionRuntime() {}

    /**
     * Handles a click on a villager. An active contract takes priority: it is expired, refused for
     * another village, completed, fed provisions, or shown as status. With no contract, the first
     * empty-handed click shows the day's offer, and a matching second click inside the preview
     * window accepts it.
     */
    public static InteractionResult interactVillager(ServerPlayer player, Villager villager,
                                                     InteractionHand hand) {
        // Villagers with no profession and nitwits never offer or complete contracts. The
        // interaction is still consumed with SUCCESS.
        if (villager.getVillagerData().profession().is(VillagerProfession.NONE)
                || villager.getVillagerData().profession().is(VillagerProfession.NITWIT)) {
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.no_profession"), true);
            return InteractionResult.SUCCESS;
        }

        MinecraftServer server = player.level().getServer();
        VillageCommissionState state = VillageCommissionState.get(server);
        // Time always comes from the overworld, so contracts and day counts use one clock in every
        // dimension.
        long now = server.overworld().getGameTime();
        String playerId = player.getUUID().toString();
        String village = villageKey(villager);
        VillageCommission active = state.active(playerId);
        // A contract found expired here is reported once. state.expire(now) removes every contract
        // expired by now, not only this player's.
        if (active != null && active.expired(now)) {
            state.expire(now);
            player.sendSystemMessage(active.hunt().isPresent()
                    ? VillageCommissionHunt.text("expired")
                    : Component.translatable("village_commission.braritec_rpg.expired"));
            return InteractionResult.SUCCESS;
        }
        if (active != null) {
            // A contract can only be served in the village sector where it was accepted.
            if (!active.villageKey().equals(village)) {
                player.sendSystemMessage(Component.translatable(
                        "village_commission.braritec_rpg.other_village"), true);
                return InteractionResult.SUCCESS;
            }
            // A finished contract can be turned in to any working villager in the same sector, not
            // only the one who gave it.
            if (active.complete()) {
                complete(player, villager, state, now);
                return InteractionResult.SUCCESS;
            }
            // Con un contrato de provisiones, el objeto en mano se intenta entregar.
            if (active.type() == VillageCommissionType.PROVISIONS
                    && !player.getItemInHand(hand).isEmpty()) {
                deliverProvisions(player, hand, active);
                return InteractionResult.SUCCESS;
            }
            if (active.complete()) complete(player, villager, state, now);
            else showStatus(player, active, state.village(village));
            return InteractionResult.SUCCESS;
        }

        // Con una mano ocupada gana el uso del objeto, así la interacción vanilla
        // con el aldeano sigue siendo posible.
        if (!player.getItemInHand(hand).isEmpty()) return InteractionResult.PASS;
        // Game days are 24000 ticks. For example, now = 50000 gives day 2.
        long day = Math.floorDiv(now, 24000L);
        VillageStanding standing = state.standing(playerId, village);
        // Each player finishes at most one contract per village per day. Once done, the player
        // gets only the development summary until the next day.
        if (standing.lastCompletedDay() >= day) {
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.daily_complete"), true);
            VillageProjectRuntime.showDevelopment(
                    player, state.village(village));
            return InteractionResult.SUCCESS;
        }
        // The seed depends only on this villager, this player and the day. The same pair therefore
        // asks the faction for the same offer all day, and the request changes when the day
        // changes.
        long seed = villager.getUUID().getMostSignificantBits()
                ^ player.getUUID().getLeastSignificantBits() ^ day;
        // The faction offer, weighted by the village's recovery debt, passes through
        // VillageCommissionHunt.offer with the player and villager. The result is what gets shown
        // and later compared.
        var blueprint = VillageCommissionHunt.offer(
                dev.braritec.rpg.settlement.faction.FactionRuntime.offer(player.level(),
                        village, seed, state.village(village).recoveryDebt()), player, villager);
        Map<UUID, Preview> previews = PREVIEWS.computeIfAbsent(server, ignored -> new HashMap<>());
        Preview preview = previews.get(player.getUUID());
        // A fresh preview is made when none exists, when it has run out, or when the villager,
        // village or blueprint differs. This click only shows the offer, so only a later matching
        // click reaches acceptance.
        if (preview == null || preview.expiresTick() < now || !preview.matches(villager, village, blueprint)) {
            previews.put(player.getUUID(), new Preview(
                    villager.getUUID(), village, blueprint, now + PREVIEW_TICKS));
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.preview", description(blueprint)));
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.accept_hint"), true);
            milestone.accept(player, "offered");
            VillageProjectRuntime.showDevelopment(
                    player, state.village(village));
            return InteractionResult.SUCCESS;
        }
        // If the hunt check rejects the offer, the preview is dropped so the next click starts
        // again from a fresh offer.
        if (!VillageCommissionHunt.admit(player, villager, blueprint)) {
            previews.remove(player.getUUID());
            player.sendSystemMessage(VillageCommissionHunt.text("unavailable"));
            return InteractionResult.SUCCESS;
        }
        VillageCommission contract = VillageCommissionHunt.create(
                player, village, villager.getUUID().toString(), blueprint, now);
        // Any status other than ACCEPTED is reported to the player as the daily limit.
        VillageCommissionState.AcceptStatus accepted = state.accept(contract, day);
        // The preview is used up whatever the outcome, so a repeat click shows a new offer instead
        // of accepting twice.
        previews.remove(player.getUUID());
        if (accepted == VillageCommissionState.AcceptStatus.ACCEPTED) {
            player.sendSystemMessage(Component.translatable("village_commission.braritec_rpg.accepted",
                    description(contract.type(), contract.objectiveId(), contract.target())));
            if (contract.hunt().isPresent()) {
                player.sendSystemMessage(VillageCommissionHunt.status(player, contract));
            }
        } else {
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.daily_complete"), true);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Takes items from the given hand and counts them toward a provisions contract. Any items
     * beyond what the contract still needs stay in the stack.
     */
    private static void deliverProvisions(ServerPlayer player, InteractionHand hand,
                                          VillageCommission active) {
        // While FreshProvisions reports a pending recovery, no delivery happens and the player
        // only sees a recovery notice.
        if (dev.braritec.rpg.nutrition.FreshProvisions.pending(player)) {
            player.sendOverlayMessage(Component.translatable(
                    "freshness.braritec_rpg.recovery"));
            return;
        }
        // The passed contract is replaced by a fresh lookup, so every check below runs against the
        // state as it is now.
        active = VillageCommissionState.get(player.level().getServer())
                .active(player.getStringUUID());
        if (active == null || active.type() != VillageCommissionType.PROVISIONS
                || active.expired(player.level().getServer().overworld().getGameTime())) {
            return;
        }
        // A filled contract takes nothing more; the player is told it is ready.
        if (active.complete()) {
            showProgress(player, active);
            return;
        }
        // If FreshProvisions handles the held item itself, the normal item-matching path is
        // skipped.
        if (dev.braritec.rpg.nutrition.FreshProvisions.deliver(player, hand)) return;
        // An objective id that does not parse counts as no objective, and any held item is
        // rejected as the wrong provision.
        Identifier objectiveId = Identifier.tryParse(active.objectiveId());
        Item objective = objectiveId == null ? null : BuiltInRegistries.ITEM.getValue(objectiveId);
        ItemStack held = player.getItemInHand(hand);
        if (objective == null || !held.is(objective)) {
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.wrong_provision"), true);
            return;
        }
        // Takes only what is still missing. For example, target 16, progress 10 and a stack of 64
        // gives 6, and 58 stay in hand. A full or overfull contract gives 0 or less and returns.
        int delivered = Math.min(active.target() - active.progress(), held.getCount());
        if (delivered < 1) return;
        // Players with infinite materials, as in creative mode, count the items without losing
        // them.
        if (!player.hasInfiniteMaterials()) held.shrink(delivered);
        VillageCommission updated = advance(player,
                VillageCommissionType.PROVISIONS, active.villageKey(), delivered, null);
        if (updated != null) showProgress(player, updated);
    }

    /**
     * Counts one step per iron ingot used on a golem that is not at full health. Each qualifying
     * click counts once toward GOLEM_REPAIR in the golem's sector.
     */
    public static void recordGolemRepair(ServerPlayer player, IronGolem golem,
                                         InteractionHand hand) {
        if (!player.getItemInHand(hand).is(Items.IRON_INGOT) || golem.getHealth() >= golem.getMaxHealth()) {
            return;
        }
        VillageCommission updated = advance(player,
                VillageCommissionType.GOLEM_REPAIR, villageKey(golem), 1, null);
        if (updated != null) showProgress(player, updated);
    }

    /**
     * Only a golden apple used on a weakened zombie villager that is not already converting
     * counts.
     */
    public static void recordRescue(ServerPlayer player, ZombieVillager zombie,
                                    InteractionHand hand) {
        if (!player.getItemInHand(hand).is(Items.GOLDEN_APPLE) || zombie.isConverting()
                || !zombie.hasEffect(MobEffects.WEAKNESS)) {
            return;
        }
        // The apple only records a rescue intent in state, and the intent lasts 7200 ticks. No
        // progress is added here.
        long now = player.level().getServer().overworld().getGameTime();
        // La manzana sólo registra la intención de rescate, válida durante 7200 ticks.
        VillageCommissionState.get(player.level().getServer())
                .recordRescueIntent(zombie.getUUID().toString(), player.getUUID().toString(),
                        villageKey(zombie), now + 7200L);
    }

    /**
     * Counts torches and lanterns, wall and soul variants included, toward LIGHT_PATHS. Every
     * other placed block is ignored.
     */
    public static void recordPlacement(ServerPlayer player, BlockPos pos, BlockState state) {
        if (!state.is(Blocks.TORCH) && !state.is(Blocks.WALL_TORCH)
                && !state.is(Blocks.SOUL_TORCH) && !state.is(Blocks.SOUL_WALL_TORCH)
                && !state.is(Blocks.LANTERN) && !state.is(Blocks.SOUL_LANTERN)) {
            return;
        }
        // The packed block position goes to state.advance as evidence, together with the sector of
        // the placed block.
        VillageCommission updated = advance(player, VillageCommissionType.LIGHT_PATHS,
                villageKey(player.level(), pos), 1, pos.asLong());
        if (updated != null) showProgress(player, updated);
    }

    /**
     * Counts one kill toward CLEAR_THREATS in the sector where the entity died. No progress
     * message is shown to the player.
     */
    public static void recordThreat(ServerPlayer player, Entity dead) {
        advance(player, VillageCommissionType.CLEAR_THREATS, villageKey(dead), 1, null);
    }

    /**
     * Shared gate for all progress hooks. It returns null when the player has no contract or it
     * has expired; otherwise state.advance applies the type, village and evidence and returns the
     * updated contract. Callers must allow a null result.
     */
    private static VillageCommission advance(ServerPlayer player, VillageCommissionType type,
                                             String village, int amount, Long evidence) {
        VillageCommissionState state = VillageCommissionState.get(player.level().getServer());
        VillageCommission current = state.active(player.getUUID().toString());
        if (current == null || current.expired(player.level().getServer().overworld().getGameTime())) {
            return null;
        }
        return state.advance(player.getUUID().toString(), type, village, amount, evidence);
    }

    /**
     * Turning in at a villager centres the completion gossip on that villager's position.
     */
    private static void complete(ServerPlayer player, Villager villager, VillageCommissionState state, long now) {
        completeAt(player, villager.blockPosition(), state, now);
    }

    /**
     * Pays out a completed contract and announces it. A null result from state.complete means
     * nothing was completed, and nothing is sent or paid. Hunt contracts get only the hunt reward
     * message, the milestone and the development summary, with no emeralds, experience or gossip
     * from here.
     */
    private static void completeAt(ServerPlayer player, BlockPos center, VillageCommissionState state, long now) {
        VillageCommissionState.Completion result =
                state.complete(player.getUUID().toString(), now);
        if (result == null) return;
        if (result.contract().hunt().isPresent()) {
            player.sendSystemMessage(VillageCommissionHunt.text("reward",
                    result.contract().type().reputation(), result.developmentGained(),
                    result.recoveryRepaired()));
            milestone.accept(player, "completed");
            VillageProjectRuntime.showDevelopment(
                    player, result.after());
            return;
        }
        // The signet bonus needs the village at level 3 or higher after completion and the signet
        // somewhere in the main inventory.
        boolean ceremonial = result.after().level() >= 3 && hasCeremonialSignet(player);
        // Emeralds come from the type's base plus the new village level plus the signet bonus. For
        // example, base 2, level 3 and a signet give 6.
        int emeralds = result.contract().type().emeralds()
                + result.after().level() + (ceremonial ? 1 : 0);
        // Chooses which profession gets credit for each contract type. CLEAR_THREATS and any other
        // unlisted type fall to TRACKING.
        dev.braritec.rpg.profession.Profession professional =
                result.contract().type() == VillageCommissionType.PROVISIONS
                        ? dev.braritec.rpg.profession.Profession.TRADING
                        : result.contract().type() == VillageCommissionType.GOLEM_REPAIR
                        ? dev.braritec.rpg.profession.Profession.ENGINEERING
                        : result.contract().type() == VillageCommissionType.RESCUE_VILLAGER
                        ? dev.braritec.rpg.profession.Profession.MEDICINE
                        : result.contract().type() == VillageCommissionType.LIGHT_PATHS
                        ? dev.braritec.rpg.profession.Profession.SETTLEMENT_MANAGEMENT
                        : dev.braritec.rpg.profession.Profession.TRACKING;
        if (professional == dev.braritec.rpg.profession.Profession.TRADING) {
            // El bonus de comercio se acumula como fracción guardada; cada 10000
            // puntos suma una esmeralda extra.
            CompoundTag activity = dev.braritec.rpg.profession.ProfessionWork.activity(player).copy();
            // The trading bonus counts for at most 500 points per emerald. For example, a stored
            // fraction of 9000 plus 4 emeralds × 500 makes 11000, which adds 1 emerald and stores
            // 1000. The copied tag is edited and then written back through store.
            int carry = activity.getIntOr("contract_reward_fraction", 0)
                    + emeralds * Math.min(500,
                            dev.braritec.rpg.profession.ProfessionWork.bonus(player, professional));
            emeralds += carry / 10000;
            activity.putInt("contract_reward_fraction", carry % 10000);
            dev.braritec.rpg.profession.ProfessionWork.store(player,
                    dev.braritec.rpg.profession.ProfessionWork.data(player), activity);
        }
        // Trading completions log a weight of 24 and all other professions 60, each as one event
        // keyed by the contract type id.
        dev.braritec.rpg.profession.ProfessionEvidence.event(player, professional,
                "village_contract:" + result.contract().type().id(),
                professional == dev.braritec.rpg.profession.Profession.TRADING
                        ? 24 : 60, 1);
        player.getInventory().placeItemBackInInventory(new ItemStack(Items.EMERALD, emeralds),
                Prediction.SERVER_ONLY);
        // Experience is 5 plus twice the new village level. For example, level 3 gives 11 points.
        player.giveExperiencePoints(5 + result.after().level() * 2);
        // Villagers near the completion point gain a small positive opinion of the player.
        spreadGossip(player.level(), player, center, GossipType.MINOR_POSITIVE, 10);
        player.sendSystemMessage(Component.translatable("village_commission.braritec_rpg.completed",
                emeralds, result.standing().reputation(), result.after().level()));
        milestone.accept(player, "completed");
        VillageProjectRuntime.showDevelopment(
                player, result.after());
        // The recovery message appears only when this completion paid off part of the village's
        // recovery debt.
        if (result.recoveryRepaired() > 0) {
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.recovery",
                    result.recoveryRepaired(), result.after().recoveryDebt()));
        }
        // The level-up message appears only when completion raised the village level.
        if (result.after().level() > result.before().level()) {
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.village_leveled",
                    result.after().level()));
        }
        if (ceremonial) player.sendSystemMessage(Component.translatable(
                "mineral.braritec_rpg.ceremonial_signet.bonus"), true);
    }

    /**
     * Looks for the signet by registry id. A missing or air entry returns false, and only
     * non-equipment slots are searched, so armour and off-hand are skipped.
     */
    private static boolean hasCeremonialSignet(ServerPlayer player) {
        Item signet = BuiltInRegistries.ITEM.getValue(
                Identifier.fromNamespaceAndPath("braritec_rpg", "ceremonial_signet"));
        if (signet == null || signet == Items.AIR) return false;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.is(signet)) return true;
        }
        return false;
    }

    /**
     * Periodic cleanup for one server. It prunes old rescue intents, expires contracts and tells
     * online players, spreads negative gossip around a loaded giver villager, and removes previews
     * whose expiry tick has passed.
     */
    public static void expireContracts(MinecraftServer server) {
        long now = server.overworld().getGameTime();
        VillageCommissionState state = VillageCommissionState.get(server);
        state.pruneRescueIntents(now);
        for (VillageCommission expired : state.expire(now)) {
            ServerPlayer player;
            try {
                // Player ids that are not valid UUIDs are skipped; offline players get no message.
                player = server.getPlayerList().getPlayer(UUID.fromString(expired.playerId()));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            if (player == null) continue;
            if (expired.hunt().isPresent()) {
                player.sendSystemMessage(VillageCommissionHunt.text("expired"));
                continue;
            }
            player.sendSystemMessage(Component.translatable("village_commission.braritec_rpg.expired"));
            // Board contracts store a "board:" giver id that is not a UUID. findLoadedEntity
            // returns null for it, so those expiries spread no gossip.
            Entity giver = findLoadedEntity(server, expired.giverId());
            if (giver instanceof Villager villager) {
                spreadGossip((ServerLevel) villager.level(), player, villager.blockPosition(),
                        GossipType.MINOR_NEGATIVE, 10);
            }
        }
        Map<UUID, Preview> previews = PREVIEWS.get(server);
        // Expired previews are removed only here. Between runs they stay in the map, but the tick
        // comparisons elsewhere ignore them.
        if (previews != null) previews.values().removeIf(preview -> preview.expiresTick() < now);
        Map<UUID, BoardPreview> boards = BOARD_PREVIEWS.get(server);
        if (boards != null) boards.values().removeIf(preview -> preview.expiresTick() < now);
    }

    /**
     * Adds gossip about the player to every villager whose bounding box meets a box reaching 64
     * blocks in each direction from the centre block, 129 blocks wide in all.
     */
    private static void spreadGossip(ServerLevel level, ServerPlayer player, BlockPos center,
                                     GossipType type, int value) {
        AABB area = new AABB(center).inflate(64.0);
        for (Villager nearby : level.getEntities(EntityTypeTest.forClass(Villager.class),
                candidate -> candidate.getBoundingBox().intersects(area))) {
            nearby.getGossips().add(player.getUUID(), type, value);
        }
    }

    public static void applyCommunityPrices(Villager villager, Player player) {
        dev.braritec.rpg.settlement.CivicTrades.prices(villager, player);
    }

    /**
     * Shows the development summary first, then either the hunt status or the contract's
     * description, progress, village level and recovery debt.
     */
    private static void showStatus(ServerPlayer player, VillageCommission contract, VillageProgress village) {
        VillageProjectRuntime.showDevelopment(player, village);
        if (contract.hunt().isPresent()) {
            player.sendSystemMessage(VillageCommissionHunt.status(player, contract));
            return;
        }
        player.sendSystemMessage(Component.translatable("village_commission.braritec_rpg.status",
                description(contract.type(), contract.objectiveId(), contract.target()),
                contract.progress(), contract.target(), village.level(), village.recoveryDebt()));
    }

    /**
     * Uses the action bar. The key depends on whether progress has reached the target.
     */
    public static void showProgress(ServerPlayer player, VillageCommission contract) {
        player.sendSystemMessage(Component.translatable(contract.complete()
                ? "village_commission.braritec_rpg.ready"
                : "village_commission.braritec_rpg.progress",
                contract.progress(), contract.target()), true);
    }

    /**
     * Describes a contract as a translated line keyed by the type id. Provisions show the item
     * name, or the raw objective text if it is not a registered item, followed by the freshness
     * alternative line.
     */
    private static Component description(VillageCommissionType type, String objective, int target) {
        if (type == VillageCommissionType.PROVISIONS) {
            Identifier objectiveId = Identifier.tryParse(objective);
            Item item = objectiveId == null ? null : BuiltInRegistries.ITEM.getValue(objectiveId);
            return Component.translatable("village_commission.braritec_rpg.type." + type.id(), target, item == null
                    ? Component.literal(objective) : item.getName(new ItemStack(item)))
                    .append("\n")
                    .append(Component.translatable("freshness.braritec_rpg.alternative"));
        }
        return Component.translatable("village_commission.braritec_rpg.type." + type.id(), target);
    }

    /**
     * Hunt offers are described by species and by the hunt target's sector X and Z. Plain offers
     * reuse the type-based description.
     */
    private static Component description(VillageCommissionCatalog.Blueprint offer) {
        if (offer.hunt().isEmpty()) {
            return description(offer.type(), offer.objectiveId(), offer.target());
        }
        VillageCommissionHuntTarget target = offer.hunt().orElseThrow();
        return VillageCommissionHunt.text("offer",
                VillageCommissionHunt.species(target), target.sector().getX(),
                target.sector().getZ());
    }

    public static String villageKey(Entity entity) {
        return villageKey((ServerLevel) entity.level(), entity.blockPosition());
    }

    /**
     * Builds keys in the form "dimension|sectorX|sectorZ". For example, x = -5 and z = 300 in the
     * overworld give "minecraft:overworld|-1|2", because floorDiv rounds negative values down.
     */
    public static String villageKey(ServerLevel level, BlockPos pos) {
        return level.dimension().identifier() + "|"
                + Math.floorDiv(pos.getX(), VILLAGE_SECTOR_SIZE) + "|"
                + Math.floorDiv(pos.getZ(), VILLAGE_SECTOR_SIZE);
    }

    /**
     * Finds an entity by UUID string by scanning every loaded entity in every level, so the cost
     * grows with the entity count. Text that is not a UUID, or an entity that is not loaded,
     * returns null.
     */
    public static Entity findLoadedEntity(MinecraftServer server, String serializedId) {
        UUID id;
        try {
            id = UUID.fromString(serializedId);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.getUUID().equals(id)) return entity;
            }
        }
        return null;
    }

    /**
     * Tablón de contratos del poblado: muestra las ofertas del día y acepta la elegida
     * en {@code choice}; {@code -1} retira la cacería activa.
     */
    public static void board(ServerPlayer player, net.minecraft.core.BlockPos pos, int choice) {
        // Same contract flow as a villager click, but anchored on a board position. A positive
        // choice can only pick from the numbered list this player last saw from this same board
        // within the preview window.
        MinecraftServer server = player.level().getServer();
        VillageCommissionState state = VillageCommissionState.get(server);
        long now = server.overworld().getGameTime();
        long day = Math.floorDiv(now, 24000);
        String town = villageKey(player.level(), pos);
        String id = player.getUUID().toString();
        // Expired contracts are cleared first and the returned list is ignored, so a contract that
        // expires at this point gets no expiry message from here.
        state.expire(now);
        VillageCommission active = state.active(id);
        if (active != null) {
            if (!active.villageKey().equals(town)) {
                player.sendSystemMessage(Component.translatable(
                        "village_commission.braritec_rpg.other_village"));
            } else if (choice == -1) {
                if (!VillageCommissionHunt.withdraw(player, town)) {
                    player.sendSystemMessage(VillageCommissionHunt.text("no_hunt"));
                }
            } else if (active.complete()) {
                // A board turn-in centres the completion gossip on the board position.
                completeAt(player, pos, state, now);
            } else if (active.type() == VillageCommissionType.PROVISIONS
                    && !player.getMainHandItem().isEmpty()) {
                // Provisions are taken from the main hand only when the civic platform unlocks the
                // selected hotbar slot.
                if (dev.braritec.rpg.settlement.CivicRuntime.platform()
                        .unlocked(player, player.getInventory().getSelectedSlot())) {
                    deliverProvisions(player, InteractionHand.MAIN_HAND, active);
                }
            } else showStatus(player, active, state.village(town));
            return;
        }
        if (choice == -1) {
            player.sendSystemMessage(VillageCommissionHunt.text("no_hunt"));
            return;
        }
        if (state.standing(id, town).lastCompletedDay() >= day) {
            player.sendSystemMessage(Component.translatable(
                    "village_commission.braritec_rpg.daily_complete"));
            return;
        }
        Map<UUID, BoardPreview> previews = BOARD_PREVIEWS.computeIfAbsent(server, ignored -> new HashMap<>());
        BoardPreview previous = previews.get(player.getUUID());
        // A pick needs a live preview from the same sector and the exact board position.
        // Otherwise, and for choice 0, a fresh list is built. A number beyond the list returns
        // quietly and keeps the preview.
        if (choice > 0 && previous != null && previous.expiresTick() >= now
                && previous.town().equals(town) && previous.pos().equals(pos)) {
            if (choice > previous.choices().size()) return;
            var b = previous.choices().get(choice - 1);
            // The listing is used up before the hunt check, so a refused pick means the list has
            // to be shown again.
            previews.remove(player.getUUID());
            if (!VillageCommissionHunt.admit(player, player, b)) {
                player.sendSystemMessage(VillageCommissionHunt.text("unavailable"));
                return;
            }
            VillageCommission contract = VillageCommissionHunt.create(player, town,
                    "board:" + pos.asLong(), b, now);
            // If acceptance fails, nothing is said to the player.
            if (state.accept(contract, day) == VillageCommissionState.AcceptStatus.ACCEPTED) {
                player.sendSystemMessage(Component.translatable(
                        "village_commission.braritec_rpg.accepted", description(b)));
                if (contract.hunt().isPresent()) {
                    player.sendSystemMessage(VillageCommissionHunt.status(player, contract));
                }
            }
            return;
        }
        ArrayList<VillageCommissionCatalog.Blueprint> choices = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // Tries up to 64 seeds built from the town hash, the day and n, and keeps the first 3
        // offers with distinct type and objective. Repeated offers can leave fewer than 3.
        for (int n = 1; n <= 64 && choices.size() < 3; n++) {
            var b = dev.braritec.rpg.settlement.faction.FactionRuntime.offer(player.level(), town,
                    town.hashCode() * 31L + day * 7919L + n * 104729L,
                    state.village(town).recoveryDebt());
            if (seen.add(b.type().id() + "/" + b.objectiveId())) choices.add(b);
        }
        // A hunt target the player has witnessed is added after the faction offers, as one more
        // choice.
        VillageCommissionHunt.witness(player, player)
                .ifPresent(target -> choices.add(VillageCommissionCatalog.Blueprint.hunt(target)));
        // The list is copied into an immutable one and the position made immutable, so later
        // changes to the caller's objects cannot change what a number picks.
        previews.put(player.getUUID(), new BoardPreview(town, pos.immutable(), List.copyOf(choices), now + PREVIEW_TICKS));
        // Options are numbered from 1 to match choice. Clicking a line puts the matching command
        // into the chat box.
        for (int option = 1; option <= choices.size(); option++) {
            String command = "/poblado misiones " + option;
            player.sendSystemMessage(Component.literal(option + ". ")
                    .append(description(choices.get(option - 1)))
                    .withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand(command))));
        }
    }

    /**
     * Numbered listing shown from one board, kept until expiresTick or until a pick uses it.
     */
    private record BoardPreview(String town, BlockPos pos,
                                List<VillageCommissionCatalog.Blueprint> choices, long expiresTick) {}

    /**
     * A pending villager offer, tied to one villager, one village sector and the offer blueprint.
     */
    private record Preview(UUID villagerId, String villageKey,
                           VillageCommissionCatalog.Blueprint blueprint, long expiresTick) {
        /**
         * A preview matches when the villager and sector are the same and the blueprints are
         * equal. Two hunt blueprints also match when they share the hunt target's entity and
         * dimension, even if their other fields differ.
         */
        private boolean matches(Villager villager, String village,
                                VillageCommissionCatalog.Blueprint expected) {
            return villagerId.equals(villager.getUUID())
                    && villageKey.equals(village)
                    && (blueprint.equals(expected)
                    || blueprint.hunt().isPresent() && expected.hunt().isPresent()
                    && blueprint.hunt().orElseThrow().entity().equals(expected.hunt().orElseThrow().entity())
                    && blueprint.hunt().orElseThrow().dimension()
                    .equals(expected.hunt().orElseThrow().dimension()));
        }
    }
}
