// Stand-in for Minecraft's MultiblockChestResources: one value for each chest part type.
package net.minecraft.client.renderer;

import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * A null chest type falls back to the single value here; in Minecraft, a switch on a null enum
 * throws.
 */
public class MultiblockChestResources<T> {
    private final T single;
    private final T left;
    private final T right;

    public MultiblockChestResources(T single, T left, T right) {
        this.single = single;
        this.left = left;
        this.right = right;
    }

    public T select(ChestType type) {
        if (type == null) {
            return single;
        }
        return switch (type) {
            case LEFT -> left;
            case RIGHT -> right;
            default -> single;
        };
    }

    public <U> MultiblockChestResources<U> map(Function<T, U> mapper) {
        return new MultiblockChestResources<>(mapper.apply(single), mapper.apply(left), mapper.apply(right));
    }
}
