// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet: structures with their weights and the placement that spreads their starts (kept as read).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

/**
 * Placement stays an undecoded Dynamic and weights take any int, where Minecraft decodes a
 * placement and requires positive weights.
 */
public record StructureSet(List<StructureSelectionEntry> structures, Dynamic<?> placement) {
    public static final Codec<StructureSet> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            StructureSelectionEntry.CODEC.listOf().fieldOf("structures").forGetter(StructureSet::structures),
            Codec.PASSTHROUGH.fieldOf("placement").forGetter(StructureSet::placement))
            .apply(instance, StructureSet::new));

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
        public static final Codec<StructureSelectionEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                RegistryFileCodec.create(Registries.STRUCTURE, Structure.DIRECT_CODEC).fieldOf("structure").forGetter(StructureSelectionEntry::structure),
                Codec.INT.fieldOf("weight").forGetter(StructureSelectionEntry::weight))
                .apply(instance, StructureSelectionEntry::new));
    }
}
