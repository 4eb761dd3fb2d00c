package dev.braritec.rpg.attributes;

/**
 * Resultado canónico de traducir atributos primarios en efectos derivados válidos.
 */
public record DerivedStats(
    double attackDamageBonus,
    double maxHealthBonus,
    double attackSpeedBonus,
    double movementSpeedPercent,
    double resistance,
    double experienceGainPercent,
    double luckBonus
) {
}
