/*
 * Checks the workbench's specialization choice: NONE is refused, a current path needs a respec, and
 * a new path needs ten points in its attribute pair.
 */
package dev.braritec.rpg.specialization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.attributes.PrimaryAttribute;
import dev.braritec.rpg.progression.AttributePurchaseService;
import dev.braritec.rpg.progression.PlayerProgressionData;
import org.junit.jupiter.api.Test;

class SpecializationServiceTest {
    @Test
    void choiceFollowsSelectionRespecAndPairRequirement() {
        // Observing vanilla level 1000 gives the data points to spend on the purchases below.
        var data = PlayerProgressionData.initial().observeVanillaLevel(1000);
        // Nine STRENGTH points leave the pair one short of the ten required.
        for (int i = 0; i < 9; i++) data = AttributePurchaseService.purchase(data, PrimaryAttribute.STRENGTH).data();
        // NONE is refused as a target whatever the current path is.
        assertEquals(SpecializationService.Status.INVALID_SELECTION, SpecializationService.validate(data, RpgSpecialization.NONE, RpgSpecialization.NONE));
        assertEquals(SpecializationService.Status.REQUIREMENTS_NOT_MET, SpecializationService.validate(data, RpgSpecialization.NONE, RpgSpecialization.VANGUARD));
        // One VITALITY point makes ten in total, and VANGUARD then succeeds, so its pair is
        // counted as STRENGTH plus VITALITY together.
        data = AttributePurchaseService.purchase(data, PrimaryAttribute.VITALITY).data();
        assertEquals(SpecializationService.Status.SUCCESS, SpecializationService.validate(data, RpgSpecialization.NONE, RpgSpecialization.VANGUARD));
        assertEquals(SpecializationService.Status.ALREADY_SELECTED, SpecializationService.validate(data, RpgSpecialization.VANGUARD, RpgSpecialization.VANGUARD));
        // A different current path gives REQUIRES_RESPEC even though the pair requirement is now
        // met.
        assertEquals(SpecializationService.Status.REQUIRES_RESPEC, SpecializationService.validate(data, RpgSpecialization.RANGER, RpgSpecialization.VANGUARD));
    }
}
