/*
 * Holds the fixed stats of every material golem and turns them into entity types and attribute
 * sets. Each Spec derives its entity id and effigy item id from its tier's id. build creates the
 * entity type, and type later looks it up by that same id. attributes layers the spec's numbers
 * over the vanilla iron golem base. IRON stays in ALL for lookups but is left out of custom, since
 * effigies spawn the vanilla iron golem for it.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;

public final class GolemCatalog {
    /**
     * health, damage, armor and speed go straight into attributes. cost is the troop budget
     * charged when an effigy spawns this golem, and role picks both the attribute bonuses and the
     * fighting range.
     */
    public record Spec(FortificationTier material, int health, int damage, int armor, double speed, GolemRole role, int cost) {
        public String id() { return material.id + "_guardian_golem"; }

        public String item() { return material.id + "_golem_effigy"; }

        public int rank() { return material.ordinal() - 1; }
    }

    /**
     * spec(tier) indexes this list by ordinal minus one, so it must hold one entry per tier in
     * ordinal order with no gaps; reordering or removing an entry makes lookups return the wrong
     * golem.
     */
    public static final List<Spec> ALL = List.of(
            new Spec(FortificationTier.WOOD, 45, 5, 2, 0.19, GolemRole.GUARDIAN, 2),
            new Spec(FortificationTier.STONE, 80, 7, 8, 0.17, GolemRole.GUARDIAN, 3),
            new Spec(FortificationTier.COPPER, 60, 6, 4, 0.32, GolemRole.INTERCEPTOR, 3),
            new Spec(FortificationTier.GOLD, 65, 3, 2, 0.24, GolemRole.SUPPORT, 3),
            new Spec(FortificationTier.BRONZE, 85, 8, 6, 0.33, GolemRole.INTERCEPTOR, 4),
            new Spec(FortificationTier.IRON, 110, 10, 12, 0.20, GolemRole.GUARDIAN, 4),
            new Spec(FortificationTier.STEEL, 145, 12, 14, 0.18, GolemRole.GUARDIAN, 5),
            new Spec(FortificationTier.DIAMOND, 90, 5, 8, 0.23, GolemRole.RANGED, 5),
            new Spec(FortificationTier.OBSIDIAN, 180, 14, 16, 0.15, GolemRole.GUARDIAN, 6),
            new Spec(FortificationTier.NETHERITE, 125, 11, 10, 0.34, GolemRole.INTERCEPTOR, 6),
            new Spec(FortificationTier.RESONANT_OBSIDIAN, 135, 6, 12, 0.20, GolemRole.RANGED, 7));

    /**
     * A tier with ordinal 0 gives index -1, and List.get throws.
     */
    public static Spec spec(FortificationTier tier) { return ALL.get(tier.ordinal() - 1); }

    /**
     * Vanilla iron golems, and any other golem that is not a MaterialGolem, are treated as the
     * IRON spec.
     */
    public static Spec spec(IronGolem mob) { return mob instanceof MaterialGolem golem ? golem.spec() : spec(FortificationTier.IRON); }

    public static List<Spec> custom() {
        return ALL.stream().filter(spec -> spec.material() != FortificationTier.IRON).toList();
    }

    public static EntityType<MaterialGolem> build(Spec spec) {
        var builder = EntityType.Builder.<MaterialGolem>of(MaterialGolem::new, MobCategory.MISC)
                .sized(1.4F, 2.7F)
                .clientTrackingRange(10);
        // Netherite golems are the only fire-immune ones.
        if (spec.material() == FortificationTier.NETHERITE) {
            builder.fireImmune();
        }
        return builder.build(ResourceKey.create(Registries.ENTITY_TYPE, IndustryCatalog.id(spec.id())));
    }

    /**
     * Casts the registry entry for the id that build used, so call it only after those types are
     * registered.
     */
    public static EntityType<MaterialGolem> type(Spec spec) {
        return (EntityType<MaterialGolem>) BuiltInRegistries.ENTITY_TYPE.getValue(IndustryCatalog.id(spec.id()));
    }

    public static AttributeSupplier.Builder attributes(Spec spec) {
        return IronGolem.createAttributes()
                .add(Attributes.MAX_HEALTH, spec.health())
                .add(Attributes.ATTACK_DAMAGE, spec.damage())
                .add(Attributes.ARMOR, spec.armor())
                .add(Attributes.ARMOR_TOUGHNESS, spec.role() == GolemRole.GUARDIAN ? 2.0 : 0.0)
                .add(Attributes.MOVEMENT_SPEED, spec.speed())
                .add(Attributes.KNOCKBACK_RESISTANCE, spec.role() == GolemRole.GUARDIAN ? 0.75 : 0.2)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    private GolemCatalog() {}
}
