/*
 * Turns a player's primary attributes into vanilla attribute modifiers. apply reads the server's
 * balance, derives the stats, and writes one transient modifier per effect under a fixed
 * identifier. Transient modifiers are not saved, so initialize hooks join and respawn to rebuild
 * them on every new player entity. Each identifier replaces its own earlier modifier, so calling
 * apply again after attributes change updates the values instead of stacking them.
 */
package dev.braritec.rpg.attributes;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Traduce atributos primarios a modificadores vanilla transitorios, que se
 * reconstruyen al conectarse y al reaparecer.
 */
public final class PlayerAttributeEffects {
    /**
     * Each effect has its own fixed identifier, which is what lets applyModifier find and replace
     * the previous modifier for that effect.
     */
    private static final Identifier STRENGTH_MODIFIER = id("strength_attack_damage");
    private static final Identifier VITALITY_MODIFIER = id("vitality_max_health");
    private static final Identifier DEXTERITY_MODIFIER = id("dexterity_attack_speed");
    private static final Identifier AGILITY_MODIFIER = id("agility_movement_speed");
    private static final Identifier WILLPOWER_MODIFIER = id("willpower_knockback_resistance");
    private static final Identifier LUCK_MODIFIER = id("luck");
    private static final Identifier STRENGTH_MINING_MODIFIER = id("strength_block_break_speed");
    private static final Identifier DEXTERITY_BUILD_RANGE_MODIFIER = id("dexterity_block_interaction_range");

    /**
     * Guards against registering the event listeners more than once.
     */
    private static boolean initialized;

    private PlayerAttributeEffects() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        ServerPlayerEvents.JOIN.register(player -> apply(player, PlayerProgressionAttachments.getOrCreate(player)));
        // The old health is read before apply runs on the new entity. A player who respawns alive
        // keeps that health; otherwise they start at the new maximum, which already includes the
        // Vitality bonus because apply ran first.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            float previousHealth = oldPlayer.getHealth();
            apply(newPlayer, PlayerProgressionAttachments.getOrCreate(newPlayer));
            if (alive) {
                newPlayer.setHealth(previousHealth);
            } else {
                newPlayer.setHealth(newPlayer.getMaxHealth());
            }
        });

        BraritecRpgMod.LOGGER.info("Efectos de atributos RPG registrados.");
    }

    public static void apply(ServerPlayer player, PlayerProgressionData progression) {
        RpgServerConfig.AttributeBalance balance = RpgServerConfigService.current(player.level().getServer()).attributes();
        DerivedStats stats = RpgAttributeRules.derive(progression.primaryAttributes(), balance);

        // ADD_MULTIPLIED_BASE adds amount × base value, so the Strength bonus is a fraction of
        // base damage: 0.15 means +15 percent.
        applyModifier(
            player,
            Attributes.ATTACK_DAMAGE,
            STRENGTH_MODIFIER,
            stats.attackDamageBonus(),
            AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        applyModifier(
            player,
            Attributes.MAX_HEALTH,
            VITALITY_MODIFIER,
            stats.maxHealthBonus(),
            AttributeModifier.Operation.ADD_VALUE
        );
        applyModifier(
            player,
            Attributes.ATTACK_SPEED,
            DEXTERITY_MODIFIER,
            stats.attackSpeedBonus(),
            AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        // Movement, knockback resistance and block break speed are derived as percentages and
        // divided by 100 here. Agility 10 at 0.75 percent per point gives 7.5, applied as 0.075
        // times base speed.
        applyModifier(
            player,
            Attributes.MOVEMENT_SPEED,
            AGILITY_MODIFIER,
            stats.movementSpeedPercent() / 100.0,
            AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        // Resistance is added directly to knockback resistance after division, so 10 resistance
        // adds 0.10.
        applyModifier(
            player,
            Attributes.KNOCKBACK_RESISTANCE,
            WILLPOWER_MODIFIER,
            stats.resistance() / 100.0,
            AttributeModifier.Operation.ADD_VALUE
        );
        applyModifier(
            player,
            Attributes.LUCK,
            LUCK_MODIFIER,
            stats.luckBonus(),
            AttributeModifier.Operation.ADD_VALUE
        );
        // Mining speed and reach come from rule methods that cap the attribute at the maximum,
        // unlike the derived stats above.
        applyModifier(
            player,
            Attributes.BLOCK_BREAK_SPEED,
            STRENGTH_MINING_MODIFIER,
            RpgAttributeRules.blockBreakSpeedPercent(progression.primaryAttributes(), balance) / 100.0,
            AttributeModifier.Operation.ADD_MULTIPLIED_BASE
        );
        applyModifier(
            player,
            Attributes.BLOCK_INTERACTION_RANGE,
            DEXTERITY_BUILD_RANGE_MODIFIER,
            RpgAttributeRules.blockInteractionRangeBonus(progression.primaryAttributes(), balance),
            AttributeModifier.Operation.ADD_VALUE
        );
    }

    private static void applyModifier(
        ServerPlayer player,
        Holder<Attribute> attribute,
        Identifier modifierId,
        double amount,
        AttributeModifier.Operation operation
    ) {
        AttributeInstance instance = player.getAttribute(attribute);
        // A missing attribute instance is logged and skipped, so the other modifiers are still
        // applied.
        if (instance == null) {
            BraritecRpgMod.LOGGER.warn("El jugador no posee el atributo vanilla requerido: {}", attribute);
            return;
        }

        // A zero amount only removes the old modifier, so an attribute at zero leaves no modifier
        // behind.
        if (amount == 0) {
            instance.removeModifier(modifierId);
            return;
        }

        // Removing first clears whatever modifier this identifier held before the new amount and
        // operation are added.
        instance.removeModifier(modifierId);
        instance.addOrUpdateTransientModifier(new AttributeModifier(
            modifierId,
            amount,
            operation
        ));
    }

    /**
     * All modifier identifiers share the mod's namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
}
