// Stand-in for Minecraft's net.minecraft.tags.PoiTypeTags: point of interest tag keys, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.village.poi.PoiType;

public class PoiTypeTags {
    /** The points of interest that make a village (homes, meeting points, job sites). */
    /** The job sites an unemployed villager may take. */
    public static final TagKey<PoiType> ACQUIRABLE_JOB_SITE = TagKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace("acquirable_job_site"));
    public static final TagKey<PoiType> VILLAGE = TagKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace("village"));
}
