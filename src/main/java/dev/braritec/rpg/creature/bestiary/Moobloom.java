/*
 * A cow variant that carries a synced flower state, can be sheared for dandelions, regrows its
 * flowers only while standing near flower blocks, and gives nectar to bees that stay beside it.
 * Server ticks run the regrowth and bee-visit logic once every 20 ticks, while the pollen cooldown
 * counts down every tick. The gardener UUID is set once, by feeding wheat, and is passed to
 * CreatureAccess.allows wherever pollination is checked. MoobloomVisitGoal uses
 * pollinationAvailable to steer bees here. Flowers, regrowth, cooldown and gardener are saved, and
 * are clamped when reloaded.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.CreatureDiscovery;
import dev.braritec.rpg.creature.mixin.BestiaryBeeAccessor;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class Moobloom extends Cow {
    /**
     * Synced to clients so the flowered state is shared with them, and it defaults to true for new
     * entities.
     */
    private static final EntityDataAccessor<Boolean> FLOWERS = SynchedEntityData.defineId(
            Moobloom.class,
            EntityDataSerializers.BOOLEAN
    );

    /**
     * Ticks of garden time left before the flowers return. Shearing sets it to 6000 and each
     * once-per-second check removes 20, so regrowth takes 300 checks spent near flowers.
     */
    private int regrowth;
    /**
     * Ticks before another bee can be fed. It is set to 400 after a visit and lowered by one every
     * server tick.
     */
    private int pollenCooldown;
    /**
     * visiting holds the bee currently being counted and visitTicks holds its accumulated time.
     * Both reset whenever the nearest bee changes or a check fails.
     */
    private int visitTicks;
    private UUID visiting;

    private UUID gardener;

    /**
     * Returns the synced-data index assigned to FLOWERS.
     */
    public static int bridgeMetadataBoundary() {
        return FLOWERS.id();
    }

    public Moobloom(EntityType<? extends Moobloom> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FLOWERS, true);
    }

    public boolean flowers() {
        return entityData.get(FLOWERS);
    }

    /**
     * All five conditions must hold. The cheap flags are checked before the 75-block garden scan
     * and the access check.
     */
    public boolean pollinationAvailable(ServerLevel level) {
        return flowers()
                && pollenCooldown == 0
                && isAlive()
                && garden(level)
                && CreatureAccess.allows(level, blockPosition(), gardener);
    }

    @Override
    public Moobloom getBreedOffspring(ServerLevel level, AgeableMob mate) {
        // Returns null for any mate that is not a Moobloom, so it never breeds with ordinary cows.
        return mate instanceof Moobloom
                ? (Moobloom) BestiaryTypes.type(BestiaryKind.MOOBLOOM).create(level, EntitySpawnReason.BREEDING)
                : null;
    }

    @Override
    public boolean canMate(Animal other) {
        return other instanceof Moobloom && super.canMate(other);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        CreatureDiscovery.tick(this, level);
        // The cooldown runs every tick, before the once-per-second early return below.
        if (pollenCooldown > 0) pollenCooldown--;
        if (tickCount % 20 != 0) return;

        var garden = garden(level);
        // Regrowth advances only while flowers are nearby. Starting from 6000, it takes 300
        // qualifying checks, about 6000 ticks, before FLOWERS turns true.
        if (!flowers() && garden) {
            regrowth = Math.max(0, regrowth - 20);
            if (regrowth == 0) entityData.set(FLOWERS, true);
        }
        // Any blocking condition drops the current visit, so progress never carries over a gap.
        if (!flowers() || !garden || pollenCooldown > 0 || !CreatureAccess.allows(level, blockPosition(), gardener)) {
            visiting = null;
            visitTicks = 0;
            return;
        }

        // Picks the nearest living, nectarless, non-angry bee in sight within two blocks of the
        // bounding box.
        var bee = level.getEntitiesOfClass(
                        Bee.class,
                        getBoundingBox().inflate(2.0),
                        candidate -> candidate.isAlive()
                                && !candidate.hasNectar()
                                && !candidate.isAngry()
                                && hasLineOfSight(candidate)
                ).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
        if (bee == null) {
            visiting = null;
            visitTicks = 0;
            return;
        }
        // A different nearest bee restarts the count, so one bee must stay for the whole visit.
        if (!bee.getUUID().equals(visiting)) {
            visiting = bee.getUUID();
            visitTicks = 0;
        }
        level.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.5, getZ(), 2, 0.4, 0.2, 0.4, 0.0);
        visitTicks += 20;
        // visitTicks grows by 20 per check, so the same bee must be nearest on five consecutive
        // checks, about 100 ticks, before the accessor's forest$nectar is called with true. The
        // bee then saves this block as its flower position, and the moobloom waits 400 ticks
        // before the next visit.
        if (visitTicks >= 100) {
            ((BestiaryBeeAccessor) bee).forest$nectar(true);
            bee.resetTicksWithoutNectarSinceExitingHive();
            bee.setSavedFlowerPos(blockPosition());
            pollenCooldown = 400;
            visiting = null;
            visitTicks = 0;
        }
    }

    private boolean garden(ServerLevel level) {
        for (var position : BlockPos.betweenClosed(blockPosition().offset(-2, -1, -2),
                blockPosition().offset(2, 1, 2))) {
            // hasChunkAt skips positions in unloaded chunks instead of reading them. The box spans
            // 5 by 3 by 5 blocks around the moobloom.
            if (level.hasChunkAt(position) && level.getBlockState(position).is(BlockTags.FLOWERS)) return true;
        }
        return false;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // Brushing returns SUCCESS on both sides, but only a server player gets the description.
        if (stack.is(Items.BRUSH)) {
            if (player instanceof ServerPlayer serverPlayer) {
                BestiaryDiscovery.describe(serverPlayer, BestiaryKind.MOOBLOOM);
            }
            return InteractionResult.SUCCESS;
        }
        if (stack.is(Items.SHEARS) && flowers() && !isBaby()) {
            // On the client this reports SUCCESS. On the server, a denied shear returns FAIL and
            // changes nothing.
            if (!(level() instanceof ServerLevel level) || !CreatureAccess.allows(level, blockPosition(), player.getUUID())) {
                return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
            }
            entityData.set(FLOWERS, false);
            // Starts the regrowth countdown, drops two dandelions and wears the shears in the slot
            // matching the hand used.
            regrowth = 6_000;
            spawnAtLocation(level, new ItemStack(Items.DANDELION, 2));
            stack.hurtAndBreak(
                    1,
                    player,
                    hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND
            );
            return InteractionResult.SUCCESS;
        }
        // The first allowed player to use wheat becomes the gardener for good. Falling through to
        // super keeps the normal cow handling of wheat.
        if (stack.is(Items.WHEAT)
                && gardener == null
                && level() instanceof ServerLevel level
                && CreatureAccess.allows(level, blockPosition(), player.getUUID())) {
            gardener = player.getUUID();
        }
        return super.mobInteract(player, hand);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.storeNullable("ForestGardener", net.minecraft.core.UUIDUtil.CODEC, gardener);
        output.putBoolean("ForestFlowers", flowers());
        output.putInt("ForestFlowerRegrowth", regrowth);
        output.putInt("ForestPollenCooldown", pollenCooldown);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        gardener = input.read("ForestGardener", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        entityData.set(FLOWERS, input.getBooleanOr("ForestFlowers", true));
        // Missing regrowth defaults to the full 6000, and stored values are clamped so a save
        // cannot hold a longer regrowth or cooldown than the code itself sets.
        regrowth = Math.clamp(input.getIntOr("ForestFlowerRegrowth", 6_000), 0, 6_000);
        pollenCooldown = Math.clamp(input.getIntOr("ForestPollenCooldown", 0), 0, 400);
    }
}
