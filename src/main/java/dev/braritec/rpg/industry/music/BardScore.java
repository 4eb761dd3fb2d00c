/*
 * Defines the bard score record and stores it under the forest_bard_score compound in a book's
 * custom data. read accepts only a complete, in-range version 1 entry and returns null otherwise,
 * while write replaces the whole entry. note and the constructor make new immutable copies, so
 * every edit produces a new record. Flags beside the entry mark support drafts and batons, and
 * published turns a score into a written book carrying the same entry.
 */
package dev.braritec.rpg.industry.music;

import dev.braritec.rpg.industry.library.LibraryDocuments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

/** Score stored in the custom data of writable and written books. */
public record BardScore(String instrument, int period, int length, int effect, List<Integer> notes) {
    public static final String KEY = "forest_bard_score";
    public static final String BATON = "forest_bard_baton";
    public static final String SUPPORT = "forest_bard_support";
    public static final List<Integer> PERIODS = List.of(5, 10, 15, 20, 30);
    /**
     * Only tunable instruments without custom sounds can be named in a score.
     */
    public static final List<NoteBlockInstrument> INSTRUMENTS = java.util.Arrays.stream(NoteBlockInstrument.values())
            .filter(i -> i.isTunable() && !i.hasCustomSound()).toList();

    /**
     * List.copyOf makes the note list immutable and throws on null entries.
     */
    public BardScore { notes = List.copyOf(notes); }
    public static NoteBlockInstrument instrument(String name) {
        return INSTRUMENTS.stream().filter(i -> i.getSerializedName().equals(name)).findFirst().orElse(null);
    }

    public static BardScore read(ItemStack stack) {
        if (!stack.is(Items.WRITABLE_BOOK) && !stack.is(Items.WRITTEN_BOOK)) return null;
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty(KEY);
        if (data.getIntOr("version", 0) != 1) return null;
        String instrument = data.getStringOr("instrument", ""); int period = data.getIntOr("period", 0), length = data.getIntOr("length", 0), effect = data.getIntOr("effect", -1);
        int[] notes = data.getIntArray("notes").orElse(new int[0]);
        // A valid entry has a listed period, a length of 16, 32, 48 or 64, an effect of 0 to 3,
        // and exactly 64 notes each from 0 to 25, where 0 is a rest; steps past the length are
        // still stored.
        if (instrument(instrument) == null || !PERIODS.contains(period) || length < 16 || length > 64 || length % 16 != 0 || effect < 0 || effect > 3 || notes.length != 64 || java.util.Arrays.stream(notes).anyMatch(n -> n < 0 || n > 25)) return null;
        return new BardScore(instrument, period, length, effect, java.util.Arrays.stream(notes).boxed().toList());
    }

    /**
     * A new score is one 16-step bar of rests at period 10 with effect 0.
     */
    public static BardScore empty(NoteBlockInstrument instrument) { return new BardScore(instrument.getSerializedName(), 10, 16, 0, java.util.Collections.nCopies(64, 0)); }
    /**
     * Counts only steps within the length and needs at least 8 non-rest steps with at least 3
     * distinct values among them.
     */
    public static boolean supportTune(BardScore s) { return s != null && s.notes().stream().limit(s.length()).filter(v -> v > 0).count() >= 8L && s.notes().stream().limit(s.length()).filter(v -> v > 0).distinct().count() >= 3L; }
    /**
     * A finished support tune must be a written book, while supportDraft accepts any readable
     * score, writable or written, that has the flag set.
     */
    public static boolean support(ItemStack stack) { return supportTune(read(stack)) && stack.is(Items.WRITTEN_BOOK) && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr(SUPPORT, false); }
    public static boolean supportDraft(ItemStack stack) { return read(stack) != null && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr(SUPPORT, false); }

    public BardScore note(int index, int value) { ArrayList<Integer> copy = new ArrayList<>(notes); copy.set(index, value); return new BardScore(instrument, period, length, effect, copy); }

    public void write(ItemStack stack) {
        CompoundTag data = new CompoundTag(); data.putInt("version", 1); data.putString("instrument", instrument);
        data.putInt("period", period); data.putInt("length", length); data.putInt("effect", effect); data.putIntArray("notes", notes.stream().mapToInt(Integer::intValue).toArray());
        // Other custom data on the stack is kept; only the score entry is replaced.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.put(KEY, data));
    }

    public Component description() { return description(true); }
    private Component description(boolean stage) {
        MutableComponent out = BardService.text("score_intro", BardService.text("instrument." + instrument), 1200 / period, length);
        // Each bar is printed as four lines of four steps, with a dash for a rest and the stored
        // value minus one otherwise; values 0, 1, 13 print as "— 0 12 ".
        for (int b = 0; b < length / 16; b++) { out.append("\n\n").append(BardService.text("bar", b + 1)); for (int n = 0; n < 16; n++) { if (n % 4 == 0) out.append("\n"); int pitch = notes.get(b * 16 + n); out.append(pitch == 0 ? "— " : (pitch - 1) + " "); } }
        return stage ? out.append("\n\n").append(BardService.text("book_help")) : out;
    }

    public ItemStack published(ServerPlayer p) {
        // The support choice is read from the player's held item, not from this record, so
        // publishing depends on the draft being in hand.
        boolean support = supportDraft(p.getMainHandItem());
        Component title = support ? BardService.text("support_title") : BardService.text("score_title", p.getName());
        MutableComponent description = Component.empty();
        if (support) {
            description.append(BardService.text("support_book_help")).append("\n\n");
        }
        // Support books get their own help text in place of the stage book_help line.
        description.append(description(!support));
        ItemStack book = LibraryDocuments.book(LibraryDocuments.plain(p, title), p.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(p, description)), 0);
        // The published book carries the same score entry, so read works on it just as on the
        // draft.
        write(book);
        List<Component> lore = new ArrayList<>(); lore.add(BardService.text("score_intro", BardService.text("instrument." + instrument), 1200 / period, length));
        if (support) {
            CustomData.update(DataComponents.CUSTOM_DATA, book, t -> t.putBoolean(SUPPORT, true));
            lore.add(BardService.text("support_lore"));
        }
        book.set(DataComponents.LORE, new ItemLore(lore)); return book;
    }

    /**
     * A baton is a stick flagged with forest_bard_baton.
     */
    public static boolean baton(ItemStack s) { return s.is(Items.STICK) && s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr(BATON, false); }
}
