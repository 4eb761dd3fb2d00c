// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a kind of structure that finds where to start in a chunk.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    /** A structure file: its type (a registered structure type) picks the codec of the rest. */
    public static final Codec<Structure> DIRECT_CODEC = net.minecraft.core.registries.BuiltInRegistries.STRUCTURE_TYPE.byNameCodec()
            .dispatch(Structure::type, StructureType::codec);
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return StructureSettings.CODEC.forGetter(structure -> structure.settings);
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(settingsCodec(instance)).apply(instance, factory));
    }

    public StructureSettings settings() {
        return settings;
    }

    public GenerationStep.Decoration step() {
        return settings.step();
    }

    /**
     * Gives an empty result in this stub, so a structure that does not override it never starts,
     * whereas in Minecraft the method is abstract.
     */
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        return Optional.empty();
    }

    public StructureType<?> type() {
        // Gives null in this stub, unlike Minecraft, where each structure returns its registered
        // type.
        return null;
    }

    /**
     * Unlike Minecraft's, this makes no biome check at the stub position, and the start always has
     * zero references.
     */
    public StructureStart generate(GenerationContext context) {
        Optional<GenerationStub> stub = findGenerationPoint(context);
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        return builder.isEmpty() ? StructureStart.INVALID_START : new StructureStart(this, context.chunkPos(), 0, builder.build());
    }

    public record StructureSettings(String biomes, GenerationStep.Decoration step) {
        public static final MapCodec<StructureSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.STRING.optionalFieldOf("biomes", "").forGetter(StructureSettings::biomes),
                Codec.STRING.xmap(name -> GenerationStep.Decoration.valueOf(name.toUpperCase(java.util.Locale.ROOT)), step -> step.name().toLowerCase(java.util.Locale.ROOT))
                        .optionalFieldOf("step", GenerationStep.Decoration.SURFACE_STRUCTURES).forGetter(StructureSettings::step))
                .apply(instance, StructureSettings::new));
    }

    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource, RandomState randomState, StructureTemplateManager structureTemplateManager, RandomSource random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor) {
    }
}
