/*
 * Defines the fixed set of regional boss profiles, each with an encounter id, a phase count, a
 * visual presentation and exactly three abilities, and looks them up by id. Each profile's
 * presentation comes from presentationFor. Validation in Profile, presentationFor and the id map
 * all run during class initialization, so a bad entry makes the class fail to load rather than
 * fail later.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.enemy.EnemyAbility;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class RegionalBossCatalog {
    public enum Presentation {
        WARLORD, WILDS, FROST, INFERNAL, VOID
    }

    public record Profile(
            String encounterId,
            int phases,
            Presentation presentation,
            List<EnemyAbility> abilities
    ) {
        /**
         * A profile needs a non-blank id, 2 or 3 phases, a presentation, and exactly three
         * distinct abilities. Any other input throws IllegalArgumentException.
         */
        public Profile(
                String encounterId,
                int phases,
                Presentation presentation,
                List<EnemyAbility> abilities
        ) {
            if (encounterId == null
                    || encounterId.isBlank()
                    || phases < 2
                    || phases > 3
                    || presentation == null
                    || abilities == null
                    || abilities.size() != 3
                    || abilities.stream().distinct().count() != 3) {
                throw new IllegalArgumentException("Invalid regional boss profile");
            }
            // List.copyOf gives an unmodifiable list and rejects null abilities.
            abilities = List.copyOf(abilities);
            this.encounterId = encounterId;
            this.phases = phases;
            this.presentation = presentation;
            this.abilities = abilities;
        }
    }

    /**
     * ice_king is the only two-phase boss, so RegionalBossData accepts phase 1 or 2 for it and 1
     * to 3 for every other boss.
     */
    private static final List<Profile> PROFILES = List.of(
            p("withered_pharaoh", 3, EnemyAbility.CURSED_TOUCH, EnemyAbility.KIN_CALL, EnemyAbility.BRUTAL_ASCENT),
            p("web_matriarch", 3, EnemyAbility.GRAVITY_CORE, EnemyAbility.KIN_CALL, EnemyAbility.LIGHTNING_DASH),
            p("swamp_queen", 3, EnemyAbility.ALCHEMICAL_FAVOR, EnemyAbility.CURSED_TOUCH, EnemyAbility.KIN_CALL),
            p("raid_lord", 3, EnemyAbility.ALCHEMICAL_FAVOR, EnemyAbility.KIN_CALL, EnemyAbility.OVERWHELMING_KNOCKBACK),
            p("ice_king", 2, EnemyAbility.CURSED_TOUCH, EnemyAbility.LIGHTNING_DASH, EnemyAbility.OVERWHELMING_KNOCKBACK),
            p("bastion_general", 3, EnemyAbility.BRUTAL_ASCENT, EnemyAbility.FIERY_STRIKE, EnemyAbility.ALCHEMICAL_FAVOR),
            p("ash_herald", 3, EnemyAbility.FIERY_STRIKE, EnemyAbility.KIN_CALL, EnemyAbility.GRAVITY_CORE),
            p("magma_heart", 3, EnemyAbility.FIERY_STRIKE, EnemyAbility.OVERWHELMING_KNOCKBACK, EnemyAbility.DIMINISHING_LEGACY),
            p("void_castellan", 3, EnemyAbility.GRAVITY_CORE, EnemyAbility.ALCHEMICAL_FAVOR, EnemyAbility.KIN_CALL),
            p("end_hunter", 3, EnemyAbility.LIGHTNING_DASH, EnemyAbility.GRAVITY_CORE, EnemyAbility.CURSED_TOUCH),
            p("convergence_archon", 3, EnemyAbility.GRAVITY_CORE, EnemyAbility.DIMINISHING_LEGACY, EnemyAbility.OVERWHELMING_KNOCKBACK)
    );

    /**
     * toUnmodifiableMap throws if two profiles share an encounter id, so ids must stay unique.
     */
    private static final Map<String, Profile> BY_ID = PROFILES.stream()
            .collect(Collectors.toUnmodifiableMap(Profile::encounterId, Function.identity()));

    public static List<Profile> profiles() {
        return PROFILES;
    }

    /**
     * Returns null for an unknown id. RegionalBossData relies on this to reject unknown bosses.
     */
    public static Profile byId(String id) {
        return BY_ID.get(id);
    }

    private static Profile p(
            String id,
            int phases,
            EnemyAbility... abilities
    ) {
        return new Profile(id, phases, presentationFor(id), List.of(abilities));
    }

    /**
     * Every id in PROFILES needs a case here. A missing case throws while PROFILES is being built.
     */
    private static Presentation presentationFor(String id) {
        return switch (id) {
            case "withered_pharaoh", "raid_lord", "bastion_general" -> Presentation.WARLORD;
            case "web_matriarch", "swamp_queen" -> Presentation.WILDS;
            case "ice_king" -> Presentation.FROST;
            case "ash_herald", "magma_heart" -> Presentation.INFERNAL;
            case "void_castellan", "end_hunter", "convergence_archon" -> Presentation.VOID;
            default -> throw new IllegalArgumentException("Missing boss presentation: " + id);
        };
    }

    private RegionalBossCatalog() {
    }
}
