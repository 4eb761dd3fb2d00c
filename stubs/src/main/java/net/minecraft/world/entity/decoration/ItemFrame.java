// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ItemFrame: an item frame holding one item.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends BlockAttachedEntity {
    private ItemStack item = ItemStack.EMPTY;
    private int rotation;
    private Direction direction = Direction.SOUTH;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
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

    public void setRotation(int value) {
        this.rotation = value;
    }

    public Direction getDirection() {
        return direction;
    }

    public int getAnalogOutput() {
        return item.isEmpty() ? 0 : rotation % 8 + 1;
    }
}
