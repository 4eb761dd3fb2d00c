// Stand-in for Minecraft's net.minecraft.world.entity.Mob: keeps its goal and target selectors with the goals added, its target, navigation and controls; picks up the items it touches when it may.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Mob extends LivingEntity implements Leashable {
    private static final double DEFAULT_ATTACK_REACH = 0.8;
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected PathNavigation navigation;
    protected MoveControl<?> moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    private final Sensing sensing;
    protected int xpReward;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean canPickUpLoot;
    private boolean noAi;
    private boolean aggressive;
    private Entity leashHolder;
    private final DropChances dropChances = new DropChances();

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl<>(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.sensing = new Sensing(this);
        this.navigation = createNavigation(level);
        registerGoals();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    @Override
    public void tick() {
        super.tick();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public GoalSelector getGoalSelector() {
        return goalSelector;
    }

    public GoalSelector getTargetSelector() {
        return targetSelector;
    }

    protected boolean canDispenserEquipIntoSlot(EquipmentSlot slot) {
        return true;
    }

    public Optional<ResourceKey<LootTable>> getLootTable() {
        return getType().getDefaultLootTable();
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = dropChances.byEquipment(slot);
            if (!stack.isEmpty() && (chance > 1.0F || killedByPlayer && random.nextFloat() < chance)) {
                spawnAtLocation(level, stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    public boolean isSaddled() {
        return !getItemBySlot(EquipmentSlot.SADDLE).isEmpty();
    }

    public boolean isWearingBodyArmor() {
        return !getItemBySlot(EquipmentSlot.BODY).isEmpty();
    }

    public MoveControl<?> getMoveControl() {
        return moveControl;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    /**
     * This stub measures the distance between centres, unlike Minecraft, which tests whether the
     * attack box intersects the target's hitbox.
     */
    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        double reach = getBbWidth() * 0.5 + entity.getBbWidth() * 0.5 + DEFAULT_ATTACK_REACH;
        return distanceToSqr(entity) <= reach * reach;
    }

    protected AABB getAttackBoundingBox(double range) {
        return getBoundingBox().inflate(range, 0.0, range);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        if (noAi) output.putBoolean("NoAI", true);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean requiresCustomPersistence() {
        return isPassenger();
    }

    public boolean removeWhenFarAway(double distance) {
        return true;
    }

    /**
     * Empty in this stub, unlike Minecraft, which despawns mobs that do not require persistence
     * when they are far from players.
     */
    public void checkDespawn() {
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.withEquipmentChance(slot, chance);
    }

    public void setGuaranteedDrop(EquipmentSlot slot) {
        dropChances.withEquipmentChance(slot, 2.0F);
    }

    /**
     * This stub takes only into an empty main hand, unlike Minecraft, which picks the slot suited
     * to the item and may swap out a worse item.
     */
    protected void pickUpItem(ServerLevel level, ItemEntity item) {
        ItemStack stack = item.getItem();
        if (stack.isEmpty() || !getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()) return;
        setItemSlot(EquipmentSlot.MAINHAND, stack.copy());
        setGuaranteedDrop(EquipmentSlot.MAINHAND);
        item.discard();
    }

    /**
     * This stub returns the data unchanged, unlike Minecraft, which also adds the random
     * follow-range bonus and may make the mob left-handed.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData spawnData) {
        return spawnData;
    }

    /**
     * Always true in this stub, unlike Minecraft, which checks that the level is unobstructed by
     * the mob.
     */
    public boolean checkSpawnObstruction(LevelReader level) {
        return true;
    }

    /**
     * Empty in this stub, unlike Minecraft, which shows spawn particles.
     */
    public void spawnAnim() {
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    /**
     * Always true in this stub, unlike Minecraft, which checks the mob's home position and radius.
     */
    public boolean isWithinHome() {
        return true;
    }

    public boolean isWithinHome(BlockPos pos) {
        return true;
    }

    protected SoundEvent getAmbientSound() {
        return null;
    }

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, EntitySpawnReason reason, ConversionParams.AfterConversion<T> after) {
        if (isRemoved()) return null;
        T converted = type.create(level(), reason);
        if (converted == null) return null;
        converted.snapTo(getX(), getY(), getZ(), getYRot(), getXRot());
        converted.setCustomName(getCustomName());
        converted.setNoAi(isNoAi());
        if (params.keepEquipment()) {
            for (EquipmentSlot slot : EquipmentSlot.values()) converted.setItemSlot(slot, getItemBySlot(slot));
        }
        if (params.preserveCanPickUpLoot()) converted.setCanPickUpLoot(canPickUpLoot());
        after.finalizeConversion(converted);
        if (level() instanceof ServerLevel server) server.addFreshEntity(converted);
        // Fabric API's MOB_CONVERSION hears of the new mob while the old one is still there.
        ServerLivingEntityEvents.MOB_CONVERSION.invoker().onConversion(this, converted, params);
        if (params.type() == ConversionType.SINGLE) discard();
        return converted;
    }

    /** The mob thinks (a dead one no more), jumps if it wants to, then picks up the items it touches when it may (game rule mob_griefing). */
    @Override
    public void aiStep() {
        if (!noAi && !isDeadOrDying() && level() instanceof ServerLevel) serverAiStep();
        super.aiStep();
        if (level() instanceof ServerLevel server && canPickUpLoot() && isAlive() && server.getGameRules().get(GameRules.MOB_GRIEFING)) {
            for (ItemEntity item : server.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.0, 1.0))) {
                if (!item.isRemoved() && !item.getItem().isEmpty() && !item.hasPickUpDelay() && wantsToPickUp(server, item.getItem())) pickUpItem(server, item);
            }
        }
    }

    /** A mob wants an item it has a free hand for. */
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        return getItemBySlot(EquipmentSlot.MAINHAND).isEmpty();
    }

    /** The mob's thinking: targets and goals, then its navigation follows its path, and the controls move, turn and jump it. */
    protected void serverAiStep() {
        // This stub never ticks sensing here, unlike Minecraft, which refreshes it in this step.
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep((ServerLevel) level());
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    /** A mob walks forward at the speed it sets. */
    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        setZza(speed);
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return xpReward;
    }
}
