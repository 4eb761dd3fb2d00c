/*
 * Lists the civic roles; guards and adventurers count as defenders, and each role maps to a
 * translation key.
 */
package dev.braritec.rpg.settlement;

import java.util.Locale;

public enum CivicRole{CITIZEN,INNKEEPER,BANKER,AUCTIONEER,GUARD,ADVENTURER,LEADER;
    public boolean defender(){return this==GUARD||this==ADVENTURER;}
    public String key(){return"civic.braritec_rpg.role."+name().toLowerCase(Locale.ROOT);}
}
