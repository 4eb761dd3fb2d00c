// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the built-in registries, maps from id to object.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class BuiltInRegistries {
    private static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("root")));
    public static final Registry<? extends Registry<?>> REGISTRY = ROOT;
    public static final DefaultedRegistry<net.minecraft.world.item.Item> ITEM = create(Registries.ITEM, "air");
    public static final DefaultedRegistry<net.minecraft.world.level.block.Block> BLOCK = create(Registries.BLOCK, "air");
    public static final DefaultedRegistry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, "pig");
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = create(Registries.MENU, null);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT, null);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE, null);
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER, null);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.placement.PlacementModifier>> PLACEMENT_MODIFIER_TYPE = create(Registries.PLACEMENT_MODIFIER_TYPE, null);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.feature.Feature>> FEATURE_TYPE = create(Registries.FEATURE_TYPE, null);
    public static final DefaultedRegistry<net.minecraft.world.entity.npc.villager.VillagerProfession> VILLAGER_PROFESSION = create(Registries.VILLAGER_PROFESSION, "none");
    public static final Registry<net.minecraft.world.level.levelgen.structure.StructureType<?>> STRUCTURE_TYPE = create(Registries.STRUCTURE_TYPE, null);
    public static final Registry<net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType> STRUCTURE_PIECE = create(Registries.STRUCTURE_PIECE, null);
    public static final Registry<net.minecraft.world.entity.ai.village.poi.PoiType> POINT_OF_INTEREST_TYPE = create(Registries.POINT_OF_INTEREST_TYPE, null);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.biome.BiomeSource>> BIOME_SOURCE = create(Registries.BIOME_SOURCE, null);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.chunk.ChunkGenerator>> CHUNK_GENERATOR = create(Registries.CHUNK_GENERATOR, null);
    public static final Registry<net.minecraft.world.item.alchemy.Potion> POTION = create(Registries.POTION, null);
    /**
     * The game's fluid registry is defaulted to the empty fluid; this stub's fluid registry has no
     * default.
     */
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("fluid")), null);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("data_component_type")), null);
    public static final Registry<net.minecraft.stats.StatType<?>> STAT_TYPE = create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("stat_type")), null);
    public static final Registry<Identifier> CUSTOM_STAT = create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("custom_stat")), null);
    /**
     * The game types this registry and the next to villager types and argument type infos; this
     * stub types both as Object.
     */
    public static final Registry<Object> VILLAGER_TYPE = create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("villager_type")), null);
    public static final Registry<Object> COMMAND_ARGUMENT_TYPE = create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("command_argument_type")), null);

    static {
        // As the game's bootstrap: the villager types and command argument types, and the classes that register the built-in
        // attributes, data component kinds and statistics, loaded with the registries.
        net.minecraft.world.entity.npc.villager.VillagerType.bootstrap(VILLAGER_TYPE);
        net.minecraft.commands.synchronization.ArgumentTypeInfos.bootstrap(COMMAND_ARGUMENT_TYPE);
        for (Class<?> registering : new Class<?>[] {net.minecraft.world.entity.ai.attributes.Attributes.class,
                net.minecraft.core.component.DataComponents.class, net.minecraft.stats.Stats.class}) {
            try {
                Class.forName(registering.getName(), true, registering.getClassLoader());
            } catch (ClassNotFoundException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> MappedRegistry<T> create(ResourceKey<? extends Registry<T>> key, String defaultId) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultId == null ? null : Identifier.withDefaultNamespace(defaultId));
        ROOT.registerValue((ResourceKey<Registry<?>>) (ResourceKey<?>) ResourceKey.create(ROOT.key(), key.identifier()), registry);
        return registry;
    }
}
