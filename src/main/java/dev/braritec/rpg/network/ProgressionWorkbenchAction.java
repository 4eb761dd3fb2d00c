/*
 * Lists the requests a progression workbench can carry; the SPEND constants each name the primary
 * attribute they raise, while the others carry a null attribute. The declaration order doubles as
 * the wire id.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.attributes.PrimaryAttribute;

import java.util.Arrays;

public enum ProgressionWorkbenchAction {
    RESPEC,
    SELECT_VANGUARD,
    SELECT_RANGER,
    SELECT_SAGE,
    REFRESH,
    SPEND_STRENGTH(PrimaryAttribute.STRENGTH),
    SPEND_VITALITY(PrimaryAttribute.VITALITY),
    SPEND_DEXTERITY(PrimaryAttribute.DEXTERITY),
    SPEND_AGILITY(PrimaryAttribute.AGILITY),
    SPEND_WILLPOWER(PrimaryAttribute.WILLPOWER),
    SPEND_INTELLIGENCE(PrimaryAttribute.INTELLIGENCE),
    SPEND_LUCK(PrimaryAttribute.LUCK),
    OPEN_FLETCHING;

    private final PrimaryAttribute attribute;

    ProgressionWorkbenchAction() {
        this(null);
    }

    ProgressionWorkbenchAction(PrimaryAttribute attribute) {
        this.attribute = attribute;
    }

    public PrimaryAttribute attribute() {
        return attribute;
    }

    /**
     * Finds the first constant whose attribute equals the argument; a null argument matches
     * nothing and throws, as does an attribute with no SPEND constant.
     */
    public static ProgressionWorkbenchAction spend(PrimaryAttribute attribute) {
        return Arrays.stream(values())
                .filter(action -> attribute != null && action.attribute == attribute)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown attribute"));
    }

    /**
     * Reverses ordinal(): id 0 gives RESPEC and id 12 gives OPEN_FLETCHING, while a negative or
     * too-large id throws rather than indexing out of bounds.
     */
    public static ProgressionWorkbenchAction byId(int id) {
        ProgressionWorkbenchAction[] values = values();
        if (id < 0 || id >= values.length) throw new IllegalArgumentException("Invalid workbench action");
        return values[id];
    }
}
