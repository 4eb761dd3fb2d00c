// Stand-in for Minecraft's net.minecraft.world.level.dimension.end.EndDragonFight: the End's dragon and whether it was ever killed; the fight's dragon's death records the kill, and the End keeps the fight in its saved data.
package net.minecraft.world.level.dimension.end;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class EndDragonFight {
    private UUID dragonUUID;
    private boolean previouslyKilled;

    public EndDragonFight(UUID dragonUUID, boolean previouslyKilled) {
        this.dragonUUID = dragonUUID;
        this.previouslyKilled = previouslyKilled;
    }

    /** The fight as the End's saved data kept it. */
    public EndDragonFight(Data data) {
        this(data.dragonUUID.orElse(null), data.previouslyKilled);
    }

    /** The fight as the End saves it. */
    public Data saveData() {
        return new Data(Optional.ofNullable(dragonUUID), previouslyKilled);
    }

    public UUID dragonUUID() {
        return dragonUUID;
    }

    public boolean hasPreviouslyKilledDragon() {
        return previouslyKilled;
    }

    // A dragon born in the End becomes the fight's dragon when the fight has none alive in the level.
    public void updateDragon(EnderDragon dragon) {
        if (dragonUUID == null || !(dragon.level().getEntity(dragonUUID) instanceof EnderDragon current && current.isAlive())) {
            dragonUUID = dragon.getUUID();
        }
    }

    public void setDragonKilled(EnderDragon dragon) {
        if (dragon != null && dragon.getUUID().equals(dragonUUID)) {
            previouslyKilled = true;
            dragonUUID = null;
        }
    }

    /** The fight in the End's saved data: its dragon, if it has one, and whether one of its dragons was killed. */
    public static final class Data extends SavedData {
        static final Codec<Data> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.optionalFieldOf("Dragon").forGetter(data -> data.dragonUUID),
                Codec.BOOL.optionalFieldOf("DragonKilled", false).forGetter(data -> data.previouslyKilled))
                .apply(i, Data::new));
        public static final SavedDataType<Data> TYPE = new SavedDataType<>(Identifier.withDefaultNamespace("ender_dragon_fight"),
                () -> new Data(Optional.empty(), false), CODEC, DataFixTypes.LEVEL);

        private final Optional<UUID> dragonUUID;
        private final boolean previouslyKilled;

        private Data(Optional<UUID> dragonUUID, boolean previouslyKilled) {
            this.dragonUUID = dragonUUID;
            this.previouslyKilled = previouslyKilled;
            setDirty();
        }
    }
}
