// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: a kind of brain memory, named, with how a save keeps it.
package net.minecraft.world.entity.ai.memory;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class MemoryModuleType<U> {
    /**
     * Like angry_at, liked_player, potential_job_site and is_panicking, this memory has no codec
     * here, so a save never keeps it, unlike Minecraft, which saves each of these.
     */
    public static final MemoryModuleType<Boolean> ADMIRING_ITEM = new MemoryModuleType<>("admiring_item");
    public static final MemoryModuleType<UUID> ANGRY_AT = new MemoryModuleType<>("angry_at");
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<LivingEntity> AVOID_TARGET = new MemoryModuleType<>("avoid_target");
    public static final MemoryModuleType<AgeableMob> BREED_TARGET = new MemoryModuleType<>("breed_target");
    public static final MemoryModuleType<GlobalPos> HOME = new MemoryModuleType<>("home", GlobalPos.CODEC);
    public static final MemoryModuleType<Boolean> IS_PANICKING = new MemoryModuleType<>("is_panicking");
    public static final MemoryModuleType<Boolean> IS_SNIFFING = new MemoryModuleType<>("is_sniffing");
    public static final MemoryModuleType<Integer> ITEM_PICKUP_COOLDOWN_TICKS = new MemoryModuleType<>("item_pickup_cooldown_ticks");
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site", GlobalPos.CODEC);
    public static final MemoryModuleType<Integer> LIKED_NOTEBLOCK_COOLDOWN_TICKS = new MemoryModuleType<>("liked_noteblock_cooldown_ticks");
    public static final MemoryModuleType<GlobalPos> LIKED_NOTEBLOCK_POSITION = new MemoryModuleType<>("liked_noteblock_position");
    public static final MemoryModuleType<UUID> LIKED_PLAYER = new MemoryModuleType<>("liked_player");
    public static final MemoryModuleType<Boolean> LONG_JUMP_MID_JUMP = new MemoryModuleType<>("long_jump_mid_jump");
    public static final MemoryModuleType<LivingEntity> NEAREST_HOSTILE = new MemoryModuleType<>("nearest_hostile");
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = new MemoryModuleType<>("potential_job_site");
    public static final MemoryModuleType<Vec3> RAM_TARGET = new MemoryModuleType<>("ram_target");
    public static final MemoryModuleType<Boolean> SNIFFER_DIGGING = new MemoryModuleType<>("sniffer_digging");
    public static final MemoryModuleType<Boolean> SNIFFER_HAPPY = new MemoryModuleType<>("sniffer_happy");
    public static final MemoryModuleType<BlockPos> SNIFFER_SNIFFING_TARGET = new MemoryModuleType<>("sniffer_sniffing_target");
    public static final MemoryModuleType<Boolean> SNIFF_COOLDOWN = new MemoryModuleType<>("sniff_cooldown");
    public static final MemoryModuleType<Set<GlobalPos>> VISITED_BLOCK_POSITIONS = new MemoryModuleType<>("visited_block_positions");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");

    /** The memories a saved mob keeps (under Brain.memories, by id), each with its codec. */
    public static final List<MemoryModuleType<?>> SAVED = List.of(HOME, JOB_SITE);

    private final String name;
    private final Codec<U> codec;

    public MemoryModuleType(String name) {
        this(name, null);
    }

    public MemoryModuleType(String name, Codec<U> codec) {
        this.name = name;
        this.codec = codec;
    }

    /** How a save holds this memory, if a save keeps it. */
    public Optional<Codec<U>> codec() {
        // Gives the bare value codec, unlike Minecraft, whose memory codec wraps the value
        // together with its expiry.
        return Optional.ofNullable(codec);
    }

    @Override
    public String toString() {
        // Gives the bare name, unlike Minecraft, where a memory type's text is its registry id
        // with the namespace.
        return name;
    }
}
