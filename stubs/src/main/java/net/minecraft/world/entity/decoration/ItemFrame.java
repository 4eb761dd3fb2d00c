// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: an item frame holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemFrame extends BlockAttachedEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    private Direction direction = Direction.SOUTH;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    /** A frame hanging in the block at pos, facing direction (out from the block it hangs on). */
    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityTypes.ITEM_FRAME, level);
        this.pos = pos;
        this.direction = direction;
        setPos(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack value) {
        this.item = value;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Stores any value here; the game's frame keeps it modulo 8.
     */
    public void setRotation(int value) {
        this.rotation = value;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getAnalogOutput() {
        return item.isEmpty() ? 0 : rotation % 8 + 1;
    }

    /**
     * Defers here; the game's first hit knocks out a held item before the frame breaks.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        return super.interact(player, hand, hit);
    }

    /**
     * Saves no item or rotation here, unlike the game's frame.
     */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }
}
