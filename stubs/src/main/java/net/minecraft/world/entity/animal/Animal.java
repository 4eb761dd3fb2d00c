// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: a breedable mob that keeps its love time and who fed it; fed its food it falls in love, and two in love near each other make a child.
package net.minecraft.world.entity.animal;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Animal extends AgeableMob {
    // An animal in love looks this many blocks around for a partner in love.
    private static final double PARTNER_RANGE = 8.0;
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

    /** A grown animal fed its food, when it can, eats one and falls in love with the player who fed it. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isFood(stack) || getAge() != 0 || !canFallInLove()) return super.mobInteract(player, hand);
        if (level() instanceof ServerLevel) {
            stack.consume(1, player);
            setInLove(player);
        }
        return InteractionResult.SUCCESS;
    }

    /** Love runs out with time; meanwhile an animal in love that finds a partner in love near it makes a child with it. */
    @Override
    public void aiStep() {
        super.aiStep();
        if (inLove > 0) inLove--;
        if (inLove > 0 && level() instanceof ServerLevel server) {
            for (Animal partner : server.getEntitiesOfClass(Animal.class, getBoundingBox().inflate(PARTNER_RANGE), this::canMate)) {
                spawnChildFromBreeding(server, partner);
                break;
            }
        }
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
    }

    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob child = getBreedOffspring(level, partner);
        if (child == null) return;
        child.setBaby(true);
        child.setPos(getX(), getY(), getZ());
        // Both parents rest 6000 ticks before they can breed again.
        setAge(6000);
        partner.setAge(6000);
        level.addFreshEntityWithPassengers(child);
        this.inLove = 0;
        partner.inLove = 0;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }
}
