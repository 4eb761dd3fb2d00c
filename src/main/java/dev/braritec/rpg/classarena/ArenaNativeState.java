/*
 * Converts every registered attribute the player has to and from an NBT snapshot. It also resets
 * attributes, hunger, flight abilities, air, freezing and attack charge to fixed values.
 * captureAttributes and restoreAttributes share one layout: entries keyed by attribute id, each
 * with base, permanent and transient parts. A snapshot from one can therefore be passed straight
 * to the other.
 */
package dev.braritec.rpg.classarena;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.storage.TagValueInput;

/** Captures, restores and resets vanilla player attributes and related state. */
public final class ArenaNativeState {
    private ArenaNativeState() {}

    public static CompoundTag captureAttributes(ServerPlayer player) {
        CompoundTag out = new CompoundTag();
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
            AttributeInstance instance = player.getAttribute(holder);
            // Attributes the player lacks are left out of the snapshot, and restore skips them
            // too.
            if (instance == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.putDouble("base", instance.getBaseValue());
            entry.put("permanent", AttributeModifier.CODEC.listOf().encodeStart(NbtOps.INSTANCE, List.copyOf(instance.getPermanentModifiers())).getOrThrow());
            // Transient means every current modifier that is not permanent, so the two lists
            // together hold each modifier once.
            entry.put("transient", AttributeModifier.CODEC.listOf().encodeStart(NbtOps.INSTANCE, instance.getModifiers().stream().filter(modifier -> !instance.getPermanentModifiers().contains(modifier)).toList()).getOrThrow());
            out.put(BuiltInRegistries.ATTRIBUTE.getKey(attribute).toString(), entry);
        }
        return out;
    }

    /** Replaces the base value and modifiers of every attribute in the snapshot that the player has. */
    public static void restoreAttributes(ServerPlayer player, CompoundTag value) {
        for (String key : value.keySet()) {
            // An id missing from the registry throws NoSuchElementException; attributes absent
            // from the snapshot are not touched.
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.getOptional(Identifier.parse(key)).orElseThrow();
            AttributeInstance instance = player.getAttribute(BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute));
            if (instance == null) continue;
            CompoundTag entry = value.getCompoundOrEmpty(key);
            // All modifiers are cleared first, so re-adding the saved ones cannot duplicate them.
            instance.removeModifiers();
            // A missing base value falls back to the attribute's default.
            instance.setBaseValue(entry.getDoubleOr("base", attribute.getDefaultValue()));
            AttributeModifier.CODEC.listOf().parse(NbtOps.INSTANCE, entry.get("permanent")).getOrThrow().forEach(instance::addPermanentModifier);
            AttributeModifier.CODEC.listOf().parse(NbtOps.INSTANCE, entry.get("transient")).getOrThrow().forEach(instance::addTransientModifier);
        }
    }

    /** Resets attributes, food, abilities and related state to a neutral baseline. */
    public static void normalize(ServerPlayer player) {
        for (Attribute attribute : BuiltInRegistries.ATTRIBUTE) {
            Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE.wrapAsHolder(attribute);
            AttributeInstance instance = player.getAttribute(holder);
            if (instance == null) continue;
            // All modifiers are removed before the base value is reset.
            instance.removeModifiers();
            player.getAttributes().resetBaseValue(holder);
        }
        // Food is set through the save-data reader: level 20, saturation 20, zero exhaustion and
        // timer.
        CompoundTag food = new CompoundTag();
        food.putInt("foodLevel", 20);
        food.putInt("foodTickTimer", 0);
        food.putFloat("foodSaturationLevel", 20.0F);
        food.putFloat("foodExhaustionLevel", 0.0F);
        player.getFoodData().readAdditionalSaveData(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), food));
        // Flight and creative building are both turned off.
        player.getAbilities().flying = false;
        player.getAbilities().mayfly = false;
        player.getAbilities().instabuild = false;
        player.onUpdateAbilities();
        player.setNoGravity(false);
        // Air is refilled to the maximum, and freezing and the attack charge are reset.
        player.setAirSupply(player.getMaxAirSupply());
        player.setTicksFrozen(0);
        player.resetAttackStrengthTicker();
    }
}
