/*
 * Holds one row of wand and staff numbers per material, from WOOD to RESONANT_OBSIDIAN, read
 * through plain getters.
 */
package dev.braritec.rpg.resonance;

/** Per-material stats for the wand and the staff of one tier. */
public enum ResonanceTier {
    /**
     * The arguments in order are wand damage, wand charge ticks, wand durability, staff damage,
     * staff charge ticks, staff durability and enchantability. Damage and durability grow while
     * charge ticks shrink from tier to tier. For example, IRON gives a wand with 5.5 damage, 13
     * ticks and 720 uses, and a staff with 8.5 damage, 34 ticks and 800 uses. Enchantability does
     * not rise with the tiers; GOLD has the highest at 22.
     */
    WOOD(3.0F, 14, 96, 6.0F, 40, 128, 15),
    STONE(3.5F, 14, 192, 6.5F, 40, 240, 5),
    COPPER(4.0F, 14, 288, 7.0F, 38, 360, 13),
    GOLD(4.5F, 14, 400, 7.5F, 37, 500, 22),
    BRONZE(5.0F, 13, 560, 8.0F, 35, 650, 14),
    IRON(5.5F, 13, 720, 8.5F, 34, 800, 14),
    STEEL(6.0F, 12, 1000, 9.0F, 33, 1050, 12),
    DIAMOND(6.5F, 12, 1561, 9.5F, 32, 1500, 10),
    OBSIDIAN(6.75F, 12, 1850, 10.0F, 31, 1750, 9),
    NETHERITE(7.0F, 11, 2300, 10.5F, 30, 2100, 15),
    RESONANT_OBSIDIAN(7.25F, 11, 2700, 11.0F, 29, 2500, 12);

    private final float wandDamage;
    private final int wandChargeTicks;
    private final int wandDurability;
    private final float staffDamage;
    private final int staffChargeTicks;
    private final int staffDurability;
    /**
     * ResonanceCombatContent passes this to Item.Properties.enchantable for both weapons of the
     * tier.
     */
    private final int enchantability;

    ResonanceTier(float wandDamage, int wandChargeTicks, int wandDurability, float staffDamage,
                  int staffChargeTicks, int staffDurability, int enchantability) {
        this.wandDamage = wandDamage;
        this.wandChargeTicks = wandChargeTicks;
        this.wandDurability = wandDurability;
        this.staffDamage = staffDamage;
        this.staffChargeTicks = staffChargeTicks;
        this.staffDurability = staffDurability;
        this.enchantability = enchantability;
    }

    public float wandDamage() { return wandDamage; }
    public int wandChargeTicks() { return wandChargeTicks; }
    public int wandDurability() { return wandDurability; }
    public float staffDamage() { return staffDamage; }
    public int staffChargeTicks() { return staffChargeTicks; }
    public int staffDurability() { return staffDurability; }
    public int enchantability() { return enchantability; }
}
