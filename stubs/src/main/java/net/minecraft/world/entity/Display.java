// Stand-in for Minecraft's net.minecraft.world.entity.Display: a display entity that shows a block, item or text.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Syncs only the translation of its transformation and, apart from a text display's text, saves
 * and loads nothing. Minecraft's syncs and saves the whole transformation, interpolation,
 * billboard, brightness, view range, shadow and glow, and a block or item display's block or item.
 */
public class Display extends Entity {
    private static final EntityDataAccessor<Vector3fc> DATA_TRANSLATION_ID = SynchedEntityData.defineId(Display.class, EntityDataSerializers.VECTOR3);
    private Transformation transformation = Transformation.identity();
    private int transformationInterpolationDuration;
    private int transformationInterpolationDelay;
    private float viewRange = 1.0F;
    private float width;
    private float height;

    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TRANSLATION_ID, new Vector3f());
    }

    @Override
    public void tick() {
        super.tick();
    }

    private void setTransformation(Transformation transformation) {
        this.transformation = transformation;
        entityData.set(DATA_TRANSLATION_ID, new Vector3f(transformation.translation()));
    }

    private void setTransformationInterpolationDuration(int duration) {
        this.transformationInterpolationDuration = duration;
    }

    private void setTransformationInterpolationDelay(int delay) {
        this.transformationInterpolationDelay = delay;
    }

    private void setViewRange(float range) {
        this.viewRange = range;
    }

    private void setWidth(float width) {
        this.width = width;
    }

    private void setHeight(float height) {
        this.height = height;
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
        /**
         * Starts null, where Minecraft's block display shows air until one is set.
         */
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
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        private ItemStack getItemStack() {
            return itemStack;
        }

        private void setItemStack(ItemStack stack) {
            this.itemStack = stack;
        }

        private void setItemTransform(ItemDisplayContext transform) {
            this.itemTransform = transform;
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

        /** Loads the text it shows ("text"). */
        @Override
        protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
            super.readAdditionalSaveData(input);
            input.read("text", net.minecraft.network.chat.ComponentSerialization.CODEC).ifPresent(this::setText);
        }

        @Override
        protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
            super.addAdditionalSaveData(output);
            if (text != null) output.store("text", net.minecraft.network.chat.ComponentSerialization.CODEC, text);
        }
    }
}
