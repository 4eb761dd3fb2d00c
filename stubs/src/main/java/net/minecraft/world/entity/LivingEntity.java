// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: keeps health, active effects, attributes and equipment; hurt and heal change health.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity implements ContainerUser {
    private final AttributeMap attributes;
    private float health;
    private float absorption;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    public int hurtTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public int deathTime;
    public int invulnerableTime;
    public float yBodyRot;
    public float yHeadRot;
    protected boolean jumping;
    public float xxa, yya, zza;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerMemoryTime;
    private DamageSource lastDamageSource;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemTicks;
    private boolean fallFlying;
    private boolean sleeping;
    private boolean baby;
    private boolean dead;
    private final Brain<?> brain = new Brain<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        @SuppressWarnings("unchecked")
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
        this.attributes = new AttributeMap(supplier);
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
            .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.STEP_HEIGHT);
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorption = Math.max(0.0F, amount);
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() || isDeadOrDying() || amount <= 0.0F) return false;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player player) {
                lastHurtByPlayer = player;
                lastHurtByPlayerMemoryTime = tickCount;
            }
            attacker.setLastHurtMob(this);
        }
        float rest = amount;
        float absorbed = Math.min(absorption, rest);
        absorption -= absorbed;
        rest -= absorbed;
        setHealth(getHealth() - rest);
        hurtTime = 10;
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity living) living.setLastHurtMob(this);
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        dropCustomDeathLoot(level, source, source.getEntity() instanceof Player);
        dropEquipment(level);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    protected void dropEquipment(ServerLevel level) {
    }

    @Override
    public void kill(ServerLevel level) {
        setHealth(0.0F);
        super.kill(level);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public DamageSource getLastDamageSource() {
        return lastDamageSource;
    }

    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
            this.lastHurtMobTimestamp = tickCount;
        }
    }

    public Player getLastHurtByPlayer() {
        return lastHurtByPlayer;
    }

    public int getLastHurtByPlayerMemoryTime() {
        return lastHurtByPlayerMemoryTime;
    }

    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        double length = Math.sqrt(x * x + z * z);
        if (length == 0.0) return;
        Vec3 old = getDeltaMovement();
        setDeltaMovement(old.x / 2.0 - x / length * strength, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - z / length * strength);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float extra) {
        knockback(strength, x, z);
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) setLastHurtMob(target);
        return hurt;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && (player.isCreative() || player.isSpectator())) && target.isAttackable();
    }

    public boolean hasLineOfSight(Entity other) {
        return other.level() == level();
    }

    public boolean isInvertedHealAndHarm() {
        return false;
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null) return old.update(effect);
        activeEffects.put(effect.getEffect(), new MobEffectInstance(effect));
        return true;
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    @Override
    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public boolean canUseSlot(EquipmentSlot slot) {
        return true;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        this.useItem = stack;
        this.usedItemHand = hand;
        this.useItemTicks = 0;
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemTicks = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedItemHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItemTicks : 0;
    }

    public boolean isBlocking() {
        return getItemBlockingWith() != null;
    }

    public ItemStack getItemBlockingWith() {
        return null;
    }

    public float getAttackStrengthScale(float partialTick) {
        return 1.0F;
    }

    public void swing(InteractionHand hand) {
        this.swinging = true;
        this.swingingArm = hand;
    }

    public boolean isSwinging() {
        return swinging;
    }

    public AttackRange getAttackRangeWith(ItemStack stack) {
        AttackRange range = stack.get(DataComponents.ATTACK_RANGE);
        return range != null ? range : new AttackRange(0.0F, (float) getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 0.0F, 1.0F);
    }

    public void swing(InteractionHand hand, SwingAnimation animation) {
        swing(hand);
    }

    public void swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        swing(hand);
    }

    public void onEquippedItemBroken(net.minecraft.world.item.Item item, EquipmentSlot slot) {
    }

    public void onEquippedItemBroken(ItemStack stack, EquipmentSlot slot) {
        onEquippedItemBroken(stack.getItem(), slot);
    }

    protected void tickRidden(Player player, Vec3 input) {
    }

    protected Vec3 getRiddenInput(Player player, Vec3 input) {
        return input;
    }

    protected float getRiddenSpeed(Player player) {
        return getSpeed();
    }

    public boolean isFallFlying() {
        return fallFlying;
    }

    public void stopFallFlying() {
        this.fallFlying = false;
    }

    public boolean isSleeping() {
        return sleeping;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    public boolean isBaby() {
        return baby;
    }

    public void setBaby(boolean baby) {
        this.baby = baby;
    }

    public float getAgeScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public boolean skipDropExperience() {
        return false;
    }

    public ItemStack getActiveItem() {
        return isUsingItem() ? useItem : getMainHandItem();
    }

    public ItemStack getProjectile(ItemStack weapon) {
        return ItemStack.EMPTY;
    }

    public void swingForAttack(InteractionHand hand) {
        swing(hand);
    }

    public float getScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void jumpFromGround() {
        Vec3 old = getDeltaMovement();
        setDeltaMovement(old.x, 0.42, old.z);
    }

    public void travel(Vec3 input) {
        move(MoverType.SELF, getDeltaMovement());
    }

    public void aiStep() {
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        swinging = false;
        activeEffects.values().removeIf(effect -> !effect.tickDownDuration());
        if (invulnerableTime > 0) invulnerableTime--;
        if (isUsingItem()) useItemTicks++;
        aiStep();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorption);
        output.putShort("HurtTime", (short) hurtTime);
        output.putBoolean("FallFlying", fallFlying);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        health = input.getFloatOr("Health", getMaxHealth());
        absorption = input.getFloatOr("AbsorptionAmount", 0.0F);
        hurtTime = input.getShortOr("HurtTime", (short) 0);
        fallFlying = input.getBooleanOr("FallFlying", false);
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }
}
