// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: an applied effect keeping its type, duration and amplifier.
package net.minecraft.world.effect;

import java.util.Objects;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Keeps one effect's values and nothing under them. Minecraft's keeps a weaker effect hidden
 * beneath a stronger, shorter one and brings it back when that one ends. Here hiddenEffect is
 * never set, so update, the ticks and the codec never deal with a hidden effect.
 */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    /** An effect as an entity's save holds it: the effect's id, amplifier, duration and flags. */
    public static final com.mojang.serialization.Codec<MobEffectInstance> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
            net.minecraft.resources.Identifier.CODEC.<Holder<MobEffect>>comapFlatMap(id -> net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.get(id)
                            .<com.mojang.serialization.DataResult<Holder<MobEffect>>>map(com.mojang.serialization.DataResult::success)
                            .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "Unknown effect " + id)),
                    holder -> net.minecraft.resources.Identifier.parse(holder.getRegisteredName())).fieldOf("id").forGetter(MobEffectInstance::getEffect),
            com.mojang.serialization.Codec.INT.optionalFieldOf("amplifier", 0).forGetter(MobEffectInstance::getAmplifier),
            com.mojang.serialization.Codec.INT.optionalFieldOf("duration", 0).forGetter(MobEffectInstance::getDuration),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("ambient", false).forGetter(MobEffectInstance::isAmbient),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_particles", true).forGetter(MobEffectInstance::isVisible),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("show_icon", true).forGetter(MobEffectInstance::showIcon))
            .apply(instance, (effect, amplifier, duration, ambient, particles, icon) -> new MobEffectInstance(effect, duration, amplifier, ambient, particles, icon)));

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    private MobEffectInstance hiddenEffect;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(amplifier, 255));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.equals(other) || effect.value() == other.value();
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    public boolean update(MobEffectInstance other) {
        if (!is(other.effect)) return false;
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration() || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    public boolean tickDownDuration() {
        if (!isInfiniteDuration() && duration > 0) duration--;
        return isInfiniteDuration() || duration > 0;
    }

    /**
     * onEffectUpdated is never called here, where Minecraft's calls it when a hidden effect takes
     * over.
     */
    public boolean tickServer(ServerLevel level, LivingEntity entity, Runnable onEffectUpdated) {
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(level, entity, amplifier)) return false;
        return tickDownDuration();
    }

    @Override
    public int compareTo(MobEffectInstance o) {
        // Orders by amplifier alone, highest first, unlike Minecraft's, which weighs ambience,
        // duration and the effect's colour.
        return Integer.compare(o.amplifier, amplifier);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && duration == m.duration && amplifier == m.amplifier && ambient == m.ambient
                && visible == m.visible && showIcon == m.showIcon && effect.equals(m.effect);
    }

    @Override
    public int hashCode() {
        return Objects.hash(effect, duration, amplifier, ambient, visible, showIcon);
    }

    @Override
    public String toString() {
        return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
