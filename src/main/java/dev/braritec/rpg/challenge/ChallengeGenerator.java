/*
 * Holds the saved state of one challenge generator at a block: the attempt it is on, its cooldown
 * tick, participants, live mobs, wave progress, reward identity, contributors, retirement and an
 * optional spatial plan. CODEC reads and writes this state, filling defaults for optional fields.
 * Every construction path ends in the canonical constructor, which normalises and validates. The
 * shorter constructors supply defaults. withSpatial and state return changed copies that keep
 * dimension, position, structure and reward identity.
 */
package dev.braritec.rpg.challenge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.classarena.ArenaFiles;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record ChallengeGenerator(
    String dimensionId,
    BlockPos pos,
    String structureId,
    long activation,
    long nextAvailableTick,
    List<UUID> participants,
    List<UUID> activeMobs,
    int currentWave,
    int totalWaves,
    String rewardIdentity,
    List<UUID> contributors,
    boolean retired,
    Optional<SpatialDungeonPlan> spatial)
{
    /**
     * The current_wave default of -1 makes the constructor derive the wave; an empty
     * reward_identity makes it derive a hash; the 1..8 total_waves range applies only when
     * decoding.
     */
    public static final Codec<ChallengeGenerator> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
            Codec.STRING.fieldOf("dimension").forGetter(ChallengeGenerator::dimensionId),
            BlockPos.CODEC.fieldOf("pos").forGetter(ChallengeGenerator::pos),
            Codec.STRING.fieldOf("structure").forGetter(ChallengeGenerator::structureId),
            ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("activation").forGetter(ChallengeGenerator::activation),
            ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("next_available_tick").forGetter(ChallengeGenerator::nextAvailableTick),
            UUIDUtil.CODEC.listOf().fieldOf("participants").forGetter(ChallengeGenerator::participants),
            UUIDUtil.CODEC.listOf().fieldOf("active_mobs").forGetter(ChallengeGenerator::activeMobs),
            Codec.INT.optionalFieldOf("current_wave", -1).forGetter(ChallengeGenerator::currentWave),
            Codec.intRange(1, 8).optionalFieldOf("total_waves", 2).forGetter(ChallengeGenerator::totalWaves),
            Codec.STRING.optionalFieldOf("reward_identity", "").forGetter(ChallengeGenerator::rewardIdentity),
            UUIDUtil.CODEC.listOf().optionalFieldOf("contributors", List.of()).forGetter(ChallengeGenerator::contributors),
            Codec.BOOL.optionalFieldOf("retired", false).forGetter(ChallengeGenerator::retired),
            SpatialDungeonPlan.CODEC.optionalFieldOf("spatial").forGetter(ChallengeGenerator::spatial)
        ).apply(instance, ChallengeGenerator::new));

    public ChallengeGenerator(String dimensionId, BlockPos pos, String structureId, long activation, long nextAvailableTick, List<UUID> participants, List<UUID> activeMobs, int currentWave, int totalWaves, String rewardIdentity, List<UUID> contributors, boolean retired, Optional<SpatialDungeonPlan> spatial) {
        // Stores an immutable position, so a mutable BlockPos passed in cannot change the record
        // later.
        pos = pos.immutable();
        spatial = Objects.requireNonNull(spatial);
        // While a wave is running, a spatial plan must belong to this activation and have one room
        // per wave; with totalWaves 3 it needs exactly 3 rooms.
        if (spatial.isPresent() && currentWave > 0
                && (spatial.get().attempt() != activation || spatial.get().rooms().size() != totalWaves))
            throw new IllegalArgumentException("Spatial attempt identity");
        // List.copyOf gives unmodifiable lists and throws on null elements.
        participants = List.copyOf(participants);
        activeMobs = List.copyOf(activeMobs);
        // Contributors are de-duplicated, kept only if they are also participants, and capped at
        // 64, in their original order.
        contributors = contributors.stream().distinct().filter(participants::contains).limit(64).toList();
        if (rewardIdentity.isEmpty()) {
            // Derived only from dimension, packed position and structure, so the same generator
            // gets the same identity every time.
            rewardIdentity = ArenaFiles.sha((dimensionId + "|" + pos.asLong()
                + "|" + structureId).getBytes(StandardCharsets.UTF_8));
        }
        if (!rewardIdentity.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Reward identity");
        // Any negative wave, such as the codec's -1, becomes 1 if mobs are alive and 0 otherwise,
        // so the check below can fail only for a wave above totalWaves.
        if (currentWave < 0) currentWave = activeMobs.isEmpty() ? 0 : 1;
        if (dimensionId.isBlank() || structureId.isBlank() || activation < 0 || nextAvailableTick < 0) {
            throw new IllegalArgumentException("Estado de generador inválido");
        }
        // For example, with totalWaves 2 a currentWave of 3 is rejected.
        if (currentWave < 0 || currentWave > totalWaves) {
            throw new IllegalArgumentException("Oleada inválida");
        }
        this.dimensionId = dimensionId;
        this.pos = pos;
        this.structureId = structureId;
        this.activation = activation;
        this.nextAvailableTick = nextAvailableTick;
        this.participants = participants;
        this.activeMobs = activeMobs;
        this.currentWave = currentWave;
        this.totalWaves = totalWaves;
        this.rewardIdentity = rewardIdentity;
        this.contributors = contributors;
        this.retired = retired;
        this.spatial = spatial;
    }

    public ChallengeGenerator(String dimensionId, BlockPos pos, String structureId, long activation, long nextAvailableTick, List<UUID> participants, List<UUID> activeMobs, int currentWave, int totalWaves, String rewardIdentity, List<UUID> contributors, boolean retired) {
        // Without a spatial plan, the spatial identity check never applies.
        this(dimensionId, pos, structureId, activation, nextAvailableTick, participants, activeMobs, currentWave, totalWaves, rewardIdentity, contributors, retired, Optional.empty());
    }
    public ChallengeGenerator(String dimensionId, BlockPos pos, String structureId, long activation, long nextAvailableTick, List<UUID> participants, List<UUID> activeMobs, int currentWave, int totalWaves, String rewardIdentity, List<UUID> contributors) { this(dimensionId, pos, structureId, activation, nextAvailableTick, participants, activeMobs, currentWave, totalWaves, rewardIdentity, contributors, false); }
    /**
     * The empty reward identity makes the canonical constructor derive it.
     */
    public ChallengeGenerator(String dimensionId, BlockPos pos, String structureId, long activation, long nextAvailableTick, List<UUID> participants, List<UUID> activeMobs, int currentWave, int totalWaves) { this(dimensionId, pos, structureId, activation, nextAvailableTick, participants, activeMobs, currentWave, totalWaves, "", List.of()); }

    public ChallengeGenerator(
            String dimensionId,
            BlockPos pos,
            String structureId,
            long activation,
            long nextAvailableTick,
            List<UUID> participants,
            List<UUID> activeMobs
    ) {
        // Wave 1 if any mobs are alive, otherwise idle, with the default of 2 waves.
        this(dimensionId, pos, structureId, activation, nextAvailableTick, participants, activeMobs, activeMobs.isEmpty() ? 0 : 1, 2);
    }

    public ChallengeGenerator withSpatial(Optional<SpatialDungeonPlan> value) {
        return new ChallengeGenerator(dimensionId, pos, structureId, activation, nextAvailableTick, participants,
            activeMobs, currentWave, totalWaves, rewardIdentity, contributors, retired, value);
    }
    /**
     * Keeps retired and spatial; a new activation or wave count paired with the old plan fails the
     * spatial check whenever wave is above 0.
     */
    public ChallengeGenerator state(long activation, long next, List<UUID> participants, List<UUID> mobs, int wave, int waves, List<UUID> contributions) {
        return new ChallengeGenerator(dimensionId, pos, structureId, activation, next, participants, mobs,
            wave, waves, rewardIdentity, contributions, retired, spatial);
    }

    /**
     * True only while not retired and a wave is running.
     */
    public boolean active() {
        return !retired && currentWave > 0;
    }
}
