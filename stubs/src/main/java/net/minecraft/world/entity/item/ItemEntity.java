// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: an item stack lying in the level, with its pickup delay, thrower and health (lava, fire and blasts destroy it), saved and loaded with its data, falling and sliding as it ticks.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.core.UUIDUtil;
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
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity implements TraceableEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    private int age;
    private UUID target;
    private EntityReference<Entity> thrower;
    private int health = 5;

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

    public void setThrower(Entity thrower) {
        this.thrower = EntityReference.of(thrower);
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

    /** A hit takes from its health (a mob's only while mobs may grief); at none left its item is destroyed (onDestroyed) and it is gone. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || isInvulnerable()) return false;
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING) && source.getEntity() instanceof net.minecraft.world.entity.Mob) return false;
        health = (int) (health - amount);
        if (health <= 0) {
            getItem().getItem().onDestroyed(this);
            discard();
        }
        return true;
    }

    /** Saves its health, stack ("Item"), pickup delay, age, thrower and the one it is for ("Owner"). */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putShort("Health", (short) health);
        output.putShort("PickupDelay", (short) pickupDelay);
        output.putShort("Age", (short) age);
        if (thrower != null) output.store("Thrower", UUIDUtil.CODEC, thrower.getUUID());
        if (target != null) output.store("Owner", UUIDUtil.CODEC, target);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    /** Loads its health, stack ("Item"), pickup delay, age, thrower and the one it is for ("Owner"), as a summon's data gives them. */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        health = input.getShortOr("Health", (short) 5);
        pickupDelay = input.getShortOr("PickupDelay", (short) 0);
        age = input.getShortOr("Age", (short) 0);
        thrower = input.read("Thrower", UUIDUtil.CODEC).map(EntityReference::<Entity>of).orElse(null);
        target = input.read("Owner", UUIDUtil.CODEC).orElse(null);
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
