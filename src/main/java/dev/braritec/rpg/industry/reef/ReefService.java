/*
 * Handles brush and shears clicks on reef blocks and fish. Shears on a cutting coral, with blank
 * bone meal in the offhand, turn the block to water and give two plants. A brush on prismarine
 * surveys the reef and shows or writes the journal. Sneaking with an empty offhand stores that
 * root on the brush and binds bucket fish to it. A sneaking brush on dead coral inside the stored
 * reef restores it from a matching graft. Progress bits go to the server-wide ReefState, and a
 * null result leaves the click to other handlers.
 */
package dev.braritec.rpg.industry.reef;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.botany.GardenService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public final class ReefService {
    /**
     * Saved data comes from the server's storage, so every dimension and player shares one
     * ReefState.
     */
    public static ReefState state(ServerPlayer p) {
        return ReefState.get(p.level().getServer());
    }

    // Every block in the 9x5x9 area above the root must be loaded and editable by the player.
    private static boolean zone(ServerPlayer p, BlockPos root) {
        // The box spans x and z from -4 to +4 and y from 0 to 4 around the root, 9*5*9 = 405
        // blocks. One unloaded or forbidden block fails the whole zone.
        for (BlockPos q : BlockPos.betweenClosed(root.offset(-4, 0, -4), root.offset(4, 4, 4)))
            if (!(p.level().hasChunkAt(q) && BotanyInteractions.allowed(p, q) && FortificationHooks.get().build(p, q))) return false;
        return true;
    }

    /**
     * Returns the stored root only when the brush data names this player's UUID string and the
     * current dimension, and the block there is loaded prismarine. Otherwise it returns null, so a
     * handed-over brush or one carried to another dimension selects nothing.
     */
    public static BlockPos selected(ServerPlayer p, ItemStack brush) {
        CompoundTag t = brush.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!t.getStringOr("forest_reef_owner", "").equals(p.getStringUUID()) || !t.getStringOr("forest_reef_dimension", "").equals(p.level().dimension().identifier().toString()) || !t.contains("forest_reef_pos")) return null;
        BlockPos root = BlockPos.of(t.getLongOr("forest_reef_pos", 0L));
        return p.level().hasChunkAt(root) && p.level().getBlockState(root).is(Blocks.PRISMARINE) ? root : null;
    }

    public static Component journal(ServerPlayer p) {
        var e = state(p).entry(p.getUUID());
        // Bit counts give the totals: up to 4 habitats, and up to 5 propagated and 5 restored
        // corals within the codec ranges.
        var out = Component.empty().append(ReefCatalog.text("collection", Integer.bitCount(e.habitats()), Integer.bitCount(e.propagated()), Integer.bitCount(e.restored()))).append("\n");
        // Bit i of habitats marks habitat i. For example, habitats 0b0101 lists habitats 0 and 2
        // as recorded.
        for (int i = 0; i < 4; i++) out.append(ReefCatalog.text("habitat." + i)).append(": ").append(ReefCatalog.text((e.habitats() & 1 << i) == 0 ? "unknown" : "recorded")).append("\n");
        return out.append(ReefCatalog.text("collection_note"));
    }

    public static Component report(ReefEnvironment.Survey s) {
        return ReefCatalog.text("survey", s.water(), s.grass(), s.kelp(), s.live(), Integer.bitCount(s.families()), s.shelters().size(), s.fish().size(), ReefCatalog.text("need." + s.missing()));
    }

    public static InteractionResult use(ServerPlayer p, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        // Only main-hand brushes or shears are handled; null passes every other click on.
        if (hand != InteractionHand.MAIN_HAND || (!held.is(Items.BRUSH) && !held.is(Items.SHEARS))) return null;
        var l = p.level(); var q = hit.getBlockPos(); var b = l.getBlockState(q).getBlock(); var c = ReefCatalog.coral(b); var off = p.getOffhandItem();
        if (held.is(Items.SHEARS) && c != null && c.cutting(b)) {
            if (!GardenService.allowed(p, q)) return InteractionResult.FAIL;
            // Missing requirements still return SUCCESS after the help text, so the click is
            // consumed without other handlers acting.
            if (!off.is(Items.BONE_MEAL) || !ArtService.blank(off) || !l.getFluidState(q).is(FluidTags.WATER)) { p.sendSystemMessage(ReefCatalog.text("propagate_help")); return InteractionResult.SUCCESS; }
            // The block turns to water before anything is spent, so a failed setBlock costs no
            // bone meal or durability.
            if (!l.setBlock(q, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL)) return InteractionResult.FAIL;
            off.shrink(1); held.hurtAndBreak(1, p, InteractionHand.MAIN_HAND);
            // Propagation sets bit 1 << c.id(). Because record ORs bits, repeating the same coral
            // leaves the stored entry unchanged.
            BotanyInteractions.give(p, new ItemStack(c.plant().asItem(), 2)); state(p).record(p.getUUID(), 0, 1 << c.id(), 0); ProfessionEvidence.event(p, Profession.FISHING, "aquarium_propagation:" + c.id(), 12, 1); p.sendSystemMessage(ReefCatalog.text("propagated")); return InteractionResult.SUCCESS;
        }
        // Shears on anything but a cutting coral fall through unhandled.
        if (!held.is(Items.BRUSH)) return null;
        if (b == Blocks.PRISMARINE) {
            if (!GardenService.allowed(p, q)) return InteractionResult.FAIL;
            var s = ReefEnvironment.survey(l, q); p.sendSystemMessage(report(s));
            if (!p.isShiftKeyDown()) {
                if (off.is(Items.BOOK) && ArtService.blank(off)) {
                    // Only a blank book is accepted; one is consumed and replaced with a written
                    // book of the survey plus journal.
                    var pages = LibraryDocuments.pages(LibraryDocuments.plain(p, Component.empty().append(report(s)).append("\n").append(journal(p))));
                    var book = LibraryDocuments.book(LibraryDocuments.plain(p, ReefCatalog.text("book_title")), p.getName().getString(), pages, 0);
                    off.shrink(1); BotanyInteractions.give(p, book);
                } else p.sendSystemMessage(journal(p));
                p.sendSystemMessage(ReefCatalog.text("marker_controls"));
                return InteractionResult.SUCCESS;
            }
            // Registration needs an empty offhand, which keeps it apart from the book action.
            if (!off.isEmpty()) { p.sendSystemMessage(ReefCatalog.text("marker_controls")); return InteractionResult.SUCCESS; }
            // The survey reports "ready" in missing only when the reef meets every requirement.
            if (!s.missing().equals("ready")) { p.sendSystemMessage(ReefCatalog.text("build_help")); return InteractionResult.SUCCESS; }
            if (!zone(p, q)) return InteractionResult.FAIL;
            // Owner, dimension and packed position are written here and read back by selected.
            CustomData.update(DataComponents.CUSTOM_DATA, held, t -> { t.putString("forest_reef_owner", p.getStringUUID()); t.putString("forest_reef_dimension", l.dimension().identifier().toString()); t.putLong("forest_reef_pos", q.asLong()); });
            // Takes fish released from buckets that are unclaimed or already kept by this player.
            // Sorting by UUID string gives a stable order before the cap of 12.
            var fishes = s.fish().stream().filter(f -> f.fromBucket() && (ReefFishData.of(f).keeper == null || ReefFishData.of(f).keeper.equals(p.getUUID()))).sorted(Comparator.comparing(f -> f.getUUID().toString())).limit(12).toList();
            int n = 0;
            // Shelters are dealt round-robin: 5 fish and 3 shelters give shelters 0,1,2,0,1. n
            // ends as the number of fish bound.
            for (var f : fishes) { var d = ReefFishData.of(f); d.keeper = p.getUUID(); d.home = GlobalPos.of(l.dimension(), q); d.shelter = s.shelters().get(n++ % s.shelters().size()); }
            state(p).record(p.getUUID(), s.habitats(), 0, 0); p.sendSystemMessage(ReefCatalog.text("registered", n, Integer.bitCount(s.habitats()))); return InteractionResult.SUCCESS;
        }
        // Non-coral blocks are left unhandled. Coral that is not in its dead form gets help text
        // and consumes the click.
        if (c == null || b != c.dead()) { if (c != null) p.sendSystemMessage(ReefCatalog.text("propagate_help")); return c != null ? InteractionResult.SUCCESS : null; }
        if (!GardenService.allowed(p, q)) return InteractionResult.FAIL;
        if (!p.isShiftKeyDown()) { p.sendSystemMessage(ReefCatalog.text("restore_help")); return InteractionResult.SUCCESS; }
        var root = selected(p, held);
        // Restoring needs a root stored on this brush whose area contains the clicked block and is
        // still fully editable.
        if (root == null || !ReefEnvironment.contains(root, q) || !zone(p, root)) { p.sendSystemMessage(ReefCatalog.text("select_first")); return InteractionResult.FAIL; }
        // The dead coral counts as wet if any of its six neighbours holds water.
        var s = ReefEnvironment.survey(l, root); boolean wet = false; for (var d : Direction.values()) wet |= l.getFluidState(q.relative(d)).is(FluidTags.WATER);
        if (!s.missing().equals("ready") || !wet) { p.sendSystemMessage(report(s)); p.sendSystemMessage(ReefCatalog.text("restore_water")); return InteractionResult.SUCCESS; }
        if (!c.graft(off) || !ArtService.blank(off)) { p.sendSystemMessage(ReefCatalog.text("matching_graft")); return InteractionResult.SUCCESS; }
        if (!l.setBlock(q, c.living().defaultBlockState(), Block.UPDATE_ALL)) return InteractionResult.FAIL;
        // Evidence is keyed by dimension and packed position, so each restored block is a separate
        // completion.
        off.shrink(1); state(p).record(p.getUUID(), 0, 0, 1 << c.id()); ProfessionEvidence.completed(p, Profession.FISHING, "reef_restoration", l.dimension().identifier() + ":" + q.asLong(), 24); p.sendSystemMessage(ReefCatalog.text("restored")); return InteractionResult.SUCCESS;
    }

    public static InteractionResult fish(ServerPlayer p, Entity e, InteractionHand hand) {
        // Requires a brush in the main hand and a fish type the reef supports.
        if (hand != InteractionHand.MAIN_HAND || !p.getMainHandItem().is(Items.BRUSH) || !(e instanceof AbstractFish fish) || !ReefEnvironment.supports(fish)) return null;
        // 36 is the squared distance, so the fish must be within 6 blocks.
        if (!GardenService.allowed(p, fish.blockPosition()) || p.distanceToSqr(fish) > 36) return InteractionResult.FAIL;
        var d = ReefFishData.of(fish);
        // Sneaking with a stick in the offhand releases the fish, but only when it is unkept or
        // kept by this player.
        if (p.isShiftKeyDown() && p.getOffhandItem().is(Items.STICK)) {
            if (d.keeper != null && !d.keeper.equals(p.getUUID())) return InteractionResult.FAIL;
            d.clear(); fish.getNavigation().stop(); p.sendSystemMessage(ReefCatalog.text("released"));
        } else p.sendSystemMessage(ReefCatalog.text("fish", ReefCatalog.text(d.home == null ? "unassigned" : "assigned"), ReefCatalog.text("activity." + d.activity)));
        return InteractionResult.SUCCESS;
    }

    private ReefService() {}
}
