package dev.braritec.rpg.industry.city;

import java.util.Locale;

public enum GolemRole {
    GUARDIAN,
    INTERCEPTOR,
    SUPPORT,
    RANGED;

    /**
     * Lowercases with Locale.ROOT so translation keys match under any default locale.
     */
    public String key() { return "golem.braritec_rpg.role." + name().toLowerCase(Locale.ROOT); }
}
