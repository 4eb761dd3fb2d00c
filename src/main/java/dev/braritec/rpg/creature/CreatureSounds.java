/*
 * Builds one variable-range sound event for every creature kind and cue when the class is first
 * loaded, skipping the ambient cue for the kinds hasAmbient excludes. Events are kept in an
 * unmodifiable map keyed by their path. entries exposes the whole map, and sound looks one up.
 */
package dev.braritec.rpg.creature;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;

/** Sound events for every creature kind and cue; kinds without ambient sounds skip that cue. */
public final class CreatureSounds {
    public enum Cue { AMBIENT, HURT, DEATH, WARNING }

    private static final Map<String, SoundEvent> EVENTS;

    static {
        // The linked map keeps the order by kind, then cue, so entries are listed in that order.
        LinkedHashMap<String, SoundEvent> events = new LinkedHashMap<>();
        for (CreatureKind kind : CreatureKind.values()) {
            for (Cue cue : Cue.values()) {
                if (cue == Cue.AMBIENT && !hasAmbient(kind)) continue;
                String path = path(kind, cue);
                events.put(path, SoundEvent.createVariableRangeEvent(CreatureTypes.id(path)));
            }
        }
        EVENTS = Collections.unmodifiableMap(events);
    }

    private CreatureSounds() {
    }

    public static boolean hasAmbient(CreatureKind kind) {
        return switch (kind) {
            case MIMIC, CRAB, PARROTFISH, COMPOST_BEETLE -> false;
            default -> true;
        };
    }

    public static String path(CreatureKind kind, Cue cue) {
        // Locale.ROOT keeps the lowercase cue name the same under every default locale, which
        // gives paths such as "entity.<kind id>.hurt".
        return "entity." + kind.id + "." + cue.name().toLowerCase(Locale.ROOT);
    }

    public static Map<String, SoundEvent> entries() {
        return EVENTS;
    }

    public static SoundEvent sound(CreatureKind kind, Cue cue) {
        // Returns null for an ambient cue on a kind that has no ambient sound, because no event
        // was registered for it.
        return EVENTS.get(path(kind, cue));
    }
}
