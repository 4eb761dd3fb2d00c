// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.Allay: an allay with its brain, item slot and dancing flag; given an item, it likes the giver, picks up more of that item and hears note blocks.
package net.minecraft.world.entity.animal.allay;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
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
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class Allay extends PathfinderMob implements GameEventListener.Provider<VibrationSystem.Listener> {
    private SimpleContainer inventory = new SimpleContainer(1);
    private boolean dancing;
    /** The allay hears a note block played within 16 blocks (once it likes one, that one only) and takes to it (AllayAi.hearNoteblock). */
    private final VibrationSystem.Listener listener = new VibrationSystem.Listener(level -> Optional.of(getEyePosition()), 16) {
        @Override
        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context, Vec3 origin) {
            if (!super.handleGameEvent(level, event, context, origin) || !event.is(GameEvent.NOTE_BLOCK_PLAY.key()) || isNoAi()) return false;
            BlockPos pos = BlockPos.containing(origin);
            Optional<GlobalPos> liked = getBrain().getMemory(MemoryModuleType.LIKED_NOTEBLOCK_POSITION);
            if (liked.isPresent() && !(liked.get().dimension().equals(level.dimension()) && liked.get().pos().equals(pos))) return false;
            AllayAi.hearNoteblock(Allay.this, pos);
            return true;
        }
    };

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

    @Override
    public VibrationSystem.Listener getListener() {
        return listener;
    }

    /** An allay holding an item picks up more of it. */
    @Override
    public boolean canPickUpLoot() {
        return !getItemInHand(InteractionHand.MAIN_HAND).isEmpty();
    }

    /** It wants an item the same as the one it holds, while its inventory has room for it. */
    @Override
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) {
        ItemStack held = getItemInHand(InteractionHand.MAIN_HAND);
        return !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack) && inventory.canAddItem(stack);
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
