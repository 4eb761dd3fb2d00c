/*
 * Records one building project in a village: its owner, kind name, origin, build stage from 0 to
 * 3, layout, quarter-turn rotation and, for layout 1 paths, a ground snapshot. The codec and the
 * compact constructor check the same ranges, so decoded and newly built values follow one set of
 * rules. advance produces each next stage as a new record.
 */
package dev.braritec.rpg.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;

public record VillageProject(
		String villageKey,
		String owner,
		String kind,
		BlockPos origin,
		int stage,
		int layout,
		int rotation,
		List<Integer> ground
) {
	public static final Codec<VillageProject> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("village").forGetter(VillageProject::villageKey),
			Codec.STRING.fieldOf("owner").forGetter(VillageProject::owner),
			Codec.STRING.fieldOf("kind").forGetter(VillageProject::kind),
			BlockPos.CODEC.fieldOf("origin").forGetter(VillageProject::origin),
			Codec.intRange(0, 3).fieldOf("stage").forGetter(VillageProject::stage),
			Codec.intRange(0, 1).optionalFieldOf("layout", 0).forGetter(VillageProject::layout),
			Codec.intRange(0, 3).optionalFieldOf("rotation", 0).forGetter(VillageProject::rotation),
			Codec.intRange(0, 4).listOf().optionalFieldOf("ground", List.of()).forGetter(VillageProject::ground)
	).apply(instance, VillageProject::new));

	/**
	 * Builds a layout 0 project with no rotation and no ground snapshot, the only combination that
	 * layout 0 accepts.
	 */
	public VillageProject(String villageKey, String owner, String kind, BlockPos origin, int stage) {
		this(villageKey, owner, kind, origin, stage, 0, 0, List.of());
	}

	public VillageProject {
		if (villageKey == null || villageKey.isBlank() || owner == null || owner.isBlank() || origin == null
				|| stage < 0 || stage > 3 || layout < 0 || layout > 1 || rotation < 0 || rotation > 3 || ground == null) {
			throw new IllegalArgumentException("Invalid village project");
		}
		// valueOf throws for any kind string that is not a VillageProjectPlan.Kind constant name,
		// so an unknown kind fails before the layout checks.
		VillageProjectPlan.Kind type = VillageProjectPlan.Kind.valueOf(kind);
		origin = origin.immutable();
		ground = List.copyOf(ground);
		// Layout 1 paths need 27 ground codes, one for each cell of the 3 by 9 floor. Every other
		// project carries none, and each code must stay in the 0 to 4 soil range.
		if (layout == 0 && (rotation != 0 || !ground.isEmpty())
				|| layout == 1 && type == VillageProjectPlan.Kind.PATH && ground.size() != 27
				|| layout == 1 && type != VillageProjectPlan.Kind.PATH && !ground.isEmpty()
				|| ground.stream().anyMatch(v -> v < 0 || v > 4)) {
			throw new IllegalArgumentException("Invalid project ground snapshot");
		}
	}

	public String id() {
		return villageKey + "|" + kind;
	}

	public boolean complete() {
		return stage == 3;
	}

	public VillageProject advance() {
		return complete() ? this : new VillageProject(villageKey, owner, kind, origin, stage + 1, layout, rotation, ground);
	}

	public VillageProjectPlan.Kind type() {
		return VillageProjectPlan.Kind.valueOf(kind);
	}
}
