/*
 * Provides a 27-slot chest menu for one lectern whose slots show control icons instead of holding
 * items. Clicks on fixed slots call BardService to ready, start, stop, cycle the channel or cue a
 * disc, then rebuild the icons and resend the full state. mine() gates most controls on the
 * owner's part being bound to this lectern. broadcastChanges also refreshes once every 20 ticks so
 * the status follows playback, and view/sameView give a comparable snapshot.
 */
package dev.braritec.rpg.industry.music;

import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

public final class BardStageMenu extends ChestMenu {
    private final ServerPlayer owner;
    private final BlockPos at;
    private long refreshAt;

    public BardStageMenu(int id, Inventory inventory, ServerPlayer player, BlockPos pos) {
        super(FunctionMenus.forPlayer("bard_stage", inventory.player), id, inventory, new SimpleContainer(27), 3);
        owner = player;
        at = pos.immutable();
        refresh();
    }

    private void icon(int slot, Item item, String key, Component... details) {
        getContainer().setItem(slot, BardComposerMenu.icon(owner, item, BardService.text(key), details));
    }

    /**
     * False when the owner's part is bound to a different lectern or level, even though a part
     * exists.
     */
    private boolean mine() {
        BardService.Part part = BardService.part(owner);
        return part != null && part.anchor.equals(at) && part.level == owner.level();
    }

    /**
     * The copied score keeps the snapshot independent of later changes to the lectern's stack.
     */
    public record View(ItemStack score, BardService.Part part, int channel, int actionCost,
                       boolean playing) {
        public View { score = score.copy(); }
    }

    public void refreshView() { refresh(); }

    public boolean preparedView() { return mine(); }

    public boolean waitingForPower() {
        return mine() && BardService.part(owner).powerWaiting;
    }

    public View view() {
        BardService.Part part = BardService.part(owner);
        BlockEntity block = owner.level().getBlockEntity(at);
        // channel comes from the owner's part wherever it is bound, but playing also requires
        // mine().
        return new View(block instanceof LecternBlockEntity desk
                ? desk.getBook() : ItemStack.EMPTY, part, part == null ? -1 : part.channel,
                ElectricService.config().impulseAction(), mine() && part.playing());
    }

    /**
     * Parts are compared by identity, so readying again creates a new Part and counts as a changed
     * view.
     */
    public boolean sameView(View expected) {
        if (!stillValid(owner)) return false;
        View current = view();
        return expected != null && ItemStack.matches(expected.score(), current.score())
                && expected.part() == current.part()
                && expected.channel() == current.channel()
                && expected.actionCost() == current.actionCost()
                && expected.playing() == current.playing();
    }

    private void refresh() {
        getContainer().clearContent();
        // Part data is shown only when the owner's part belongs to this lectern.
        BardService.Part part = mine() ? BardService.part(owner) : null;
        icon(0, Items.WRITTEN_BOOK, "stage_score", BardService.text("stage_help"));
        icon(2, Items.DYE.pick(DyeColor.LIME), part == null ? "ready_button" : "unready");
        icon(4, Items.GOAT_HORN, "start", BardService.text("start_help"));
        icon(6, Items.BARRIER, "stop");
        icon(8, Items.BOOK, "status", BardService.text(part == null ? "not_ready" :
                part.playing() ? "playing" : "ready"), BardService.text("members",
                part == null ? 0 : BardService.ensemble(owner), BardService.MAX_ENSEMBLE));
        // Shown 1-based; with no part the display defaults to channel 1.
        icon(11, Items.WOOL.pick(DyeColor.WHITE), "channel",
                BardService.text("channel_value", part == null ? 1 : part.channel + 1));
        icon(13, Items.JUKEBOX, "disc", BardService.text(part != null
                && part.jukebox != null ? "disc_ready" : "disc_help"));
        icon(15, Items.REDSTONE, "redstone", BardService.text("redstone_help"),
                BardService.text("redstone_cost", ElectricService.config().impulseAction()),
                BardService.text(part != null && part.powerWaiting
                        ? "redstone_supply" : "redstone_manual"));
        icon(22, Items.BOOK, "help", BardService.text("limits"));
        icon(26, Items.BARRIER, "close");
    }

    @Override
    public void clicked(int slot, int button, ContainerInput input, Player player) {
        if (!stillValid(player)) { owner.closeContainer(); return; }
        // Only a plain left-click pickup triggers an action; any other input just resends the
        // server state over what the client predicted.
        if (input == ContainerInput.PICKUP && button == 0) {
            // Slot 2 works even when the part is not bound here, because ready is what binds it
            // here or moves it.
            if (slot == 2) BardService.ready(owner, at);
            else if (slot == 4 && mine()) BardService.start(owner);
            else if (slot == 6 && mine()) BardService.stop(owner, true);
            else if (slot == 11 && mine() && !BardService.part(owner).playing()) {
                // Cycle through the four channels
                BardService.part(owner).channel = (BardService.part(owner).channel + 1)
                        % 4;
            } else if (slot == 13 && mine()) BardService.cueDisc(owner);
            else if (slot == 26) { owner.closeContainer(); return; }
            // Rebuilt after any action so the icons reflect the result before the full state is
            // sent.
            refresh();
            broadcastFullState();
            return;
        }
        broadcastFullState();
    }

    @Override
    public void broadcastChanges() {
        // The icons are rebuilt at most once every 20 ticks, so the status and member count keep
        // up with playback.
        if (owner != null && owner.level().getGameTime() >= refreshAt) {
            refreshAt = owner.level().getGameTime() + 20;
            refresh();
        }
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        return player == owner && BardService.access(owner, at)
                && owner.level().getBlockEntity(at) instanceof LecternBlockEntity desk
                && BardScore.read(desk.getBook()) != null;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }
}
