// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: an item stack lying in the level, with its pickup delay and thrower, saved and loaded with its data, falling and sliding as it ticks.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity implements TraceableEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private UUID target;
    private EntityReference<Entity> thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        this.pickupDelay = 0;
    }

    public void setNeverPickUp() {
        this.pickupDelay = Short.MAX_VALUE;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setUnlimitedLifetime() {
        this.age = Short.MIN_VALUE;
    }

    public void setTarget(UUID target) {
        this.target = target;
    }

    public Entity getOwner() {
        return thrower == null ? null : thrower.getEntity(level(), Entity.class);
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || pickupDelay > 0 || target != null && !target.equals(player.getUUID())) return;
        if (player.getInventory().add(item) && item.isEmpty()) discard();
    }

    public boolean isMergable() {
        return isAlive() && pickupDelay != Short.MAX_VALUE && age != Short.MIN_VALUE && item.getCount() < item.getMaxStackSize();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    /** Saves its stack ("Item"), pickup delay and age. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putShort("PickupDelay", (short) pickupDelay);
        output.putShort("Age", (short) age);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    /** Loads its stack ("Item"), pickup delay and age, as a summon's data gives them. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        pickupDelay = input.getShortOr("PickupDelay", (short) 0);
        age = input.getShortOr("Age", (short) 0);
        setItem(input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
    }

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) return;
        if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
        // It falls, moves by its delta movement and slows down, more on the ground.
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        double friction = onGround() ? 0.6 * 0.98 : 0.98;
        setDeltaMovement(getDeltaMovement().multiply(friction, 0.98, friction));
        if (age != Short.MIN_VALUE) age++;
    }
}
