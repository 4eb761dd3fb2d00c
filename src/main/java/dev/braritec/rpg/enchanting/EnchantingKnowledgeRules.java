/*
 * Plain arithmetic for the knowledge enchanting screen. It computes the player level each offer
 * requires, the lapis cost of each visible slot, the level cap set by the surrounding power
 * providers, and the page count and page wrap-around for pages of three offers.
 */
package dev.braritec.rpg.enchanting;

public final class EnchantingKnowledgeRules {
    public static final int OFFERS_PER_PAGE = 3;
    public static final int MAX_REQUIRED_LEVEL = 30;

    private EnchantingKnowledgeRules() {}

    public static int requiredLevel(int enchantmentLevel, int anvilCost, boolean treasure) {
        if (enchantmentLevel < 1 || anvilCost < 0) {
            throw new IllegalArgumentException("Invalid enchantment cost input");
        }
        // Example: enchantment level 3, anvil cost 4, not treasure gives 2 + 12 + 4 = 18. Anvil
        // cost counts for at most 8, and the sum uses long math before being clamped to 1..30.
        long calculated = 2L + (long) enchantmentLevel * 4L + Math.min(8, anvilCost) + (treasure ? 4L : 0L);
        return (int) Math.clamp(calculated, 1L, MAX_REQUIRED_LEVEL);
    }

    public static int lapisCost(int visibleSlot) {
        if (visibleSlot < 0 || visibleSlot >= OFFERS_PER_PAGE) {
            throw new IllegalArgumentException("Invalid offer slot");
        }
        // Slots 0, 1 and 2 cost 1, 2 and 3 lapis.
        return visibleSlot + 1;
    }

    public static int maxRequiredLevelForPower(int powerProviders) {
        if (powerProviders < 0) {
            throw new IllegalArgumentException("Power cannot be negative");
        }
        int bounded = Math.min(15, powerProviders);
        // Providers above 15 are ignored. 15 providers give 8 + 22 = 30, 7 give 8 + floorDiv(154,
        // 15) = 18, and none give 8.
        return 8 + Math.floorDiv(22 * bounded, 15);
    }

    public static int pageCount(int offerCount) {
        if (offerCount < 0) {
            throw new IllegalArgumentException("Offer count cannot be negative");
        }
        // There is always at least one page, even with no offers; 7 offers give floorDiv(9, 3) = 3
        // pages.
        return Math.max(1, Math.floorDiv(offerCount + OFFERS_PER_PAGE - 1, OFFERS_PER_PAGE));
    }

    public static int wrapPage(int requested, int offerCount) {
        // floorMod also wraps negative requests: page -1 with 3 pages becomes page 2.
        return Math.floorMod(requested, pageCount(offerCount));
    }
}
