/*
 * Runs a forest mob whose goals, drops, sounds and interactions all branch on the CreatureKind
 * passed at construction. Each server tick goes through discovery, troll petrification, werewolf
 * transformation, habitat ambience, sensors and production in a fixed order, and stops early for
 * dead, client-side or petrified creatures. Other creature classes reach in through the
 * package-private fields (cargo, processTicks, workSite, feeder, home), which are saved under
 * forest_-prefixed keys. Pose, night form and the carried stack are also mirrored in synched
 * entity data, so clients can read them.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.animal.golem.CopperGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A forest creature whose behaviour is chosen by its {@link CreatureKind}. */
public class ForestCreature extends PathfinderMob {
    /**
     * Holds one of the byte pose constants below; set through pose(byte) and restored from
     * petrified/webReady when a save is loaded.
     */
    private static final EntityDataAccessor<Byte> POSE =
            SynchedEntityData.defineId(ForestCreature.class, EntityDataSerializers.BYTE);
    /**
     * Client-visible copy of nightForm; tickTransformation and readAdditionalSaveData keep the two
     * in step.
     */
    private static final EntityDataAccessor<Boolean> NIGHT_FORM =
            SynchedEntityData.defineId(ForestCreature.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<net.minecraft.world.item.ItemStack> CARRIED =
            SynchedEntityData.defineId(ForestCreature.class, EntityDataSerializers.ITEM_STACK);
    BlockPos workSite;
    int workMode;
    public net.minecraft.world.item.ItemStack carried() { return getEntityData().get(CARRIED); }
    /**
     * Writes only when the stack differs by ItemStack.matches, so an unchanged stack causes no
     * data update, and it stores a copy so later changes to s do not reach the synced value.
     */
    public void carried(net.minecraft.world.item.ItemStack s) { if (!net.minecraft.world.item.ItemStack.matches(carried(), s)) getEntityData().set(CARRIED, s.copy()); }
    /**
     * Items the creature holds; releaseDungeonCargo and death drop them, a non-empty list keeps
     * the entity persistent, and feeding a weaver adds one item here.
     */
    final List<net.minecraft.world.item.ItemStack> cargo = new ArrayList<>();
    int processTicks;
    /**
     * Starts at 24_000, the same default readAdditionalSaveData uses when the key is absent.
     */
    int moltTicks = 24_000;
    int transformationTicks;
    boolean webReady;
    boolean petrified;
    boolean rewardIssued;
    boolean nightForm;
    boolean encounterClaimed;
    String encounterKey = "";
    UUID feeder;
    public UUID guide;
    public long guidedUntil;
    BlockPos home;

    public final CreatureKind kind;
    private CreatureCombatGoal combat;
    public static final byte IDLE = 0, WARNING = 1, RECOVERING = 2, PETRIFIED = 3, NIGHT = 4,
            WORKING = 5, READY = 6, LUNGE = 7;

    /**
     * Returns null for every non-neutral kind; neutral kinds prefer the player who last fed them
     * and fall back to WeaverSensors.recordedOwner.
     */
    public java.util.UUID caretaker() {
        return kind.neutral
                ? (feeder != null ? feeder : WeaverSensors.recordedOwner(this)) : null;
    }

    public ForestCreature(final EntityType<? extends ForestCreature> type, final Level level,
            final CreatureKind species) {
        super((EntityType<? extends PathfinderMob>) type, level);
        this.kind = species;
        // Neutral kinds give no experience on death; all others give 5.
        this.xpReward = species.neutral ? 0 : 5;
        this.setCanPickUpLoot(false);
        // Parrotfish get water-bound navigation and smooth swimming instead of FloatGoal; every
        // other kind floats at goal priority 0.
        if (species != CreatureKind.PARROTFISH) {
            this.goalSelector.addGoal(0, new FloatGoal(this));
        } else {
            this.navigation = new WaterBoundPathNavigation(this, level);
            this.moveControl = new SmoothSwimmingMoveControl(this, 85, 10, 0.15F, 0.1F, false);
        }
        this.goalSelector.addGoal(1, new CreatureForageGoal(this));
        // The relations goal shares priority 0 with FloatGoal and is only given to beetles, crabs
        // and parrotfish.
        if (species == CreatureKind.COMPOST_BEETLE || species == CreatureKind.CRAB
                || species == CreatureKind.PARROTFISH) {
            this.goalSelector.addGoal(0, new CreatureRelationsGoal(this));
        }
        // Kept in a field so hurtServer can interrupt it when the creature takes damage.
        this.combat = new CreatureCombatGoal(this);
        this.goalSelector.addGoal(2, this.combat);
        this.goalSelector.addGoal(6, new CreatureHabitatGoal(this));
        this.goalSelector.addGoal(8, new CreatureWanderGoal(this));
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 6.0F));
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Checks every 10 ticks for a visible player; the predicate makes hostile kinds always
        // eligible, while neutral kinds target players only when the kind is WEREWOLF and its
        // nightForm field is true.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(
                this, Player.class, 10, true, false, ($, server) -> !this.kind.neutral
                || (this.kind == CreatureKind.WEREWOLF && this.nightForm)));
    }

    @Override protected void registerGoals() { /* goals are added in the constructor, once the kind is known */ }
    @Override protected void defineSynchedData(final SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(POSE, IDLE);
        builder.define(NIGHT_FORM, false);
        builder.define(CARRIED, net.minecraft.world.item.ItemStack.EMPTY);
    }
    public byte pose() { return this.entityData.get(POSE); }
    /**
     * defineId numbers entries in declaration order within the class, so POSE holds the lowest of
     * this class's three ids, ahead of NIGHT_FORM and CARRIED.
     */
    public static int bridgeMetadataBoundary() { return POSE.id(); }
    public static int bridgeCarriedDataId() { return CARRIED.id(); }
    public void pose(final byte value) { this.entityData.set(POSE, value); }
    public boolean isPetrified() { return this.petrified; }
    public boolean isNightForm() { return this.entityData.get(NIGHT_FORM); }
    public boolean hasWeb() { return this.webReady; }
    /**
     * Returns false at the first stack that spawnAtLocation cannot place, and clears CARRIED only
     * when every stack was placed; e.g. cargo [A, B] with A placed and B failing leaves [B] and
     * returns false. Empty stacks are removed without a drop.
     */
    public boolean releaseDungeonCargo(final net.minecraft.server.level.ServerLevel level) {
        // Stacks already dropped are removed, so a failed drop keeps only what is still held.
        final Iterator<net.minecraft.world.item.ItemStack> it = this.cargo.iterator();
        while (it.hasNext()) {
            final var stack = it.next();
            if (!stack.isEmpty() && this.spawnAtLocation(level, stack.copy()) == null) {
                return false;
            }
            it.remove();
        }
        this.carried(net.minecraft.world.item.ItemStack.EMPTY);
        return true;
    }
    /**
     * Counts items, not stacks: stacks of 3 and 1 give 4.
     */
    public int cargoCount() { return this.cargo.stream().mapToInt(stack -> stack.getCount()).sum(); }
    /**
     * Cargo, a ready web, petrification or the MIMIC kind each keep the entity from being treated
     * as despawnable.
     */
    @Override public boolean requiresCustomPersistence() {
        return super.requiresCustomPersistence() || !this.cargo.isEmpty() || this.webReady
                || this.petrified || this.kind == CreatureKind.MIMIC;
    }
    @Override public boolean removeWhenFarAway(final double distance) {
        // The distance is ignored: only non-neutral kinds with no persistence reason may despawn
        // when far away.
        return !this.requiresCustomPersistence() && !this.kind.neutral;
    }
    /** A petrified troll never despawns. */
    @Override public void checkDespawn() { if (!this.petrified) super.checkDespawn(); }
    @Override public boolean canBreatheUnderwater() { return this.kind == CreatureKind.PARROTFISH || super.canBreatheUnderwater(); }

    @Override
    public void tick() {
        super.tick();
        // All behaviour below is server-side and skipped for dead creatures.
        if (!(this.level() instanceof net.minecraft.server.level.ServerLevel server) || !this.isAlive()) return;
        CreatureDiscovery.tick(this, server);
        if (this.kind == CreatureKind.PARROTFISH && this.isInWater()) this.setAirSupply(this.getMaxAirSupply());
        // Falls back to the current position when no home was set at spawn or loaded from a save.
        if (this.home == null) this.home = this.blockPosition();
        // A troll turns to stone in daylight under open sky unless it is in water or rain; the
        // state is saved, and in this class only a loaded save assigns petrified again.
        if (this.kind == CreatureKind.TROLL && !this.petrified && server.isBrightOutside()
                && server.canSeeSky(this.blockPosition()) && !this.isInWaterOrRain()) {
            this.petrified = true;
            this.pose(PETRIFIED);
            this.getNavigation().stop();
            this.setTarget(null);
            this.setPersistenceRequired();
            server.sendParticles(ParticleTypes.POOF, this.getX(), this.getY() + 1, this.getZ(),
                    12, 0.5, 0.7, 0.5, 0.02);
            this.playSound(SoundEvents.STONE_BREAK, 1.0F, 0.5F);
        }
        // Reapplied every tick so nothing else can move or retarget a petrified creature;
        // horizontal motion is zeroed but vertical motion is kept, so it can still fall. The early
        // return skips every later system.
        if (this.petrified) {
            this.pose(PETRIFIED);
            this.getNavigation().stop();
            this.setTarget(null);
            this.setDeltaMovement(0.0, this.getDeltaMovement().y, 0.0);
            return;
        }
        if (this.kind == CreatureKind.WEREWOLF) this.tickTransformation(server);
        CreatureHabitat.ambient(this, server);
        WeaverSensors.tick(this, server);
        CreatureProduction.tick(this, server);
        // Once every 20 ticks a mimic looks for a copper golem within 8 blocks of its bounding box
        // and, if it finds one, only plays a sound and shows particles.
        if (this.kind == CreatureKind.MIMIC && this.tickCount % 20 == 0) {
            boolean golem = !server.getEntitiesOfClass(CopperGolem.class,
                    this.getBoundingBox().inflate(8)).isEmpty();
            if (golem) {
                this.playSound(SoundEvents.CHEST_OPEN, 0.5F, 0.6F);
                server.sendParticles(ParticleTypes.WAX_ON, this.getX(), this.getY() + 0.7, this.getZ(),
                        3, 0.3, 0.2, 0.3, 0);
            }
        }
    }

    private void tickTransformation(final net.minecraft.server.level.ServerLevel server) {
        // floorMod keeps the time of day in 0..23_999 even for a negative clock value; night is
        // 13_000 up to but not including 23_000.
        long time = Math.floorMod(server.getDefaultClockTime(), 24_000L);
        boolean night = time >= 13_000L && time < 23_000L;
        // Any tick where the form already matches the time resets the countdown, so an interrupted
        // change starts again from zero.
        if (night == this.nightForm) { this.transformationTicks = 0; return; }
        if (this.transformationTicks == 0) {
            this.playSound(CreatureSounds.sound(this.kind, CreatureSounds.Cue.WARNING), 0.8F, 1.0F);
        }
        this.pose(WARNING);
        this.getNavigation().stop();
        // The change needs 40 consecutive mismatched ticks: the warning sound plays on the first,
        // and the form flips on the 40th, e.g. a day-form werewolf at time 13_000 switches after
        // 40 ticks of night.
        if (++this.transformationTicks < 40) return;
        this.nightForm = night;
        this.entityData.set(NIGHT_FORM, night);
        this.transformationTicks = 0;
        this.pose(night ? NIGHT : IDLE);
        // Leaving night form drops the current target, since the targeting predicate no longer
        // selects players.
        if (!night) this.setTarget(null);
    }

    @Override public SpawnGroupData finalizeSpawn(final net.minecraft.world.level.ServerLevelAccessor level,
            final net.minecraft.world.DifficultyInstance difficulty, final net.minecraft.world.entity.EntitySpawnReason reason,
            final SpawnGroupData group) {
        final var result = super.finalizeSpawn(level, difficulty, reason, group);
        // Home is the spawn position, overriding the tick fallback.
        this.home = this.blockPosition();
        // A mimic spawned for an eligible reason claims its structure's encounter key in the
        // ledger; if the claim fails the mimic is discarded, so each key yields at most one
        // claimed mimic.
        if (this.kind == CreatureKind.MIMIC && level instanceof net.minecraft.server.level.ServerLevel server
                && CreatureRules.eligibleVariantOrigin(reason.name())) {
            this.encounterKey = CreatureSpawns.structureKey(server, this.home, false);
            this.encounterClaimed = CreatureLedger.get(server).claimEncounter(this.encounterKey);
            if (!this.encounterClaimed) this.discard();
        }
        return result;
    }

    @Override protected net.minecraft.world.InteractionResult mobInteract(final Player player,
            final net.minecraft.world.InteractionHand hand) {
        // Checks run in order and the first match returns: petrified, weaver permission,
        // parrotfish seagrass, brush, weaver shears, weaver meat, then the default behaviour.
        if (this.petrified) return InteractionResult.PASS;
        if (this.kind == CreatureKind.WEAVER && player instanceof ServerPlayer p && !WeaverSensors.permission(p, this)) return InteractionResult.FAIL;
        if (this.kind == CreatureKind.PARROTFISH && hand == InteractionHand.MAIN_HAND
                && player.getMainHandItem().is(Items.SEAGRASS)) {
            if (this.level() instanceof net.minecraft.server.level.ServerLevel l && CreatureAccess.allows(l, this.blockPosition(), player.getUUID())
                    && (this.feeder == null || this.feeder.equals(player.getUUID()))) {
                player.getMainHandItem().consume(1, player);
                this.guide = player.getUUID();
                this.guidedUntil = l.getGameTime() + 200L;
                return InteractionResult.SUCCESS;
            }
            // The client always answers SUCCESS because it cannot check access; the server returns
            // FAIL for refused players.
            return this.level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        if (hand == InteractionHand.MAIN_HAND && player.getMainHandItem().is(Items.BRUSH)
                && (this.kind == CreatureKind.BEAVER || this.kind == CreatureKind.WEAVER)) {
            if (player instanceof ServerPlayer p) CreatureHabitat.configure(p, this);
            return InteractionResult.SUCCESS;
        }
        final var held = player.getItemInHand(hand);
        // Unlike the seagrass and brush branches, shears and meat work from either hand.
        if (this.kind == CreatureKind.WEAVER && this.webReady && held.is(Items.SHEARS)) {
            if (this.level() instanceof net.minecraft.server.level.ServerLevel server && CreatureAccess.allows(server,
                    this.blockPosition(), player.getUUID())) {
                // If the cobweb cannot be emitted the web stays ready and the shears take no
                // damage.
                if (!CreatureProduction.emit(this, server, new ItemStack(Items.COBWEB))) return InteractionResult.FAIL;
                this.webReady = false;
                this.pose(IDLE);
                held.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
                this.playSound(SoundEvents.SHEEP_SHEAR, 1.0F, 1.0F);
            }
            return InteractionResult.SUCCESS;
        }
        // Feeding needs no ready web and empty cargo, so a weaver processes one item at a time.
        if (this.kind == CreatureKind.WEAVER && !this.webReady && this.cargo.isEmpty() && held.is(ItemTags.MEAT)) {
            if (this.level() instanceof net.minecraft.server.level.ServerLevel server && CreatureAccess.allows(server,
                    this.blockPosition(), player.getUUID())) {
                if (!CreatureHabitat.webSupports(this)) {
                    if (player instanceof ServerPlayer p) ActionStatus.of(ActionStatus.Category.INTERVENTION, "shelter").notice(p, "animal");
                    return InteractionResult.FAIL;
                }
                // The fed item goes into cargo, the feeder becomes the caretaker, and 1_200 ticks
                // of processing start.
                this.cargo.add(held.copyWithCount(1));
                held.consume(1, player);
                this.feeder = player.getUUID();
                this.processTicks = 1_200;
                this.pose(WORKING);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override public boolean hurtServer(final net.minecraft.server.level.ServerLevel level,
            final net.minecraft.world.damagesource.DamageSource source, final float damage) {
        final boolean hit = super.hurtServer(level, source, damage);
        // Combat is only interrupted when the damage was applied; absorbed or cancelled hits leave
        // the goal running.
        if (hit && this.combat != null) {
            this.combat.interrupt();
        }
        return hit;
    }

    @Override protected void dropCustomDeathLoot(final net.minecraft.server.level.ServerLevel server,
            final net.minecraft.world.damagesource.DamageSource source, final boolean playerHit) {
        // rewardIssued is saved, so the guard holds across reloads.
        if (this.rewardIssued) return; // Death rewards are issued only once.
        WeaverSensors.stop(this, server);
        this.rewardIssued = true;
        for (var stack : this.cargo) this.spawnAtLocation(server, stack.copy());
        this.cargo.clear();
        // A ready web is dropped as a cobweb and cleared, along with all cargo.
        if (this.webReady) { this.webReady = false; this.spawnAtLocation(server, new ItemStack(Items.COBWEB)); }
        if (this.kind == CreatureKind.TROLL && this.petrified && !CreativeMobContexts.test(this)) {
            // The killer's main-hand item decides the result: silk touch drops one statue item,
            // otherwise 3 cobblestone.
            boolean silk = source.getEntity() instanceof LivingEntity killer
                    && CreatureProduction.silkTouch(server, killer.getMainHandItem());
            this.spawnAtLocation(server, new ItemStack(silk ? CreatureTypes.statue().asItem() : Items.COBBLESTONE,
                    silk ? 1 : 3));
        }
        // Mimic and petrified-troll extras are skipped whenever CreativeMobContexts.test returns
        // true.
        if (this.kind == CreatureKind.MIMIC && !CreativeMobContexts.test(this)) {
            this.spawnAtLocation(server, new ItemStack(Items.IRON_INGOT, 2));
            this.spawnAtLocation(server, new ItemStack(Items.EMERALD, 1));
        }
        super.dropCustomDeathLoot(server, source, playerHit);
    }

    @Override protected void addAdditionalSaveData(final ValueOutput output) {
        super.addAdditionalSaveData(output);
        // storeNullable fields are left out of the save when null, and the matching read calls
        // return them as null.
        output.storeNullable("forest_guide", net.minecraft.core.UUIDUtil.CODEC, this.guide);
        output.putLong("forest_guided_until", this.guidedUntil);
        output.storeNullable("forest_work_site", BlockPos.CODEC, this.workSite);
        output.putInt("forest_work_mode", this.workMode);
        output.store("forest_cargo", net.minecraft.world.item.ItemStack.CODEC.listOf(), this.cargo);
        output.putInt("forest_process", this.processTicks);
        output.putInt("forest_molt", this.moltTicks);
        output.putBoolean("forest_web", this.webReady);
        output.putBoolean("forest_stone", this.petrified);
        output.putBoolean("forest_reward_issued", this.rewardIssued);
        output.putBoolean("forest_night", this.nightForm);
        output.putBoolean("forest_encounter_claimed", this.encounterClaimed);
        output.putString("forest_encounter", this.encounterKey);
        output.storeNullable("forest_feeder", net.minecraft.core.UUIDUtil.CODEC, this.feeder);
        output.storeNullable("forest_home", BlockPos.CODEC, this.home);
    }

    @Override protected void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        this.guide = input.read("forest_guide", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        this.guidedUntil = input.getLongOr("forest_guided_until", 0L);
        this.workSite = input.read("forest_work_site", BlockPos.CODEC).orElse(null);
        // Values outside 0..2 are clamped, e.g. a stored 7 loads as 2.
        this.workMode = Math.clamp(input.getIntOr("forest_work_mode", 0), 0, 2);
        this.cargo.clear();
        this.cargo.addAll(input.read("forest_cargo",
                net.minecraft.world.item.ItemStack.CODEC.listOf()).orElse(List.of()));
        // Both timers go through CreatureRules.restoredDelay with their default as the second
        // argument before use.
        this.processTicks = CreatureRules.restoredDelay(input.getIntOr("forest_process", 0), 6_000);
        this.moltTicks = CreatureRules.restoredDelay(input.getIntOr("forest_molt", 24_000), 24_000);
        this.webReady = input.getBooleanOr("forest_web", false);
        this.petrified = input.getBooleanOr("forest_stone", false);
        this.rewardIssued = input.getBooleanOr("forest_reward_issued", false);
        this.nightForm = input.getBooleanOr("forest_night", false);
        // Synched data is not restored from the save, so NIGHT_FORM is set again from the loaded
        // field.
        this.entityData.set(NIGHT_FORM, this.nightForm);
        this.encounterClaimed = input.getBooleanOr("forest_encounter_claimed", false);
        this.encounterKey = input.getStringOr("forest_encounter", "");
        this.feeder = input.read("forest_feeder", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        this.home = input.read("forest_home", BlockPos.CODEC).orElse(null);
        // A partial transformation is not saved; it starts again from zero after loading.
        this.transformationTicks = 0;
        // Pose is rebuilt from saved flags alone: PETRIFIED first, then READY for a ready web,
        // otherwise IDLE.
        this.pose(this.petrified ? PETRIFIED : (this.webReady ? READY : IDLE));
    }

    /**
     * A petrified creature makes no ambient sound and uses stone sounds when hurt or killed.
     */
    @Override protected SoundEvent getAmbientSound() { return this.petrified ? null : CreatureSounds.sound(this.kind, CreatureSounds.Cue.AMBIENT); }
    @Override protected SoundEvent getHurtSound(final net.minecraft.world.damagesource.DamageSource source) {
        return this.petrified ? SoundEvents.STONE_HIT : CreatureSounds.sound(this.kind, CreatureSounds.Cue.HURT);
    }
    @Override protected SoundEvent getDeathSound() { return this.petrified ? SoundEvents.STONE_BREAK : CreatureSounds.sound(this.kind, CreatureSounds.Cue.DEATH); }
}
