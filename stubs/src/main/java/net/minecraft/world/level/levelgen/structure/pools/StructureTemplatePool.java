// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool: a jigsaw pool, its single-template elements with their weights.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * Unlike Minecraft's pool codec, this one has no fallback pool, makes elements and weight
 * optional, and reads only each element's template location.
 */
public record StructureTemplatePool(List<Entry> elements) {
    /** A pool file: {"elements": [{"weight": n, "element": {"location": template id, ...}}]}. */
    public static final Codec<StructureTemplatePool> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Entry.CODEC.listOf().optionalFieldOf("elements", List.of()).forGetter(StructureTemplatePool::elements))
            .apply(instance, StructureTemplatePool::new));

    /** An element picked by weight. */
    public SinglePoolElement getRandomTemplate(RandomSource random) {
        int total = elements.stream().mapToInt(Entry::weight).sum();
        int roll = random.nextInt(Math.max(1, total));
        for (Entry entry : elements) {
            roll -= entry.weight();
            if (roll < 0) return new SinglePoolElement(entry.location());
        }
        return new SinglePoolElement(elements.getFirst().location());
    }

    public record Entry(Identifier location, int weight) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Identifier.CODEC.fieldOf("location").codec().fieldOf("element").forGetter(Entry::location),
                Codec.INT.optionalFieldOf("weight", 1).forGetter(Entry::weight))
                .apply(instance, Entry::new));
    }
}
