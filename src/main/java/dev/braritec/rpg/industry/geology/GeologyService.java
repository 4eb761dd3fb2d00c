/*
 * Holds the server-side rules of the geology survey, working on per-player GeologyState records.
 * Field observation with a spyglass and line of sight adds clue bits to a site, and creating,
 * resuming or extending a site costs paper. At a cartography-table desk, sites are selected,
 * archived, resumed and interpreted, and finished ones are turned into labelled specimens or an
 * exported journal book. Every action that changes state rebuilds a record, writes it back with
 * put(), and reports failure to the player as a translated message.
 */
package dev.braritec.rpg.industry.geology;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class GeologyService {
    private GeologyService() {}
    public static MutableComponent text(String k, Object... a) { return Component.translatable("geology.braritec_rpg." + k, a); }
    public static GeologyState state(ServerPlayer p) { return GeologyState.get(p.level().getServer()); }
    public static GeologyState.Record record(ServerPlayer p) { return state(p).record(p.getUUID()); }
    /**
     * Mutating calls on a record return a new record, so nothing persists until it is passed here.
     */
    private static void put(ServerPlayer p, GeologyState.Record r) { state(p).put(p.getUUID(), r); }
    private static boolean fail(ServerPlayer p, String k) { p.sendSystemMessage(text(k)); return false; }
    /**
     * A squared distance of 64 keeps the player within 8 blocks of the block's centre.
     */
    public static boolean access(ServerPlayer p, BlockPos q) { return q.distToCenterSqr(p.position()) <= 64 && PetService.access(p, q); }
    public static boolean desk(ServerPlayer p, BlockPos q) { return access(p, q) && p.level().getBlockState(q).is(Blocks.CARTOGRAPHY_TABLE); }
    /**
     * Casts a ray from the eyes to the block's centre against outline shapes, ignoring fluids. It
     * passes only if the first block hit is the target itself, so any block in between blocks
     * sight.
     */
    private static boolean sight(ServerPlayer p, BlockPos q) { return access(p, q) && p.level().clip(new ClipContext(p.getEyePosition(), Vec3.atCenterOf(q), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p)).getBlockPos().equals(q); }

    public static boolean observe(ServerPlayer p, BlockPos q) {
        if (!sight(p, q)) return false;
        var found = GeologySurvey.find(p.level(), q); if (found == null) return fail(p, "context");
        var at = GlobalPos.of(p.level().dimension(), q.immutable()); var r = record(p);
        // Looks through both active and archived sites for one of the same kind that contains this
        // position, and takes the one whose anchor is nearest.
        var old = r.all().stream().filter(s -> s.kind() == found.kind() && s.contains(at)).min(Comparator.comparingDouble(s -> s.anchor().pos().distSqr(q))).orElse(null);
        // An archived site is brought back only when this clue is new to it. The resumed record
        // stays local and is saved only by a later put(), so a failed condition or payment below
        // leaves the archive unchanged.
        if (old != null && r.archive().contains(old) && (old.clues() & found.bit()) == 0) { var resumed = r.resume(old.id()); if (resumed == r) return fail(p, "full"); r = resumed; }
        // Limits each kind to two active sites before a new one may be opened.
        if (old == null && r.sites().stream().filter(s -> s.kind() == found.kind()).count() >= 2) return fail(p, "full");
        // A new site is refused if a probe site at this position is not distant from an active
        // site of the same kind.
        if (old == null && r.sites().stream().anyMatch(s -> s.kind() == found.kind() && !s.distant(new GeologyState.Site(found.kind(), at, List.of(), false)))) return fail(p, "further");
        // A clue already recorded only selects the site, and it costs no paper.
        if (old != null && (old.clues() & found.bit()) != 0) { put(p, r.select(old.id())); p.sendSystemMessage(text("repeat")); return true; }
        var condition = GeologySurvey.condition(p, found.kind()); if (!condition.isEmpty()) return fail(p, condition);
        // Payment comes after every refusal check, so a rejected observation charges nothing.
        if (!ArtService.payBlank(p, Map.of(Items.PAPER, 1))) return false;
        // Opens a new site when none matched, then marks this clue bit at the observed position.
        var updated = (old == null ? new GeologyState.Site(found.kind(), at, List.of(), false) : old).mark(found.bit(), at); put(p, r.replace(updated));
        p.sendSystemMessage(text("observed", text("kind." + found.kind()), text("clue." + found.kind() + "." + found.bit()))); return true;
    }
    public static void open(ServerPlayer p, BlockPos q) { if (desk(p, q)) p.openMenu(new SimpleMenuProvider((id, inv, who) -> new GeologyMenu(id, inv, p, q), text("title"))); }
    public static net.minecraft.world.InteractionResult block(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Returning null leaves the interaction unhandled. Only the main hand and loaded chunks
        // are considered.
        if (hand != InteractionHand.MAIN_HAND) return null; BlockPos q = hit.getBlockPos().immutable(); if (!p.level().hasChunkAt(q)) return null;
        if (ExcavationService.book(stack) && p.level().getBlockState(q).is(Blocks.CARTOGRAPHY_TABLE)) { open(p, q); return net.minecraft.world.InteractionResult.SUCCESS; }
        // Sneaking observes at once. Otherwise a context menu offers the observation, and it stays
        // valid only while a spyglass is held and the block is still in sight.
        if (stack.is(Items.SPYGLASS) && p.level().dimension().equals(Level.OVERWORLD) && GeologySurvey.feature(p.level(), q)) { if (p.isShiftKeyDown()) observe(p, q); else ContextActionMenu.open(p, text("field"), List.of(new ContextActionMenu.Action(Items.PAPER, text("observe"), text("observe_help"), () -> observe(p, q)), new ContextActionMenu.Action(Items.BOOK, text("preparation"), text("controls"), () -> p.sendSystemMessage(text("controls")))), () -> p.getMainHandItem().is(Items.SPYGLASS) && sight(p, q)); return net.minecraft.world.InteractionResult.SUCCESS; }
        return null;
    }
    /**
     * Correct answer index per kind: kind 1 is 1, kind 2 is 2, and every other kind, including 0
     * and 3, is 0.
     */
    public static int answer(int kind) { return switch (kind) { case 1 -> 1; case 2 -> 2; default -> 0; }; }
    public static boolean interpret(ServerPlayer p, BlockPos q, int choice) {
        // A clue mask of 7 means the three lowest clue bits are all set.
        if (!desk(p, q)) return false; var r = record(p); var s = r.chosen(); if (s == null || s.clues() != 7) return fail(p, "unfinished");
        if (s.interpreted()) return fail(p, "already"); if (choice != answer(s.kind())) return fail(p, "reconsider");
        // The reward is 40 when ProfessionEvidence.first reports true for this formation kind,
        // otherwise 24.
        put(p, r.replace(s.interpret())); ProfessionEvidence.completed(p, Profession.MINING, "prospection", s.id(), ProfessionEvidence.first(p, Profession.MINING, "formation:" + s.kind()) ? 40 : 24);
        p.sendSystemMessage(text("interpreted", text("conclusion." + s.kind()))); return true;
    }
    public static boolean select(ServerPlayer p, BlockPos q, String id) { if (!desk(p, q)) return false; var r = record(p); if (r.site(id) == null) return false; put(p, r.select(id)); return true; }
    public static boolean forget(ServerPlayer p, BlockPos q, String id) { if (!desk(p, q)) return false; var r = record(p); if (r.site(id) == null) return false; put(p, r.archive(id)); return true; }
    /**
     * Resume returns the same record when it cannot proceed, which is reported as full.
     */
    public static boolean resume(ServerPlayer p, BlockPos q, String id) { if (!desk(p, q)) return false; var r = record(p); var next = r.resume(id); if (next == r) return fail(p, "full"); put(p, next); return true; }
    /**
     * Kinds outside 0 to 2 fall back to deepslate.
     */
    public static Item specimen(int k) { return switch (k) { case 0 -> Items.DRIPSTONE_BLOCK; case 1 -> Items.CLAY; case 2 -> Items.CALCITE; default -> Items.DEEPSLATE; }; }
    public static Component location(GlobalPos at) { var q = at.pos(); return text("coordinates", q.getX(), q.getY(), q.getZ()); }
    /**
     * Costs one specimen block of the site's kind plus one paper. The result carries the site id
     * and the player's UUID in its custom data, so it can be traced back to this site.
     */
    public static boolean label(ServerPlayer p, BlockPos q) { if (!desk(p, q)) return false; var s = record(p).chosen(); if (s == null || !s.interpreted()) return fail(p, "unfinished"); var item = specimen(s.kind()); if (!ArtService.payBlank(p, Map.of(item, 1, Items.PAPER, 1))) return false; var result = new ItemStack(item); result.set(DataComponents.CUSTOM_NAME, text("specimen", text("kind." + s.kind())).withStyle((UnaryOperator<Style>) v -> v.withItalic(false))); CustomData.update(DataComponents.CUSTOM_DATA, result, n -> { n.putString("forest_geological_reference", s.id()); n.putString("cataloguer", p.getStringUUID()); }); result.set(DataComponents.LORE, specimenLore(p, s)); BotanyInteractions.give(p, result); return true; }
    private static ItemLore specimenLore(ServerPlayer p, GeologyState.Site s) {
        var lines = new ArrayList<Component>();
        for (var c : List.of(text("reference", location(s.anchor())), text("curated"))) {
            var line = LibraryDocuments.plain(p, c);
            // Break into lore lines of at most 34 characters, preferring a space as the break point
            while (line.length() > 34) {
                // A space before index 12, or no space at all (-1), would give a very short line,
                // so the cut falls at 34 instead. For example, a 40-character line whose only
                // space is at 5 splits into 34 and 6 characters.
                var cut = line.lastIndexOf(' ', 34); if (cut < 12) cut = 34;
                lines.add(Component.literal(line.substring(0, cut))); line = line.substring(cut).stripLeading();
            }
            lines.add(Component.literal(line));
        }
        return new ItemLore(lines);
    }
    /**
     * Picks the first unmet goal in order: finish the chosen site's clues, interpret it, reach
     * four families, compare all four kinds 0 to 3, and otherwise report that everything is done.
     */
    public static Component next(ServerPlayer p) { var r = record(p); var s = r.chosen(); if (s != null && !s.interpreted()) return s.clues() != 7 ? text("next.clues", text("kind." + s.kind()), Integer.bitCount(s.clues())) : text("next.interpret"); if (r.families() < 4) return text("next.families", r.families()); if (!IntStream.range(0, 4).allMatch(r::compared)) return text("next.compare"); return text("next.done"); }
    public static Component journal(ServerPlayer p) { var r = record(p); var out = text("title").append("\n").append(text("progress", r.families(), r.sites().size())).append("\n").append(next(p)).append("\n").append(text("controls")).append("\n");
        // Lists archived sites as well, each followed by every marked clue with its position and
        // the conclusion once interpreted.
        for (var s : r.all()) { out.append(text("entry", text("kind." + s.kind()), location(s.anchor()), Integer.bitCount(s.clues()), text(s.interpreted() ? "complete" : "draft"))).append("\n"); for (var m : s.marks()) out.append(text("clue." + s.kind() + "." + m.bit())).append(" · ").append(location(m.at())).append("\n"); if (s.interpreted()) out.append(text("conclusion." + s.kind())).append("\n"); }
        for (int k = 0; k < 4; k++) if (r.compared(k)) out.append(text("comparison", text("kind." + k))).append("\n"); return out.append(text("scope")); }
    /**
     * Needs at least one family and one book. The journal is flattened to plain text for the
     * player, split into pages, and signed with the player's name.
     */
    public static boolean export(ServerPlayer p, BlockPos q) { if (!desk(p, q) || record(p).families() == 0) return fail(p, "unfinished"); if (!ArtService.payBlank(p, Map.of(Items.BOOK, 1))) return false; BotanyInteractions.give(p, LibraryDocuments.book(LibraryDocuments.plain(p, text("book_title")), p.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(p, journal(p))), 0)); return true; }
}
