/*
 * Implements a rideable horse-like mount whose kind picks its food and one riding ability: a speed
 * boost and a sprinting cost for the tiger, slowed gliding for the big beak, and wall climbing for
 * the beetle. Each ability spends one point per tick of use from a synced reserve of 0 to 120.
 * Only the tamed owner may spend it, and only where CreatureAccess allows. Spending sets a 60-tick
 * delay, after which tick refills one point every 5 ticks while the mount is on the ground, and
 * feeding also refills it. Refusals reach the rider through issue, which drops repeats of the same
 * code.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.CreatureDiscovery;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class BestiaryMount extends AbstractHorse {

        /**
         * Synced reserve points, starting at 120 and kept within 0..120 by every writer.
         */
        private static final EntityDataAccessor<Integer> RESERVE = SynchedEntityData
                        .defineId(BestiaryMount.class, EntityDataSerializers.INT);
        public final BestiaryKind kind;
        /**
         * Ticks left before reserve recovery may resume; each spend sets it to 60 and tick counts
         * it down.
         */
        private int recoveryDelay;

        /**
         * Numeric id the synched-data registry assigned to RESERVE, the first slot this class adds
         * above those of AbstractHorse.
         */
        public static int bridgeMetadataBoundary() {
                return RESERVE.id();
        }

        public BestiaryMount(EntityType<? extends BestiaryMount> type, Level world, BestiaryKind kind) {
                super(type, world);
                this.kind = kind;
                setCanPickUpLoot(false);
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
                super.defineSynchedData(builder);
                builder.define(RESERVE, 120);
        }

        public int reserve() {
                return entityData.get(RESERVE);
        }

        @Override
        public boolean isFood(net.minecraft.world.item.ItemStack stack) {
                // Tigers eat anything tagged as meat, big beaks eat wheat seeds, and every other
                // kind eats melon slices.
                return kind == BestiaryKind.REGAL_TIGER ? stack.is(net.minecraft.tags.ItemTags.MEAT)
                                : kind == BestiaryKind.BIG_BEAK
                                                ? stack.is(net.minecraft.world.item.Items.WHEAT_SEEDS)
                                                : stack.is(net.minecraft.world.item.Items.MELON_SLICE);
        }

        @Override
        protected boolean handleEating(Player player, net.minecraft.world.item.ItemStack stack) {
                if (!isFood(stack))
                        return false;
                // Food is accepted only when it has an effect: missing health, a reserve below
                // 120, or an untamed mount. An accepted item heals 2, adds 20 reserve capped at
                // 120 (110 becomes 120) and raises temper by 5.
                boolean used = getHealth() < getMaxHealth() || reserve() < 120 || !isTamed();
                if (!used)
                        return false;
                heal(2);
                entityData.set(RESERVE, Math.min(120, reserve() + 20));
                modifyTemper(5);
                return true;
        }

        @Override
        public BestiaryMount getBreedOffspring(ServerLevel level, net.minecraft.world.entity.AgeableMob other) {
                // Always returns null, so these mounts never produce offspring.
                return null;
        }

        @Override
        protected void randomizeAttributes(net.minecraft.util.RandomSource random) {
        }

        /**
         * Spending requires a positive reserve, a tamed mount ridden by its owner and, on the
         * server, CreatureAccess permission at the mount's block; the client skips the access
         * check.
         */
        private boolean maySpendReserve(Player player) {
                return reserve() > 0 && isTamed() && getOwnerReference() != null
                                && getOwnerReference().getUUID().equals(player.getUUID())
                                && (!(level() instanceof ServerLevel server)
                                                || CreatureAccess.allows(server, blockPosition(), player.getUUID()));
        }

        @Override
        protected float getRiddenSpeed(Player player) {
                // Only a tiger whose owner may spend reserve rides 10 percent faster; the boost
                // itself spends nothing.
                return super.getRiddenSpeed(player)
                                * (kind == BestiaryKind.REGAL_TIGER && maySpendReserve(player) ? 1.1F : 1F);
        }

        @Override
        protected void tickRidden(Player player, Vec3 input) {
                super.tickRidden(player, input);
                // When spending is not allowed, forward input above 0.1 tells the rider why:
                // "reserve" when the reserve is empty, otherwise "permission".
                if (!maySpendReserve(player)) {
                        if (input.z > 0.1)
                                issue(player, reserve() <= 0 ? "reserve" : "permission");
                        return;
                }
                boolean spend = false;
                // A tiger spends one point every tick it is pushed forward on the ground.
                if (kind == BestiaryKind.REGAL_TIGER && input.z > 0.1 && onGround())
                        spend = true;
                // A falling big beak out of water has its downward speed capped at 0.16 and its
                // fall distance at 3, spending one point per gliding tick.
                if (kind == BestiaryKind.BIG_BEAK && !onGround() && getDeltaMovement().y < -0.16
                                && !isInWater()) {
                        Vec3 motion = getDeltaMovement();
                        setDeltaMovement(motion.x, -0.16, motion.z);
                        fallDistance = Math.min(fallDistance, 3);
                        spend = true;
                }
                // A beetle pushed forward against a wall climbs only if the block above is loaded,
                // the rider is allowed there, and the hitbox can move 0.1 up; each refusal reports
                // its own code and returns without spending.
                if (kind == BestiaryKind.BRILLIANT_BEETLE && horizontalCollision && input.z > 0.1
                                && !isInWater()) {
                        var up = blockPosition().above();
                        if (!level().hasChunkAt(up)) {
                                issue(player, "unobserved");
                                return;
                        }
                        if (level() instanceof ServerLevel server
                                        && !CreatureAccess.allows(server, up, player.getUUID())) {
                                issue(player, "permission");
                                return;
                        }
                        if (level().noCollision(this, getBoundingBox().move(0, .1, 0))) {
                                lastIssue = "";
                                // An upward speed of 0.085 per tick is applied while the
                                // horizontal motion is kept.
                                setDeltaMovement(getDeltaMovement().x, .085, getDeltaMovement().z);
                                spend = true;
                        } else
                                issue(player, "space");
                }
                if (spend) {
                        lastIssue = "";
                        // Cannot go below 0, since maySpendReserve required a positive reserve
                        // before any spend.
                        entityData.set(RESERVE, reserve() - 1);
                        recoveryDelay = 60;
                }
        }

        /**
         * Last code shown to the rider, so a refusal repeated every tick appears only once; a
         * successful spend clears it.
         */
        private String lastIssue = "";

        private void issue(Player player, String code) {
                if (!code.equals(lastIssue) && player instanceof ServerPlayer server) {
                        // "permission" maps to UNAUTHORIZED, "unobserved" to UNKNOWN, and any
                        // other code to WAITING, sent as a notice under "mount".
                        dev.braritec.rpg.industry.ui.ActionStatus.of(code.equals("permission")
                                        ? dev.braritec.rpg.industry.ui.ActionStatus.Category.UNAUTHORIZED
                                        : code.equals("unobserved")
                                                        ? dev.braritec.rpg.industry.ui.ActionStatus.Category.UNKNOWN
                                                        : dev.braritec.rpg.industry.ui.ActionStatus.Category.WAITING,
                                        code)
                                        .notice(server, "mount");
                        lastIssue = code;
                }
        }

        @Override
        public void tick() {
                super.tick();
                if (!(level() instanceof ServerLevel server))
                        return;
                CreatureDiscovery.tick(this, server);
                // Recovery waits out the delay, then adds one point every 5 ticks on the ground;
                // from empty, the full 120 points take 600 ticks after the 60-tick delay.
                if (recoveryDelay > 0)
                        recoveryDelay--;
                else if (onGround() && tickCount % 5 == 0 && reserve() < 120)
                        entityData.set(RESERVE, reserve() + 1);
        }

        @Override
        public InteractionResult mobInteract(Player player, InteractionHand hand) {
                // Brushing shows the kind's entry. On a mount owned by someone else it only adds a
                // permission notice; the owner, or anyone on an unowned mount, also sees the
                // reserve out of 120 and a working or waiting status.
                if (player.getItemInHand(hand).is(Items.BRUSH)) {
                        if (player instanceof ServerPlayer server) {
                                BestiaryDiscovery.describe(server, kind);
                                if (getOwnerReference() != null
                                                && !getOwnerReference().getUUID().equals(server.getUUID())) {
                                        dev.braritec.rpg.industry.ui.ActionStatus.of(
                                                        dev.braritec.rpg.industry.ui.ActionStatus.Category.UNAUTHORIZED,
                                                        "permission")
                                                        .notice(server, "mount");
                                        return InteractionResult.SUCCESS;
                                }
                                server.sendSystemMessage(dev.braritec.rpg.industry.ui.ActionStatus
                                                .text("mount_reserve", reserve(), 120));
                                server.sendSystemMessage(dev.braritec.rpg.industry.ui.ActionStatus.of(reserve() > 0
                                                ? dev.braritec.rpg.industry.ui.ActionStatus.Category.WORKING
                                                : dev.braritec.rpg.industry.ui.ActionStatus.Category.WAITING,
                                                reserve() > 0 ? "working"
                                                                : "reserve")
                                                .document());
                        }
                        return InteractionResult.SUCCESS;
                }
                return super.mobInteract(player, hand);
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
                super.addAdditionalSaveData(output);
                output.putInt("ForestMountReserve", reserve());
                output.putInt("ForestMountRecovery", recoveryDelay);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
                super.readAdditionalSaveData(input);
                // Missing values default to a full reserve and no delay; stored values are clamped
                // to their valid ranges.
                entityData.set(RESERVE,
                                Math.clamp(input.getIntOr("ForestMountReserve", 120), 0, 120));
                recoveryDelay = Math.clamp(input.getIntOr("ForestMountRecovery", 0), 0, 60);
        }
}
