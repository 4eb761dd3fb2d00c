/*
 * Holds the field parameters a bound jewel produces, computed from a JewelryConfig and saved to or
 * loaded from an NBT tag with a schema number and a fixed key set.
 */
package dev.braritec.rpg.industry.jewelry;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public record JewelFieldSnapshot(JewelKind kind, UUID serial, int duration, int radius, int interceptions) {
    private static final Set<String> FIELDS = Set.of("schema", "kind", "serial", "duration", "radius", "interceptions");

    public JewelFieldSnapshot {
        Objects.requireNonNull(kind); Objects.requireNonNull(serial);
        // Allowed ranges: duration 20 to 98, radius 1 or 2, interceptions 1 to 3, or up to 4 for
        // HORIZON.
        if (duration < 20 || duration > 98 || radius < 1
                || radius > 2 || interceptions < 1
                || interceptions > (kind == JewelKind.HORIZON ? 4 : 3)) {
            throw new IllegalArgumentException("Jewelry field snapshot");
        }
    }

    public static JewelFieldSnapshot from(JewelBinding.Mark mark, JewelryConfig c, int originalDuration) {
        // Duration is scaled by a percent with integer division and floored at 20, e.g. 80 at 75
        // percent gives 60 and 20 at 50 gives 20; nothing clamps the top, so a result above 98
        // makes the constructor throw.
        return new JewelFieldSnapshot(mark.kind(), mark.serial(),
                Math.max(20,
                        originalDuration * (mark.kind() == JewelKind.HORIZON
                                ? c.projectedPercent() : c.carriedPercent()) / 100),
                c.radius(),
                mark.kind() == JewelKind.HORIZON
                        ? c.projectedInterceptions() : c.carriedInterceptions());
    }

    public CompoundTag save() {
        var t = new CompoundTag();
        t.putInt("schema", 1);
        t.putString("kind", kind.id);
        t.putString("serial", serial.toString());
        t.putInt("duration", duration);
        t.putInt("radius", radius);
        t.putInt("interceptions", interceptions);
        return t;
    }

    public static Optional<JewelFieldSnapshot> load(CompoundTag t) {
        try {
            // Missing numbers read as 0 and fail the constructor check, whose
            // IllegalArgumentException is caught, so load returns empty instead of throwing.
            if (t.getIntOr("schema", 0) != 1 || !t.keySet().equals(FIELDS)) return Optional.empty();
            return Optional.of(new JewelFieldSnapshot(
                    JewelKind.byId(t.getStringOr("kind", "")).orElseThrow(),
                    UUID.fromString(t.getStringOr("serial", "")),
                    t.getIntOr("duration", 0), t.getIntOr("radius", 0),
                    t.getIntOr("interceptions", 0)));
        } catch (IllegalArgumentException | NoSuchElementException invalid) {
            return Optional.empty();
        }
    }
}
