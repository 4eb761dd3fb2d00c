/*
 * Keeps a saved record of planted saplings, keyed by dimension and packed position, holding each
 * planter's UUID and whether the sapling has grown. Entries move through planted and grown to
 * harvested or removed. Each change marks the data dirty so that it gets saved.
 */
package dev.braritec.rpg.profession;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ProfessionForestry extends SavedData {
	public record Tree(String owner, boolean grown) {
		public static final Codec<Tree> CODEC = RecordCodecBuilder.create(instance -> instance
				.group(
						Codec.STRING.fieldOf("owner").forGetter(Tree::owner),
						Codec.BOOL.fieldOf("grown").forGetter(Tree::grown))
				.apply(instance, Tree::new));
	}

	private final Map<String, Tree> trees = new HashMap<>();
	private static final Codec<ProfessionForestry> CODEC = Codec.unboundedMap(Codec.STRING, Tree.CODEC)
			.fieldOf("trees")
			.codec()
			.xmap(values -> {
				var forest = new ProfessionForestry();
				// Loading fails outright above 32,768 entries, which is the same cap that planted
				// enforces by silently skipping new trees.
				if (values.size() > 32_768)
					throw new IllegalArgumentException("Forest cycle bound");
				forest.trees.putAll(values);
				return forest;
			}, forest -> Map.copyOf(forest.trees));
	private static final SavedDataType<ProfessionForestry> TYPE = new SavedDataType<>(
			IndustryCatalog.id("profession_forestry"),
			ProfessionForestry::new,
			CODEC,
			DataFixTypes.LEVEL);

	private static String key(ServerLevel level, BlockPos pos) {
		return level.dimension().identifier() + ":" + pos.asLong();
	}

	/**
	 * The data lives in the server's storage, so one instance serves every dimension; that is why
	 * each key carries the dimension.
	 */
	public static ProfessionForestry get(ServerLevel level) {
		return level.getServer().getDataStorage().computeIfAbsent(TYPE);
	}

	public void planted(ServerPlayer player, BlockPos pos) {
		if (ProfessionWork.invalid(player) || trees.size() >= 32_768)
			return;
		trees.put(key(player.level(), pos), new Tree(player.getStringUUID(), false));
		setDirty();
	}

	/**
	 * Only trees already recorded by planted can be marked grown, and the owner is kept.
	 */
	public void grown(ServerLevel level, BlockPos pos) {
		var tree = trees.get(key(level, pos));
		if (tree == null)
			return;
		trees.put(key(level, pos), new Tree(tree.owner, true));
		setDirty();
	}

	public void removed(ServerLevel level, BlockPos pos) {
		if (trees.remove(key(level, pos)) != null)
			setDirty();
	}

	/**
	 * Only the planter of a grown tree earns the cycle. It then clears every grown tree of that
	 * owner in the 3×3 square at the same height, including this one, so those trees cannot be
	 * rewarded again. Ungrown trees in the square stay recorded.
	 */
	public void harvested(ServerPlayer player, BlockPos pos) {
		var tree = trees.get(key(player.level(), pos));
		if (tree == null || !tree.grown || !tree.owner.equals(player.getStringUUID()))
			return;
		for (var near : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
			var other = trees.get(key(player.level(), near));
			if (other != null && other.owner.equals(tree.owner) && other.grown)
				trees.remove(key(player.level(), near));
		}
		setDirty();
		ProfessionEvidence.event(player, Profession.WOODWORKING, "forestry_cycle", 24, 1);
	}

	private ProfessionForestry() {}
}
