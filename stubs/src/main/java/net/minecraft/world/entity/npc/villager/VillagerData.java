// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerData: a villager's profession and level.
package net.minecraft.world.entity.npc.villager;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Holds no villager type, unlike Minecraft's data, and the codec here turns an unknown profession
 * id into none instead of failing.
 */
public record VillagerData(Holder<VillagerProfession> profession, int level) {
    /** The saved form: the profession's id and the level (1 where absent). */
    public static final Codec<VillagerData> CODEC = RecordCodecBuilder.create(data -> data.group(
            Identifier.CODEC.xmap(id -> (Holder<VillagerProfession>) BuiltInRegistries.VILLAGER_PROFESSION.get(id).orElseGet(
                    () -> BuiltInRegistries.VILLAGER_PROFESSION.get(VillagerProfession.NONE.identifier()).orElseThrow()), holder -> holder.unwrapKey().orElseThrow().identifier())
                    .optionalFieldOf("profession", BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE)).forGetter(VillagerData::profession),
            Codec.INT.optionalFieldOf("level", 1).forGetter(VillagerData::level)).apply(data, VillagerData::new));
    private static final int[] NEXT_LEVEL_XP_THRESHOLDS = new int[] {0, 10, 70, 150, 250};

    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(profession, level);
    }

    public static int getMaxXpPerLevel(int level) {
        return canLevelUp(level) ? NEXT_LEVEL_XP_THRESHOLDS[level] : 0;
    }

    public static boolean canLevelUp(int level) {
        return level >= 1 && level < 5;
    }
}
