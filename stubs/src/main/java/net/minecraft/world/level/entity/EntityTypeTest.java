// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: a test that an entity is of a class, casting it.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                return type.isInstance(entity) ? type.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return type;
            }
        };
    }

    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B entity) {
                // A null entity gives null in this stub, unlike Minecraft, which calls getClass on
                // it and throws.
                return entity != null && entity.getClass() == type ? type.cast(entity) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return type;
            }
        };
    }

    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
