// Stand-in for Minecraft's net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion: a thrown potion.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownSplashPotion extends AbstractThrownPotion {
    public ThrownSplashPotion(EntityType<? extends ThrownSplashPotion> type, Level level) {
        super(type, level);
    }

    public ThrownSplashPotion(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityTypes.SPLASH_POTION, level, x, y, z, stack);
    }

    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack stack) {
        super(EntityTypes.SPLASH_POTION, level, owner, stack);
    }

    @Override
    protected void onHitAsPotion(ServerLevel level, ItemStack stack, HitResult hit) {
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0))) {
            if (distanceToSqr(target) >= 16.0) continue;
            // Unlike Minecraft, which scales each effect's duration by nearness and applies
            // instant ones at once, this stub gives every effect at full duration.
            for (MobEffectInstance effect : contents.getAllEffects()) target.addEffect(new MobEffectInstance(effect), this);
        }
    }
}
