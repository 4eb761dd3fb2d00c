// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: a breedable mob that keeps its love time and who fed it.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public boolean isFood(ItemStack stack) {
        return false;
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public void setInLove(Player player) {
        this.inLove = 600;
        this.loveCause = player == null ? null : player.getUUID();
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public ServerPlayer getLoveCause() {
        if (loveCause == null || !(level() instanceof ServerLevel server)) return null;
        return server.getPlayerByUUID(loveCause) instanceof ServerPlayer player ? player : null;
    }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (inLove > 0) inLove--;
    }
}
