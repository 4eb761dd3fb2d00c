/*
 * Holds one player's help-chapter progress as four bit masks plus a schema version. It is stored
 * through CODEC and sent over the network by wrapping that same codec. The mask queries test one
 * topic bit, while the state, milestone, record, master and reconcile calls go through a
 * HelpProgress view of the unlocked, mastered and milestone masks that withProgress writes back.
 * Every update returns a new instance, or this same object when no mask changes. The introduced
 * mask stays outside HelpProgress and only unlock can add to it.
 */
package dev.braritec.rpg.help;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record ProgressiveHelpData(
        int schemaVersion,
        long unlockedMask,
        long introducedMask,
        long masteredMask,
        long milestoneMask) {

    public static final int CURRENT_SCHEMA_VERSION = 2;

    /**
     * Missing fields fall back to defaults: schema 1, only the SURVIVAL bit unlocked, and the
     * other masks zero. intRange rejects a stored schema above CURRENT_SCHEMA_VERSION, and the
     * constructor then raises a decoded version 1 to 2.
     */
    public static final Codec<ProgressiveHelpData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.intRange(1, CURRENT_SCHEMA_VERSION).optionalFieldOf("schema_version", 1)
                            .forGetter(ProgressiveHelpData::schemaVersion),
                    Codec.LONG.optionalFieldOf("unlocked_mask", HelpTopic.SURVIVAL.mask())
                            .forGetter(ProgressiveHelpData::unlockedMask),
                    Codec.LONG.optionalFieldOf("introduced_mask", 0L)
                            .forGetter(ProgressiveHelpData::introducedMask),
                    Codec.LONG.optionalFieldOf("mastered_mask", 0L)
                            .forGetter(ProgressiveHelpData::masteredMask),
                    Codec.LONG.optionalFieldOf("milestone_mask", 0L)
                            .forGetter(ProgressiveHelpData::milestoneMask)
            ).apply(instance, ProgressiveHelpData::new)
    );

    /**
     * Reuses CODEC, so the network form has the same field names, defaults and validation as the
     * stored form.
     */
    public static final StreamCodec<ByteBuf, ProgressiveHelpData> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    /**
     * One shared instance is enough because the record cannot change; initial() always returns
     * this object.
     */
    private static final ProgressiveHelpData INITIAL = new ProgressiveHelpData(
            CURRENT_SCHEMA_VERSION,
            HelpTopic.SURVIVAL.mask(),
            0L,
            0L,
            0L);

    // Older schemas are upgraded in place; introduced and mastered bits never exceed the unlocked set.
    public ProgressiveHelpData {
        // Rejecting negative masks also means bit 63 can never be set, since a long with that bit
        // is negative.
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA_VERSION || unlockedMask < 0
                || introducedMask < 0 || masteredMask < 0 || milestoneMask < 0)
            throw new IllegalArgumentException("Invalid progressive help data");
        // Whatever version was passed, the instance always records the current one, so re-encoding
        // writes 2.
        schemaVersion = CURRENT_SCHEMA_VERSION;
        // Drops introduced and mastered bits for topics that are not unlocked; unlocked 0b011 with
        // introduced 0b110 keeps 0b010. The milestone mask is not constrained.
        introducedMask &= unlockedMask;
        masteredMask &= unlockedMask;
    }

    /**
     * Leaves the mastered and milestone masks at zero; the canonical constructor still validates
     * and clamps the values.
     */
    public ProgressiveHelpData(int schemaVersion, long unlockedMask, long introducedMask) {
        this(schemaVersion, unlockedMask, introducedMask, 0L, 0L);
    }

    public static ProgressiveHelpData initial() {
        return INITIAL;
    }

    public boolean isUnlocked(HelpTopic topic) {
        return (unlockedMask & topic.mask()) != 0L;
    }

    public boolean wasIntroduced(HelpTopic topic) {
        return (introducedMask & topic.mask()) != 0L;
    }

    public boolean isMastered(HelpTopic topic) {
        return (masteredMask & topic.mask()) != 0L;
    }

    public HelpChapterState state(HelpTopic topic) {
        return progress().state(topic);
    }

    public boolean hasMilestone(HelpMilestone milestone) {
        return progress().hasMilestone(milestone);
    }

    /**
     * Only ever adds bits. This object is returned when the topic was already unlocked and either
     * introduced is false or the topic was already introduced.
     */
    public ProgressiveHelpData unlock(HelpTopic topic, boolean introduced) {
        long nextUnlocked = unlockedMask | topic.mask();
        long nextIntroduced = introduced ? introducedMask | topic.mask() : introducedMask;
        if (nextUnlocked == unlockedMask && nextIntroduced == introducedMask)
            return this;
        return new ProgressiveHelpData(
                CURRENT_SCHEMA_VERSION,
                nextUnlocked,
                nextIntroduced,
                masteredMask,
                milestoneMask);
    }

    /**
     * The rules apply the milestone and then reconcile, so topics the new milestone discovers or
     * masters change in this same call.
     */
    public ProgressiveHelpData record(HelpMilestone milestone) {
        return withProgress(ProgressiveHelpRules.record(progress(), milestone));
    }

    public ProgressiveHelpData master(HelpTopic topic) {
        return withProgress(progress().master(topic));
    }

    public ProgressiveHelpData reconcile() {
        return withProgress(ProgressiveHelpRules.reconcile(progress()));
    }

    /**
     * The unlocked mask becomes HelpProgress's discovered mask; the introduced mask is not passed,
     * so no rule can read it.
     */
    public HelpProgress progress() {
        return new HelpProgress(unlockedMask, masteredMask, milestoneMask);
    }

    /**
     * The introduced mask is carried over unchanged, and the constructor then clears any of its
     * bits whose topic is not in the new discovered mask.
     */
    private ProgressiveHelpData withProgress(HelpProgress next) {
        if (next.discoveredMask() == unlockedMask && next.masteredMask() == masteredMask
                && next.milestoneMask() == milestoneMask)
            return this;
        return new ProgressiveHelpData(
                CURRENT_SCHEMA_VERSION,
                next.discoveredMask(),
                introducedMask,
                next.masteredMask(),
                next.milestoneMask());
    }
}
