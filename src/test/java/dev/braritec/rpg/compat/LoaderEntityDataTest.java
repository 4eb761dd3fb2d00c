/*
 * Checks the entity attachment layout conversion: progression, energy and unversioned profession
 * records become flat Forge fields and come back as records (spent points recomputed), absent
 * attachments clear stale Forge fields, and an edited Forge field wins over the archived copy.
 */
package dev.braritec.rpg.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/**
 * Tests the static conversions toForge and toFabric on hand-built tags. Each call takes the source
 * attachments and the Forge data already present.
 */
class LoaderEntityDataTest {
    /**
     * Builds the attachment section keyed by attachment id. Progression and energy carry a
     * schema_version, while the profession record has none. No spent-point total is stored, so any
     * total read back must be computed, here 3 + 2 = 5.
     */
    private static CompoundTag fabric() {
        var attrs = new CompoundTag();
        attrs.putInt("strength", 3);
        attrs.putInt("vitality", 2);
        var progression = new CompoundTag();
        progression.putInt("schema_version", 4);
        progression.putInt("rpg_rank", 7);
        progression.put("primary_attributes", attrs);
        var energy = new CompoundTag();
        energy.putInt("schema_version", 1);
        energy.putInt("energy_level", 42);
        var profession = new CompoundTag();
        profession.putInt("mining", 120);
        var source = new CompoundTag();
        source.put("braritec_rpg:player_progression", progression);
        source.put("braritec_rpg:profession_mastery", profession);
        source.put("braritec_rpg:player_energy", energy);
        return source;
    }

    @Test
    void recordsRoundTripThroughFlatForgeFields() {
        var forge = LoaderEntityData.toForge(fabric(), new CompoundTag());
        var root = forge.getCompoundOrEmpty(LoaderEntityData.FORGE_ROOT);
        assertEquals(7, root.getIntOr("rpg_rank", -1));
        assertEquals(3, root.getIntOr("attr_strength", -1));
        assertEquals(42, root.getIntOr("energy", -1));
        // The root is written back under FORGE_ROOT, so the tag handed to toFabric holds the
        // edited value.
        root.putInt("energy", 10);
        forge.put(LoaderEntityData.FORGE_ROOT, root);
        var back = LoaderEntityData.toFabric(forge, new CompoundTag());
        var progression = back.getCompoundOrEmpty("braritec_rpg:player_progression");
        // attribute_points_spent is 5, the sum of strength 3 and vitality 2.
        assertEquals(5, progression.getIntOr("attribute_points_spent", -1));
        assertEquals(7, progression.getIntOr("rpg_rank", -1));
        assertEquals(10, back.getCompoundOrEmpty("braritec_rpg:player_energy").getIntOr("energy_level", -1));
        assertEquals(120, back.getCompoundOrEmpty("braritec_rpg:profession_mastery").getIntOr("mining", -1));
    }

    @Test
    void absentAttachmentsClearStaleForgeFields() {
        var stale = LoaderEntityData.toForge(fabric(), new CompoundTag());
        var cleared = LoaderEntityData.toForge(new CompoundTag(), stale);
        var root = cleared.getCompoundOrEmpty(LoaderEntityData.FORGE_ROOT);
        assertFalse(root.contains("rpg_rank"));
        assertFalse(root.contains("attr_strength"));
        assertFalse(root.contains("energy"));
        var back = LoaderEntityData.toFabric(cleared, new CompoundTag());
        assertFalse(back.contains("braritec_rpg:player_progression"));
        // The stale tag passed in as the existing Forge data still has its rpg_rank, so toForge
        // leaves its second argument as it was.
        assertTrue(stale.getCompoundOrEmpty(LoaderEntityData.FORGE_ROOT).contains("rpg_rank"));
    }
}
