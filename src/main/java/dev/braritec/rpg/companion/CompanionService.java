/*
 * Hooks companion behaviour into server events. Entity loading and a periodic pass over tame
 * animals give each one companion data, gene effects and the custom goals. Entity interaction
 * handles whistle orders, stick mode cycling and wolf feeding. Every order change writes a new
 * CompanionData into the attachment, then updates the sit state, territorial defender state and
 * the player message. recallLoaded pulls nearby owned companions back to the player in passive
 * mode. All per-animal state lives on the entities; the class itself only keeps a registration
 * flag.
 */
package dev.braritec.rpg.companion;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.mixin.MobGoalSelectorAccessor;
import dev.braritec.rpg.mobai.life.CatBedHome;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.TerritorialDefenderService;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public final class CompanionService {
    /**
     * Makes initialize() register the listeners and the periodic task only once, even if it is
     * called again.
     */
    private static boolean initialized;

    private CompanionService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        ServerEntityEvents.ENTITY_LOAD.register((entity, level) ->
                initialize(entity));
        // Reruns entity setup for every tame animal in all levels. Setup only generates data when
        // it is absent and only adds goals when they are missing, so repeated passes do not
        // duplicate anything.
        RpgServerTickCoordinator.register("companions", 20, server ->
                server.getAllLevels().forEach(level -> level
                        .getEntities(EntityTypeTest.forClass(TamableAnimal.class), TamableAnimal::isTame)
                        .forEach(CompanionService::initialize)));

        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (!(player instanceof ServerPlayer serverPlayer)
                    || !(entity instanceof TamableAnimal animal)) {
                return InteractionResult.PASS;
            }
            // The pet and bond handlers get the first claim on the click. If either one consumes
            // it, companion orders never run for that interaction.
            if (PetService.interact(serverPlayer, entity, hand)) return InteractionResult.SUCCESS;
            if (BondService.interact(serverPlayer, entity, hand)) return InteractionResult.SUCCESS;

            CompanionData data = animal.getAttached(CompanionAttachments.DATA);
            // Only the recorded owner can give orders. Strangers and animals without data return
            // PASS, so normal handling continues.
            if (data == null || !data.ownerId().equals(serverPlayer.getUUID())) {
                return InteractionResult.PASS;
            }

            ItemStack held = serverPlayer.getItemInHand(hand);
            // With the whistle, sneaking sets the home; otherwise the animal moves to the next
            // order.
            if (held.is(CompanionItems.WHISTLE)) {
                if (serverPlayer.isShiftKeyDown()) setHome(serverPlayer, animal, data);
                else cycleOrder(serverPlayer, animal, data);
                return InteractionResult.SUCCESS;
            }
            // Sneaking with a stick first lets wolves try the territorial order cycle. If that
            // declines, the mode advances directly, without the automatic home assignment that
            // cycleOrder performs. Only STAY makes the animal sit.
            if (serverPlayer.isShiftKeyDown() && held.is(Items.STICK)) {
                if (animal instanceof Wolf wolf
                        && TerritorialDefenderService.cycleOwnedOrder(serverPlayer, wolf)) {
                    ProgressiveHelpService.onMilestone(serverPlayer, HelpMilestone.COMPANION_ORDER_COMPLETED);
                    return InteractionResult.SUCCESS;
                }
                CompanionData updated = data.withMode(data.mode().next());
                animal.setAttached(CompanionAttachments.DATA, updated);
                boolean sit = updated.mode() == CompanionMode.STAY;
                animal.setOrderedToSit(sit);
                animal.setInSittingPose(sit);
                serverPlayer.sendSystemMessage(Component.literal(
                        "Modo del compañero: " + updated.mode().getSerializedName()));
                ProgressiveHelpService.onMilestone(serverPlayer, HelpMilestone.COMPANION_ORDER_COMPLETED);
                return InteractionResult.SUCCESS;
            }
            // Feeding rotten flesh to an adult wolf adds one to its breeding reserve and heals 2
            // health. For example, a reserve of 3 becomes 4 after one feeding, and the wolf enters
            // love mode. At 4 or more this branch does nothing and the click falls through to
            // PASS.
            if (animal instanceof Wolf wolf && !wolf.isBaby() && held.is(Items.ROTTEN_FLESH)) {
                if (data.breedingReserve() < 4) {
                    // Creative players feed without using up the item.
                    if (!serverPlayer.isCreative()) held.shrink(1);
                    wolf.heal(2f);
                    CompanionData updated = data.addReserve();
                    wolf.setAttached(CompanionAttachments.DATA, updated);
                    if (updated.breedingReserve() == 4) wolf.setInLove(serverPlayer);
                    serverPlayer.sendSystemMessage(Component.literal(
                            "Reserva reproductiva: " + updated.breedingReserve() + "/4"));
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.PASS;
        });

        BraritecRpgMod.LOGGER.info(
                "Órdenes completas, hogares y silbato de compañeros registrados.");
    }

    /**
     * Setup shared by load events, the periodic pass and recall. Untamed animals are skipped. A
     * tame animal with no data and no owner reference gets nothing at all, not even goals.
     */
    private static void initialize(Entity entity) {
        if (!(entity instanceof TamableAnimal animal) || !animal.isTame()) {
            return;
        }

        CompanionData data = animal.getAttached(CompanionAttachments.DATA);

        if (data == null) {
            EntityReference<LivingEntity> owner = animal.getOwnerReference();

            if (owner == null) {
                return;
            }

            data = CompanionData.generated(owner.getUUID(), animal.getUUID());
            animal.setAttached(CompanionAttachments.DATA, data);
        }

        // Gene effects and goal installation run on every call. installGoals checks for existing
        // goals, so repeated calls do not stack them.
        CompanionGeneEffects.apply(animal, data);
        installGoals(animal);
        TerritorialDefenderService.synchronizeOwnedOrder(animal);
    }

    /**
     * A cat's home is a chosen bed, limited to positions where the player's beacon claim allows
     * control, and the cat switches to WANDER. If no bed is found, the player is told and nothing
     * changes. Any other animal takes its current block position in the current dimension as its
     * home.
     */
    private static void setHome(ServerPlayer player, TamableAnimal animal, CompanionData data) {
        if (animal instanceof Cat cat) {
            BlockPos bed = CatBedHome.choose(player, cat,
                    pos -> BeaconClaimService.allowsControl(player, pos));
            if (bed == null) {
                CatBedHome.missing(player);
                return;
            }
            animal.setAttached(CompanionAttachments.DATA,
                    data.withHome(player.level().dimension().identifier().toString(), bed)
                            .withMode(CompanionMode.WANDER));
            CatBedHome.bind(cat, bed);
            player.sendSystemMessage(Component.translatable(
                    "companion.braritec_rpg.bed_set", animal.getDisplayName()));
            ProgressiveHelpService.onMilestone(player, HelpMilestone.COMPANION_ORDER_COMPLETED);
            return;
        }
        CompanionData updated = data.withHome(
                player.level().dimension().identifier().toString(), animal.blockPosition());
        animal.setAttached(CompanionAttachments.DATA, updated);
        TerritorialDefenderService.synchronizeCompanionHome(player, animal);
        player.sendSystemMessage(Component.translatable(
                "companion.braritec_rpg.home_set", animal.getDisplayName(),
                animal.blockPosition().getX(), animal.blockPosition().getY(), animal.blockPosition().getZ()));
        ProgressiveHelpService.onMilestone(player, HelpMilestone.COMPANION_ORDER_COMPLETED);
    }

    private static void cycleOrder(ServerPlayer player, TamableAnimal animal, CompanionData data) {
        CompanionMode next = data.mode().next();
        CompanionData updated = data;
        // Switching into a mode that needs a home (DEFENDER, PATROL, RETREAT or WANDER) when none
        // is stored first records the animal's current position. This ensures those modes always
        // have an anchor. An existing home is kept unchanged.
        if (!updated.hasHome() && CompanionOrderRules.requiresHome(next)) {
            updated = updated.withHome(
                    player.level().dimension().identifier().toString(), animal.blockPosition());
        }
        updated = updated.withMode(next);
        animal.setAttached(CompanionAttachments.DATA, updated);
        boolean sit = next == CompanionMode.STAY;
        animal.setOrderedToSit(sit);
        animal.setInSittingPose(sit);
        // Clearing the target and stopping navigation drop whatever the previous order had the
        // animal doing, before the new mode's goals take over.
        animal.setTarget(null);
        animal.getNavigation().stop();
        TerritorialDefenderService.synchronizeCompanionMode(player, animal, next);
        player.sendSystemMessage(Component.translatable(
                "companion.braritec_rpg.order_changed", animal.getDisplayName(),
                Component.translatable("companion.braritec_rpg.order." + next.getSerializedName())));
        ProgressiveHelpService.onMilestone(player, HelpMilestone.COMPANION_ORDER_COMPLETED);
    }

    public static void recallLoaded(ServerPlayer player) {
        // Inflating the box by 64 gives a cube, and the squared-distance filter trims it to a
        // 64-block sphere. Sorting by distance and then by UUID makes ties resolve in a fixed
        // order, and only the 32 nearest are kept.
        AABB area = player.getBoundingBox().inflate(CompanionOrderRules.RECALL_RANGE);
        List<TamableAnimal> loaded = player.level()
                .getEntities(EntityTypeTest.forClass(TamableAnimal.class), area,
                        animal -> animal.isTame() && animal.isAlive() && animal.isOwnedBy(player)
                                && animal.distanceToSqr(player)
                                <= CompanionOrderRules.RECALL_RANGE * CompanionOrderRules.RECALL_RANGE)
                .stream().sorted(Comparator
                        .comparingDouble((TamableAnimal animal) -> animal.distanceToSqr(player))
                        .thenComparing(TamableAnimal::getUUID))
                .limit(CompanionOrderRules.MAX_RECALL).toList();
        int recalled = 0;
        for (TamableAnimal animal : loaded) {
            // Bond-selected animals and enabled pets are skipped here, but they still use up
            // places in the 32 cap because the limit is applied before this loop.
            if (BondService.selected(animal)) continue;
            if (PetService.enabled(animal)) continue;
            // This makes sure data exists. Animals that still have none, because they lack an
            // owner reference, are skipped.
            initialize(animal);
            CompanionData data = animal.getAttached(CompanionAttachments.DATA);
            if (data == null) continue;
            animal.setAttached(CompanionAttachments.DATA,
                    data.withMode(CompanionMode.PASSIVE));
            animal.setOrderedToSit(false);
            animal.setInSittingPose(false);
            animal.setTarget(null);
            animal.getNavigation().stop();
            TerritorialDefenderService.synchronizeCompanionMode(
                    player, animal, CompanionMode.PASSIVE);
            // PASSIVE mode makes the retreat target goal keep the target empty while the animal
            // walks toward the player at speed factor 1.2.
            animal.getNavigation().moveTo(player, 1.2D);
            recalled++;
        }
        player.sendSystemMessage(Component.translatable(
                "companion.braritec_rpg.recalled",
                recalled, CompanionOrderRules.MAX_RECALL));
        // The order-completed milestone fires only if at least one animal actually answered the
        // recall.
        if (recalled > 0) {
            ProgressiveHelpService.onMilestone(player, HelpMilestone.COMPANION_ORDER_COMPLETED);
        }
    }

    /**
     * Each custom goal is added only when no instance is already present, so repeated setup never
     * creates duplicates. The order goal goes on the movement selector at priority 1. The retreat
     * target goal goes at -1, so it outranks other target goals because lower numbers win. Wolves
     * also get the home defense target goal at priority 1.
     */
    private static void installGoals(TamableAnimal animal) {
        GoalSelector goals = ((MobGoalSelectorAccessor) animal).braritecRpg$getGoalSelector();
        boolean movement = goals.getAvailableGoals().stream()
                .map(WrappedGoal::getGoal)
                .anyMatch(CompanionOrderGoal.class::isInstance);
        if (!movement) {
            goals.addGoal(1, new CompanionOrderGoal(animal));
        }
        GoalSelector targets = ((MobGoalSelectorAccessor) animal).braritecRpg$getTargetSelector();
        boolean retreat = targets.getAvailableGoals().stream().map(WrappedGoal::getGoal)
                .anyMatch(CompanionRetreatTargetGoal.class::isInstance);
        if (!retreat) {
            targets.addGoal(-1, new CompanionRetreatTargetGoal(animal));
        }
        if (animal instanceof Wolf wolf) {
            boolean defense = targets.getAvailableGoals().stream()
                    .map(WrappedGoal::getGoal)
                    .anyMatch(CompanionHomeDefenseTargetGoal.class::isInstance);
            if (!defense) {
                targets.addGoal(1, new CompanionHomeDefenseTargetGoal(wolf));
            }
        }
    }
}
