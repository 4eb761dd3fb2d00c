/*
 * Server-side rules for an ocean archive quest. A block is matched to a vanilla shipwreck, ocean
 * ruin or monument. Spyglass observations collect a structural clue and a feature clue per site,
 * and each site is then documented with paper. After that come an interpretation choice, a journal
 * book export and the restoration of a submerged prismarine station around a lectern. Progress
 * lives in OceanArchiveState records keyed by player UUID: each action reads the record, builds a
 * new one and writes it back with put, only after every check and payment has passed.
 */
package dev.braritec.rpg.industry.naval;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.voyage.VoyageService;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class OceanArchiveService {
    /**
     * Every translation key is prefixed here, so callers pass only the suffix, for example
     * "kind.0".
     */
    public static MutableComponent text(String key, Object... values) { return Component.translatable("oceanarchive.braritec_rpg." + key, values); }
    public static OceanArchiveState state(ServerPlayer owner) { return OceanArchiveState.get(owner.level().getServer()); }
    public static OceanArchiveState.Record record(ServerPlayer owner) { return state(owner).record(owner.getUUID()); }
    private static void put(ServerPlayer owner, OceanArchiveState.Record record) { state(owner).put(owner.getUUID(), record); }
    /**
     * The owner must be within 8 blocks of the anchor's centre (squared distance 64) and also pass
     * PetService.access.
     */
    public static boolean access(ServerPlayer owner, BlockPos anchor) { return anchor.distToCenterSqr(owner.position()) <= 64.0 && PetService.access(owner, anchor); }
    /**
     * Sends the keyed message and returns false, so callers can reject a request in a single
     * return statement.
     */
    private static boolean fail(ServerPlayer owner, String key) { owner.sendSystemMessage(text(key)); return false; }
    /**
     * Returns null when the chunk is not loaded or no matching structure piece covers the block.
     * The kind is 0 for both shipwreck variants, 1 for ocean ruins and 2 for monuments. The
     * identity joins the dimension, the structure id and the packed start chunk, so every block of
     * one structure gives the same identity, while at keeps the exact block clicked. A new site
     * starts with no clues and undocumented.
     */
    public static OceanArchiveState.Site site(ServerPlayer owner, BlockPos at) { if (!owner.level().hasChunkAt(at)) return null; StructureStart start = owner.level().structureManager().getStructureWithPieceAt(at, current -> current.is(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("shipwreck"))) || current.is(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("shipwreck_beached"))) || current.is(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("ocean_ruin_cold"))) || current.is(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("ocean_ruin_warm"))) || current.is(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("monument")))); if (!start.isValid()) return null; Identifier id = owner.level().registryAccess().lookupOrThrow(Registries.STRUCTURE).getKey(start.getStructure()); if (id == null) return null; int kind = id.getPath().startsWith("shipwreck") ? 0 : id.getPath().startsWith("ocean_ruin") ? 1 : 2; String identity = owner.level().dimension().identifier() + "/" + id + "/" + start.getChunkPos().pack(); return new OceanArchiveState.Site(identity, kind, GlobalPos.of(owner.level().dimension(), at.immutable()), 0, false); }
    // Returns 1 for a structural block of the site kind, 2 for its characteristic feature, 0 otherwise.
    private static int clue(ServerPlayer owner, BlockPos at, int kind) { BlockState state = owner.level().getBlockState(at); if (kind == 0) return state.is(BlockTags.PLANKS) || state.is(BlockTags.LOGS) || state.is(BlockTags.WOODEN_STAIRS) ? 1 : state.is(Blocks.CHEST) ? 2 : 0; if (kind == 1) return state.is(Blocks.STONE_BRICKS) || state.is(Blocks.MOSSY_STONE_BRICKS) || state.is(Blocks.CRACKED_STONE_BRICKS) || state.is(Blocks.SANDSTONE) || state.is(Blocks.CUT_SANDSTONE) ? 1 : state.is(Blocks.SUSPICIOUS_GRAVEL) || state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.SAND) ? 2 : 0; return state.is(Blocks.PRISMARINE) || state.is(Blocks.PRISMARINE_BRICKS) || state.is(Blocks.DARK_PRISMARINE) ? 1 : state.is(Blocks.SEA_LANTERN) ? 2 : 0; }
    /**
     * Checks run in order: reach, structure, a clue block, then line of sight. The sight ray runs
     * from the eyes to the block centre, ignores fluids and must stop on the anchor itself. New
     * sites are capped at two wrecks, one ruin and one monument, but an existing site can always
     * gain clues. A structural block gives bit 1 and a feature block gives bit 2, which selects
     * message feature.kind.0 or feature.kind.1.
     */
    public static boolean observe(ServerPlayer owner, BlockPos anchor) { if (!access(owner, anchor)) return false; OceanArchiveState.Site observed = site(owner, anchor); if (observed == null) return fail(owner, "natural"); int bit = clue(owner, anchor, observed.kind()); if (bit == 0) return fail(owner, "features"); BlockHitResult eye = owner.level().clip(new ClipContext(owner.getEyePosition(), Vec3.atCenterOf(anchor), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, owner)); if (!eye.getBlockPos().equals(anchor)) return fail(owner, "sight"); OceanArchiveState.Record record = record(owner); OceanArchiveState.Site old = record.sites().stream().filter(site -> site.identity().equals(observed.identity())).findFirst().orElse(null); if (old == null && record.sites().stream().filter(site -> site.kind() == observed.kind()).count() >= (observed.kind() == 0 ? 2 : 1)) return fail(owner, "full"); put(owner, record.replace((old == null ? observed : old).observe(bit))); owner.sendSystemMessage(text("observed", text("kind." + observed.kind()), text("feature." + observed.kind() + "." + (bit == 1 ? 0 : 1)))); return true; }
    /**
     * A site can be documented only once it is recorded with clues equal to 3, meaning both kinds
     * were observed, and is not yet documented. It then costs one paper. If payment fails, false
     * is returned without a message from this method.
     */
    public static boolean document(ServerPlayer owner, BlockPos anchor) { if (!access(owner, anchor)) return false; OceanArchiveState.Site observed = site(owner, anchor); if (observed == null) return fail(owner, "natural"); OceanArchiveState.Record record = record(owner); OceanArchiveState.Site old = record.sites().stream().filter(site -> site.identity().equals(observed.identity())).findFirst().orElse(null); if (old == null || old.clues() != 3) return fail(owner, "features"); if (old.documented()) return fail(owner, "already"); if (!ArtService.payBlank(owner, Map.of(Items.PAPER, 1))) return false; put(owner, record.replace(old.document())); owner.sendSystemMessage(text("documented")); return true; }
    /**
     * Needs a complete record that is not yet interpreted. An already-interpreted record returns
     * false silently. Of the menu's choices 0 to 2 only 1 is accepted; the others send reconsider.
     * The sites and the station are carried over unchanged.
     */
    public static boolean interpret(ServerPlayer owner, int choice) { if (!PetService.access(owner, owner.blockPosition())) return false; OceanArchiveState.Record record = record(owner); if (!record.complete()) return fail(owner, "unfinished"); if (record.interpreted()) return false; if (choice != 1) return fail(owner, "reconsider"); put(owner, new OceanArchiveState.Record(record.sites(), true, record.station())); owner.sendSystemMessage(text("conclusion")); return true; }
    /**
     * Drops only the undocumented entry for the structure at the anchor; documented entries are
     * always kept. Returns false, with no message, when nothing was removed.
     */
    public static boolean discard(ServerPlayer owner, BlockPos anchor) { if (!access(owner, anchor)) return false; OceanArchiveState.Site observed = site(owner, anchor); if (observed == null) return false; OceanArchiveState.Record record = record(owner); List<OceanArchiveState.Site> kept = record.sites().stream().filter(site -> !site.identity().equals(observed.identity()) || site.documented()).toList(); if (kept.size() == record.sites().size()) return false; put(owner, new OceanArchiveState.Record(kept, record.interpreted(), record.station())); return true; }
    /**
     * Uses the same reach rule as the menu's stillValid, so an opened menu is not rejected
     * straight away.
     */
    public static void open(ServerPlayer player, BlockPos anchor) { if (anchor == null ? PetService.access(player, player.blockPosition()) : access(player, anchor)) player.openMenu(new SimpleMenuProvider((id, inventory, actor) -> new OceanArchiveMenu(id, inventory, player, anchor), text("title"))); }
    /**
     * A null result means the interaction is not handled here. The code requires the main hand and
     * a compass in the offhand. A spyglass on a site returns SUCCESS whatever observe returns.
     * Sneaking with a book recognised by ExcavationService opens the menu anchored at a site block
     * or a lectern.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockHitResult hit) { if (hand != InteractionHand.MAIN_HAND || !player.getOffhandItem().is(Items.COMPASS)) return null; BlockPos anchor = hit.getBlockPos(); if (!player.level().hasChunkAt(anchor)) return null; if (stack.is(Items.SPYGLASS) && site(player, anchor) != null) { observe(player, anchor); return InteractionResult.SUCCESS; } if (player.isShiftKeyDown() && ExcavationService.book(stack) && (site(player, anchor) != null || player.level().getBlockState(anchor).is(Blocks.LECTERN))) { if (!access(player, anchor)) return InteractionResult.FAIL; open(player, anchor); return InteractionResult.SUCCESS; } return null; }
    /**
     * Goals are checked in a fixed order: two documented wrecks, then a ruin, then a monument,
     * then interpretation, then a station. For example, one documented wreck and a documented
     * monument still yield next.wreck.
     */
    public static Component next(ServerPlayer player) { OceanArchiveState.Record record = record(player); if (record.sites().stream().filter(site -> site.kind() == 0 && site.documented()).count() < 2) return text("next.wreck"); if (record.sites().stream().noneMatch(site -> site.kind() == 1 && site.documented())) return text("next.ruin"); if (record.sites().stream().noneMatch(site -> site.kind() == 2 && site.documented())) return text("next.monument"); return text(!record.interpreted() ? "next.interpret" : record.station().isEmpty() ? "next.restore" : "next.done"); }
    /**
     * The bearing uses atan2(dx, -dz), so north (negative z) is 0 and east is 90, wrapped into 0
     * to 359 by floorMod. Going from (0, 0) to (10, 0) gives 90, and to (0, -10) gives 0. The
     * distance is truncated to whole blocks. The bearing appears only for exactly two documented
     * wrecks in one dimension, measured in record order.
     */
    public static Component journal(ServerPlayer player) { OceanArchiveState.Record record = record(player); MutableComponent out = text("title").append("\n").append(text("progress", record.pages())).append("\n").append(next(player)).append("\n"); for (OceanArchiveState.Site site : record.sites()) out.append(text("entry", text("kind." + site.kind()), VoyageService.place(site.at()), Integer.bitCount(site.clues()), text(site.documented() ? "known" : "draft"))).append("\n"); List<OceanArchiveState.Site> wrecks = record.sites().stream().filter(site -> site.kind() == 0 && site.documented()).toList(); if (wrecks.size() == 2 && wrecks.getFirst().at().dimension().equals(wrecks.getLast().at().dimension())) { BlockPos from = wrecks.getFirst().at().pos(), to = wrecks.getLast().at().pos(); int angle = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(to.getX() - from.getX(), from.getZ() - to.getZ()))), 360); out.append(text("bearing", angle, (int) Math.sqrt(from.distSqr(to)))).append("\n"); } if (record.complete()) out.append(text("evidence")).append("\n"); if (record.interpreted()) out.append(text("conclusion")).append("\n"); record.station().ifPresent(at -> out.append(text("station_at", VoyageService.place(at))).append("\n")); return out; }
    /**
     * Builds a book titled from book_title and signed with the player's name. Its pages come from
     * the plain text of the journal followed by the privacy note.
     */
    public static ItemStack chart(ServerPlayer player) { return LibraryDocuments.book(LibraryDocuments.plain(player, text("book_title")), player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, journal(player).copy().append(text("privacy")))), 0); }
    /**
     * Export needs at least one page and costs one book.
     */
    public static boolean export(ServerPlayer player) { if (!PetService.access(player, player.blockPosition()) || record(player).pages() == 0) return fail(player, "unfinished"); if (!ArtService.payBlank(player, Map.of(Items.BOOK, 1))) return false; BotanyInteractions.give(player, chart(player)); return true; }
    /**
     * Returns an empty component when ready, otherwise the first failing reason. Interpretation
     * must be done, and a documented ruin or monument in this dimension must lie within 48 blocks.
     * The anchor must be at least 4 below sea level: with sea level 63, y 60 fails and 59 passes.
     * Every block of the 3x4x3 box from y-1 to y+2 must be loaded and allowed. Then come a 3x3
     * prismarine brick floor, four corner pillars two bricks high each topped by a sea lantern, a
     * lectern at the anchor, and water at and above it on all four sides.
     */
    public static Component missing(ServerPlayer player, BlockPos anchor) { if (anchor == null || !access(player, anchor)) return text("at_station"); OceanArchiveState.Record record = record(player); if (!record.interpreted()) return text("unfinished"); if (record.sites().stream().noneMatch(site -> site.documented() && site.kind() > 0 && site.at().dimension().equals(player.level().dimension()) && site.at().pos().distSqr(anchor) <= 48.0 * 48.0)) return text("near_ruin"); if (anchor.getY() >= player.level().getSeaLevel() - 3) return text("submerged"); for (BlockPos at : BlockPos.betweenClosed(anchor.offset(-1, -1, -1), anchor.offset(1, 2, 1))) if (!player.level().hasChunkAt(at) || !ExcavationService.allowed(player, at)) return text("denied"); for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) { BlockPos at = anchor.offset(x, -1, z); if (!player.level().getBlockState(at).is(Blocks.PRISMARINE_BRICKS)) return needs(at, Items.PRISMARINE_BRICKS); } for (int x : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) { for (int y = 0; y <= 1; y++) { BlockPos at = anchor.offset(x, y, z); if (!player.level().getBlockState(at).is(Blocks.PRISMARINE_BRICKS)) return needs(at, Items.PRISMARINE_BRICKS); } BlockPos at = anchor.offset(x, 2, z); if (!player.level().getBlockState(at).is(Blocks.SEA_LANTERN)) return needs(at, Items.SEA_LANTERN); } if (!player.level().getBlockState(anchor).is(Blocks.LECTERN)) return needs(anchor, Items.LECTERN); for (Direction side : Direction.Plane.HORIZONTAL) { BlockPos at = anchor.relative(side); if (!player.level().getFluidState(at).is(FluidTags.WATER) || !player.level().getFluidState(at.above()).is(FluidTags.WATER)) return text("submerged"); } return Component.empty(); }
    /**
     * The message names the required item and the exact block coordinates where it must be placed.
     */
    private static Component needs(BlockPos at, Item item) { return text("missing", item.getDefaultInstance().getHoverName(), at.getX(), at.getY(), at.getZ()); }
    /**
     * An empty string from missing means every requirement has passed. The lectern must hold no
     * book before the book, 4 honeycomb and 4 copper are paid. The record is saved with the
     * station before chart runs, so the placed book already includes the station_at line.
     * resetBookState with true updates the lectern's block state for the new book, and setChanged
     * marks the entity for saving.
     */
    public static boolean restore(ServerPlayer player, BlockPos anchor) { Component missing = missing(player, anchor); if (!missing.getString().isEmpty()) { player.sendSystemMessage(missing); return false; } OceanArchiveState.Record record = record(player); if (!(player.level().getBlockEntity(anchor) instanceof LecternBlockEntity lectern) || lectern.hasBook()) return fail(player, "empty_lectern"); if (!ArtService.payBlank(player, Map.of(Items.BOOK, 1, Items.HONEYCOMB, 4, Items.COPPER_INGOT, 4))) return false; put(player, new OceanArchiveState.Record(record.sites(), true, Optional.of(GlobalPos.of(player.level().dimension(), anchor.immutable())))); lectern.setBook(chart(player), player); LecternBlock.resetBookState(player, player.level(), anchor, player.level().getBlockState(anchor), true); lectern.setChanged(); player.sendSystemMessage(text("restored")); return true; }
    /**
     * Private constructor: the class only holds static methods.
     */
    private OceanArchiveService() {}
}
