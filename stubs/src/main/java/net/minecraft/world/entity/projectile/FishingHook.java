// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: a fishing hook with its owner and hooked entity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private Entity hookedIn;
    private boolean openWater = true;
    private int nibble;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    public Entity getHookedIn() {
        return hookedIn;
    }

    public Player getPlayerOwner() {
        return getOwner() instanceof Player player ? player : null;
    }

    public boolean isOpenWaterFishing() {
        return openWater;
    }

    public int retrieve(ItemStack rod) {
        int damage = hookedIn != null ? 5 : 0;
        if (hookedIn == null && nibble > 0) {
            level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), new ItemStack(Items.COD)));
            damage = 1;
        }
        discard();
        return damage;
    }

    private boolean shouldStopFishing(Player player) {
        return player.isRemoved() || !player.isAlive() || !(player.getMainHandItem().is(Items.FISHING_ROD) || player.getOffhandItem().is(Items.FISHING_ROD));
    }
}
