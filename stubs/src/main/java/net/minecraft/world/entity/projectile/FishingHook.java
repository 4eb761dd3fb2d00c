// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: a fishing hook with its owner and hooked entity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class FishingHook extends Projectile {
    private Entity hookedIn;
    private boolean openWater = true;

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
        discard();
        return damage;
    }
}
