/*
 * Carries out each fletching table action for one player and keeps that player's contract record
 * in FletchingState. Inventory changes follow one pattern: snapshot the inventory, edit the copy
 * with remove and insert, and write it back through CivicInventory.restore only after every check
 * has passed. A failed step therefore leaves the real inventory untouched. Each action first calls
 * active, which needs the player to still have a FletchingMenu open on the same table. Contracts
 * rotate by completion count, advance through hit when arrows strike target blocks, pay out a
 * coloured banner on claim, and cannot be taken again on the day of a claim.
 */
package dev.braritec.rpg.settlement.fletching;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Fletching table actions: arrow batches, organizing, marking, contracts and certificates. */
public final class FletchingService {
    /**
     * Every key shares the fletching.braritec_rpg. prefix, so text("title") resolves
     * fletching.braritec_rpg.title.
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("fletching.braritec_rpg." + key, args);
    }

    /**
     * A player with no stored entry gets Record.empty(), so callers never receive null.
     */
    public static FletchingState.Record record(ServerPlayer player) {
        return FletchingState.get(player.level().getServer()).record(player.getUUID());
    }
    private static void put(ServerPlayer player, FletchingState.Record record) {
        FletchingState.get(player.level().getServer()).put(player.getUUID(), record);
    }
    /**
     * Day index from overworld game time at 24000 ticks per day, so a game time of 50000 gives day
     * 2; compared against Record.claimed to allow one claim per day.
     */
    public static long day(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime() / 24000L;
    }
    public static boolean ammo(ItemStack stack) {
        return stack.is(Items.ARROW) || stack.is(Items.SPECTRAL_ARROW) || stack.is(Items.TIPPED_ARROW);
    }

    /**
     * The squared-distance bound of 64 allows at most 8 blocks from the table's centre.
     */
    public static boolean access(ServerPlayer player, BlockPos pos) {
        return PetService.access(player, pos) && player.distanceToSqr(Vec3.atCenterOf(pos)) <= 64.0
                && player.level().getBlockState(pos).is(Blocks.FLETCHING_TABLE);
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        if (!access(player, pos)) { player.sendSystemMessage(text("denied")); return; }
        player.openMenu(new SimpleMenuProvider((id, inventory, menuPlayer) ->
                new FletchingMenu(id, inventory, player, pos), text("title")));
    }

    /**
     * Besides access, the player's open menu must be a FletchingMenu bound to this same position,
     * so service actions run only while the matching menu is open.
     */
    private static boolean active(ServerPlayer player, BlockPos pos) {
        return access(player, pos) && player.containerMenu instanceof FletchingMenu menu
                && menu.table().equals(pos) && menu.stillValid(player);
    }
    private static boolean fail(ServerPlayer player, String key) { player.sendSystemMessage(text(key)); return false; }
    private static boolean unlocked(ServerPlayer player, int slot) { return CivicRuntime.platform().unlocked(player, slot); }

    /**
     * Takes count items from unlocked slots 0 to 35 of the copy in slot order; a stack counts only
     * if its components equal those of a fresh stack of the item. On false the copy is already
     * partly shrunk, and callers drop it by not restoring.
     */
    private static boolean remove(ServerPlayer player, List<ItemStack> copy, Item item, int count) {
        for (int slot = 0; slot < 36 && count > 0; slot++) {
            if (!unlocked(player, slot)) continue;
            ItemStack stack = copy.get(slot);
            if (ItemStack.isSameItemSameComponents(stack, new ItemStack(item))) {
                int taken = Math.min(stack.getCount(), count); stack.shrink(taken); count -= taken;
            }
        }
        return count == 0;
    }

    /**
     * Two passes over unlocked slots: first tops up stacks with the same item and components to
     * their max size, then fills empty slots. For example, 32 arrows with a 50-arrow stack present
     * put 14 there and 18 in the first empty slot; false means part of result did not fit.
     */
    private static boolean insert(ServerPlayer player, List<ItemStack> copy, ItemStack result) {
        ItemStack left = result.copy();
        for (int pass = 0; pass < 2; pass++) for (int slot = 0; slot < 36 && !left.isEmpty(); slot++) {
            if (!unlocked(player, slot)) continue;
            ItemStack target = copy.get(slot);
            if (pass == 0 && !target.isEmpty() && ItemStack.isSameItemSameComponents(target, left)) {
                int amount = Math.min(left.getCount(), target.getMaxStackSize() - target.getCount());
                target.grow(amount); left.shrink(amount);
            } else if (pass == 1 && target.isEmpty()) {
                int amount = Math.min(left.getCount(), left.getMaxStackSize());
                copy.set(slot, left.copyWithCount(amount)); left.shrink(amount);
            }
        }
        return left.isEmpty();
    }

