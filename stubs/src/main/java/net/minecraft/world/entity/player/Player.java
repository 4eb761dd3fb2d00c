// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: keeps its inventory, abilities, food data, experience and ender chest; its tick charges its attack, ticks its carried items and picks up what it touches; its attack hits, sweeps and wears the weapon; its hurts count in its statistics, and its abilities may make it invulnerable.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public AbstractContainerMenu containerMenu;
    public InventoryMenu inventoryMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public net.minecraft.world.entity.projectile.FishingHook fishing;
    private int attackStrengthTicker;
    private Optional<GlobalPos> lastDeathLocation = Optional.empty();
    private final CompoundTag shoulderEntityLeft = new CompoundTag();
    private final CompoundTag shoulderEntityRight = new CompoundTag();
    private final java.util.List<Component> messages = new java.util.ArrayList<>();

    public Player(Level level, UUID uuid, String name) {
        super(EntityTypes.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
        this.inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(getInventory(), level == null || !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED)
            .add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE, 4.5).add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
            .add(Attributes.BLOCK_BREAK_SPEED).add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    public GameProfile getGameProfile() {
        return new GameProfile(getUUID(), name);
    }

    public CompoundTag getShoulderEntityLeft() {
        return shoulderEntityLeft;
    }

    public CompoundTag getShoulderEntityRight() {
        return shoulderEntityRight;
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    public void setExperienceLevels(int levels) {
        this.experienceLevel = levels;
    }

    public void setLastDeathLocation(Optional<GlobalPos> location) {
        this.lastDeathLocation = location;
    }

    public Optional<GlobalPos> getLastDeathLocation() {
        return lastDeathLocation;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    @Override
    public String getScoreboardName() {
        return name;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    public boolean isCreative() {
        return false;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return abilities.mayBuild;
    }

    /** Its abilities' invulnerability (creative, spectator) keeps off all damage but what bypasses invulnerability. */
    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return super.isInvulnerableTo(level, source) || abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** A hurt counts in the statistics in tenths of a point: what the absorption took (damage_absorbed) and what the health took (damage_taken). */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        float absorption = getAbsorptionAmount();
        float health = getHealth();
        super.actuallyHurt(level, source, amount);
        int absorbed = Math.round((absorption - getAbsorptionAmount()) * 10.0F);
        int taken = Math.round((health - getHealth()) * 10.0F);
        if (absorbed > 0) awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.DAMAGE_ABSORBED), absorbed);
        if (taken > 0) awardStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.DAMAGE_TAKEN), taken);
    }

    /** A dead player lies until it respawns; the stand-in revives the same player then (PlayerList.respawn), so its death doesn't remove it. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    public boolean canHarmPlayer(Player other) {
        return true;
    }

    public boolean canEat(boolean ignoreHunger) {
        return abilities.invulnerable || ignoreHunger || foodData.needsFood();
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable) foodData.addExhaustion(exhaustion);
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public boolean isWithinBlockInteractionRange(BlockPos pos, double extra) {
        double range = blockInteractionRange() + extra;
        return getEyePosition().distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) < range * range;
    }

    public boolean isWithinEntityInteractionRange(Entity entity, double extra) {
        double range = entityInteractionRange() + extra;
        return distanceToSqr(entity) < range * range;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isScoping() {
        return isUsingItem() && getUseItem().is(Items.SPYGLASS);
    }

    /**
     * A hit: the weapon's damage with its enchantments' part (EnchantmentHelper.modifyDamage), scaled by the attack's charge
     * (getAttackStrengthScale), which starts again. A landed hit knocks the target back by the enchantments' knockback
     * (EnchantmentHelper.modifyKnockback), sweeps the target's neighbours when a full-strength hit may (isSweepAttack,
     * doSweepAttack), and gives the weapon its hit (itemAttackInteraction); then the attack counts.
     */
    public void attack(Entity target) {
        ItemStack weapon = getWeaponItem();
        DamageSource source = damageSources().playerAttack(this);
        float strength = getAttackStrengthScale(0.5F);
        resetAttackStrengthTicker();
        if (level() instanceof ServerLevel server) {
            float damage = EnchantmentHelper.modifyDamage(server, weapon, target, source, (float) getAttributeValue(Attributes.ATTACK_DAMAGE))
                    * (0.2F + strength * strength * 0.8F);
            boolean sweep = isSweepAttack(strength > 0.9F, false, false);
            if (target.hurtServer(server, source, damage)) {
                float knockback = EnchantmentHelper.modifyKnockback(server, weapon, target, source, 0.0F);
                if (knockback > 0.0F && target instanceof LivingEntity living) {
                    living.knockback(knockback * 0.5F, Math.sin(getYRot() * Math.PI / 180.0), -Math.cos(getYRot() * Math.PI / 180.0));
                }
                if (sweep) doSweepAttack(target, damage, source);
                itemAttackInteraction(target, weapon);
                causeFoodExhaustion(0.1F);
                onAttack();
            }
        }
        setLastHurtMob(target);
    }

    public void resetAttackStrengthTicker() {
        this.attackStrengthTicker = 0;
    }

    /** How far the attack has charged since the last one, over the held item's attack delay. */
    @Override
    public float getAttackStrengthScale(float partialTick) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay()));
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        return drop(stack, throwRandomly, false);
    }

    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.isEmpty() || !(level() instanceof ServerLevel server)) return null;
        ItemEntity item = new ItemEntity(server, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        // A stack the player drops (its drop key) remembers its thrower.
        if (retainOwnership) item.setThrower(this);
        server.addFreshEntity(item);
        return item;
    }

    public boolean drop(ItemStack stack, boolean throwRandomly, Prediction prediction) {
        return drop(stack, throwRandomly) != null;
    }

    public void giveExperiencePoints(int points) {
        this.totalExperience = Math.max(0, totalExperience + points);
        this.experienceProgress += (float) points / getXpNeededForNextLevel();
        while (experienceProgress < 0.0F && experienceLevel > 0) {
            experienceLevel--;
            experienceProgress += 1.0F;
        }
        if (experienceProgress < 0.0F) experienceProgress = 0.0F;
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        this.experienceLevel = Math.max(0, experienceLevel + levels);
        if (experienceLevel == 0) {
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    public void awardStat(net.minecraft.resources.Identifier customStat) {
        awardStat(net.minecraft.stats.Stats.CUSTOM.get(customStat));
    }

    /** A move counts toward the distance statistics, in centimetres, by how it was made: swimming, gliding, or on the ground walking, sprinting or crouching. */
    public void checkMovementStatistics(double dx, double dy, double dz) {
        if (isPassenger() || !isInWater() && !isFallFlying() && !onGround()) return;
        // A glide counts the whole way flown, the others the way along the ground.
        int cm = Math.round((float) Math.sqrt(dx * dx + (isFallFlying() && !isInWater() ? dy * dy : 0.0) + dz * dz) * 100.0F);
        net.minecraft.resources.Identifier stat = isInWater() ? net.minecraft.stats.Stats.SWIM_ONE_CM : isFallFlying() ? net.minecraft.stats.Stats.AVIATE_ONE_CM
                : isSprinting() ? net.minecraft.stats.Stats.SPRINT_ONE_CM : isShiftKeyDown() ? net.minecraft.stats.Stats.CROUCH_ONE_CM : net.minecraft.stats.Stats.WALK_ONE_CM;
        if (cm > 0) awardStat(net.minecraft.stats.Stats.CUSTOM.get(stat), cm);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getEquipment(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setEquipment(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    public boolean hasCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    public void onEnchantmentPerformed(ItemStack stack, int levels) {
        giveExperienceLevels(-levels);
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
    }

    public void sendOverlayMessage(Component message) {
        messages.add(message);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
    }

    /** The attack charges, the pose follows the player's state. */
    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        attackStrengthTicker++;
        updatePlayerPose();
    }

    /** On the server, a rider holding sneak gets off its vehicle (and stands up); else it rides on. */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    /** The carried items tick, and the player touches the entities around it (picking up items and experience). */
    @Override
    public void aiStep() {
        super.aiStep();
        inventory.tick();
        if (getHealth() > 0.0F && !isSpectator()) {
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(1.0, 0.5, 1.0), entity -> !entity.isRemoved())) entity.playerTouch(this);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The inventory's stacks with their slots, the selected slot, experience, food, abilities and the ender chest.
        ValueOutput.TypedOutputList<net.minecraft.world.ItemStackWithSlot> items = output.list("Inventory", net.minecraft.world.ItemStackWithSlot.CODEC);
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) items.add(new net.minecraft.world.ItemStackWithSlot(slot, inventory.getItem(slot)));
        }
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        output.putInt("XpLevel", experienceLevel);
        output.putFloat("XpP", experienceProgress);
        output.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(output);
        output.store("abilities", Abilities.Packed.CODEC, abilities.pack());
        ValueOutput.TypedOutputList<net.minecraft.world.ItemStackWithSlot> ender = output.list("EnderItems", net.minecraft.world.ItemStackWithSlot.CODEC);
        for (int slot = 0; slot < enderChestInventory.getContainerSize(); slot++) {
            if (!enderChestInventory.getItem(slot).isEmpty()) ender.add(new net.minecraft.world.ItemStackWithSlot(slot, enderChestInventory.getItem(slot)));
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        inventory.clearContent();
        for (net.minecraft.world.ItemStackWithSlot item : input.listOrEmpty("Inventory", net.minecraft.world.ItemStackWithSlot.CODEC)) inventory.setItem(item.slot(), item.stack());
        inventory.setSelectedSlot(input.getIntOr("SelectedItemSlot", 0));
        experienceLevel = input.getIntOr("XpLevel", 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
        totalExperience = input.getIntOr("XpTotal", 0);
        foodData.readAdditionalSaveData(input);
        input.read("abilities", Abilities.Packed.CODEC).ifPresent(abilities::apply);
        enderChestInventory.clearContent();
        for (net.minecraft.world.ItemStackWithSlot item : input.listOrEmpty("EnderItems", net.minecraft.world.ItemStackWithSlot.CODEC)) {
            if (item.isValidInContainer(enderChestInventory.getContainerSize())) enderChestInventory.setItem(item.slot(), item.stack());
        }
    }

    /** The entity takes the click first; where it doesn't, the held stack's use on a living entity does (a baton on a golem). */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        InteractionResult result = entity.interact(this, hand, location);
        if (result.consumesAction()) return result;
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && entity instanceof LivingEntity living) {
            InteractionResult used = stack.interactLivingEntity(this, living, hand);
            if (used.consumesAction()) return used;
        }
        return result;
    }

    protected void removeEntitiesOnShoulder() {
        for (String key : java.util.List.copyOf(shoulderEntityLeft.keySet())) shoulderEntityLeft.remove(key);
        for (String key : java.util.List.copyOf(shoulderEntityRight.keySet())) shoulderEntityRight.remove(key);
    }

    public void onAttack() {
    }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    protected boolean isSweepAttack(boolean fullStrength, boolean critical, boolean knockback) {
        // Only a sword sweeps (#minecraft:swords).
        return fullStrength && !critical && !knockback && onGround() && getItemInHand(InteractionHand.MAIN_HAND).is(net.minecraft.tags.ItemTags.SWORDS);
    }

    /** A living target takes the weapon's own hit effect, which wears the weapon in the main hand; a broken weapon leaves the hand. */
    protected void itemAttackInteraction(Entity target, ItemStack weapon) {
        if (target instanceof LivingEntity living && !weapon.isEmpty()) {
            weapon.getItem().hurtEnemy(weapon, living, this);
            weapon.hurtAndBreak(1, this, EquipmentSlot.MAINHAND);
        }
        if (weapon.isEmpty()) setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** A sweep hurts the living things around the target, but for the attacker, the target and the attacker's allies (isAlliedTo), by 1 and the sweeping ratio of the hit's damage. */
    protected void doSweepAttack(Entity target, float damage, DamageSource source) {
        if (!(level() instanceof ServerLevel server)) return;
        damage = 1.0F + (float) getAttributeValue(Attributes.SWEEPING_DAMAGE_RATIO) * damage;
        for (LivingEntity nearby : server.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox().inflate(1.0, 0.25, 1.0))) {
            if (nearby != this && nearby != target && !isAlliedTo(nearby)) nearby.hurtServer(server, source, damage);
        }
    }

    protected void updatePlayerPose() {
        setPose(isFallFlying() ? Pose.FALL_FLYING : isSleeping() ? Pose.SLEEPING : isSwimming() ? Pose.SWIMMING : isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
    }

    // Held ammunition (off hand first) the weapon accepts, then the first accepted stack in the inventory.
    @Override
    public ItemStack getProjectile(ItemStack weapon) {
        if (!(weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem shooter)) return ItemStack.EMPTY;
        java.util.function.Predicate<ItemStack> held = shooter.getSupportedHeldProjectiles();
        if (held.test(getItemInHand(InteractionHand.OFF_HAND))) return getItemInHand(InteractionHand.OFF_HAND);
        if (held.test(getItemInHand(InteractionHand.MAIN_HAND))) return getItemInHand(InteractionHand.MAIN_HAND);
        java.util.function.Predicate<ItemStack> accepted = shooter.getAllSupportedProjectiles();
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack stack = getInventory().getItem(i);
            if (accepted.test(stack)) return stack;
        }
        return hasInfiniteMaterials() ? new ItemStack(Items.ARROW) : ItemStack.EMPTY;
    }

    public float getDestroySpeed(BlockState state) {
        return getMainHandItem().getDestroySpeed(state);
    }

    public float getLuck() {
        return (float) getAttributeValue(Attributes.LUCK);
    }

    public boolean isHurt() {
        return getHealth() > 0.0F && getHealth() < getMaxHealth();
    }

    /** A player in the air, not gliding nor in water, wearing an elytra, starts gliding. */
    public boolean tryToStartFallFlying() {
        if (onGround() || isFallFlying() || isInWater() || !getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return false;
        startFallFlying();
        return true;
    }

    @Override
    protected void dropEquipment(ServerLevel level) {
        super.dropEquipment(level);
        if (!level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) getInventory().dropAll();
    }

    /** A message shown to the player, in chat or over the hotbar; a server player is sent it. */
    public void displayClientMessage(Component message, boolean overlay) {
    }

    /** Why a player can't sleep in a bed, with the message the game shows. */
    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE(null), NOT_POSSIBLE_NOW(Component.translatable("block.minecraft.bed.no_sleep")),
        TOO_FAR_AWAY(Component.translatable("block.minecraft.bed.too_far_away")), OBSTRUCTED(Component.translatable("block.minecraft.bed.obstructed")),
        OTHER_PROBLEM(null), NOT_SAFE(Component.translatable("block.minecraft.bed.not_safe"));

        private final Component message;

        BedSleepingProblem(Component message) {
            this.message = message;
        }

        public Component message() {
            return message;
        }
    }

    /** Lies down in the bed. */
    public com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> startSleepInBed(net.minecraft.core.BlockPos pos) {
        startSleeping(pos);
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }

    /** Gets up from the bed. */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
    }
}
