// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributeReader: reads environment values at a place; values set are kept in a map.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public interface EnvironmentAttributeReader {
    <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 pos);

    default <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) {
        return getValue(attribute, Vec3.atCenterOf(pos));
    }

    static Simple simple() {
        return new Simple();
    }

    class Simple implements EnvironmentAttributeReader {
        private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

        public <T> void set(EnvironmentAttribute<T> attribute, T value) {
            values.put(attribute, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getValue(EnvironmentAttribute<T> attribute, Vec3 pos) {
            Object v = values.get(attribute);
            return v == null ? attribute.defaultValue() : (T) v;
        }
    }
}
