/*
 * Lets one player edit the score on the book in their main hand through a 54-slot chest menu of
 * icons. The held book is snapshotted into expected, and each accepted click reads the score from
 * that snapshot. Any change is written back to the real held item through save, and then the menu
 * is redrawn and resent. stillValid runs first on every click and closes the menu once
 * BardService.editable rejects it. The pitch cursor, the page and the preview cooldown exist only
 * in the menu.
 */
package dev.braritec.rpg.industry.music;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class BardComposerMenu extends ChestMenu {
    /**
     * Chest slots forming a four-by-four grid in columns one to four of rows one to four; cell n
     * shows step page * 16 + n, so one page is one 16-step bar.
     */
    public static final int[] CELLS = {10,11,12,13, 19,20,21,22, 28,29,30,31, 37,38,39,40};
    private final ServerPlayer owner; private final BlockPos at; private ItemStack expected;
    private int page; private int pitch = 12; private long previewAt;

    public BardComposerMenu(int id, Inventory inv, ServerPlayer p, BlockPos at) {
        super(FunctionMenus.forPlayer("bard_composer", inv.player), id, inv, new SimpleContainer(54), 6);
        // expected must be set before refresh, because refresh reads the score from it.
        owner = p; this.at = at.immutable(); expected = p.getMainHandItem().copy(); refresh();
    }

    public static boolean isIcon(ItemStack s) {
        return s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("forest_bard_control", false);
    }

    /**
     * Builds a named control icon tagged forest_bard_control. Each detail is turned into plain
     * text, split on newlines and wrapped into grey non-italic lore lines of at most 34
     * characters.
     */
    public static ItemStack icon(ServerPlayer p, Item item, Component name, Component... details) {
        ItemStack s = new ItemStack(item); s.set(DataComponents.CUSTOM_NAME, name);
        CustomData.update(DataComponents.CUSTOM_DATA, s, t -> t.putBoolean("forest_bard_control", true));
        ArrayList<Component> lore = new ArrayList<>();
        for (Component d : details) for (String raw : LibraryDocuments.plain(p, d).split("\n")) {
            // Breaks at the last space within the first 34 characters, or cuts hard at 34 when
            // there is no space or it sits before index 10; e.g. a 50-character line whose last
            // such space is at 30 gives a 30-character line, then the remaining 19 once the
            // leading space is stripped.
            String line = raw; while (line.length() > 34) { int cut = line.lastIndexOf(' ', 34); if (cut < 10) cut = 34;
                lore.add(Component.literal(line.substring(0, cut)).withStyle(v -> v.withItalic(false).withColor(0xAAAAAA))); line = line.substring(cut).stripLeading(); }
            if (!line.isEmpty()) lore.add(Component.literal(line).withStyle(v -> v.withItalic(false).withColor(0xAAAAAA)));
        }
        s.set(DataComponents.LORE, new ItemLore(lore)); return s;
    }

    private void icon(int slot, Item item, String key, Component... details) {
        getContainer().setItem(slot, icon(owner, item, BardService.text(key), details));
    }

    private void refresh() {
        // The container is cleared first, so an unreadable snapshot leaves an empty menu rather
        // than stale controls.
        getContainer().clearContent(); BardScore score = BardScore.read(expected); if (score == null) return;
        icon(0, Items.NOTE_BLOCK, "instrument", BardService.text("instrument." + score.instrument()), BardService.text("instrument_help"));
        icon(1, Items.ARROW, "pitch_down"); icon(2, Items.NOTE_BLOCK, "pitch", BardService.text("pitch_value", pitch));
        // Tempo is shown as 1200 / period, so period 10 shows 120.
        icon(3, Items.ARROW, "pitch_up"); icon(4, Items.CLOCK, "tempo", BardService.text("tempo_value", 1200 / score.period()));
        icon(5, Items.PAPER, "length", BardService.text("length_value", score.length())); icon(6, Items.AMETHYST_SHARD, "effect", BardService.text("effect." + score.effect()));
        icon(7, Items.ARROW, "previous"); icon(8, Items.ARROW, "next");
        for (int n = 0; n < CELLS.length; n++) {
            // Stored values are 0 for a rest and pitch + 1 otherwise, so the label subtracts one;
            // a stored 13 is shown as pitch 12.
            int index = page * 16 + n, value = score.notes().get(index);
            getContainer().setItem(CELLS[n], icon(owner, value == 0 ? Items.DYE.pick(DyeColor.GRAY) : Items.NOTE_BLOCK, BardService.text("step", index + 1, value == 0 ? BardService.text("rest") : BardService.text("pitch_value", value - 1)), BardService.text("edit_step")));
            CustomData.update(DataComponents.CUSTOM_DATA, getContainer().getItem(CELLS[n]), t -> t.putInt("forest_bard_pitch", value));
        }
        icon(16, Items.WRITABLE_BOOK, "bar_title", BardService.text("bar", page + 1), BardService.text("saved"));
        icon(45, Items.GOAT_HORN, "preview", BardService.text("preview_help")); icon(48, Items.WRITTEN_BOOK, "publish", BardService.text("publish_help"));
        boolean support = BardScore.supportDraft(expected); icon(47, Items.GOAT_HORN, support ? "mode_support" : "mode_stage", BardService.text("support_mode_help"));
        CustomData.update(DataComponents.CUSTOM_DATA, getContainer().getItem(47), t -> t.putBoolean("forest_bard_support_mode", support));
        CustomData.update(DataComponents.CUSTOM_DATA, getContainer().getItem(4), t -> t.putInt("forest_bard_tempo", 1200 / score.period()));
        CustomData.update(DataComponents.CUSTOM_DATA, getContainer().getItem(5), t -> t.putInt("forest_bard_length", score.length()));
        icon(49, Items.BOOK, "help", BardService.text("composer_help")); icon(53, Items.BARRIER, "close");
    }

    /**
     * Writes to the live held item and then re-snapshots it, so expected keeps matching what
     * stillValid checks; broadcastChanges pushes the changed item to the client.
     */
    private void save(BardScore score) { score.write(owner.getMainHandItem()); expected = owner.getMainHandItem().copy(); owner.getInventory().setChanged(); owner.containerMenu.broadcastChanges(); }
    @Override public void clicked(int slot, int button, ContainerInput input, Player p) {
        if (!stillValid(p)) { owner.closeContainer(); return; }
        // Only plain left or right pickup clicks are handled; any other input just resends the
        // full state, so the client's view of the icons is restored.
        if (input != ContainerInput.PICKUP || button < 0 || button > 1) { broadcastFullState(); return; }
        BardScore s = BardScore.read(expected); if (s == null) return;
        // Slots 1 and 3 step the pitch cursor within 0 to 24, and 4 cycles the period through
        // PERIODS. Slot 5 cycles the length 16, 32, 48, 64, then back to 16, clamping the page so
        // that page 3 at length 64 becomes page 0. Slot 6 cycles the effect 0 to 3, and 7 and 8
        // page within the length. Slot 47 flips the support flag, 45 previews at most once per 10
        // ticks, 48 publishes and 53 closes. A grid cell takes pitch + 1 on left click, or 0 on
        // right click.
        if (slot == 1) pitch = Math.max(0, pitch - 1); else if (slot == 3) pitch = Math.min(24, pitch + 1);
        else if (slot == 4) save(new BardScore(s.instrument(), BardScore.PERIODS.get((BardScore.PERIODS.indexOf(s.period()) + 1) % BardScore.PERIODS.size()), s.length(), s.effect(), s.notes()));
        else if (slot == 5) { int length = s.length() == 64 ? 16 : s.length() + 16; page = Math.min(page, length / 16 - 1); save(new BardScore(s.instrument(), s.period(), length, s.effect(), s.notes())); }
        else if (slot == 6) save(new BardScore(s.instrument(), s.period(), s.length(), (s.effect() + 1) % 4, s.notes()));
        else if (slot == 7) page = Math.max(0, page - 1); else if (slot == 8) page = Math.min(s.length() / 16 - 1, page + 1);
        else if (slot == 47) { CustomData.update(DataComponents.CUSTOM_DATA, owner.getMainHandItem(), t -> t.putBoolean("forest_bard_support", !BardScore.supportDraft(expected))); expected = owner.getMainHandItem().copy(); owner.getInventory().setChanged(); }
        else if (slot == 45) { long now = owner.level().getGameTime(); if (now >= previewAt) { BardService.sound(owner, at, s, pitch + 1); previewAt = now + 10L; } }
        else if (slot == 48) {
            // A support draft must pass supportTune before it is published; otherwise nothing
            // changes and the menu stays open without a redraw.
            if (BardScore.supportDraft(expected) && !BardScore.supportTune(s)) { owner.sendOverlayMessage(BardService.text("support_notes")); return; }
            // The same threshold, at least 8 sounding steps within the length with at least 3
            // distinct values, records profession evidence keyed by instrument, period and the
            // full note list.
            if (s.notes().stream().limit(s.length()).filter(v -> v > 0).count() >= 8L && s.notes().stream().limit(s.length()).filter(v -> v > 0).distinct().count() >= 3L) ProfessionEvidence.completed(owner, Profession.MUSIC, "composition", s.instrument() + ":" + s.period() + ":" + s.notes(), 24);
            owner.setItemInHand(InteractionHand.MAIN_HAND, s.published(owner)); owner.getInventory().setChanged(); owner.closeContainer(); owner.sendSystemMessage(BardService.text(BardScore.supportDraft(expected) ? "support_published" : "published")); return;
        }
        else if (slot == 53) { owner.closeContainer(); return; } else { for (int n = 0; n < CELLS.length; n++) if (slot == CELLS[n]) { save(s.note(page * 16 + n, button == 1 ? 0 : pitch + 1)); break; } }
        // Reached after every handled control except publish and close, so pitch, page and saved
        // changes are redrawn.
        refresh(); broadcastFullState();
    }
    @Override public boolean stillValid(Player p) { return p == owner && BardService.editable(owner, at, expected); }
    /**
     * Returns an empty stack, so shift-clicks move no items out of the menu.
     */
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }
}
