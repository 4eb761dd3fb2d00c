/*
 * Builds one chat text that walks through every bench in IndustryCatalog.BENCHES in order. For
 * each bench it adds the block name, the branch name, the upgrade cost looked up in
 * BenchProgression.UPGRADES by the bench material, the item names of its predecessors and a
 * per-material advice line. An intro line opens the text and a compatibility line closes it.
 */
package dev.braritec.rpg.industry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public final class ProgressionAdvice {
	/**
	 * Resolves a registry id string to the default display name of that item, so the id must parse
	 * as an identifier.
	 */
	private static Component item(String id) {
		return BuiltInRegistries.ITEM.getValue(Identifier.parse(id)).getDefaultInstance().getHoverName();
	}

	public static Component document() {
		MutableComponent out = Component.empty().append(Component.translatable("purpose.braritec_rpg.progression.intro"));
		for (IndustryCatalog.Bench bench : IndustryCatalog.BENCHES) {
			BenchProgression.Upgrade upgrade = BenchProgression.UPGRADES.get(bench.material());
			out.append("\n\n").append(Component.translatable("block.braritec_rpg." + bench.id())).append("\n").append(Component.translatable("industry.braritec_rpg.branch." + bench.material()));
			out.append("\n").append(Component.translatable("purpose.braritec_rpg.progression.cost", item(upgrade.material()), item(upgrade.component())));
			out.append("\n").append(Component.translatable("purpose.braritec_rpg.progression.previous"));
			for (String predecessor : BenchProgression.predecessors(bench.material())) {
				out.append(" ").append(item(predecessor));
			}
			out.append("\n").append(Component.translatable("purpose.braritec_rpg.progression." + bench.material()));
		}
		return out.append("\n\n").append(Component.translatable("purpose.braritec_rpg.progression.compatible"));
	}

	private ProgressionAdvice() {}
}
