/*
 * Holds the registry-side helpers for the three artisan roles: building and looking up their
 * entity types, their per-role stats, and placing one of each near a point. The same Spec feeds
 * both the default attribute supplier and VoidArtisan.balance, so the two always agree.
 */
package dev.braritec.rpg.industry;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enderman;

public final class VoidArtisans {
    public record Spec(int health, int damage, int armor, double speed) { }
    /**
     * The order of this list is the order populate tries to place the roles.
     */
    public static final List<String> IDS = List.of("void_smith", "void_miner", "void_alchemist");

    /**
     * The hitbox is 0.6 wide and 2.9 tall, and the entity is tracked within 8 chunks.
     */
    public static EntityType<VoidArtisan> build(String id) {
        return EntityType.Builder.of(VoidArtisan::new, MobCategory.MONSTER).sized(.6F, 2.9F).clientTrackingRange(8)
                .build(ResourceKey.create(Registries.ENTITY_TYPE, IndustryCatalog.id(id)));
    }
    public static EntityType<VoidArtisan> type(String id) {
        return (EntityType<VoidArtisan>) BuiltInRegistries.ENTITY_TYPE
                .getValue(IndustryCatalog.id(id));
    }
    /**
     * Any id outside IDS throws, which makes this the check that a role string is known.
     */
    public static Spec spec(String id) { return switch (id) {
        case "void_smith" -> new Spec(125, 12, 12, .17);
        case "void_miner" -> new Spec(80, 9, 4, .30);
        case "void_alchemist" -> new Spec(70, 4, 2, .24);
        default -> throw new IllegalArgumentException("Unknown artisan " + id);
    }; }
    /**
     * Starts from the Enderman defaults and overrides them with the role's Spec, plus a follow
     * range of 20.
     */
    public static AttributeSupplier.Builder attributes(String id) {
        Spec spec = spec(id);
        return Enderman.createAttributes().add(Attributes.MAX_HEALTH, spec.health()).add(Attributes.ATTACK_DAMAGE, spec.damage())
                .add(Attributes.ARMOR, spec.armor()).add(Attributes.KNOCKBACK_RESISTANCE, id.equals("void_smith") ? .7 : .15)
                .add(Attributes.MOVEMENT_SPEED, spec.speed()).add(Attributes.FOLLOW_RANGE, 20);
    }

    /**
     * For each role, searches square rings of radius 2 to 6 at the origin's height and stops at
     * the first fit. Returns how many roles were placed, from 0 to 3.
     */
    public static int populate(ServerLevel level, BlockPos origin) {
        int count = 0;
        for (String id : IDS) {
            boolean placed = false;
            for (int ring = 2; ring <= 6 && !placed; ring++)
                for (int x = -ring; x <= ring && !placed; x++)
                    for (int z = -ring; z <= ring && !placed; z++) {
                        // Keeps only the ring's perimeter; radius 2 has 25 − 9 = 16 cells.
                        if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                        BlockPos pos = origin.offset(x, 0, z);
                        // Needs a loaded chunk, a sturdy top face below, and three air blocks for
                        // the 2.9-tall body.
                        if (!level.hasChunkAt(pos) || !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)
                                || !level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir()
                                || !level.getBlockState(pos.above(2)).isAir()) continue;
                        VoidArtisan mob = type(id).create(level, EntitySpawnReason.STRUCTURE);
                        // A null create skips only this cell; the search goes on.
                        if (mob == null) continue;
                        mob.setPos(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
                        // Any entity in the box blocks the spot, including an artisan placed
                        // earlier in the loop.
                        if (level.noCollision(mob) && level.getEntities(mob, mob.getBoundingBox()).isEmpty()) {
                            mob.setPersistenceRequired();
                            if (level.addFreshEntity(mob)) { placed = true; count++; }
                        }
                    }
        }
        return count;
    }
    private VoidArtisans() { }
}
