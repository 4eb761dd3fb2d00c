/*
 * Defines the three custom effects as one MobEffect class keyed by a kind string, plus a cached
 * lookup of their registered holders.
 */
package dev.braritec.rpg.industry.artifact;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class DungeonsEffect extends MobEffect {
    public static final String TEMPO = "dungeons_tempo", EXPOSURE = "dungeons_exposure", CHARM = "dungeons_charm";
    private static final Map<String, Holder<MobEffect>> TYPES = new ConcurrentHashMap<>();

    /**
     * TEMPO is beneficial and the other two are harmful, each with its own colour. CHARM gets no
     * attribute modifier; its behaviour lives in DungeonsArtifacts.
     */
    public DungeonsEffect(String kind) {
        super(kind.equals(TEMPO) ? MobEffectCategory.BENEFICIAL : MobEffectCategory.HARMFUL,
                kind.equals(TEMPO) ? 0xB663CF : kind.equals(EXPOSURE) ? 0xC99950 : 0xDA668F);
        // Tempo raises attack speed by 15% of the total, and exposure removes a flat 4 armour.
        if (kind.equals(TEMPO))
            addAttributeModifier(Attributes.ATTACK_SPEED, IndustryCatalog.id("dungeons_tempo"), 0.15,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (kind.equals(EXPOSURE))
            addAttributeModifier(Attributes.ARMOR, IndustryCatalog.id("dungeons_exposure"), -4.0,
                    AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Caches one holder per kind. The lookup throws if no effect is registered under that id, and
     * a failed lookup is not cached.
     */
    public static Holder<MobEffect> type(String kind) {
        return TYPES.computeIfAbsent(kind, id -> BuiltInRegistries.MOB_EFFECT.get(IndustryCatalog.id(id)).orElseThrow());
    }
}
