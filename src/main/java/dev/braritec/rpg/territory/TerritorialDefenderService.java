/*
 * Coordinates which tamed wolves and player-built iron golems defend beacon claims, and tracks
 * what each one is doing. Each defender carries attached order and guard-post data. A periodic
 * refresh per level installs AI goals, fills in missing orders and posts, and rebuilds a per-claim
 * budget of active defenders. That budget is read by activeClaimFor and activePostFor. A
 * TroopPlatform adapter and a shift-use handler let players inspect and change orders. Movement
 * samples are kept in a shared map so that stuck defenders can be detected and their navigation
 * stopped.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.companion.CompanionAttachments;
import dev.braritec.rpg.companion.CompanionData;
import dev.braritec.rpg.companion.CompanionMode;
import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.CommandBatonItem;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.TroopCommand;
import dev.braritec.rpg.industry.TroopControls;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.TroopPlatform;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.mixin.MobGoalSelectorAccessor;
import dev.braritec.rpg.mobai.life.BellGuardHome;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TerritorialDefenderService {
    /**
     * Per level, maps each budgeted defender's UUID to the claim ID it is active for. Each refresh
     * replaces the inner map with an immutable copy, and forget replaces it copy-on-write. Keys
     * are compared by identity, so each ServerLevel instance gets its own entry.
     */
    private static final Map<ServerLevel, Map<UUID, UUID>> BUDGETS = new IdentityHashMap<>();
    /**
     * Latest movement sample per defender UUID, shared across all levels. Entries are dropped
     * whenever a defender's order, post or target changes, so that stuck detection starts over
     * from a clean slate.
     */
    private static final Map<UUID, MovementSample> MOVEMENT = new LinkedHashMap<>();
    private static boolean initialized;

    private TerritorialDefenderService() {
    }

    /**
     * Registers every hook exactly once; the initialized flag makes repeated calls return without
     * doing anything. The TroopPlatform adapter, the bell-guard rule, the entity load and unload
     * listeners, the periodic refresh, the use-entity handler and the shutdown cleanup all share
     * the static maps above.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        TroopPlatform.install(new TroopPlatform() {
            @Override
            public java.util.List<net.minecraft.world.entity.PathfinderMob> roster(
                    net.minecraft.server.level.ServerPlayer player
            ) {
                // The roster is built from the claim at the player's own position, not at any
                // mob's position, and only the claim owner gets a non-empty list. That list
                // includes reserve defenders that are outside the budget.
                BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), player.blockPosition());
                return claim != null && claim.ownerId().equals(player.getUUID())
                        ? TerritorialDefenderService.managedDefenders(player.level(), claim, true)
                        : java.util.List.of();
            }

            @Override
            public net.minecraft.core.BlockPos home(
                    net.minecraft.server.level.ServerPlayer player,
                    net.minecraft.world.entity.PathfinderMob mob
            ) {
                // A mob's home is the beacon of the claim it stands in, but only for the claim
                // owner. It is also withheld if the mob already has an order controlled by someone
                // else. Any other case yields null.
                BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), mob.blockPosition());
                TerritorialDefenderOrderData order = mob.getAttached(TerritorialDefenderOrderAttachments.ORDER);
                return claim != null && claim.ownerId().equals(player.getUUID())
                        && (order == null || order.controllerId().equals(player.getUUID()))
                        ? claim.beaconPos()
                        : null;
            }

            @Override
            public boolean inside(net.minecraft.server.level.ServerLevel level, UUID owner, net.minecraft.core.BlockPos home, net.minecraft.core.BlockPos at) {
                // The claim is resolved from the home position, and must belong to the given owner
                // and contain the queried position in this level's dimension.
                BeaconClaim claim = BeaconClaimService.activeClaim(level, home);
                return claim != null && claim.ownerId().equals(owner)
                        && claim.contains(BeaconClaimService.dimension(level), at);
            }

            @Override
            public java.util.List<net.minecraft.world.entity.PathfinderMob> defenseGroup(
                    net.minecraft.world.entity.PathfinderMob mob
            ) {
                net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) mob.level();
                BeaconClaim claim = BeaconClaimService.activeClaim(level, mob.blockPosition());
                // Returns null rather than an empty list when the mob stands in no claim, so a
                // caller can tell "no claim" apart from "no helpers". The filter drops candidates
                // whose legacy order is controlled by an unauthorized player or is WAIT or
                // RETREAT_HOME. It also drops candidates whose troop order owner is not
                // authorized.
                return claim == null ? null : defendersInClaim(level, claim).stream().filter(candidate -> {
                    TerritorialDefenderOrderData legacy =
                            candidate.getAttached(TerritorialDefenderOrderAttachments.ORDER);
                    TroopOrders.Order order = TroopOrders.get(level).order(candidate.getUUID());
                    if (legacy != null && (!claim.isAuthorized(legacy.controllerId())
                            || legacy.order() == TerritorialDefenderOrder.WAIT
                            || legacy.order() == TerritorialDefenderOrder.RETREAT_HOME)) {
                        return false;
                    }
                    if (order != null && !claim.isAuthorized(order.owner())) {
                        return false;
                    }
                    // Golems qualify only if player-created. Bestiary constructs also need a
                    // non-null creator that is authorized. Material golems qualify with no creator
                    // or with an authorized one. Wolves must be tame and have an owner reference
                    // that is authorized on the claim.
                    return candidate instanceof net.minecraft.world.entity.animal.golem.IronGolem golem
                            && golem.isPlayerCreated()
                            && (!(golem instanceof dev.braritec.rpg.creature.bestiary.BestiaryConstruct construct)
                            || construct.creator() != null && claim.isAuthorized(construct.creator()))
                            && (!(golem instanceof dev.braritec.rpg.industry.city.MaterialGolem custom)
                            || custom.creator() == null || claim.isAuthorized(custom.creator()))
                            || candidate instanceof net.minecraft.world.entity.animal.wolf.Wolf wolf
                            && wolf.isTame() && wolf.getOwnerReference() != null
                            && claim.isAuthorized(wolf.getOwnerReference().getUUID());
                }).toList();
            }

            @Override
            public Boolean defenseTarget(net.minecraft.world.entity.PathfinderMob mob, net.minecraft.world.entity.LivingEntity target) {
                net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) mob.level();
                BeaconClaim claim = BeaconClaimService.activeClaim(level, mob.blockPosition());
                // Returns a three-state value: null when the mob is in no claim, otherwise whether
                // the mob is within budget and the target passes the claim's target rules. The
                // current siege attackers, looked up by wall-clock time, are passed into that
                // target check.
                return claim == null ? null
                        : TroopBudget.active(mob)
                                && new TerritorialDefenderTargetGoal(mob).validTarget(
                                        level, claim, SiegeSessionState.get(level.getServer())
                                                .activeAttackerIds(claim.claimId(), System.currentTimeMillis()),
                                        target);
            }

            @Override
            public boolean enemy(
                    net.minecraft.world.entity.PathfinderMob mob, UUID owner,
                    net.minecraft.core.BlockPos home, net.minecraft.world.entity.LivingEntity target
            ) {
                net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) mob.level();
                // Same check as defenseTarget, but the claim is taken from the given home position
                // and must belong to the given owner, so this answer is always true or false.
                BeaconClaim claim = BeaconClaimService.activeClaim(level, home);
                return claim != null && claim.ownerId().equals(owner) && TroopBudget.active(mob)
                        && new TerritorialDefenderTargetGoal(mob).validTarget(
                                level, claim, SiegeSessionState.get(level.getServer())
                                        .activeAttackerIds(claim.claimId(), System.currentTimeMillis()), target);
            }

            @Override
            public void synchronize(
                    net.minecraft.server.level.ServerPlayer player,
                    net.minecraft.world.entity.PathfinderMob mob, TroopCommand command
            ) {
                // Maps a troop command to a territorial order; commands with no match keep the
                // mob's current order. The order data is rebuilt with the commanding player as its
                // controller, and the movement sample is cleared so stuck detection restarts.
                TerritorialDefenderOrder order = switch (command) {
                    case FOLLOW, FORMATION -> TerritorialDefenderOrder.FOLLOW;
                    case WAIT, RALLY -> TerritorialDefenderOrder.WAIT;
                    case DEFEND, FOCUS -> TerritorialDefenderOrder.DEFEND_CLAIM;
                    case PATROL -> TerritorialDefenderOrder.PATROL_POST;
                    case RETREAT -> TerritorialDefenderOrder.RETREAT_HOME;
                    case WANDER -> TerritorialDefenderOrder.WANDER_HOME;
                    default -> TerritorialDefenderService.orderFor(mob);
                };
                mob.setAttached(TerritorialDefenderOrderAttachments.ORDER,
                        TerritorialDefenderOrderData.initial(player.getUUID(), order));
                MOVEMENT.remove(mob.getUUID());
                synchronizeWolf(mob, order);
            }
        });
        // The bell-guard assignment is refused when another player controls the defender's order.
        // Otherwise it is allowed when no claim covers the bell home, or when the acting player
        // owns that claim.
        BellGuardHome.configure((defender, home, actor) -> {
            TerritorialDefenderOrderData order = defender.getAttached(
                    TerritorialDefenderOrderAttachments.ORDER
            );
            if (order != null && !order.controllerId().equals(actor)) {
                return false;
            }
            BeaconClaim claim = BeaconClaimService.activeClaim(
                    (ServerLevel) defender.level(), home
            );
            return claim == null || claim.ownerId().equals(actor);
        });
        // Load installs the AI goals right away; unload removes the entity's movement sample and
        // budget entry.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> install(entity));
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> forget(entity));
        // Refresh runs for every level on the server through the coordinator entry named
        // territorial_defenders, with 20 passed as its period.
        RpgServerTickCoordinator.register(
                "territorial_defenders", 20,
                server -> server.getAllLevels().forEach(TerritorialDefenderService::refresh)
        );
        // Pet interactions are tried first and take priority. After that, the handler only acts on
        // a main-hand, sneaking use on a supported wolf or iron golem.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (player instanceof ServerPlayer actor
                    && PetService.interact(actor, entity, hand)) {
                return InteractionResult.SUCCESS;
            }
            if (hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()
                    || !(entity instanceof PathfinderMob defender) || !supported(defender)) {
                return InteractionResult.PASS;
            }
            // On the client the handler only reports success, which keeps vanilla interaction from
            // running; the actual change happens in the server-side call.
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            if (player instanceof ServerPlayer serverPlayer) {
                // A stick cycles the order, an empty hand toggles the guard post, and any other
                // held item lets vanilla handle the interaction.
                if (player.getItemInHand(hand).is(Items.STICK)) {
                    cycleOwnedOrder(serverPlayer, defender);
                } else if (player.getItemInHand(hand).isEmpty()) {
                    toggleGuardPost(serverPlayer, defender);
                } else {
                    return InteractionResult.PASS;
                }
            }
            return InteractionResult.SUCCESS;
        });
        // Both maps hold level-specific UUID data, so they are cleared when the server stops. That
        // keeps stale levels and entries from carrying over into the next server started in the
        // same process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            BUDGETS.clear();
            MOVEMENT.clear();
        });
        BraritecRpgMod.LOGGER.info("Ordenes, prioridades y recuperacion de defensores Alpha 75 registradas.");
    }

    /**
     * Returns a claim only when the last refresh budgeted this defender and the claim it is
     * eligible for right now has that same ID. A defender that has walked into another claim stays
     * inactive until the next refresh re-budgets it.
     */
    static BeaconClaim activeClaimFor(PathfinderMob defender) {
        if (!(defender.level() instanceof ServerLevel level)) {
            return null;
        }
        Map<UUID, UUID> budget = BUDGETS.get(level);
        if (budget == null) {
            return null;
        }
        UUID claimId = budget.get(defender.getUUID());
        if (claimId == null) {
            return null;
        }
        BeaconClaim claim = eligibleClaim(defender);
        return claim != null && claim.claimId().equals(claimId) ? claim : null;
    }

    /**
     * Counts the defenders that the latest refresh assigned to this claim. Null arguments, or a
     * level not yet refreshed, give 0.
     */
    public static int activeCount(ServerLevel level, UUID claimId) {
        if (level == null || claimId == null) {
            return 0;
        }
        Map<UUID, UUID> budget = BUDGETS.get(level);
        if (budget == null) {
            return 0;
        }
        return (int) budget.values().stream().filter(claimId::equals).count();
    }

    /**
     * Requires an active budgeted claim and an enabled post that belongs to that claim, with the
     * post's block loaded.
     */
    static TerritorialGuardPost activePostFor(PathfinderMob defender) {
        BeaconClaim claim = activeClaimFor(defender);
        if (claim == null || !(defender.level() instanceof ServerLevel level)) {
            return null;
        }
        if (defender.getAttachedOrElse(TerritorialGuardPostAttachments.POST_DISABLED, false)) {
            return null;
        }
        TerritorialGuardPost post = defender.getAttached(TerritorialGuardPostAttachments.POST);
        return post != null && post.belongsTo(claim) && level.isLoaded(post.position()) ? post : null;
    }

    /**
     * Unlike activePostFor, this ignores the budget and the disabled flag. It only needs a loaded
     * post position that lies in an active claim the post belongs to.
     */
    static TerritorialGuardPost loadedPostFor(PathfinderMob defender) {
        if (!(defender.level() instanceof ServerLevel level)) {
            return null;
        }
        TerritorialGuardPost post = defender.getAttached(TerritorialGuardPostAttachments.POST);
        if (post == null || !level.isLoaded(post.position())) {
            return null;
        }
        BeaconClaim claim = BeaconClaimService.activeClaim(level, post.position());
        return claim != null && post.belongsTo(claim) ? post : null;
    }

    /**
     * A defender with no order data is treated as DEFEND_CLAIM.
     */
    static TerritorialDefenderOrder orderFor(PathfinderMob defender) {
        TerritorialDefenderOrderData data = defender.getAttached(TerritorialDefenderOrderAttachments.ORDER);
        return data == null ? TerritorialDefenderOrder.DEFEND_CLAIM : data.order();
    }

    /**
     * Resolves the order's controller only when that player is online and in the same level as the
     * defender; otherwise it returns null.
     */
    static ServerPlayer controllerFor(PathfinderMob defender) {
        if (!(defender.level() instanceof ServerLevel level)) {
            return null;
        }
        TerritorialDefenderOrderData data = defender.getAttached(TerritorialDefenderOrderAttachments.ORDER);
        if (data == null) {
            return null;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(data.controllerId());
        return player != null && player.level() == level ? player : null;
    }

    static boolean stuck(PathfinderMob defender) {
        MovementSample sample = MOVEMENT.get(defender.getUUID());
        return sample != null && defender.level() instanceof ServerLevel level
                && TerritorialRouteRecoveryPolicy.stuckAt(
                        level.getGameTime(), sample.stuckUntilGameTime()
                );
    }

    /**
     * Called with the result of a path request. An accepted route resets the stationary count. The
     * failure count is carried forward through the recovery policy, and the resulting stuck
     * deadline is stored. If that deadline makes the defender stuck right now, its navigation is
     * stopped at once.
     */
    static void reportRouteAttempt(PathfinderMob defender, boolean accepted) {
        if (!(defender.level() instanceof ServerLevel level)) {
            return;
        }
        MovementSample previous = MOVEMENT.get(defender.getUUID());
        int failures = TerritorialRouteRecoveryPolicy.failuresAfter(
                previous == null ? 0 : previous.failedRoutes(), accepted
        );
        int stationary = accepted || previous == null ? 0 : previous.stationarySamples();
        long stuckUntil = TerritorialRouteRecoveryPolicy.stuckUntil(
                level.getGameTime(), stationary, failures
        );
        MOVEMENT.put(defender.getUUID(), new MovementSample(
                defender.position(), stationary, failures, stuckUntil
        ));
        if (TerritorialRouteRecoveryPolicy.stuckAt(level.getGameTime(), stuckUntil)) {
            defender.getNavigation().stop();
        }
    }

    /**
     * Rebuilds the budget for one level. Each stored claim is considered only if it is in this
     * dimension and active at the current wall-clock time. It is skipped if its beacon position no
     * longer resolves to that same claim.
     */
    private static void refresh(ServerLevel level) {
        Map<UUID, List<PathfinderMob>> byClaim = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        String dimension = BeaconClaimService.dimension(level);
        for (BeaconClaim stored : BeaconClaimState.get(level.getServer()).claims()) {
            if (!stored.dimensionId().equals(dimension) || !stored.activeAt(now)) {
                continue;
            }
            BeaconClaim claim = BeaconClaimService.activeClaim(level, stored.beaconPos());
            if (claim == null || !claim.claimId().equals(stored.claimId())) {
                continue;
            }
            for (PathfinderMob defender : defendersInClaim(level, claim)) {
                // install and ensureOrder run for every defender in the claim, eligible or not.
                // They must come before the eligibility check, because that check reads the order
                // data that ensureOrder creates.
                install(defender);
                ensureOrder(defender, claim);
                if (!eligibleForClaim(defender, claim)) {
                    continue;
                }
                // Only eligible defenders get an automatic post at their current position and
                // enter the budget candidates.
                ensureGuardPost(defender, claim);
                byClaim.computeIfAbsent(claim.claimId(), ignored -> new ArrayList<>()).add(defender);
            }
        }

        Map<UUID, UUID> selected = new LinkedHashMap<>();
        for (Map.Entry<UUID, List<PathfinderMob>> entry : byClaim.entrySet()) {
            // Only the defenders that TroopBudget selects and reports active are budgeted. A
            // defender listed under two claims keeps the last claim written, since put overwrites.
            for (UUID defenderId : TroopBudget.select(entry.getValue())
                    .stream().filter(TroopBudget::active).map(Entity::getUUID).toList()) {
                selected.put(defenderId, entry.getKey());
            }
        }
        // Publishes an immutable snapshot, so readers never see a half-built map.
        BUDGETS.put(level, Map.copyOf(selected));

        // Movement sampling covers every supported mob in the level that has order data, including
        // those outside any budget.
        for (PathfinderMob defender : level.getEntities(
                EntityTypeTest.forClass(PathfinderMob.class),
                candidate -> supported(candidate)
                        && candidate.getAttached(TerritorialDefenderOrderAttachments.ORDER) != null
        )) {
            updateMovementSample(defender);
        }
    }

    /**
     * Keeps an existing post for this claim, and never recreates a post the player disabled.
     * Otherwise the defender's current block becomes its post.
     */
    private static void ensureGuardPost(PathfinderMob defender, BeaconClaim claim) {
        if (defender.getAttachedOrElse(TerritorialGuardPostAttachments.POST_DISABLED, false)) {
            return;
        }
        TerritorialGuardPost existing = defender.getAttached(TerritorialGuardPostAttachments.POST);
        if (existing != null && existing.belongsTo(claim)) {
            return;
        }
        defender.setAttached(
                TerritorialGuardPostAttachments.POST,
                TerritorialGuardPost.capture(claim, defender.blockPosition())
        );
    }

    /**
     * Existing orders are kept and only re-applied to the wolf's companion state. A new order
     * defaults to the claim owner as controller and DEFEND_CLAIM. A wolf with companion data
     * instead takes its companion owner and the order that matches its companion mode.
     */
    private static TerritorialDefenderOrderData ensureOrder(PathfinderMob defender, BeaconClaim claim) {
        TerritorialDefenderOrderData existing = defender.getAttached(
                TerritorialDefenderOrderAttachments.ORDER
        );
        if (existing != null) {
            synchronizeWolf(defender, existing.order());
            return existing;
        }
        UUID controller = claim.ownerId();
        TerritorialDefenderOrder initial = TerritorialDefenderOrder.DEFEND_CLAIM;
        if (defender instanceof Wolf wolf) {
            CompanionData companion = wolf.getAttached(CompanionAttachments.DATA);
            if (companion != null) {
                controller = companion.ownerId();
                initial = switch (companion.mode()) {
                    case DEFENDER -> TerritorialDefenderOrder.DEFEND_CLAIM;
                    case PASSIVE -> TerritorialDefenderOrder.FOLLOW;
                    case STAY -> TerritorialDefenderOrder.WAIT;
                    case PATROL -> TerritorialDefenderOrder.PATROL_POST;
                    case RETREAT -> TerritorialDefenderOrder.RETREAT_HOME;
                    case WANDER -> TerritorialDefenderOrder.WANDER_HOME;
                };
            }
        }
        TerritorialDefenderOrderData created = TerritorialDefenderOrderData.initial(controller, initial);
        defender.setAttached(TerritorialDefenderOrderAttachments.ORDER, created);
        synchronizeWolf(defender, initial);
        return created;
    }

    /**
     * Builds one view per budgeted defender, with its status, order, display name plus point cost,
     * health in tenths and whether its post is valid.
     */
    static List<TerritorialDefenderView> roster(ServerLevel level, BeaconClaim claim) {
        return managedDefenders(level, claim).stream().map(defender -> {
            TerritorialDefenderStatus status = status(defender, claim);
            TerritorialDefenderOrder order = orderFor(defender);
            String name = defender.getDisplayName().getString();
            if (name.isBlank()) {
                // Blank display names fall back to a species label, so the view never shows an
                // empty name.
                name = defender instanceof Wolf ? "Wolf" : "Iron Golem";
            }
            name = name + " [" + TroopBudget.cost(defender) + " pt]";
            // The name is cut to 64 characters after the cost suffix is added, so a long custom
            // name can lose its suffix.
            if (name.length() > 64) {
                name = name.substring(0, 64);
            }
            return new TerritorialDefenderView(
                    defender.getId(), name,
                    defender instanceof Wolf ? "wolf" : "iron_golem",
                    healthTenths(defender.getHealth()),
                    Math.max(1, healthTenths(defender.getMaxHealth())),
                    order, status, validPost(defender, claim)
            );
        }).toList();
    }

    /**
     * Any species other than "wolf" is counted as a golem. Statuses other than fighting, returning
     * and without-post are not counted in this summary.
     */
    static TerritorialDefenderSummary summary(List<TerritorialDefenderView> roster) {
        int wolves = 0;
        int golems = 0;
        int fighting = 0;
        int returning = 0;
        int withoutPost = 0;
        for (TerritorialDefenderView defender : roster) {
            if (defender.species().equals("wolf")) {
                wolves++;
            } else {
                golems++;
            }
            switch (defender.status()) {
                case FIGHTING -> fighting++;
                case RETURNING -> returning++;
                case WITHOUT_POST -> withoutPost++;
                default -> {
                }
            }
        }
        return new TerritorialDefenderSummary(wolves, golems, fighting, returning, withoutPost);
    }

    /**
     * Only the claim owner can remove a post, and only for a defender found among the budgeted
     * managed defenders. A false result means no such defender was found, or it had no post for
     * this claim.
     */
    static boolean removePost(ServerPlayer player, BeaconClaim claim, int entityId) {
        if (!claim.ownerId().equals(player.getUUID())) {
            return false;
        }
        for (PathfinderMob defender : managedDefenders(player.level(), claim)) {
            if (defender.getId() != entityId) {
                continue;
            }
            TerritorialGuardPost post = defender.getAttached(
                    TerritorialGuardPostAttachments.POST
            );
            if (post == null || !post.belongsTo(claim)) {
                return false;
            }
            clearPostRuntime(defender);
            return true;
        }
        return false;
    }

    /**
     * Finds the entity ID among the owner's budgeted defenders and hands it to cycleOwnedOrder.
     */
    static boolean cycleOrder(ServerPlayer player, BeaconClaim claim, int entityId) {
        if (!claim.ownerId().equals(player.getUUID())) {
            return false;
        }
        for (PathfinderMob defender : managedDefenders(player.level(), claim)) {
            if (defender.getId() == entityId) {
                return cycleOwnedOrder(player, defender);
            }
        }
        return false;
    }

    /**
     * Returns false only for unsupported mobs or off-server levels. Every refusal after that sends
     * the player a message and returns true, meaning the interaction was handled.
     */
    public static boolean cycleOwnedOrder(ServerPlayer player, PathfinderMob defender) {
        if (!supported(defender) || !(defender.level() instanceof ServerLevel level)) {
            return false;
        }
        BeaconClaim claim = BeaconClaimService.activeClaim(level, defender.blockPosition());
        TerritorialDefenderOrderData data = defender.getAttached(TerritorialDefenderOrderAttachments.ORDER);
        // A companion wolf without order data is first given an order from its companion mode,
        // with its companion owner as controller, even when no claim covers it.
        if (data == null && defender instanceof Wolf wolf) {
            CompanionData companion = wolf.getAttached(CompanionAttachments.DATA);
            if (companion != null) {
                TerritorialDefenderOrder initial = switch (companion.mode()) {
                    case DEFENDER -> TerritorialDefenderOrder.DEFEND_CLAIM;
                    case PASSIVE -> TerritorialDefenderOrder.FOLLOW;
                    case STAY -> TerritorialDefenderOrder.WAIT;
                    case PATROL -> TerritorialDefenderOrder.PATROL_POST;
                    case RETREAT -> TerritorialDefenderOrder.RETREAT_HOME;
                    case WANDER -> TerritorialDefenderOrder.WANDER_HOME;
                };
                data = TerritorialDefenderOrderData.initial(companion.ownerId(), initial);
                defender.setAttached(TerritorialDefenderOrderAttachments.ORDER, data);
            }
        }
        if (data == null) {
            // Without any order data, only the owner of the claim under the defender can create
            // one. A player outside a claim gets the no_claim message, and a non-owner gets
            // owner_only.
            if (claim == null || !claim.ownerId().equals(player.getUUID())) {
                player.sendSystemMessage(Component.translatable(
                        claim == null ? "territorial_defender.braritec_rpg.no_claim"
                                : "territorial_defender.braritec_rpg.owner_only"
                ));
                return true;
            }
            data = ensureOrder(defender, claim);
        }
        // Whoever controls the order, which may be a companion owner rather than the claim owner,
        // is the only one allowed to cycle it.
        if (!data.controllerId().equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable(
                    "territorial_defender.braritec_rpg.owner_only"
            ));
            return true;
        }
        // The baton must be a CommandBatonItem, because its tier limits which orders can be
        // chosen.
        var baton = TroopControls.baton(player);
        if (!(baton.getItem() instanceof CommandBatonItem item)) {
            player.sendOverlayMessage(Component.translatable("command.braritec_rpg.need_baton"));
            return true;
        }
        // Skip orders above the baton's tier.
        TerritorialDefenderOrderData updated = data.cycle();
        // An order is allowed only when its ordinal plus one is at most the baton tier's ordinal.
        // For example, with a tier ordinal of 3, orders with ordinal 0 to 2 are accepted and any
        // higher one is cycled past.
        while (updated.order().ordinal() + 1 > item.tier.ordinal()) {
            updated = updated.cycle();
        }
        // The troop-order entry is removed so the new territorial order takes effect. Target,
        // navigation and the movement sample are then reset, so the defender acts on the new order
        // straight away.
        TroopOrders.get(level).remove(defender.getUUID());
        defender.setAttached(TerritorialDefenderOrderAttachments.ORDER, updated);
        defender.setTarget(null);
        defender.getNavigation().stop();
        MOVEMENT.remove(defender.getUUID());
        synchronizeWolf(defender, updated.order());
        player.sendSystemMessage(Component.translatable(
                "territorial_defender.braritec_rpg.order_changed",
                Component.translatable("territorial_defender.braritec_rpg.order."
                        + updated.order().getSerializedName())
        ));
        return true;
    }

    /**
     * Re-applies the stored order to a wolf's companion state and sitting pose. Bond-selected
     * entities are left untouched.
     */
    public static void synchronizeOwnedOrder(Entity entity) {
        if (BondService.selected(entity)) {
            return;
        }
        if (!(entity instanceof PathfinderMob defender) || !supported(defender)) {
            return;
        }
        TerritorialDefenderOrderData data = defender.getAttached(TerritorialDefenderOrderAttachments.ORDER);
        if (data != null) {
            synchronizeWolf(defender, data.order());
        }
    }

    /**
     * Pet-enabled mobs and non-wolves are ignored. An active troop order takes priority: the wolf
     * sits only if that command is WAIT, and the territorial order is not consulted.
     */
    private static void synchronizeWolf(PathfinderMob defender, TerritorialDefenderOrder order) {
        if (PetService.enabled(defender)) {
            return;
        }
        if (!(defender instanceof Wolf wolf)) {
            return;
        }
        TroopOrders.Order command = TroopOrders.active(defender);
        if (command != null) {
            boolean sit = command.command() == TroopCommand.WAIT.ordinal();
            wolf.setOrderedToSit(sit);
            wolf.setInSittingPose(sit);
            return;
        }
        CompanionData data = wolf.getAttached(CompanionAttachments.DATA);
        if (data != null) {
            // Companion mode follows the territorial order, and is written only when it actually
            // differs.
            CompanionMode mode = switch (order) {
                case FOLLOW -> CompanionMode.PASSIVE;
                case WAIT -> CompanionMode.STAY;
                case DEFEND_CLAIM -> CompanionMode.DEFENDER;
                case PATROL_POST -> CompanionMode.PATROL;
                case RETREAT_HOME -> CompanionMode.RETREAT;
                case WANDER_HOME -> CompanionMode.WANDER;
            };
            if (data.mode() != mode) {
                wolf.setAttached(CompanionAttachments.DATA, data.withMode(mode));
            }
        }
        // WAIT always sits. RETREAT_HOME keeps the wolf seated only if it was already sitting and
        // its companion mode was already RETREAT before this call, because data still holds the
        // mode read before the update. Every other order makes it stand.
        boolean sit = order == TerritorialDefenderOrder.WAIT
                || order == TerritorialDefenderOrder.RETREAT_HOME && data != null
                        && data.mode() == CompanionMode.RETREAT && wolf.isOrderedToSit();
        wolf.setOrderedToSit(sit);
        wolf.setInSittingPose(sit);
    }

    /**
     * The reverse mapping: a companion mode change made by the order's controller rewrites the
     * territorial order. Calls from anyone else, or for a defender with no order data, are
     * ignored. The wolf is not re-synchronised here.
     */
    public static void synchronizeCompanionMode(
            ServerPlayer player,
            PathfinderMob defender,
            CompanionMode mode
    ) {
        TerritorialDefenderOrderData data = defender.getAttached(
                TerritorialDefenderOrderAttachments.ORDER
        );
        if (data == null || !data.controllerId().equals(player.getUUID())) {
            return;
        }
        TerritorialDefenderOrder order = switch (mode) {
            case DEFENDER -> TerritorialDefenderOrder.DEFEND_CLAIM;
            case PASSIVE -> TerritorialDefenderOrder.FOLLOW;
            case STAY -> TerritorialDefenderOrder.WAIT;
            case PATROL -> TerritorialDefenderOrder.PATROL_POST;
            case RETREAT -> TerritorialDefenderOrder.RETREAT_HOME;
            case WANDER -> TerritorialDefenderOrder.WANDER_HOME;
        };
        defender.setAttached(
                TerritorialDefenderOrderAttachments.ORDER,
                data.withOrder(order)
        );
        MOVEMENT.remove(defender.getUUID());
    }

    /**
     * Re-homes a companion. Outside a claim the player owns, the order and post are removed and
     * posts are disabled, so refresh will not recreate them. Inside one, the post moves to the
     * current block and is enabled again.
     */
    public static void synchronizeCompanionHome(
            ServerPlayer player,
            PathfinderMob defender
    ) {
        if (!(defender.level() instanceof ServerLevel level)) {
            return;
        }
        BeaconClaim claim = BeaconClaimService.activeClaim(
                level, defender.blockPosition()
        );
        if (claim == null || !claim.ownerId().equals(player.getUUID())) {
            defender.removeAttached(TerritorialDefenderOrderAttachments.ORDER);
            defender.removeAttached(TerritorialGuardPostAttachments.POST);
            defender.setAttached(TerritorialGuardPostAttachments.POST_DISABLED, true);
        } else {
            defender.setAttached(
                    TerritorialGuardPostAttachments.POST,
                    TerritorialGuardPost.capture(claim, defender.blockPosition())
            );
            defender.removeAttached(TerritorialGuardPostAttachments.POST_DISABLED);
        }
        MOVEMENT.remove(defender.getUUID());
    }

    private static List<PathfinderMob> selectedDefenders(ServerLevel level, BeaconClaim claim) {
        List<PathfinderMob> candidates = new ArrayList<>();
        for (PathfinderMob defender : defendersInClaim(level, claim)) {
            if (eligibleForClaim(defender, claim)) {
                candidates.add(defender);
            }
        }
        Set<UUID> selected = Set.copyOf(TroopBudget.select(candidates)
                .stream().filter(TroopBudget::active).map(Entity::getUUID).toList());
        return candidates.stream()
                .filter(candidate -> selected.contains(candidate.getUUID()))
                .sorted(Comparator.comparing(Entity::getUUID))
                .toList();
    }

    /**
     * Budgeted defenders only, without the reserve.
     */
    private static List<PathfinderMob> managedDefenders(ServerLevel level, BeaconClaim claim) {
        return managedDefenders(level, claim, false);
    }

    /**
     * Candidates must be controlled by the claim owner and pass the base eligibility checks. With
     * the reserve included, all candidates are returned. Otherwise they are narrowed by
     * TerritorialDefenderPolicy.selectBudget on their UUIDs. Either way they are sorted by UUID,
     * so lists come out in a stable order.
     */
    private static List<PathfinderMob> managedDefenders(
            ServerLevel level, BeaconClaim claim, boolean includeReserve
    ) {
        List<PathfinderMob> candidates = new ArrayList<>();
        for (PathfinderMob defender : defendersInClaim(level, claim)) {
            // install and ensureOrder run here too, so a defender is fully set up even before the
            // next periodic refresh.
            install(defender);
            TerritorialDefenderOrderData order = ensureOrder(defender, claim);
            if (!order.controllerId().equals(claim.ownerId())
                    || !baseEligible(defender, claim)) {
                continue;
            }
            candidates.add(defender);
        }
        if (includeReserve) {
            return candidates.stream()
                    .sorted(Comparator.comparing(Entity::getUUID)).toList();
        }
        Set<UUID> selected = Set.copyOf(TerritorialDefenderPolicy
                .selectBudget(candidates.stream().map(Entity::getUUID).toList()));
        return candidates.stream()
                .filter(candidate -> selected.contains(candidate.getUUID()))
                .sorted(Comparator.comparing(Entity::getUUID))
                .toList();
    }

    private static void toggleGuardPost(ServerPlayer player, PathfinderMob defender) {
        if (!(defender.level() instanceof ServerLevel level)) {
            return;
        }
        BeaconClaim claim = BeaconClaimService.activeClaim(level, defender.blockPosition());
        if (claim == null) {
            player.sendSystemMessage(Component.translatable(
                    "territorial_defender.braritec_rpg.no_claim"
            ));
            return;
        }
        if (!claim.ownerId().equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable(
                    "territorial_defender.braritec_rpg.owner_only"
            ));
            return;
        }
        BeaconClaim eligible = eligibleClaim(defender);
        // Passes the interaction context and whether the defender is eligible for this exact
        // claim, as the policy's guard-post permission check expects.
        if (!TerritorialDefenderPolicy.canManageGuardPost(
                true,
                player.isShiftKeyDown(),
                player.getMainHandItem().isEmpty(),
                eligible != null && eligible.claimId().equals(claim.claimId()),
                true
        )) {
            player.sendSystemMessage(Component.translatable(
                    "territorial_defender.braritec_rpg.not_eligible"
            ));
            return;
        }
        TerritorialGuardPost post = defender.getAttached(TerritorialGuardPostAttachments.POST);
        // A post already set for this claim is cleared; otherwise one is set at the defender's
        // current block. Each reply appends the resulting status.
        if (post != null && post.belongsTo(claim)) {
            clearPostRuntime(defender);
            player.sendSystemMessage(Component.translatable(
                    "territorial_defender.braritec_rpg.post_removed"
            ).append(" ").append(Component.translatable(
                    status(defender, claim).translationKey()
            )));
            return;
        }
        defender.setAttached(
                TerritorialGuardPostAttachments.POST,
                TerritorialGuardPost.capture(claim, defender.blockPosition())
        );
        defender.removeAttached(TerritorialGuardPostAttachments.POST_DISABLED);
        player.sendSystemMessage(Component.translatable(
                "territorial_defender.braritec_rpg.post_set"
        ).append(" ").append(Component.translatable(
                status(defender, claim).translationKey()
        )));
    }

    /**
     * Setting the disabled flag stops ensureGuardPost from recapturing a post on the next refresh.
     * Clearing target, path and movement sample stops any trip back to the old post.
     */
    private static void clearPostRuntime(PathfinderMob defender) {
        defender.removeAttached(TerritorialGuardPostAttachments.POST);
        defender.setAttached(TerritorialGuardPostAttachments.POST_DISABLED, true);
        defender.setTarget(null);
        defender.getNavigation().stop();
        MOVEMENT.remove(defender.getUUID());
    }

    /**
     * Statuses are checked in a fixed order of precedence. A claim-protecting order with no usable
     * post reports WITHOUT_POST before anything else, then a live target gives FIGHTING, then
     * stuck gives STUCK, then the order decides.
     */
    private static TerritorialDefenderStatus status(
            PathfinderMob defender,
            BeaconClaim claim
    ) {
        TerritorialDefenderOrder order = orderFor(defender);
        TerritorialGuardPost post = defender.getAttached(TerritorialGuardPostAttachments.POST);
        if (order.protectsClaim()
                && (defender.getAttachedOrElse(TerritorialGuardPostAttachments.POST_DISABLED, false)
                    || post == null || !post.belongsTo(claim))) {
            return TerritorialDefenderStatus.WITHOUT_POST;
        }
        if (defender.getTarget() != null && defender.getTarget().isAlive()) {
            return TerritorialDefenderStatus.FIGHTING;
        }
        if (stuck(defender)) {
            return TerritorialDefenderStatus.STUCK;
        }
        if (order == TerritorialDefenderOrder.FOLLOW) {
            return TerritorialDefenderStatus.FOLLOWING;
        }
        if (order == TerritorialDefenderOrder.WAIT) {
            return TerritorialDefenderStatus.WAITING;
        }
        if (order == TerritorialDefenderOrder.PATROL_POST
                || order == TerritorialDefenderOrder.WANDER_HOME) {
            return TerritorialDefenderStatus.PATROLLING;
        }
        if (post == null) {
            return TerritorialDefenderStatus.WITHOUT_POST;
        }
        if (order == TerritorialDefenderOrder.RETREAT_HOME) {
            return TerritorialDefenderStatus.RETURNING;
        }
        // 16.0 is a squared distance, so more than 4 blocks from the post centre counts as
        // returning. For example, a defender 3 blocks east and 3 blocks north is at 18, so it is
        // RETURNING.
        return defender.distanceToSqr(Vec3.atCenterOf(post.position())) > 16.0D
                ? TerritorialDefenderStatus.RETURNING : TerritorialDefenderStatus.GUARDING;
    }

    private static boolean validPost(PathfinderMob defender, BeaconClaim claim) {
        TerritorialGuardPost post = defender.getAttached(TerritorialGuardPostAttachments.POST);
        return !defender.getAttachedOrElse(TerritorialGuardPostAttachments.POST_DISABLED, false)
                && post != null && post.belongsTo(claim);
    }

    /**
     * Converts health to tenths: 20.0 becomes 200. Non-finite or non-positive values give 0, and
     * results are capped at 10,000,000.
     */
    private static int healthTenths(float health) {
        if (!Float.isFinite(health) || health <= 0.0F) {
            return 0;
        }
        return Math.min(10_000_000, Math.round(health * 10.0F));
    }

    /**
     * The claim under the defender's block, but only if the defender is eligible for it.
     */
    private static BeaconClaim eligibleClaim(PathfinderMob defender) {
        if (!(defender.level() instanceof ServerLevel level)) {
            return null;
        }
        BeaconClaim claim = BeaconClaimService.activeClaim(level, defender.blockPosition());
        return claim != null && eligibleForClaim(defender, claim) ? claim : null;
    }

    /**
     * Eligibility needs both an order the policy accepts for the claim owner and the base checks.
     */
    private static boolean eligibleForClaim(PathfinderMob defender, BeaconClaim claim) {
        TerritorialDefenderOrderData order = defender.getAttached(
                TerritorialDefenderOrderAttachments.ORDER
        );
        return TerritorialDefenderPolicy.eligibleOrder(order, claim.ownerId())
                && baseEligible(defender, claim);
    }

    /**
     * Pets, bond-selected mobs and bell-guard-assigned mobs are always excluded, as are mobs
     * outside the claim's area in this dimension. Riding or carrying anything also disqualifies.
     */
    private static boolean baseEligible(PathfinderMob defender, BeaconClaim claim) {
        if (PetService.enabled(defender)) {
            return false;
        }
        if (BondService.selected(defender)) {
            return false;
        }
        if (BellGuardHome.assigned(defender)) {
            return false;
        }
        if (!(defender.level() instanceof ServerLevel level)
                || !claim.contains(BeaconClaimService.dimension(level), defender.blockPosition())) {
            return false;
        }
        boolean mounted = defender.isPassenger() || defender.isVehicle();
        if (defender instanceof Wolf wolf) {
            // A wolf needs companion data with an authorized owner; a plain tame wolf with no
            // companion data is excluded.
            CompanionData data = wolf.getAttached(CompanionAttachments.DATA);
            if (data == null) {
                return false;
            }
            boolean ownerAuthorized = claim.isAuthorized(data.ownerId());
            return wolf.isTame() && !wolf.isBaby() && !wolf.isNoAi() && !mounted && ownerAuthorized;
        }
        // A bestiary construct must be created by the claim owner exactly, so a null creator
        // fails. A material golem with no creator passes this check.
        if (defender instanceof dev.braritec.rpg.creature.bestiary.BestiaryConstruct construct
                && !claim.ownerId().equals(construct.creator())) {
            return false;
        }
        if (defender instanceof dev.braritec.rpg.industry.city.MaterialGolem custom
                && custom.creator() != null && !claim.ownerId().equals(custom.creator())) {
            return false;
        }
        if (defender instanceof IronGolem golem) {
            return TerritorialDefenderPolicy.eligibleIronGolem(
                    golem.isPlayerCreated(), golem.isNoAi(), mounted, true
            );
        }
        return false;
    }

    /**
     * Samples once per refresh. Dead or off-server defenders lose their sample. A defender still
     * within its stuck deadline has its navigation stopped and keeps its sample unchanged.
     */
    private static void updateMovementSample(PathfinderMob defender) {
        if (!(defender.level() instanceof ServerLevel level) || !defender.isAlive()) {
            MOVEMENT.remove(defender.getUUID());
            return;
        }
        MovementSample previous = MOVEMENT.get(defender.getUUID());
        if (previous != null && TerritorialRouteRecoveryPolicy.stuckAt(
                level.getGameTime(), previous.stuckUntilGameTime()
        )) {
            defender.getNavigation().stop();
            return;
        }
        // Fighting or finished navigation are not signs of being stuck. An idle defender keeps its
        // sample only if it still has failed routes on record.
        if (defender.getTarget() != null && defender.getTarget().isAlive()) {
            MOVEMENT.remove(defender.getUUID());
            return;
        }
        if (defender.getNavigation().isDone()) {
            if (previous == null || previous.failedRoutes() == 0) {
                MOVEMENT.remove(defender.getUUID());
            }
            return;
        }
        Vec3 current = defender.position();
        // A move under 0.05 blocks (squared distance below 0.0025) adds one stationary sample; any
        // larger move resets the count. For example, a move of 0.04 blocks gives 0.0016, which
        // counts as stationary.
        int stationary = previous != null && previous.position().distanceToSqr(current) < 0.0025D
                ? previous.stationarySamples() + 1 : 0;
        long stuckUntil = TerritorialRouteRecoveryPolicy.stuckUntil(
                level.getGameTime(), stationary,
                previous == null ? 0 : previous.failedRoutes()
        );
        if (TerritorialRouteRecoveryPolicy.stuckAt(level.getGameTime(), stuckUntil)) {
            defender.getNavigation().stop();
        }
        // The failure count is carried forward unchanged, because only reportRouteAttempt changes
        // it.
        MOVEMENT.put(defender.getUUID(), new MovementSample(
                current, stationary,
                previous == null ? 0 : previous.failedRoutes(), stuckUntil
        ));
    }

    /**
     * The bounding box only narrows the search; each mob is then checked exactly against the
     * claim's area. The result is copied into a list.
     */
    private static List<PathfinderMob> defendersInClaim(
            ServerLevel level,
            BeaconClaim claim
    ) {
        return List.copyOf(level.getEntities(
                EntityTypeTest.forClass(PathfinderMob.class),
                claimBounds(
                        claim,
                        level.getMinY(),
                        level.getMaxY()
                ),
                defender -> supported(defender)
                        && claim.contains(BeaconClaimService.dimension(level), defender.blockPosition())
        ));
    }

    /**
     * Covers the claim's horizontal area over the full height range given. The +1 on the positive
     * side includes the far edge block column. For example, a beacon at x=100 with both radii at
     * 16 spans x from 84 to 117. A null claim or an empty height range throws.
     */
    static AABB claimBounds(BeaconClaim claim, int minY, int maxY) {
        if (claim == null
                || maxY <= minY) {
            throw new IllegalArgumentException("Invalid claim search bounds");
        }
        int negative = BeaconProtectionAreaRules.negativeRadius(claim.areaSize());
        int positive = BeaconProtectionAreaRules.positiveRadius(claim.areaSize());
        return new AABB(
                claim.beaconPos().getX() - negative,
                minY,
                claim.beaconPos().getZ() - negative,
                claim.beaconPos().getX() + positive + 1.0D,
                maxY,
                claim.beaconPos().getZ() + positive + 1.0D
        );
    }

    /**
     * Adds the return goal at priority 1 and the target goal at priority 0. Each is added only if
     * no goal of that type is present yet, because this runs on every load and every refresh.
     */
    private static void install(Entity entity) {
        if (!(entity instanceof PathfinderMob defender) || !supported(defender)) {
            return;
        }
        var goalSelector = ((MobGoalSelectorAccessor) defender).braritecRpg$getGoalSelector();
        boolean returnGoalInstalled = false;
        for (WrappedGoal wrapped : goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof TerritorialDefenderReturnGoal) {
                returnGoalInstalled = true;
                break;
            }
        }
        if (!returnGoalInstalled) {
            goalSelector.addGoal(1, new TerritorialDefenderReturnGoal(defender));
        }
        var targetSelector = ((MobGoalSelectorAccessor) defender).braritecRpg$getTargetSelector();
        for (WrappedGoal wrapped : targetSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof TerritorialDefenderTargetGoal) {
                return;
            }
        }
        targetSelector.addGoal(0, new TerritorialDefenderTargetGoal(defender));
    }

    /**
     * Removes the movement sample. The budget entry is removed by building a new immutable map,
     * which keeps the snapshot's read-only rule.
     */
    private static void forget(Entity entity) {
        MOVEMENT.remove(entity.getUUID());
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        Map<UUID, UUID> budget = BUDGETS.get(level);
        if (budget != null && budget.containsKey(entity.getUUID())) {
            Map<UUID, UUID> updated = new LinkedHashMap<>(budget);
            updated.remove(entity.getUUID());
            BUDGETS.put(level, Map.copyOf(updated));
        }
    }

    /**
     * Only wolves and iron golems, including subclasses, are handled, and never while pet mode is
     * enabled.
     */
    private static boolean supported(PathfinderMob defender) {
        return !PetService.enabled(defender)
                && (defender instanceof Wolf || defender instanceof IronGolem);
    }

    /**
     * One movement observation: last position, consecutive near-stationary samples, failed route
     * attempts and the game time until which the defender counts as stuck.
     */
    private record MovementSample(
            Vec3 position,
            int stationarySamples,
            int failedRoutes,
            long stuckUntilGameTime
    ) {
    }
}
