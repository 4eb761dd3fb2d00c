// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: an allay with its brain, item slot and dancing flag; given an item, it likes the giver.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Allay extends PathfinderMob {
    private SimpleContainer inventory = new SimpleContainer(1);
    private boolean dancing;

    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Allay> getBrain() {
        return (Brain<Allay>) (Brain<?>) super.getBrain();
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    public boolean isDancing() {
        return dancing;
    }

    /**
     * An allay with an empty hand takes one of the item the player holds and likes that player; an allay holding an item
     * gives it back to an empty-handed player and likes nobody.
     */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        ItemStack carried = getItemInHand(InteractionHand.MAIN_HAND);
        if (carried.isEmpty() && !held.isEmpty()) {
            setItemInHand(InteractionHand.MAIN_HAND, held.copyWithCount(1));
            held.consume(1, player);
            getBrain().setMemory(MemoryModuleType.LIKED_PLAYER, player.getUUID());
            return InteractionResult.SUCCESS;
        }
        if (!carried.isEmpty() && held.isEmpty() && hand == InteractionHand.MAIN_HAND) {
            setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.addItem(carried);
            getBrain().eraseMemory(MemoryModuleType.LIKED_PLAYER);
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
    }

    protected void pickUpItem(ServerLevel level, ItemEntity entity) {
        ItemStack rest = inventory.addItem(entity.getItem());
        if (rest.isEmpty()) entity.discard();
        else entity.setItem(rest);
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
