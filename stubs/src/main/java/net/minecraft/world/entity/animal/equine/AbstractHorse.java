// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.AbstractHorse: a rideable animal with a tame flag, owner, saddle and inventory.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class AbstractHorse extends Animal implements OwnableEntity, PlayerRideableJumping {
    private static final EntityDataAccessor<Byte> DATA_ID_FLAGS = SynchedEntityData.defineId(AbstractHorse.class, EntityDataSerializers.BYTE);
    protected SimpleContainer inventory;
    private EntityReference<LivingEntity> owner;
    protected int temper;
    private float playerJumpPendingScale;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        this.inventory = new SimpleContainer(getInventorySize());
    }

    public static AttributeSupplier.Builder createBaseHorseAttributes() {
        return createMobAttributes().add(Attributes.JUMP_STRENGTH, 0.7).add(Attributes.MAX_HEALTH, 53.0).add(Attributes.MOVEMENT_SPEED, 0.225)
            .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("Tame", isTamed());
        output.putInt("Temper", temper);
        if (owner != null) output.store("Owner", UUIDUtil.CODEC, owner.getUUID());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setTamed(input.getBooleanOr("Tame", false));
        temper = input.getIntOr("Temper", 0);
        owner = input.read("Owner", UUIDUtil.CODEC).map(EntityReference::<LivingEntity>of).orElse(null);
    }

    public boolean isTamed() {
        return (getEntityData().get(DATA_ID_FLAGS) & 2) != 0;
    }

    public void setTamed(boolean tamed) {
        byte flags = getEntityData().get(DATA_ID_FLAGS);
        getEntityData().set(DATA_ID_FLAGS, (byte) (tamed ? flags | 2 : flags & ~2));
    }

    @Override
    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner == null ? null : EntityReference.of(owner);
    }

    public int modifyTemper(int change) {
        temper = Math.max(0, Math.min(getMaxTemper(), temper + change));
        return temper;
    }

    public int getMaxTemper() {
        return 100;
    }

    public int getInventorySize() {
        return 1;
    }

    public int getInventoryColumns() {
        return 0;
    }

    /**
     * Does nothing in this stub; the game opens the horse's inventory screen for the player.
     */
    public void openCustomInventoryScreen(Player player) {
    }

    /**
     * A grown horse with no rider, used: its owner sneaking opens its inventory when it is tamed; a saddle goes on one that
     * can wear it and wears none; another held item is used on it first (a name tag, a lead); else the player gets on it.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (isVehicle() || isBaby()) return super.mobInteract(player, hand);
        if (isTamed() && player.isSecondaryUseActive()) {
            openCustomInventoryScreen(player);
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = player.getItemInHand(hand);
        if (stack.is(Items.SADDLE) && canUseSlot(EquipmentSlot.SADDLE) && !isSaddled()) {
            if (!level().isClientSide()) setItemSlot(EquipmentSlot.SADDLE, stack.split(1));
            return InteractionResult.SUCCESS;
        }
        if (!stack.isEmpty()) {
            InteractionResult used = stack.interactLivingEntity(player, this, hand);
            if (used.consumesAction()) return used;
        }
        doPlayerRide(player);
        return InteractionResult.SUCCESS;
    }

    /** The player gets on, facing the way the horse faces. */
    protected void doPlayerRide(Player player) {
        if (level().isClientSide()) return;
        player.setYRot(getYRot());
        player.setXRot(getXRot());
        player.startRiding(this);
    }

    /** Only a tamed, grown horse takes a saddle. */
    @Override
    public boolean canUseSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.SADDLE ? isAlive() && !isBaby() && isTamed() : super.canUseSlot(slot);
    }

    /** The player on a saddled horse steers it. */
    @Override
    public LivingEntity getControllingPassenger() {
        return isSaddled() && getFirstPassenger() instanceof Player player ? player : super.getControllingPassenger();
    }

    public InteractionResult fedFood(Player player, ItemStack stack) {
        boolean ate = handleEating(player, stack);
        if (ate) stack.consume(1, player);
        return ate ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    protected boolean handleEating(Player player, ItemStack stack) {
        // Refuses every food in this stub; the game's horse eats foods such as wheat, apples and
        // hay, which heal it and help a foal grow.
        return false;
    }

    protected SoundEvent getEatingSound() {
        return null;
    }

    protected void randomizeAttributes(RandomSource random) {
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /** Its rider's keys steer it: sideways at half and backward at a quarter of the forward pace. */
    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 input) {
        return new Vec3(player.xxa * 0.5, 0.0, player.zza <= 0.0F ? player.zza * 0.25 : player.zza);
    }

    /** It faces the way its rider looks; a jump its rider let go of lifts it off the ground by its jump strength. */
    @Override
    protected void tickRidden(Player player, Vec3 input) {
        super.tickRidden(player, input);
        setYRot(player.getYRot());
        setXRot(player.getXRot() * 0.5F);
        yBodyRot = yHeadRot = getYRot();
        if (playerJumpPendingScale > 0.0F && onGround())
            setDeltaMovement(getDeltaMovement().x, getAttributeValue(Attributes.JUMP_STRENGTH) * playerJumpPendingScale, getDeltaMovement().z);
        playerJumpPendingScale = 0.0F;
    }

    /**
     * Ignores the power in this stub; the game turns it into the pending jump scale.
     */
    public void onPlayerJump(int power) {
    }

    /** A saddled horse jumps for its rider. */
    @Override
    public boolean canJump() {
        return isSaddled();
    }

    /** The jump its rider charged (power 0 to 100) is taken at its next ridden step. */
    @Override
    public void handleStartJump(int power) {
        // Linear in this stub, so power 50 gives half the jump strength; in the game this step
        // sets no jump, and onPlayerJump gives full strength from power 90 up.
        playerJumpPendingScale = power / 100.0F;
    }

    @Override
    public void handleStopJump() {
    }

    @Override
    public SlotAccess getSlot(int slot) {
        int index = slot - 500;
        if (index < 0 || index >= inventory.getContainerSize()) return super.getSlot(slot);
        return new SlotAccess() {
            public ItemStack get() {
                return inventory.getItem(index);
            }

            public boolean set(ItemStack stack) {
                inventory.setItem(index, stack);
                return true;
            }
        };
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ID_FLAGS, (byte) 0);
    }

    /**
     * Sets only the owner and tame flag in this stub; the game also fires its tame-animal
     * advancement trigger and shows hearts.
     */
    public boolean tameWithName(Player player) {
        setOwner(player);
        setTamed(true);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
    }
}
