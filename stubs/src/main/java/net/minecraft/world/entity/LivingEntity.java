// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: keeps health, active effects, attributes, equipment and the brain's saved memories; hurt and heal change health, a death fires Fabric's death events and the dead entity lies its death time, then is removed, and an item in use completes when its use time runs out.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.AttackRange;
import net.minecraft.world.item.component.DeathProtection;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LivingEntity extends Entity implements ContainerUser {
    private final AttributeMap attributes;
    /** Health is synced data, so the clients that see the entity follow it. */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Float> DATA_HEALTH_ID =
            net.minecraft.network.syncher.SynchedEntityData.defineId(LivingEntity.class, net.minecraft.network.syncher.EntityDataSerializers.FLOAT);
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
    private int useItemRemaining;
    private boolean fallFlying;
    private boolean sleeping;
    private boolean baby;
    protected boolean dead;
    private float lastHurt;
    private float speed = Float.NaN;
    private final Brain<?> brain = new Brain<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        @SuppressWarnings("unchecked")
        AttributeSupplier supplier = type == null ? null : DefaultAttributes.getSupplier((EntityType<? extends LivingEntity>) type);
        this.attributes = new AttributeMap(supplier);
        this.entityData.set(DATA_HEALTH_ID, getMaxHealth());
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        // Holds fewer attributes than Minecraft's living set, which also adds gravity, scale, jump
        // strength, safe fall distance and max absorption, among others.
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
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        this.entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth())));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        // Only floors at zero, unlike Minecraft, which also caps absorption at the max absorption
        // attribute.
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
        if (isInvulnerableTo(level, source) || isDeadOrDying() || amount <= 0.0F) return false;
        // Fire resistance keeps fire and lava off.
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) return false;
        // Fabric API's ALLOW_DAMAGE may refuse the hurt; AFTER_DAMAGE hears of one the entity lives through, or a shield blocked.
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        float base = amount;
        amount -= applyItemBlocking(level, source, amount);
        if (amount <= 0.0F) {
            ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, 0.0F, true);
            return false;
        }
        float taken = amount;
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            if (attacker instanceof Player player) {
                lastHurtByPlayer = player;
                // Stores the tick of the hit, unlike Minecraft, which sets a 100-tick memory time
                // that counts down.
                lastHurtByPlayerMemoryTime = tickCount;
            }
            attacker.setLastHurtMob(this);
        }
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            taken = amount - lastHurt;
            actuallyHurt(level, source, taken);
            lastHurt = amount;
        } else {
            // A fresh hit leaves invulnerableTime as it is, unlike Minecraft, which sets it to 20,
            // so here later hits are only reduced while something else keeps it above 10.
            lastHurt = amount;
            actuallyHurt(level, source, amount);
        }
        hurtTime = 10;
        // A fatal hurt asks Fabric's ALLOW_DEATH before a totem may save the entity.
        if (isDeadOrDying() && ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount) && !checkTotemDeathProtection(source)) die(source);
        if (!isDeadOrDying()) ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, taken, false);
        return true;
    }

    /** The worn armour takes the hit's wear (unless the damage bypasses armour), effects absorb their part, then absorption and health pay the rest. */
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) doHurtEquipment(source, amount, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
        // No armour or toughness reduction and no protection enchantments lower the damage here,
        // unlike Minecraft, which applies both before absorption.
        amount = getDamageAfterMagicAbsorb(source, amount);
        float rest = amount;
        float absorbed = Math.min(absorption, rest);
        absorption -= absorbed;
        rest -= absorbed;
        setHealth(getHealth() - rest);
    }

    protected float applyItemBlocking(ServerLevel level, DamageSource source, float amount) {
        if (amount <= 0.0F || !isBlocking() || source.is(DamageTypeTags.BYPASSES_SHIELD)) return 0.0F;
        // The blocking item takes what comes from within its angle of the way the entity faces, and wears by the damage.
        ItemStack blocking = getItemBlockingWith();
        net.minecraft.world.item.component.BlocksAttacks blocks = blocking.get(DataComponents.BLOCKS_ATTACKS);
        Vec3 from = source.getSourcePosition();
        float blocked = 0.0F;
        for (net.minecraft.world.item.component.BlocksAttacks.DamageReduction reduction : blocks.damageReductions()) {
            if (from != null) {
                Vec3 toward = from.subtract(position());
                Vec3 look = getViewVector(1.0F);
                double angle = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, (toward.x * look.x + toward.z * look.z)
                        / Math.max(1.0E-6, Math.sqrt(toward.x * toward.x + toward.z * toward.z) * Math.sqrt(look.x * look.x + look.z * look.z))))));
                if (angle > reduction.horizontalBlockingAngle()) continue;
            }
            // Every reduction applies to any damage type, unlike Minecraft, which skips a
            // reduction whose damage types don't include the source.
            blocked += Math.clamp(reduction.base() + reduction.factor() * amount, 0.0F, amount);
        }
        blocked = Math.min(blocked, amount);
        if (blocked <= 0.0F) return 0.0F;
        int wear = blocks.itemDamage().apply(amount);
        if (wear > 0) blocking.hurtAndBreak(wear, this, getUsedItemHand());
        if (source.getDirectEntity() instanceof LivingEntity attacker) attacker.blockedByItem(this, source, amount, true);
        return blocked;
    }

    protected void blockedByItem(LivingEntity defender, DamageSource source, float damage, boolean knockback) {
        if (knockback) knockback(0.5, defender.getX() - getX(), defender.getZ() - getZ());
    }

    protected boolean checkTotemDeathProtection(DamageSource source) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = getItemInHand(hand);
            DeathProtection protection = stack.get(DataComponents.DEATH_PROTECTION);
            if (protection == null) continue;
            ItemStack used = stack.copy();
            stack.shrink(1);
            // No totem stat is awarded and no totem entity event is broadcast, unlike Minecraft.
            setHealth(1.0F);
            protection.applyEffects(used, this);
            return true;
        }
        return false;
    }

    protected float getDamageAfterMagicAbsorb(DamageSource source, float damage) {
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance == null || source.is(DamageTypeTags.BYPASSES_EFFECTS) || source.is(DamageTypeTags.BYPASSES_RESISTANCE)) return damage;
        int level = resistance.getAmplifier() + 1;
        return Math.max(0.0F, damage * (5 - level) / 5.0F);
    }

    protected void doHurtEquipment(DamageSource source, float amount, EquipmentSlot... slots) {
        if (amount <= 0.0F) return;
        int damage = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : slots) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isDamageableItem()) stack.hurtAndBreak(damage, this, slot);
        }
    }

    /** The entity dies once: its killer remembers it, its loot drops, the players hear of its death (event 3) and Fabric's AFTER_DEATH fires. */
    public void die(DamageSource source) {
        if (dead) return;
        // The entity takes no dying pose and no wither rose is placed, unlike Minecraft.
        dead = true;
        Entity killer = source.getEntity();
        if (killer instanceof LivingEntity living) living.setLastHurtMob(this);
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
            server.broadcastEntityEvent(this, (byte) 3);
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // A player kill here only means the source's entity is a player, and no mob-loot rule is
        // read, unlike Minecraft, which counts a player's hit within its memory time and skips
        // loot when that rule is off.
        boolean playerKill = source.getEntity() instanceof Player;
        dropFromLootTable(level, source, playerKill);
        dropCustomDeathLoot(level, source, playerKill);
        dropEquipment(level);
        if (playerKill) dropExperience(level, source.getEntity());
    }

    public Optional<ResourceKey<LootTable>> getLootTable() {
        return getType().getDefaultLootTable();
    }

    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill) {
        getLootTable().ifPresent(table -> dropFromLootTable(level, source, playerKill, table, stack -> spawnAtLocation(level, stack)));
    }

    /** Rolls the loot table for this entity killed by the source, handing each stack on. */
    public void dropFromLootTable(ServerLevel level, DamageSource source, boolean playerKill, ResourceKey<LootTable> table, Consumer<ItemStack> output) {
        // No attacking entity or last damage player is passed, unlike Minecraft, so loot
        // conditions on the killer find none.
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.DAMAGE_SOURCE, source)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.ENTITY);
        level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.LOOT_TABLE).getOptional(table).orElse(LootTable.EMPTY)
                .getRandomItems(params).forEach(output);
    }

    /** Rolls the shearing loot table for this entity shorn with the tool, handing each stack on. */
    protected void dropFromShearingLootTable(ServerLevel level, ResourceKey<LootTable> table, ItemInstance tool, BiConsumer<ServerLevel, ItemStack> output) {
        net.minecraft.world.level.storage.loot.LootParams params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN, position())
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.THIS_ENTITY, this)
                .withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.TOOL, tool)
                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.SHEARING);
        level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.LOOT_TABLE).getOptional(table).orElse(LootTable.EMPTY)
                .getRandomItems(params).forEach(stack -> output.accept(level, stack));
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
    }

    protected void dropEquipment(ServerLevel level) {
    }

    /** A living entity is killed by a hurt of the generic kill damage, which passes armour and invulnerability. */
    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    /** A dead entity lies 20 ticks (its death time), then the server removes it. */
    protected void tickDeath() {
        // No poof entity event is broadcast before removal, unlike Minecraft.
        if (++deathTime >= 20 && level() instanceof ServerLevel && !isRemoved()) remove(RemovalReason.KILLED);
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
        // A zero direction ends the knockback, unlike Minecraft, which picks a small random
        // direction instead.
        if (length == 0.0) return;
        Vec3 old = getDeltaMovement();
        setDeltaMovement(old.x / 2.0 - x / length * strength, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y, old.z / 2.0 - z / length * strength);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float extra) {
        knockback(strength, x, z, source, extra, false);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float extra, boolean flag) {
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
        return hasLineOfSight(other, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, other.getEyeY());
    }

    public boolean hasLineOfSight(Entity other, ClipContext.Block block, ClipContext.Fluid fluid, double eyeY) {
        // Only compares levels, unlike Minecraft, which also needs the two within 128 blocks and a
        // ray from eye to eye that hits no block.
        return other.level() == level();
    }

    protected AABB getHitbox() {
        return getBoundingBox();
    }

    @Override
    public boolean canBeHitByProjectile() {
        return isAlive() && !isSpectator();
    }

    public boolean isPushable() {
        // Ignores climbing, unlike Minecraft, where an entity on a ladder can't be pushed.
        return isAlive() && !isSpectator();
    }

    public void push(Entity entity) {
        double dx = getX() - entity.getX();
        double dz = getZ() - entity.getZ();
        double distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance < 0.01) return;
        // Only this entity moves, by 0.05 whatever the distance, unlike Minecraft, which scales
        // the push by distance and moves both entities apart.
        push(dx / distance * 0.05, 0.0, dz / distance * 0.05);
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
        if (old != null) {
            boolean changed = old.update(effect);
            if (changed) onEffectUpdated(old, true, source);
            return changed;
        }
        MobEffectInstance added = new MobEffectInstance(effect);
        activeEffects.put(effect.getEffect(), added);
        onEffectAdded(added, source);
        updateInvisibilityStatus();
        return true;
    }

    /** An effect added on a server is sent to the players that see the entity and to a player itself. */
    protected void onEffectAdded(MobEffectInstance effect, Entity source) {
        // The effect's attribute modifiers are not applied here, and onEffectsRemoved does not
        // take them off, unlike Minecraft, which does both on the server.
        sendEffectChange(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), effect, true));
    }

    protected void onEffectUpdated(MobEffectInstance effect, boolean doRefresh, Entity source) {
        sendEffectChange(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), effect, false));
    }

    private void sendEffectChange(net.minecraft.network.protocol.Packet<?> packet) {
        if (level() instanceof net.minecraft.server.level.ServerLevel server) server.getChunkSource().sendToTrackingPlayersAndSelf(this, packet);
    }

    public boolean canBeAffected(MobEffectInstance effect) {
        // Accepts every effect, unlike Minecraft, which refuses some by entity type tags, such as
        // poison and regeneration for the undead.
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed == null) return false;
        onEffectsRemoved(List.of(removed));
        updateInvisibilityStatus();
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        List<MobEffectInstance> removed = new ArrayList<>(activeEffects.values());
        activeEffects.clear();
        if (any) {
            onEffectsRemoved(removed);
            updateInvisibilityStatus();
        }
        return any;
    }

    protected void onEffectsRemoved(Collection<MobEffectInstance> effects) {
        for (MobEffectInstance effect : effects) sendEffectChange(new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(getId(), effect.getEffect()));
    }

    protected void updateInvisibilityStatus() {
        setInvisible(hasEffect(MobEffects.INVISIBILITY));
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
        this.useItemRemaining = stack.getUseDuration(this);
    }

    /** A use let go before it completes: the item hears how far it got, then the use stops. */
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemTicks = 0;
        this.useItemRemaining = 0;
    }

    /** A use goes on while the hand still holds the item in use; otherwise it stops. */
    protected void updatingUsingItem() {
        if (!isUsingItem()) return;
        ItemStack held = getItemInHand(usedItemHand);
        if (held.isEmpty() || !held.is(useItem.getItem())) {
            stopUsingItem();
            return;
        }
        useItem = held;
        updateUsingItem(held);
    }

    /** One tick of a use: the item hears it, and on the server the use completes when its duration runs out. */
    protected void updateUsingItem(ItemStack stack) {
        stack.getItem().onUseTick(level(), this, stack, useItemRemaining);
        useItemTicks++;
        if (--useItemRemaining == 0 && !level().isClientSide() && !stack.getItem().useOnRelease(stack)) completeUsingItem();
    }

    protected void completeUsingItem() {
        if (!isUsingItem()) return;
        ItemStack result = useItem.finishUsingItem(level(), this);
        setItemInHand(usedItemHand, result);
        stopUsingItem();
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

    /** The item in use that blocks attacks (a raised shield), once its block delay has passed. */
    public ItemStack getItemBlockingWith() {
        if (!isUsingItem() || useItem.isEmpty()) return null;
        net.minecraft.world.item.component.BlocksAttacks blocks = useItem.get(DataComponents.BLOCKS_ATTACKS);
        return blocks != null && getTicksUsingItem() >= blocks.blockDelayTicks() ? useItem : null;
    }

    public float getAttackStrengthScale(float partialTick) {
        return 1.0F;
    }

    public void swing(InteractionHand hand) {
        // Sends no animation packet, unlike Minecraft, whose server broadcasts the swing.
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

    public boolean swing(InteractionHand hand, SwingAnimation animation, boolean updateSelf) {
        swing(hand);
        return true;
    }

    /** Tells the watchers that the item in that slot broke. */
    public void onEquippedItemBroken(net.minecraft.world.item.Item item, EquipmentSlot slot) {
        level().broadcastEntityEvent(this, entityEventForEquipmentBreak(slot));
    }

    /** The entity event that tells of the item in a slot breaking. */
    public static byte entityEventForEquipmentBreak(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> 47;
            case OFFHAND -> 48;
            case HEAD -> 49;
            case CHEST -> 50;
            case LEGS -> 51;
            case FEET -> 52;
            case BODY -> 65;
            case SADDLE -> 68;
        };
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

    public void startFallFlying() {
        this.fallFlying = true;
    }

    public void stopFallFlying() {
        this.fallFlying = false;
    }

    private int fallFlyTicks;

    /** On the server, a glider stops on the ground, in water, riding or without a whole elytra; every 20 ticks of gliding wear its elytra by one. */
    protected void updateFallFlying() {
        if (!fallFlying) fallFlyTicks = 0;
        if (!fallFlying || level().isClientSide()) return;
        ItemStack wings = getItemBySlot(EquipmentSlot.CHEST);
        // Only an elytra in the chest slot counts and levitation doesn't stop gliding, unlike
        // Minecraft, which takes any worn item with the glider component.
        if (onGround() || isInWater() || isPassenger() || !wings.is(net.minecraft.world.item.Items.ELYTRA) || wings.getDamageValue() >= wings.getMaxDamage() - 1) {
            stopFallFlying();
            return;
        }
        if (++fallFlyTicks % 20 == 0) wings.hurtAndBreak(1, this, EquipmentSlot.CHEST);
    }

    public boolean isSleeping() {
        return sleeping;
    }

    private BlockPos sleepingPos;

    public java.util.Optional<BlockPos> getSleepingPos() {
        return java.util.Optional.ofNullable(sleepingPos);
    }

    /** Lies down in the bed at the position: the bed is occupied and the entity lies on it. */
    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        BlockState bed = level().getBlockState(pos);
        if (bed.getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock)
            level().setBlock(pos, bed.setValue(net.minecraft.world.level.block.AbstractBedBlock.OCCUPIED, true), net.minecraft.world.level.block.Block.UPDATE_ALL);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        sleepingPos = pos;
        // No sleeping pose is set, unlike Minecraft.
        sleeping = true;
        setDeltaMovement(Vec3.ZERO);
    }

    /** Gets up: the bed is free again and the entity stands beside it. */
    public void stopSleeping() {
        if (sleepingPos != null) {
            BlockPos pos = sleepingPos;
            BlockState bed = level().getBlockState(pos);
            if (bed.getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock) {
                level().setBlock(pos, bed.setValue(net.minecraft.world.level.block.AbstractBedBlock.OCCUPIED, false), net.minecraft.world.level.block.Block.UPDATE_ALL);
                Vec3 stand = net.minecraft.world.level.block.AbstractBedBlock.findStandUpPosition(getType(), level(), pos,
                        bed.getValue(net.minecraft.world.level.block.AbstractBedBlock.FACING), getYRot()).orElse(Vec3.atBottomCenterOf(pos.above()));
                setPos(stand.x, stand.y, stand.z);
            }
        }
        sleepingPos = null;
        sleeping = false;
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
        // Always 0.42 up, unlike Minecraft, which uses the jump strength attribute, the block's
        // jump factor and jump boost, and adds a forward boost when sprinting.
        setDeltaMovement(old.x, 0.42, old.z);
    }

    /** One tick of walking or falling: the input accelerates the entity as the ground's friction lets it, it moves, then friction and gravity (0.08, air drag 0.98) change its velocity. */
    public void travel(Vec3 input) {
        float blockFriction = onGround() ? level().getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ())).getBlock().getFriction() : 1.0F;
        float friction = blockFriction * 0.91F;
        Vec3 movement = handleRelativeFrictionAndCalculateMovement(input, blockFriction);
        double dy = movement.y;
        // Gravity is the fixed 0.08 of getGravity, unlike Minecraft, which reads the gravity
        // attribute and caps it when slow falling; levitation, fluid and gliding movement are
        // absent too.
        if (!isNoGravity()) dy -= getGravity();
        setDeltaMovement(movement.x * friction, dy * 0.98, movement.z * friction);
    }

    /** The pull of gravity on the entity each tick. */
    protected double getGravity() {
        return 0.08;
    }

    /** The input accelerates the entity, a ladder holds it, it moves; against something or jumping on a ladder it climbs (0.2 up). */
    public Vec3 handleRelativeFrictionAndCalculateMovement(Vec3 input, float friction) {
        float f = friction * 0.91F;
        // The ground factor cubes the block friction times 0.91, so an ordinary block's 0.6 gives
        // 0.216 / 0.546³ ≈ 1.33 of the speed, unlike Minecraft, which cubes the block friction
        // itself and gives 1; in the air 0.02 is used even when a player rides.
        moveRelative(onGround() ? getSpeed() * (0.21600002F / (f * f * f)) : 0.02F, input);
        setDeltaMovement(handleOnClimbable(getDeltaMovement()));
        move(MoverType.SELF, getDeltaMovement());
        Vec3 movement = getDeltaMovement();
        if ((horizontalCollision || jumping) && onClimbable()) {
            movement = new Vec3(movement.x, 0.2, movement.z);
        }
        return movement;
    }

    /** The entity is in a ladder's block. */
    public boolean onClimbable() {
        // Only a ladder block counts, unlike Minecraft, which takes every block in the climbable
        // tag, such as vines and scaffolding, and a trapdoor opened over a ladder.
        return !isSpectator() && level().getBlockState(blockPosition()).getBlock() instanceof LadderBlock;
    }

    /** On a ladder the entity moves slowly sideways and slides down no faster than 0.15 a tick, and doesn't count a fall. */
    private Vec3 handleOnClimbable(Vec3 movement) {
        if (!onClimbable()) return movement;
        resetFallDistance();
        return new Vec3(Math.clamp(movement.x, -0.15, 0.15), Math.max(movement.y, -0.15), Math.clamp(movement.z, -0.15, 0.15));
    }

    /** A living entity steps up onto blocks as high as its step height without jumping. */
    @Override
    public float maxUpStep() {
        // Not raised to 1 when a player rides it, unlike Minecraft.
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT);
    }

    /**
     * An entity that wants to jump does so from the ground; then it travels by its input (a player is moved by its client
     * instead), or, steered by a rider, by the rider's input. A dead one has no input.
     */
    public void aiStep() {
        if (isDeadOrDying()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        }
        // Jumps with no 10-tick delay and no jump in fluids, and nearby entities are not pushed,
        // unlike Minecraft.
        if (jumping && onGround()) jumpFromGround();
        updateFallFlying();
        if (this instanceof Player || isRemoved()) return;
        xxa *= 0.98F;
        zza *= 0.98F;
        Vec3 input = new Vec3(xxa, yya, zza);
        if (getControllingPassenger() instanceof Player rider && isAlive()) travelRidden(rider, input);
        else travel(input);
    }

    /**
     * The ridden step, as the rider's client takes it on the vehicle it steers: the rider's input as the vehicle reads it,
     * its ridden tick, then its travel at its ridden speed.
     */
    private void travelRidden(Player rider, Vec3 input) {
        Vec3 ridden = getRiddenInput(rider, input);
        tickRidden(rider, ridden);
        setSpeed(getRiddenSpeed(rider));
        travel(ridden);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setXxa(float xxa) {
        this.xxa = xxa;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    @Override
    public void tick() {
        super.tick();
        if (hurtTime > 0) hurtTime--;
        swinging = false;
        List<MobEffectInstance> expired = new ArrayList<>();
        for (MobEffectInstance effect : new ArrayList<>(activeEffects.values())) {
            boolean active = level() instanceof net.minecraft.server.level.ServerLevel server ? effect.tickServer(server, this, () -> { }) : effect.tickDownDuration();
            if (!active && activeEffects.remove(effect.getEffect(), effect)) expired.add(effect);
        }
        if (!expired.isEmpty()) {
            onEffectsRemoved(expired);
            updateInvisibilityStatus();
        }
        if (invulnerableTime > 0) invulnerableTime--;
        if (!level().isClientSide()) detectEquipmentUpdates();
        updatingUsingItem();
        aiStep();
    }

    private final Map<EquipmentSlot, ItemStack> lastEquipmentItems = new EnumMap<>(EquipmentSlot.class);

    /** An item that changed in a slot since the last tick takes its attribute modifiers for that slot off, and the new one puts its own on. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipmentItems.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack current = getItemBySlot(slot);
            if (ItemStack.matches(last, current)) continue;
            last.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier);
            });
            current.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.addOrUpdateTransientModifier(modifier);
            });
            lastEquipmentItems.put(slot, current.copy());
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Attributes, equipment and the sleeping position are not saved, unlike Minecraft.
        output.putFloat("Health", getHealth());
        output.putFloat("AbsorptionAmount", absorption);
        output.putShort("HurtTime", (short) hurtTime);
        output.putBoolean("FallFlying", fallFlying);
        if (!activeEffects.isEmpty()) {
            ValueOutput.TypedOutputList<MobEffectInstance> effects = output.list("active_effects", MobEffectInstance.CODEC);
            for (MobEffectInstance effect : activeEffects.values()) effects.add(effect);
        }
        if (MemoryModuleType.SAVED.stream().anyMatch(brain::hasMemoryValue)) {
            ValueOutput memories = output.child("Brain").child("memories");
            for (MemoryModuleType<?> type : MemoryModuleType.SAVED) writeMemory(memories, type);
        }
    }

    private <U> void writeMemory(ValueOutput memories, MemoryModuleType<U> type) {
        type.codec().ifPresent(codec -> brain.getMemory(type).ifPresent(value -> memories.child("minecraft:" + type).store("value", codec, value)));
    }

    private <U> void readMemory(ValueInput memories, MemoryModuleType<U> type) {
        type.codec().flatMap(codec -> memories.child("minecraft:" + type).flatMap(memory -> memory.read("value", codec)))
                .ifPresent(value -> brain.setMemory(type, value));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A read health goes through setHealth, as the game reads it: capped at the max health.
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        absorption = input.getFloatOr("AbsorptionAmount", 0.0F);
        hurtTime = input.getShortOr("HurtTime", (short) 0);
        fallFlying = input.getBooleanOr("FallFlying", false);
        for (MobEffectInstance effect : input.listOrEmpty("active_effects", MobEffectInstance.CODEC)) activeEffects.put(effect.getEffect(), effect);
        ValueInput memories = input.childOrEmpty("Brain").childOrEmpty("memories");
        for (MemoryModuleType<?> type : MemoryModuleType.SAVED) readMemory(memories, type);
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    protected int decreaseAirSupply(int air) {
        return air - 1;
    }

    public float getSpeed() {
        return Float.isNaN(speed) ? (float) getAttributeValue(Attributes.MOVEMENT_SPEED) : speed;
    }

    /** Drops the experience this entity is worth when killed, as orbs at its position. */
    protected void dropExperience(ServerLevel level, Entity killer) {
        ExperienceOrb.award(level, position(), getExperienceReward(level, killer));
    }

    public final int getExperienceReward(ServerLevel level, Entity killer) {
        // Returns the base reward unchanged, unlike Minecraft, which lets the killer's
        // enchantments change it.
        return getBaseExperienceReward(level);
    }

    protected int getBaseExperienceReward(ServerLevel level) {
        return 0;
    }

    /** On the server, the air supply runs down while the eyes are in water; a dead entity's death time runs. */
    @Override
    public void baseTick() {
        super.baseTick();
        // Air only runs down, with no check of canBreatheUnderwater or water breathing, no
        // drowning damage and no refill out of water, unlike Minecraft.
        if (level() instanceof ServerLevel && isAlive() && isEyeInFluid(net.minecraft.tags.FluidTags.WATER)) setAirSupply(decreaseAirSupply(getAirSupply()));
        if (isDeadOrDying()) tickDeath();
    }
}
