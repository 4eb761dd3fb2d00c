// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: block settings and the overridable block hooks.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gives every block and its states the game's default hooks, mostly with the same results; the
 * comments below mark where this stub answers from fixed settings instead of shapes, tools, loot
 * tables or the item in hand.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
    }

    /** A block type's codec: decoding builds a block of that type with plain settings. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    public Properties properties() {
        return properties;
    }

    public float getFriction() {
        return properties.friction;
    }

    public float getSpeedFactor() {
        return properties.speedFactor;
    }

    public float getJumpFactor() {
        return properties.jumpFactor;
    }

    public float defaultDestroyTime() {
        return properties.destroyTime;
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    protected abstract Block asBlock();

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected void onProjectileHit(Level level, BlockState state, BlockHitResult hit, net.minecraft.world.entity.projectile.Projectile projectile) {
    }

    /**
     * Takes only the replaceable flag; the game's version also refuses when the item in hand is
     * this block's own item, which this overload does not check.
     */
    protected boolean canBeReplaced(BlockState state, net.minecraft.world.item.context.BlockPlaceContext context) {
        return properties.replaceable;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(asBlock());
    }

    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Gives one of the block's own item in place of rolling the block's loot table as the game
        // does, so blocks whose loot differs from themselves still drop themselves here; only
        // noLootTable, air or a null or empty item give no drops.
        if (properties.noLootTable || properties.isAir) return List.of();
        net.minecraft.world.item.Item item = asBlock().asItem();
        if (item == null) return List.of();
        ItemStack stack = new ItemStack(item);
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    /**
     * Always a full cube, whereas the game's default occlusion shape is the block's own shape, so
     * a block that overrides getShape still occludes as a whole cube here.
     */
    protected VoxelShape getOcclusionShape(BlockState state) {
        return Shapes.block();
    }

    protected VoxelShape getEntityInsideCollisionShape(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return Shapes.block();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /**
     * Unlike the game, which asks whether the collision shape is a full cube for land and air and
     * whether the block holds water for water, this answers from the collision flag alone for
     * every type, so any block with collision, even a slab, is never pathfindable here.
     */
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return !hasCollision;
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = properties.destroyTime;
        // Ignores the player: the game divides the player's dig speed by the hardness and then by
        // 30 with the right tool or 100 without, while here the speed is always 1 and the divisor
        // always 30, so hardness 1.5 gives 1 / 1.5 / 30 ≈ 0.022 per tick for anyone, and hardness
        // 0 gives 1.
        return hardness < 0 ? 0.0F : hardness == 0 ? 1.0F : 1.0F / hardness / 30.0F;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
        // Only removes the block; the game's version also passes the block's drops to the drops
        // consumer, which never receives anything here.
        if (!state.isAir()) level.removeBlock(pos, false);
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** What a broken block leaves besides its drops (an infested block's silverfish); most leave nothing. */
    protected void spawnAfterBreak(BlockState state, ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
    }

    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        tick(state, level, pos, random);
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
    }

    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int type, int data) {
        return false;
    }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    protected boolean canBeReplaced(BlockState state) {
        return properties.replaceable;
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isRandomlyTicking;
        boolean requiresCorrectToolForDrops;
        boolean replaceable;
        boolean isAir;
        boolean noLootTable;
        boolean dynamicShape;
        boolean forceSolidOn;
        boolean ignitedByLava;
        boolean instabreak;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        StatePredicate isRedstoneConductor = (state, level, pos) -> true;
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        MapColor mapColor = MapColor.NONE;
        ResourceKey<Block> id;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;

        protected Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = block.properties.copy();
            copy.id = null;
            return copy;
        }

        /**
         * Copies every setting, the same as ofFullCopy, whereas the game's legacy copy leaves some
         * settings out.
         */
        public static Properties ofLegacyCopy(BlockBehaviour block) {
            return ofFullCopy(block);
        }

        private Properties copy() {
            Properties p = new Properties();
            p.destroyTime = destroyTime;
            p.explosionResistance = explosionResistance;
            p.hasCollision = hasCollision;
            p.canOcclude = canOcclude;
            p.isRandomlyTicking = isRandomlyTicking;
            p.requiresCorrectToolForDrops = requiresCorrectToolForDrops;
            p.replaceable = replaceable;
            p.isAir = isAir;
            p.noLootTable = noLootTable;
            p.dynamicShape = dynamicShape;
            p.forceSolidOn = forceSolidOn;
            p.ignitedByLava = ignitedByLava;
            p.instabreak = instabreak;
            p.lightEmission = lightEmission;
            p.isRedstoneConductor = isRedstoneConductor;
            p.soundType = soundType;
            p.pushReaction = pushReaction;
            p.instrument = instrument;
            p.mapColor = mapColor;
            p.id = id;
            p.friction = friction;
            p.speedFactor = speedFactor;
            p.jumpFactor = jumpFactor;
            return p;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties destroyTime(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties explosionResistance(float explosionResistance) {
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties instabreak() {
            this.instabreak = true;
            return strength(0.0F);
        }

        public Properties noCollision() {
            this.hasCollision = false;
            this.canOcclude = false;
            this.isRedstoneConductor = (state, level, pos) -> false;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties randomTicks() {
            this.isRandomlyTicking = true;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            this.isRedstoneConductor = (state, level, pos) -> false;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }

        public Properties dynamicShape() {
            this.dynamicShape = true;
            return this;
        }

        public Properties forceSolidOn() {
            this.forceSolidOn = true;
            return this;
        }

        public Properties ignitedByLava() {
            this.ignitedByLava = true;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties pushReaction(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        public Properties speedFactor(float speedFactor) {
            this.speedFactor = speedFactor;
            return this;
        }

        public Properties jumpFactor(float jumpFactor) {
            this.jumpFactor = jumpFactor;
            return this;
        }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        public java.util.stream.Stream<Property.Value<?>> getValues() {
            return values.keySet().stream().map(this::valueOf);
        }

        private <T extends Comparable<T>> Property.Value<T> valueOf(Property<T> property) {
            return new Property.Value<>(property, getValue(property));
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return property.getValueClass().cast(value);
        }

        public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            return value == null ? Optional.empty() : Optional.of(property.getValueClass().cast(value));
        }

        public <T extends Comparable<T>> T getValueOrElse(Property<T> property, T fallback) {
            return getOptionalValue(property).orElse(fallback);
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            if (value.equals(values.get(property))) return asState();
            Map<Property<?>, Comparable<?>> next = new java.util.LinkedHashMap<>(values);
            next.put(property, value);
            return owner.getStateDefinition().getOrCreate(next);
        }

        public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
            return hasProperty(property) ? setValue(property, value) : asState();
        }

        public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
            List<T> possible = property.getPossibleValues();
            int index = possible.indexOf(getValue(property));
            return setValue(property, possible.get((index + 1) % possible.size()));
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
        }

        public boolean is(Holder<Block> holder) {
            return holder != null && holder.value() == owner;
        }

        public boolean is(ResourceKey<Block> key) {
            return BuiltInRegistries.BLOCK.getResourceKey(owner).map(key::equals).orElse(false);
        }

        public boolean isAir() {
            return owner.properties().isAir;
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public boolean isSolidRender() {
            return owner.properties().canOcclude && !owner.properties().isAir;
        }

        public boolean canOcclude() {
            return owner.properties().canOcclude;
        }

        public boolean isSolid() {
            return owner.properties().forceSolidOn || owner.properties().hasCollision && !owner.properties().isAir;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties().requiresCorrectToolForDrops;
        }

        public int getLightDampening() {
            // Gives only 15 or 0; the game also gives 1 to blocks that are not solid-render yet
            // stop skylight passing down, such as leaves and water, which let all light through
            // here.
            return isSolidRender() ? 15 : 0;
        }

        public int getLightEmission() {
            return owner.properties().lightEmission.applyAsInt(asState());
        }

        public boolean canBeReplaced() {
            return owner.canBeReplaced(asState());
        }

        public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public PushReaction getPistonPushReaction() {
            return owner.properties().pushReaction;
        }

        public SoundType getSoundType() {
            return owner.properties().soundType;
        }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return owner.properties().mapColor;
        }

        public NoteBlockInstrument instrument() {
            return owner.properties().instrument;
        }

        public boolean isRandomlyTicking() {
            return owner.properties().isRandomlyTicking;
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            return owner.properties().isRedstoneConductor.test(asState(), level, pos);
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties().destroyTime;
        }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.getDestroyProgress(asState(), player, level, pos);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            // Compares the collision shape with Shapes.block() by identity, so a full cube built
            // as a separate shape object counts as not full here, unlike the game, which compares
            // the shape's extent.
            return owner.properties().hasCollision && !owner.properties().dynamicShape && getCollisionShape(level, pos) == Shapes.block();
        }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            // Ignores the face and the shape: any non-air block with collision, a slab or fence
            // included, counts as sturdy on all six sides, whereas the game checks the shape of
            // that face.
            return owner.properties().hasCollision && !owner.properties().isAir;
        }

        public boolean blocksMotion() {
            return owner.properties().hasCollision && !owner.properties().isAir;
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public boolean isPathfindable(PathComputationType type) {
            return owner.isPathfindable(asState(), type);
        }

        public float getFriction() {
            return owner.properties().friction;
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
            owner.affectNeighborsAfterRemoval(asState(), level, pos, movedByPiston);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block source, Orientation orientation, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, source, orientation, movedByPiston);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropExperience) {
            owner.spawnAfterBreak(asState(), level, pos, tool, dropExperience);
        }

        public List<ItemStack> getDrops(LootParams.Builder params) {
            return owner.getDrops(asState(), params);
        }

        public MenuProvider getMenuProvider(Level level, BlockPos pos) {
            return owner.getMenuProvider(asState(), level, pos);
        }

        public boolean hasAnalogOutputSignal() {
            return owner.hasAnalogOutputSignal(asState());
        }

        public int getAnalogOutputSignal(Level level, BlockPos pos, Direction direction) {
            return owner.getAnalogOutputSignal(asState(), level, pos, direction);
        }

        public boolean ignitedByLava() {
            return owner.properties().ignitedByLava;
        }

        public void onExplosionHit(ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
            owner.onExplosionHit(asState(), level, pos, explosion, drops);
        }

        public boolean triggerEvent(Level level, BlockPos pos, int type, int data) {
            return owner.triggerEvent(asState(), level, pos, type, data);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
            owner.entityInside(asState(), level, pos, entity, effects, intersects);
        }

        public void onProjectileHit(Level level, BlockState state, BlockHitResult hit, net.minecraft.world.entity.projectile.Projectile projectile) {
            owner.onProjectileHit(level, state, hit, projectile);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(String.valueOf(owner));
            if (!values.isEmpty()) {
                text.append('[');
                boolean first = true;
                for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                    if (!first) text.append(',');
                    first = false;
                    text.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
                }
                text.append(']');
            }
            return text.toString();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
            return property.getName((T) value);
        }
    }
}
