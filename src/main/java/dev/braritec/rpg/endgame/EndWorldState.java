/*
 * Holds server-wide End progression in saved data: a flag that is set once any dragon is defeated
 * and a count of defeats. recordDragonDefeat is the only mutator, and it marks the data dirty so
 * the storage saves it. get(server) loads or creates the single instance.
 */
package dev.braritec.rpg.endgame;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** World-wide End progression: whether the End is awakened and how many dragons were defeated. */
public final class EndWorldState extends SavedData {
    /**
     * Missing fields decode as not awakened with zero kills, and negative counts fail to decode.
     */
    static final Codec<EndWorldState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.BOOL.optionalFieldOf("awakened", false).forGetter(s -> s.awakened),
            ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("dragon_kills", 0).forGetter(s -> s.dragonKills))
            .apply(i, EndWorldState::new));
    public static final SavedDataType<EndWorldState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "end_world_progression"),
            EndWorldState::new, CODEC, DataFixTypes.LEVEL);

    private boolean awakened;
    private int dragonKills;

    public EndWorldState() {
    }

    private EndWorldState(boolean awakened, int dragonKills) {
        this.awakened = awakened;
        this.dragonKills = Math.max(0, dragonKills);
    }

    public static EndWorldState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean awakened() {
        return awakened;
    }

    public int dragonKills() {
        return dragonKills;
    }

    public void recordDragonDefeat() {
        // Nothing in this class resets the flag, so one defeat keeps the End awakened from then
        // on.
        awakened = true;
        // The count stops at Integer.MAX_VALUE instead of overflowing to a negative value, which
        // the codec would refuse to load.
        dragonKills = dragonKills == Integer.MAX_VALUE ? Integer.MAX_VALUE : dragonKills + 1;
        setDirty();
    }
}