    public static boolean prepare(ServerPlayer player, BlockPos pos, int recipe) {
        // recipe is both the amount of each material taken and the output multiplier: one flint,
        // stick and feather give 8 arrows, and four of each give 32.
        if (!active(player, pos) || (recipe != 1 && recipe != 4)) return false;
        List<ItemStack> copy = CivicInventory.snapshot(player);
        if (!remove(player, copy, Items.FLINT, recipe) || !remove(player, copy, Items.STICK, recipe)
                || !remove(player, copy, Items.FEATHER, recipe)) return fail(player, "materials");
        if (!insert(player, copy, new ItemStack(Items.ARROW, recipe * 8))) return fail(player, "space");
        CivicInventory.restore(player, copy); return true;
    }

    /** Compacts ammo in its own slots, grouping identical stacks; ammo matching the offhand comes first. */
    public static boolean organize(ServerPlayer player, BlockPos pos) {
        if (!active(player, pos)) return false;
        List<ItemStack> copy = CivicInventory.snapshot(player);
        List<Integer> slots = new ArrayList<>(); List<ItemStack> groups = new ArrayList<>();
        // Each ammo slot is recorded, and its stack first fills matching groups before any rest
        // starts a new group. For example, slots of 40, 40 and 10 plain arrows give groups of 64
        // and 26.
        for (int slot = 0; slot < 36; slot++) if (unlocked(player, slot) && ammo(copy.get(slot))) {
            slots.add(slot); ItemStack left = copy.get(slot).copy();
            for (ItemStack existing : groups) if (ItemStack.isSameItemSameComponents(existing, left)) {
                int amount = Math.min(left.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(amount); left.shrink(amount);
            }
            if (!left.isEmpty()) groups.add(left);
        }
        if (slots.isEmpty()) return fail(player, "no_ammo");
        ItemStack preferred = player.getOffhandItem();
        // List.sort is stable, so groups of equal rank keep their slot order; a match with the
        // offhand ranks 0, ahead of plain, spectral and other ammo.
        groups.sort(Comparator.comparingInt(stack -> ItemStack.isSameItemSameComponents(stack, preferred) ? 0
                : stack.is(Items.ARROW) ? 1 : stack.is(Items.SPECTRAL_ARROW) ? 2 : 3));
        // Each slot added at most one group, so groups never outnumber slots; sorted groups fill
        // the recorded slots in order, the rest are emptied, and the totals stay the same.
        for (int i = 0; i < slots.size(); i++) copy.set(slots.get(i), i < groups.size() ? groups.get(i) : ItemStack.EMPTY);
        CivicInventory.restore(player, copy); player.sendSystemMessage(text("organized")); return true;
    }

    public static boolean mark(ServerPlayer player, BlockPos pos, int color, int slot) {
        // slot must be an unlocked main or hotbar index, so the menu's -1 for nothing selected
        // returns false without a message.
        if (!active(player, pos) || color < 0 || color > 2 || slot < 0 || slot >= 36 || !unlocked(player, slot)) return false;
        List<ItemStack> copy = CivicInventory.snapshot(player); ItemStack arrow = copy.get(slot);
        if (!ammo(arrow)) return fail(player, "no_ammo");
        // Colour index 0, 1 or 2 selects the same dye that the menu's colour icon shows.
        Item dye = color == 0 ? CivicCommunityService.item("red_dye") : color == 1
                ? CivicCommunityService.item("blue_dye") : CivicCommunityService.item("yellow_dye");
        if (!remove(player, copy, dye, 1)) return fail(player, "materials");
        // arrow is the element inside copy, so the new name reaches the real inventory only
        // through restore.
        arrow.set(DataComponents.CUSTOM_NAME, arrow.getItem().getName(arrow).copy().append(" · ").append(text("mark." + color))
                .withStyle((UnaryOperator<Style>) style -> style.withColor(color == 0 ? 0xEE7777
                        : color == 1 ? 0x88BBFF : 0xEECD66).withItalic(false)));
        CivicInventory.restore(player, copy); return true;
    }

    public static boolean accept(ServerPlayer player, BlockPos pos) {
        if (!active(player, pos)) return false;
        FletchingState.Record record = record(player);
        if (record.contract() >= 0) return fail(player, "already");
        // claimed holds the day of the last claim, so no new contract starts on the day one was
        // claimed; the empty record's -1 never blocks.
        if (record.claimed() >= day(player)) return fail(player, "daily");
        // The new contract is completed % 3, so players cycle through contracts 0, 1 and 2 as they
        // finish them, with hits and targets reset.
        put(player, new FletchingState.Record(record.completed() % 3, 0, List.of(), record.claimed(), record.completed()));
        player.sendSystemMessage(journal(player)); return true;
    }
    public static boolean cancel(ServerPlayer player, BlockPos pos) {
        if (!active(player, pos)) return false;
        FletchingState.Record record = record(player);
        // Cancelling keeps claimed and completed, so it neither counts as a completion nor starts
        // the daily wait.
        put(player, new FletchingState.Record(-1, 0, List.of(), record.claimed(), record.completed()));
        return true;
    }
    public static boolean claim(ServerPlayer player, BlockPos pos) {
        if (!active(player, pos)) return false;
        FletchingState.Record record = record(player);
        if (!record.ready() || record.claimed() >= day(player)) return fail(player, "not_ready");
        // Banner colour and reward name follow the contract index 0, 1 or 2.
        ItemStack banner = new ItemStack(CivicCommunityService.item(record.contract() == 0 ? "red_banner"
                : record.contract() == 1 ? "blue_banner" : "yellow_banner"));
        banner.set(DataComponents.CUSTOM_NAME, text("reward." + record.contract()));
        List<ItemStack> copy = CivicInventory.snapshot(player);
        if (!insert(player, copy, banner)) return fail(player, "space");
        CivicInventory.restore(player, copy);
        // The record changes only after the banner fits; completed stops at 1,000,000, the upper
        // bound the record codec accepts.
        put(player, new FletchingState.Record(-1, 0, List.of(), day(player), Math.min(1_000_000, record.completed() + 1)));
        player.sendSystemMessage(text("rewarded")); return true;
    }

    /** Counts an arrow hit on a target block toward the active contract's distance and precision rules. */
    public static void hit(ServerPlayer player, BlockHitResult result, Vec3 start, long tick) {
        FletchingState.Record r = record(player);
        // Counts only for an active, unfinished contract and a target block, when
        // PetService.access allows both the target's and the player's positions, and when the
        // launch tick lies 0 to 1200 ticks in the past.
        if (r.contract() < 0 || r.ready() || !PetService.access(player, result.getBlockPos())
                || !PetService.access(player, player.blockPosition())
                || !player.level().getBlockState(result.getBlockPos()).is(Blocks.TARGET)
                || player.level().getGameTime() - tick < 0 || player.level().getGameTime() - tick > 1200) return;
        // Range is horizontal only, from the launch start to the impact point.
        Vec3 hit = result.getLocation(); double dx = hit.x - start.x, dz = hit.z - start.z;
        int required = r.contract() == 0 ? 12 : r.contract() == 1 ? 20 : 16;
        // Minimum range is 12, 20 or 16 blocks for contracts 0, 1 and 2; a shot 9 blocks along x
        // and 9 along z covers about 12.7, enough for contract 0 but not for 1.
        if (dx * dx + dz * dz < required * required) return;
        // off is the larger offset from the face centre within the struck face's plane: 0 is dead
        // centre and 0.5 is the face edge.
        Vec3 center = Vec3.atCenterOf(result.getBlockPos()), delta = hit.subtract(center);
        double off = switch (result.getDirection().getAxis()) {
            case X -> Math.max(Math.abs(delta.y), Math.abs(delta.z));
            case Y -> Math.max(Math.abs(delta.x), Math.abs(delta.z));
            case Z -> Math.max(Math.abs(delta.x), Math.abs(delta.y));
        };
        // Maps off linearly onto 15 down to 1: off 0.1 gives ceil(12.0) = 12, off 0.25 gives
        // ceil(7.5) = 8, the least contract 1 accepts, and off 0.5 or more gives the floor of 1.
        int power = Math.max(1, (int) Math.ceil(15.0 * (1.0 - Math.min(0.5, off) / 0.5)));
        if (r.contract() == 1 && power < 8) return;
        List<String> targets = new ArrayList<>(r.targets());
        // A target is identified by its dimension plus packed block position; contract 2 counts
        // each block once, so its 3 hits need 3 different targets.
        String id = player.level().dimension().identifier() + "/" + result.getBlockPos().asLong();
        if (r.contract() == 2) { if (targets.contains(id)) return; targets.add(id); }
        // Once hits reaches the goal, ready() turns true and the early return above stops further
        // counting, which keeps hits within the codec's range of 0 to 5.
        put(player, new FletchingState.Record(r.contract(), r.hits() + 1, targets, r.claimed(), r.completed()));
        player.sendSystemMessage(journal(player));
    }

    /**
     * The status part shows the active contract's hits against its goal, or, with none active,
     * whether a contract can still be accepted today.
     */
    public static Component journal(ServerPlayer player) {
        FletchingState.Record record = record(player);
        return text("journal", record.completed(), record.contract() < 0
                ? text(record.claimed() >= day(player) ? "daily" : "available")
                : text("progress", text("contract." + record.contract()), record.hits(), record.goal()));
    }

    public static boolean certificate(ServerPlayer player, BlockPos pos) {
        if (!active(player, pos)) return false;
        List<ItemStack> copy = CivicInventory.snapshot(player);
        // Consumes one plain book and inserts a written book built from the certificate title
        // text, the player's name and the journal text split into pages.
        if (!remove(player, copy, Items.BOOK, 1)) return fail(player, "materials");
        ItemStack book = LibraryDocuments.book(
                LibraryDocuments.plain(player, text("certificate")),
                player.getName().getString(),
                LibraryDocuments.pages(
                        LibraryDocuments.plain(player, journal(player))), 0);
        if (!insert(player, copy, book)) return fail(player, "space");
        CivicInventory.restore(player, copy); return true;
    }
}
