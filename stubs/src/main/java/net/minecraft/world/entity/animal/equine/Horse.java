// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.Horse: a horse with its coat and markings.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Horse extends AbstractHorse {
    /**
     * Never changed here; Minecraft picks a horse's coat and markings at spawn.
     */
    private Variant variant = Variant.WHITE;
    private Markings markings = Markings.NONE;

    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
    }

    public Variant getVariant() {
        return variant;
    }

    public Markings getMarkings() {
        return markings;
    }

    private void setVariantAndMarkings(Variant variant, Markings markings) {
        this.variant = variant;
        this.markings = markings;
    }
}
