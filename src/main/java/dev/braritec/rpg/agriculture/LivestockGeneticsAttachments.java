/*
 * Registers a persistent per-animal attachment holding livestock genetics and hands it out on
 * demand. Loading the class creates the registration. getOrCreate fills in genes derived from the
 * animal's UUID the first time they are read.
 */
package dev.braritec.rpg.agriculture;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.Animal;

/**
 * Persistent livestock genetics attachment, saved with the animal.
 */
public final class LivestockGeneticsAttachments {
    /**
     * Marked persistent with the genetics codec, so the data is written to and read from the
     * entity's save.
     */
    public static final AttachmentType<LivestockGeneticsData> DATA = AttachmentRegistry.create(
            Identifier.fromNamespaceAndPath("braritec_rpg", "livestock_genetics"),
            builder -> builder.persistent(LivestockGeneticsData.CODEC));

    private LivestockGeneticsAttachments() {
    }

    public static void initialize() {
        // Calling this loads the class, which registers the attachment.
    }

    /**
     * The first call stores the generated genes, so later calls return that same object instead of
     * regenerating.
     */
    public static LivestockGeneticsData getOrCreate(Animal animal) {
        LivestockGeneticsData existing = animal.getAttached(DATA);
        if (existing != null) {
            return existing;
        }
        LivestockGeneticsData generated = LivestockGeneticsData.generated(animal.getUUID());
        animal.setAttached(DATA, generated);
        return generated;
    }
}
