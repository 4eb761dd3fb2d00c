/*
 * Holds one colony's settings as an immutable record. The compact constructor copies and validates
 * each field, and CODEC fills in defaults for optional fields when loading. contains and permits
 * decide which positions and activities the colony may act on. Every modifier returns a new
 * charter, so each change passes validation again.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public record ColonyCharter(String town, String dimension, BlockPos center, String owner, String origin,
                            boolean enabled, int radius, String priority, List<String> activities,
                            List<BlockPos> stores, BlockPos quarry, List<BlockPos> excluded,
                            Map<String, String> reservedRoles, long created) {
    public ColonyCharter {
        // Positions are made immutable and collections copied, so a charter cannot change after it
        // is built.
        center = center.immutable();
        quarry = quarry.immutable();
        activities = List.copyOf(activities);
        stores = List.copyOf(stores);
        excluded = List.copyOf(excluded);
        reservedRoles = Map.copyOf(reservedRoles);
        // Enforced on every construction, including the modifiers: the priority must be known, the
        // activities must come from ACTIVITIES, and there may be at most 8 stores, 4096 excluded
        // positions and 7 reserved roles. Radius is bounded only by the codec.
        if (!PRIORITIES.contains(priority) || !ACTIVITIES.containsAll(activities)
                || stores.size() > 8 || excluded.size() > 4096 || reservedRoles.size() > 7) {
            throw new IllegalArgumentException("Invalid colony charter");
        }
    }

    public static final List<String> ACTIVITIES = List.of("agriculture", "gathering", "woodworking", "quarrying",
            "fishing", "logistics", "crafting", "cooking", "alchemy", "building", "repair", "defense", "research");
    public static final List<String> PRIORITIES = List.of("supply", "grow", "fortify", "research", "conserve");

    /**
     * Missing fields load as: origin "legacy", disabled, radius 32, priority "supply", empty
     * lists, quarry at ZERO, and created 0. A radius outside 16..48 fails to decode.
     */
    public static final Codec<ColonyCharter> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("town").forGetter(ColonyCharter::town),
            Codec.STRING.fieldOf("dimension").forGetter(ColonyCharter::dimension),
            BlockPos.CODEC.fieldOf("center").forGetter(ColonyCharter::center),
            Codec.STRING.fieldOf("owner").forGetter(ColonyCharter::owner),
            Codec.STRING.optionalFieldOf("origin", "legacy").forGetter(ColonyCharter::origin),
            Codec.BOOL.optionalFieldOf("enabled", false).forGetter(ColonyCharter::enabled),
            Codec.intRange(16, 48).optionalFieldOf("radius", 32).forGetter(ColonyCharter::radius),
            Codec.STRING.optionalFieldOf("priority", "supply").forGetter(ColonyCharter::priority),
            Codec.STRING.listOf(0, 16).optionalFieldOf("activities", List.of()).forGetter(ColonyCharter::activities),
            BlockPos.CODEC.listOf(0, 8).optionalFieldOf("stores", List.of()).forGetter(ColonyCharter::stores),
            BlockPos.CODEC.optionalFieldOf("quarry", BlockPos.ZERO).forGetter(ColonyCharter::quarry),
            BlockPos.CODEC.listOf(0, 4096).optionalFieldOf("excluded", List.of()).forGetter(ColonyCharter::excluded),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("reserved_roles", Map.of()).forGetter(ColonyCharter::reservedRoles),
            Codec.LONG.optionalFieldOf("created", 0L).forGetter(ColonyCharter::created)
    ).apply(i, ColonyCharter::new));

    public boolean contains(final BlockPos pos) {
        // A square of half-width radius around the center, reaching 24 blocks above and below it,
        // with excluded positions removed. For example, with center (0,64,0) and radius 32,
        // (32,88,-32) is inside, while x 33 or y 89 is outside.
        return Math.abs(pos.getX() - center.getX()) <= radius
                && Math.abs(pos.getZ() - center.getZ()) <= radius
                && pos.getY() >= center.getY() - 24 && pos.getY() <= center.getY() + 24
                && !excluded.contains(pos);
    }

    public boolean permits(final String activity, final BlockPos pos) {
        return enabled && activities.contains(activity) && contains(pos);
    }

    public UUID actor() {
        try {
            // Returns null when owner is not a UUID string, so the result must be null-checked.
            return UUID.fromString(owner);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    public ColonyCharter enabled(final boolean value) {
        return new ColonyCharter(town, dimension, center, owner, origin, value, radius, priority, activities, stores, quarry, excluded, reservedRoles, created);
    }

    public ColonyCharter owner(final String value) {
        return new ColonyCharter(town, dimension, center, value, origin, enabled, radius, priority, activities, stores, quarry, excluded, reservedRoles, created);
    }

    public ColonyCharter priority(final String value) {
        return new ColonyCharter(town, dimension, center, owner, origin, enabled, radius, value, activities, stores, quarry, excluded, reservedRoles, created);
    }

    public ColonyCharter activities(final List<String> value) {
        return new ColonyCharter(town, dimension, center, owner, origin, enabled, radius, priority, value, stores, quarry, excluded, reservedRoles, created);
    }

    public ColonyCharter stores(final List<BlockPos> value) {
        return new ColonyCharter(town, dimension, center, owner, origin, enabled, radius, priority, activities, value, quarry, excluded, reservedRoles, created);
    }

    public ColonyCharter quarry(final BlockPos value) {
        return new ColonyCharter(town, dimension, center, owner, origin, enabled, radius, priority, activities, stores, value, excluded, reservedRoles, created);
    }

    public ColonyCharter include(final BlockPos pos) {
        final List<BlockPos> next = new java.util.ArrayList<>(excluded);
        // Removing an absent position leaves the list as it was but still returns a new charter.
        next.remove(pos);
        return new ColonyCharter(town, dimension, center, owner, origin, enabled, radius, priority, activities, stores, quarry, next, reservedRoles, created);
    }

    public ColonyCharter exclude(final BlockPos pos) {
        // Returns the same charter when the position is already excluded or the list is full, so
        // the 4096 limit in the constructor never fails here.
        if (excluded.contains(pos) || excluded.size() >= 4096) return this;
        final List<BlockPos> next = new java.util.ArrayList<>(excluded);
        next.add(pos.immutable());
        return new ColonyCharter(town, dimension, center, owner, origin, enabled, radius, priority, activities, stores, quarry, next, reservedRoles, created);
    }

    public ColonyCharter reserve(final String role, final String resident) {
        final LinkedHashMap<String, String> values = new LinkedHashMap<>(reservedRoles);
        // An empty resident clears the role. Adding an eighth distinct role makes the constructor
        // throw.
        if (resident.isEmpty()) values.remove(role);
        else values.put(role, resident);
        return new ColonyCharter(town, dimension, center, owner, origin, enabled, radius, priority, activities, stores, quarry, excluded, values, created);
    }
}
