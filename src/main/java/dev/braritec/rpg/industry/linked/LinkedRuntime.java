/*
 * Builds translatable text whose key is prefixed with "linked.braritec_rpg.", passing args to
 * the translation.
 */
package dev.braritec.rpg.industry.linked;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class LinkedRuntime {
    public static MutableComponent text(String key, Object... args) { return Component.translatable("linked.braritec_rpg." + key, args); }

    private LinkedRuntime() {}
}
