// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a sound, named by id.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public class SoundEvent {
    private final Identifier location;
    private final Optional<Float> fixedRange;

    protected SoundEvent(Identifier location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }

    public static SoundEvent createFixedRangeEvent(Identifier location, float range) {
        return new SoundEvent(location, Optional.of(range));
    }

    public Identifier location() {
        return location;
    }

    public Optional<Float> fixedRange() {
        return fixedRange;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SoundEvent s && location.equals(s.location) && fixedRange.equals(s.fixedRange);
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the id, unlike Minecraft's record, whose default form lists both the
        // location and the fixed range.
        return "SoundEvent[" + location + "]";
    }
}
