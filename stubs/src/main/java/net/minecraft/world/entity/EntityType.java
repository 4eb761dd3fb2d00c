// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: keeps its id, category and size, and creates instances through its factory.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.loot.LootTable;

public class EntityType<T extends Entity> {
    private static final Map<Identifier, EntityType<?>> BY_ID = new LinkedHashMap<>();

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final int clientTrackingRange;
    private final boolean fireImmune;
    private final ResourceKey<EntityType<?>> key;

    EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, int clientTrackingRange, boolean fireImmune, ResourceKey<EntityType<?>> key) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.fireImmune = fireImmune;
        this.key = key;
        if (key != null) BY_ID.put(key.identifier(), this);
    }

    public static Identifier getKey(EntityType<?> type) {
        return type.key == null ? null : type.key.identifier();
    }

    public static EntityType<?> byId(Identifier id) {
        return BY_ID.get(id);
    }

    public T create(Level level, EntitySpawnReason reason) {
        // Creates the entity without checking feature flags, unlike Minecraft, which gives null
        // for a type not enabled in the level.
        T entity = factory == null ? null : factory.create(this, level);
        if (entity != null) entity.spawnReason = reason;
        return entity;
    }

    public T spawn(ServerLevel level, BlockPos pos, EntitySpawnReason reason) {
        T entity = create(level, reason);
        if (entity == null) return null;
        // The entity faces yaw 0 and finalizeSpawn is never called, unlike Minecraft, which turns
        // the entity to a random yaw and finalizes a mob's spawn.
        entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        return entity;
    }

    public static Entity loadEntityRecursive(ValueInput input, Level level, EntitySpawnReason reason, EntityProcessor processor) {
        // A missing id loads a pig and no passengers are read, unlike Minecraft, which gives null
        // without an id and loads and mounts passengers.
        EntityType<?> type = BY_ID.get(Identifier.parse(input.getStringOr("id", "minecraft:pig")));
        if (type == null) return null;
        Entity entity = type.create(level, reason);
        if (entity == null) return null;
        entity.load(input);
        return processor.process(entity);
    }

    public static Entity loadEntityRecursive(EntityType<?> type, CompoundTag tag, Level level, EntitySpawnReason reason, EntityProcessor processor) {
        Entity entity = type.create(level, reason);
        if (entity == null) return null;
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        return processor.process(entity);
    }

    public Optional<ResourceKey<LootTable>> getDefaultLootTable() {
        Identifier id = getKey(this);
        if (id == null || category == MobCategory.MISC) return Optional.empty();
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath(id.getNamespace(), "entities/" + id.getPath())));
    }

    public boolean isBlockDangerous(BlockState state) {
        // Only plain fire and any campfire, lit or not, count as burning here, and there is no
        // list of blocks the type is immune to, unlike Minecraft, which tests the fire tag, lit
        // campfires and lava cauldrons and skips blocks the type is immune to.
        if (!fireImmune && (state.is(Blocks.FIRE) || state.is(Blocks.LAVA) || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CAMPFIRE))) return true;
        return state.is(Blocks.WITHER_ROSE) || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.CACTUS) || state.is(Blocks.POWDER_SNOW);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public String getDescriptionId() {
        Identifier id = getKey(this);
        return id == null ? "entity.unknown" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        Identifier id = getKey(this);
        return id == null ? "EntityType[?]" : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    // Lets an implicitly typed factory lambda infer T from the entity it builds, as the mod's builders do.
    @FunctionalInterface
    public interface UntypedEntityFactory<T extends Entity> extends EntityFactory<T> {
        @SuppressWarnings("rawtypes")
        T createUntyped(EntityType type, Level level);

        @Override
        default T create(EntityType<T> type, Level level) {
            return createUntyped(type, level);
        }
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private int clientTrackingRange = 5;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> of(UntypedEntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            return new EntityType<>(factory, category, dimensions, clientTrackingRange, fireImmune, key);
        }
    }
}
