/*
 * Checks the bank help document (FinanceService.document): basics, loans, insurance and reserve.
 */
package dev.braritec.rpg.industry.finance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FinanceServiceTest {
    /* The four help sections come in order. */
    @Test
    void helpSections() {
        assertEquals("finance.braritec_rpg.help.basic\n\nfinance.braritec_rpg.help.loan\n\nfinance.braritec_rpg.help.insurance\n\nfinance.braritec_rpg.help.reserve",
            FinanceService.document().getString());
    }
}
