// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: a 16x16x16 cube of block states and its biomes.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;
    private final PalettedContainer<Holder<Biome>> biomes;
    private int nonEmptyBlockCount;

    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainer<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * The checkThreads argument is ignored here, while Minecraft takes the container's lock when
     * it is true; Minecraft also counts ticking blocks and fluids, which this stub does not.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreads) {
        BlockState old = states.getAndSet(x, y, z, state);
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainer<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    public void recalcBlockCounts() {
        int count = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = states.get(x, y, z);
                    if (state != null && !state.isAir()) count++;
                }
            }
        }
        nonEmptyBlockCount = count;
    }

    /**
     * Unlike Minecraft's paletted format, this stub writes one VarInt state id per block in y, z,
     * x order, then 64 biome identifiers as strings, and read expects that same layout back.
     */
    public void write(FriendlyByteBuf buffer) {
        // Each state's id is written as a VarInt; a state's bytes are worked out once per section.
        java.util.Map<BlockState, byte[]> ids = new java.util.IdentityHashMap<>();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(4096);
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) out.writeBytes(ids.computeIfAbsent(states.get(x, y, z), state -> varInt(Block.getId(state))));
            }
        }
        buffer.writeBytes(out.toByteArray());
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    Holder<Biome> biome = biomes.get(x, y, z);
                    buffer.writeUtf(biome == null ? "" : biome.unwrapKey().map(key -> key.identifier().toString()).orElse(""));
                }
            }
        }
    }

    public void read(FriendlyByteBuf buffer) {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = Block.stateById(buffer.readVarInt());
                    states.set(x, y, z, state == null ? Blocks.AIR.defaultBlockState() : state);
                }
            }
        }
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    String id = buffer.readUtf();
                    // Minecraft looks biomes up in its registry, but this stub wraps a new Biome,
                    // and an empty id keeps the old biome.
                    if (!id.isEmpty()) biomes.set(x, y, z, new Holder.Reference<>(ResourceKey.create(Registries.BIOME, Identifier.parse(id)), new Biome()));
                }
            }
        }
        recalcBlockCounts();
    }

    private static byte[] varInt(int value) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(5);
        while ((value & -128) != 0) {
            out.write(value & 127 | 128);
            value >>>= 7;
        }
        out.write(value);
        return out.toByteArray();
    }
}
