// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.NoteBlockInstrument: the note block instruments and their sounds.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.StringRepresentable;

public enum NoteBlockInstrument implements StringRepresentable {
    HARP, BASEDRUM, SNARE, HAT, BASS, FLUTE, BELL, GUITAR, CHIME, XYLOPHONE, IRON_XYLOPHONE, COW_BELL, DIDGERIDOO, BIT, BANJO, PLING,
    /**
     * CUSTOM_HEAD counts as tunable here. In the game, only the sixteen instruments played from
     * the block under a note block are tunable.
     */
    ZOMBIE(false, true), SKELETON(false, true), CREEPER(false, true), DRAGON(false, true), WITHER_SKELETON(false, true), PIGLIN(false, true), CUSTOM_HEAD(true, true);

    private final boolean tunable;
    private final boolean mobHead;

    NoteBlockInstrument() {
        this(true, false);
    }

    NoteBlockInstrument(boolean tunable, boolean mobHead) {
        this.tunable = tunable;
        this.mobHead = mobHead;
    }

    public boolean isTunable() {
        return tunable;
    }

    public boolean hasCustomSound() {
        return this == CUSTOM_HEAD;
    }

    public boolean worksAboveNoteBlock() {
        return mobHead;
    }

    public Holder<SoundEvent> getSoundEvent() {
        Identifier id = Identifier.withDefaultNamespace(mobHead ? "block.note_block.imitate." + getSerializedName() : "block.note_block." + getSerializedName());
        return BuiltInRegistries.SOUND_EVENT.get(id).<Holder<SoundEvent>>map(holder -> holder).orElseGet(() -> Holder.direct(SoundEvent.createVariableRangeEvent(id)));
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
