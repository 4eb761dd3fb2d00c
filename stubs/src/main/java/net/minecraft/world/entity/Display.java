// Stand-in for Minecraft's net.minecraft.world.entity.Display: a display entity that shows a block, item or text.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Display extends Entity {
    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public enum BillboardConstraints {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    @FunctionalInterface
    public interface GenericInterpolator<T> {
        T get(float progress);

        static <T> GenericInterpolator<T> constant(T value) {
            return progress -> value;
        }
    }

    @FunctionalInterface
    public interface FloatInterpolator {
        float get(float progress);

        static FloatInterpolator constant(float value) {
            return progress -> value;
        }
    }

    public record RenderState(GenericInterpolator<Transformation> transformation, BillboardConstraints billboardConstraints, int brightnessOverride,
                              FloatInterpolator shadowRadius, FloatInterpolator shadowStrength, int glowColorOverride) {
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        protected BlockState getBlockState() {
            return blockState;
        }

        protected void setBlockState(BlockState state) {
            this.blockState = state;
        }
    }

    public static class ItemDisplay extends Display {
        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }
    }

    public static class TextDisplay extends Display {
        private Component text;

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        protected Component getText() {
            return text;
        }

        protected void setText(Component text) {
            this.text = text;
        }
    }
}
