/*
 * Defines a configurable hostile mob whose goals, movement, sounds, drops and experience all
 * depend on the BestiaryKind fixed at construction. A monster can raise up to two summons.
 * summonRoom decides whether another one fits, raised records the child, and bind marks the child
 * with its summoner and a lifetime. tick then discards the child once its time runs out or its
 * summoner is gone. A synced byte pose is exposed for other code to read and write, and hurtServer
 * halves frontal damage for guarding kinds while their combat goal is in phase 1. Save and load
 * persist the summon state and use schema markers to migrate older saves.
 */
package dev.braritec.rpg.creature.bestiary;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class BestiaryMonster extends Monster {

        /**
         * Synced byte so that clients see the same pose value as the server; defineSynchedData
         * gives it a starting value of 0.
         */
        private static final EntityDataAccessor<Byte> POSE = SynchedEntityData
                        .defineId(BestiaryMonster.class, EntityDataSerializers.BYTE);
        public final BestiaryKind kind;
        /**
         * UUID of the monster that bound this one, or null for a free-spawned monster; when it is
         * set, tick enforces expiry, experience and drops are suppressed, and custom persistence
         * is requested.
         */
        private UUID summoner;
        /** Remaining ticks before a bound summon expires. */
        private int lifetime;
        /**
         * Wall-clock deadline in epoch milliseconds that ends a bound summon even if the tick
         * countdown is still running, for example 30 000 ms after bind.
         */
        private long boundUntil;
        /**
         * Latest expiry among the recorded children; once the clock passes it, summonRoom forgets
         * the whole raised list at once.
         */
        private long raisedUntil;
        /**
         * While the clock is before this millisecond value, summonRoom refuses outright; it is set
         * only on load and is capped to at most 30 seconds after load time.
         */
        private long legacyQuotaUntil;
        /**
         * UUIDs of the children this monster raised; it never holds more than two, because both
         * raised overloads throw at that size and the save codec accepts lists of zero to two
         * entries.
         */
        private final java.util.List<java.util.UUID> raised = new java.util.ArrayList<>();
        /**
         * Kind-specific combat goal; hurtServer reads its phase and interrupts it on damage, and
         * its living recovery value is saved and restored.
         */
        private BestiaryAttackGoal combat;

        /**
         * Returns the numeric id the synched-data registry gave POSE, the first slot this class
         * adds on top of those defined by Monster and its parents.
         */
        public static int bridgeMetadataBoundary() {
                return POSE.id();
        }

        /**
         * Goals and movement controllers are built here because they depend on kind; when more
         * than one branch assigns navigation and move control, the later branch wins.
         */
        public BestiaryMonster(EntityType<? extends BestiaryMonster> type, Level world, BestiaryKind kind) {
                super(type, world);
                this.kind = kind;
                // Internal kinds give no experience, the redstone golem gives 12 and every other
                // kind gives 5; bind and loading a summon reset this to 0.
                this.xpReward = kind.origin == BestiaryKind.Origin.INTERNAL ? 0
                                : kind == BestiaryKind.REDSTONE_GOLEM ? 12 : 5;
                combat = new BestiaryAttackGoal(this, kind);
                // Aquatic kinds skip FloatGoal, so they are not forced to the surface.
                if (!aquatic()) {
                        goalSelector.addGoal(0, new FloatGoal(this));
                }
                // Kinds with a speed of 0 keep the default navigation, since they also never get
                // the stroll goal.
                if (aquatic() && kind.speed > 0) {
                        navigation = new WaterBoundPathNavigation(this, world);
                        moveControl = new SmoothSwimmingMoveControl(this, /* turnSpeed */ 85, /* maxTurnPitch */
                                        10,
                                        /* speed */ 0.15F, /* diveSpeed */ 0.1F, /* surfaceForced */ false);
                }
                // These two kinds fly: they get flying navigation, a flying move controller with a
                // max turn of 20 that hovers in place, and no gravity.
                if (kind == BestiaryKind.CANON_FUSEFLY || kind == BestiaryKind.CANON_WILDFIRE) {
                        navigation = new FlyingPathNavigation(this, world);
                        moveControl = new FlyingMoveControl(this, 20, true);
                        setNoGravity(true);
                }
                // Lower priority numbers run first, so combat at 2 outranks strolling at 7 and
                // looking at 8; among targets, retaliating at 1 beats choosing the nearest player
                // at 2.
                goalSelector.addGoal(2, combat);
                if (kind.speed > 0) {
                        goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.7));
                }
                goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
                targetSelector.addGoal(1, new HurtByTargetGoal(this));
                targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
        }

        public boolean aquatic() {
                // Water kinds are those whose habitat id starts with "ocean_", plus the tropical
                // slime; a null kind counts as land, which covers any call made before the
                // constructor assigns kind.
                return kind != null && (kind.habitat.startsWith("ocean_")
                                || kind == BestiaryKind.CANON_TROPICAL_SLIME);
        }

        @Override
        public boolean canBreatheUnderwater() {
                return aquatic() || super.canBreatheUnderwater();
        }

        @Override
        protected void registerGoals() {
                /* goals are added in the constructor once the kind is known */ }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
                super.defineSynchedData(builder);
                // Every entity starts at pose 0 until pose(byte) changes it.
                builder.define(POSE, (byte) 0);
        }

        public byte pose() {
                return entityData.get(POSE);
        }

        public void pose(byte pose) {
                entityData.set(POSE, pose);
        }

        /**
         * Turns this monster into a timed summon of caster: 600 ticks, 30 seconds of wall clock,
         * no experience, and required persistence; tick checks both limits.
         */
        public void bind(BestiaryMonster caster) {
                dev.braritec.rpg.industry.forging.CreativeMobContexts.inherit(this, caster);
                summoner = caster.getUUID();
                lifetime = 20 * 30;
                boundUntil = System.currentTimeMillis() + 30_000L;
                xpReward = 0;
                setPersistenceRequired();
        }

        public UUID summoner() {
                return summoner;
        }

        /**
         * Decides whether another child may be raised now. Entries that are still loaded but dead
         * or removed are pruned, while unloaded ones (getEntity returns null) keep their slot. If
         * this foe belongs to a challenge encounter, active mobs plus raised children must stay
         * below the wave limit; for example, 6 active plus 1 raised against a limit of 7 refuses.
         * Otherwise there is room when fewer than two children are recorded.
         */
        public boolean summonRoom(ServerLevel level) {
                if (System.currentTimeMillis() < legacyQuotaUntil)
                        return false;
                if (System.currentTimeMillis() >= raisedUntil)
                        raised.clear();
                raised.removeIf(id -> {
                        Entity entity = level.getEntity(id);
                        return entity != null && (!entity.isAlive() || entity.isRemoved());
                });
                var run = dev.braritec.rpg.challenge.ChallengeGeneratorState
                                .get(level.getServer())
                                .encounterForFoe(getUUID());
                if (run != null && run.activeMobs().size() + raised.size() >= dev.braritec.rpg.enemy.EnemyRuntime
                                .config(level.getServer()).challenges().maxMobsPerWave())
                        return false;
                return raised.size() < 2;
        }

        /**
         * Records a bound child and stretches raisedUntil to the later of its current value and
         * the child's boundUntil, so the list is kept until the last child expires; a third entry
         * throws, so callers check summonRoom first.
         */
        public void raised(BestiaryMonster child) {
                if (raised.size() >= 2)
                        throw new IllegalStateException("Summon budget");
                raised.add(child.getUUID());
                raisedUntil = Math.max(raisedUntil, child.boundUntil);
        }

        /**
         * Same as the other overload but for any mob, with the expiry given in epoch milliseconds.
         */
        public void raised(Mob child, long expires) {
                if (raised.size() >= 2)
                        throw new IllegalStateException("Summon budget");
                raised.add(child.getUUID());
                raisedUntil = Math.max(raisedUntil, expires);
        }

        @Override
        public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                        EntitySpawnReason reason,
                        SpawnGroupData spawnData) {
                SpawnGroupData out = super.finalizeSpawn(level, difficulty, reason, spawnData);
                // Redstone golems spawned naturally or during chunk generation must claim one
                // encounter key per 128 by 128 block region; for example, x 300 and z -5 give
                // "bestiary:<id>:2:-1". If the ledger refuses the claim, the new golem is
                // discarded.
                if (kind == BestiaryKind.REDSTONE_GOLEM
                                && level.getLevel() instanceof ServerLevel server
                                && (reason == EntitySpawnReason.NATURAL || reason == EntitySpawnReason.CHUNK_GENERATION)) {
                        String key = "bestiary:" + kind.id + ":" + Math.floorDiv(blockPosition().getX(), 128) + ":"
                                        + Math.floorDiv(blockPosition().getZ(), 128);
                        if (!dev.braritec.rpg.creature.CreatureLedger.get(server).claimEncounter(key))
                                discard();
                }
                return out;
        }

        @Override
        public boolean requiresCustomPersistence() {
                // Summons always ask for custom persistence, even when the superclass would not.
                return summoner != null || super.requiresCustomPersistence();
        }

        @Override
        public void tick() {
                super.tick();
                if (!(level() instanceof ServerLevel server))
                        return;
                // For a bound summon, the countdown is decremented first on every server tick. The
                // summon is discarded when the 600 ticks run out, when the wall-clock deadline
                // passes, or when the summoner is not a live BestiaryMonster loaded in this level.
                if (summoner != null && (--lifetime <= 0 || System.currentTimeMillis() >= boundUntil
                                || !(server.getEntity(summoner) instanceof BestiaryMonster owner) || !owner.isAlive())) {
                        discard();
                        return;
                }
                // Only entities that survive the expiry check reach discovery.
                BestiaryDiscovery.discover(this, server);
        }

        @Override
        public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
                // Set when the shoal cuirassier blocks a frontal hit, which spares its combat goal
                // from being interrupted.
                boolean bracedFront = false;
                // Guarding applies only in combat phase 1, and only to damage that does not bypass
                // shields and has a source position.
                if (kind.ability == BestiaryKind.Ability.GUARD && combat != null && combat.phase() == 1
                                && !source.is(DamageTypeTags.BYPASSES_SHIELD) && source.getSourcePosition() != null) {
                        Vec3 toAttacker = source.getSourcePosition().subtract(position()).multiply(1, 0, 1)
                                        .normalize();
                        // Both vectors are flattened to the horizontal plane and normalized, so a
                        // dot product above 0.5 means the attacker lies within about 60 degrees of
                        // where the monster faces; a hit of 8 then becomes 4.
                        if (getLookAngle().multiply(1, 0, 1).normalize().dot(toAttacker) > 0.5) {
                                amount *= 0.5f;
                                bracedFront = kind == BestiaryKind.FOREST_SHOAL_CUIRASSIER;
                        }
                }
                boolean hurt = super.hurtServer(level, source, amount);
                // Any damage that lands interrupts the combat goal, unless it was a braced frontal
                // hit.
                if (hurt && combat != null && !bracedFront)
                        combat.interrupt();
                return hurt;
        }

        @Override
        protected void addAdditionalSaveData(ValueOutput output) {
                super.addAdditionalSaveData(output);
                // Summon state, timers and the raised list are written under fixed keys; the two
                // schema markers let readAdditionalSaveData tell newer saves from older ones.
                output.storeNullable("ForestSummoner", UUIDUtil.CODEC, summoner);
                output.putInt("ForestBoundLife", lifetime);
                output.putInt("ForestLivingRecovery12", combat == null ? 0 : combat.livingRecovery());
                output.putInt("ForestArmorExposureSchema", 1);
                output.putLong("ForestBoundUntil", boundUntil);
                output.putLong("ForestRaisedUntil", raisedUntil);
                output.putInt("ForestSummonBudgetSchema", 1);
                output.putLong("ForestLegacyQuotaUntil", legacyQuotaUntil);
                // The list codec is bounded to 0 to 2 entries, matching the summon budget.
                output.store("ForestRaised", UUIDUtil.CODEC.listOf(0, 2), raised);
        }

        @Override
        protected void readAdditionalSaveData(ValueInput input) {
                super.readAdditionalSaveData(input);
                // Restored only for kinds that LivingEnemyActions supports, with a default of 40
                // when the key is absent.
                if (combat != null && LivingEnemyActions.supports(kind))
                        combat.livingRecovery(input.getIntOr("ForestLivingRecovery12", 40));
                summoner = input.read("ForestSummoner", UUIDUtil.CODEC).orElse(null);
                // Bound life is clamped to 0..600 ticks; a save without the key gives 0.
                lifetime = Math.clamp(input.getIntOr("ForestBoundLife", 0), 0, 20 * 30);
                // Without a stored deadline, one is rebuilt from the remaining ticks at 50 ms per
                // tick; for example, 200 ticks give now plus 10 000 ms.
                boundUntil = input.getLongOr("ForestBoundUntil", System.currentTimeMillis() + lifetime * 50L);
                raisedUntil = input.getLongOr("ForestRaisedUntil", 0L);
                // A necromancer loaded from a save without the budget schema cannot summon for 30
                // seconds after load; every other load keeps the stored block but cuts it to at
                // most 30 seconds from now.
                legacyQuotaUntil = kind == BestiaryKind.NECROMANCER
                                && input.getIntOr("ForestSummonBudgetSchema", 0) < 1
                                                ? System.currentTimeMillis() + 30_000L
                                                : Math.min(System.currentTimeMillis() + 30_000L,
                                                                input.getLongOr("ForestLegacyQuotaUntil", 0L));
                raised.clear();
                raised.addAll(input.read("ForestRaised", UUIDUtil.CODEC.listOf(0, 2)).orElse(java.util.List.of()));
                // The constructor set experience to the kind's default, so summons lose it again
                // here.
                if (summoner != null)
                        xpReward = 0;
                // Redstone golems from saves made before the armor schema get a base armor of 8 if
                // theirs is still 0.
                if (kind == BestiaryKind.REDSTONE_GOLEM
                                && input.getIntOr("ForestArmorExposureSchema", 0) < 1) {
                        var armor = getAttribute(Attributes.ARMOR);
                        if (armor != null && armor.getBaseValue() == 0d)
                                armor.setBaseValue(8);
                }
        }

        @Override
        protected SoundEvent getAmbientSound() {
                // The sound is chosen in fallback order: living enemy profiles first, then
                // canonical bestiary sounds, then per-kind vanilla sounds, with the evoker as the
                // last resort.
                return LivingEnemyActions.supports(kind)
                                ? LivingEnemyProfiles.sound(LivingEnemyProfiles.of(kind).ambient())
                                : CanonicalBestiary.of(kind) != null ? CanonicalSounds.ambient(kind)
                                : kind == BestiaryKind.WRAITH ? SoundEvents.SOUL_ESCAPE.value()
                                : kind == BestiaryKind.CLANGER ? SoundEvents.PIGLIN_AMBIENT
                                : SoundEvents.EVOKER_AMBIENT;
        }

        @Override
        protected SoundEvent getHurtSound(DamageSource source) {
                // Uses the same fallback order as getAmbientSound, with the iron golem hurt sound
                // for the redstone golem.
                return LivingEnemyActions.supports(kind) ? LivingEnemyProfiles.sound(LivingEnemyProfiles.of(kind).hurt())
                                : CanonicalBestiary.of(kind) != null ? CanonicalSounds.hurt(kind)
                                : kind == BestiaryKind.REDSTONE_GOLEM ? SoundEvents.IRON_GOLEM_HURT
                                : SoundEvents.EVOKER_HURT;
        }

        @Override
        protected SoundEvent getDeathSound() {
                return LivingEnemyActions.supports(kind) ? LivingEnemyProfiles.sound(LivingEnemyProfiles.of(kind).death())
                                : CanonicalBestiary.of(kind) != null ? CanonicalSounds.death(kind)
                                                : SoundEvents.EVOKER_DEATH;
        }

        @Override
        protected InteractionResult mobInteract(Player player, InteractionHand hand) {
                // A brush shows the kind's bestiary entry to server players and claims the
                // interaction on both sides without reaching the superclass.
                if (player.getItemInHand(hand).is(Items.BRUSH)) {
                        if (player instanceof ServerPlayer p) BestiaryDiscovery.describe(p, kind);
                        return InteractionResult.SUCCESS;
                }
                return super.mobInteract(player, hand);
        }

        @Override
        protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
                // Summons and internal kinds drop no loot; dropEquipment below follows the same
                // rule.
                if (summoner == null && kind.origin != BestiaryKind.Origin.INTERNAL)
                        super.dropCustomDeathLoot(level, source, recentlyHit);
        }

        @Override
        protected void dropEquipment(ServerLevel level) {
                if (summoner == null && kind.origin != BestiaryKind.Origin.INTERNAL)
                        super.dropEquipment(level);
        }
}
