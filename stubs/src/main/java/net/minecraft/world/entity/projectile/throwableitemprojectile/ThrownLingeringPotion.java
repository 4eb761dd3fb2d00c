// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownLingeringPotion: a thrown potion.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownLingeringPotion extends AbstractThrownPotion {
    public ThrownLingeringPotion(EntityType<? extends ThrownLingeringPotion> type, Level level) {
        super(type, level);
    }

    public ThrownLingeringPotion(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityTypes.LINGERING_POTION, level, x, y, z, stack);
    }

    public ThrownLingeringPotion(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityTypes.LINGERING_POTION, level, owner, stack);
    }

    @Override
    protected void onHitAsPotion(ServerLevel level, ItemStack stack, HitResult hit) {
        // Unlike Minecraft, which gives the cloud the potion's effects, radius and timing, this
        // stub adds a cloud with only position and owner.
        AreaEffectCloud cloud = new AreaEffectCloud(level, getX(), getY(), getZ());
        if (getOwner() instanceof LivingEntity owner) cloud.setOwner(owner);
        level.addFreshEntity(cloud);
    }
}
