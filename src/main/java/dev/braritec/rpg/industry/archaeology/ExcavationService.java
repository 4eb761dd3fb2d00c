/*
 * Turns suspicious-block archaeology into multi-step site digs whose records persist in
 * ExcavationState, which also remembers each player's selected site. Documenting with a book
 * groups nearby brushable blocks of the same loot culture into a Site, splits them into depth
 * layers and records the loose sediment covering them. Brushing is then allowed one layer at a
 * time, shovels clear the recorded cover, a spyglass highlights the current layer, and a book on a
 * cartography table opens a menu whose guess goes to interpret. Per-node and per-cover progress
 * lives in 64-bit masks (dug, lost, cleared), indexed by each entry's position in the nodes or
 * cover list.
 */
package dev.braritec.rpg.industry.archaeology;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.investigation.InvestigationService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;

public final class ExcavationService {
    public static Component text(String key, Object... args) { return Component.translatable("archaeology.braritec_rpg." + key, args); }
    public static boolean book(ItemStack stack) { return stack.is(Items.BOOK) || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK); }
    /**
     * Creative-mode players are always refused, even when both the botany and fortification checks
     * pass.
     */
    public static boolean allowed(ServerPlayer p, BlockPos pos) { return BotanyInteractions.allowed(p, pos) && !p.getAbilities().instabuild && FortificationHooks.get().build(p, pos); }
    private static String dimension(ServerLevel level) { return level.dimension().identifier().toString(); }
    /**
     * Returns an empty string when the block has no loot table key, so callers compare against ""
     * rather than null.
     */
    public static String provenance(BrushableBlockEntity block) { ResourceKey<LootTable> key = ((ExcavationBrushAccess) block).forest$archaeologyLoot(); return key == null ? "" : key.identifier().toString(); }
    /**
     * The 0 to 3 result is reused as the suffix of the clue, context and hypothesis keys, as the
     * interpretation choice, and as the index into the trophy motif array. Unknown loot gives -1.
     */
    public static int culture(String loot) { return switch (loot) {
        case "minecraft:archaeology/desert_pyramid" -> 0;
        case "minecraft:archaeology/desert_well" -> 1;
        case "minecraft:archaeology/ocean_ruin_cold", "minecraft:archaeology/ocean_ruin_warm" -> 2;
        case "minecraft:archaeology/trail_ruins_common", "minecraft:archaeology/trail_ruins_rare" -> 3;
        default -> -1;
    }; }
    public static Component location(ExcavationState.Site s) { var p = BlockPos.of(s.anchor); return Component.literal(p.getX() + ", " + p.getY() + ", " + p.getZ()); }
    private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(text(key, args), true); }
    public static ExcavationState.Site document(ServerPlayer p, BlockPos origin) {
        ServerLevel l = p.level(); if (!allowed(p, origin)) return null;
        ExcavationState data = ExcavationState.get(l.getServer()); var existing = data.at(dimension(l), origin);
        // Documenting a block that is already part of a site only adds the player as a documenter
        // and makes that site their selection.
        if (existing != null) { refresh(l, existing); existing.documented.add(p.getStringUUID()); data.select(p.getUUID(), existing); say(p, "documented", existing.nodes.size(), existing.layers()); return existing; }
        if (!(l.getBlockEntity(origin) instanceof BrushableBlockEntity original)) return null; int type = culture(provenance(original));
        if (type < 0) { say(p, "no_context"); return null; } if (data.sites.size() >= 4096) { say(p, "archive_full"); return null; }
        var candidates = new ArrayList<BlockPos>();
        // Scans a 17 by 25 by 17 box around the origin. It accepts loaded brushable blocks of the
        // same culture that the player may build at and that are not already claimed by another
        // site.
        for (var pos : BlockPos.betweenClosed(origin.offset(-8,-12,-8), origin.offset(8,12,8))) if (l.hasChunkAt(pos) && l.getBlockEntity(pos) instanceof BrushableBlockEntity b && culture(provenance(b)) == type && allowed(p,pos) && data.at(dimension(l),pos)==null) candidates.add(pos.immutable());
        // Keeps the 24 nearest candidates, which keeps node indices inside the 64-bit dug and lost
        // masks. They are then re-sorted top-down, with the packed position breaking ties so node
        // order, and thus bit indices, are deterministic.
        candidates.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin))); var positions = new ArrayList<>(candidates.stream().limit(24).toList());
        positions.sort(Comparator.<BlockPos>comparingInt(Vec3i::getY).reversed().thenComparingLong(BlockPos::asLong));
        if (positions.isEmpty()) return null; var depths = positions.stream().map(Vec3i::getY).distinct().toList(); var s = new ExcavationState.Site();
        s.anchor = origin.asLong(); s.dimension = dimension(l); s.id = s.dimension + ":" + origin.asLong(); s.culture = type;
        // depths is ordered highest first, and layer = min(2, depthIndex*3/depthCount). With five
        // distinct depths, indices 0 to 4 map to layers 0,0,1,1,2. With a single depth, every node
        // is layer 0. The found-item field stays blank until the node is brushed.
        for (var pos : positions) { var b = (BrushableBlockEntity) l.getBlockEntity(pos); s.nodes.add(new ExcavationState.Node(pos.asLong(), Math.min(2, depths.indexOf(pos.getY()) * 3 / depths.size()), provenance(b), "")); }
        int top = positions.getFirst().getY(); var cover = new LinkedHashSet<Long>();
        // Cover is sand or gravel one to three blocks above each node, within its 3x3 column, and
        // strictly above the highest node. The set removes duplicates where columns overlap, and
        // the cap of 48 keeps cover indices inside the cleared mask.
        for (var pos : positions) for (var q : BlockPos.betweenClosed(pos.offset(-1,1,-1), pos.offset(1,3,1))) if (q.getY()>top && l.hasChunkAt(q) && sediment(l,q) && allowed(p,q)) cover.add(q.asLong());
        s.cover.addAll(cover.stream().limit(48).toList()); s.documented.add(p.getStringUUID()); data.sites.put(s.id, s); data.select(p.getUUID(), s); say(p, "documented", s.nodes.size(), s.layers()); return s;
    }
    /**
     * Blocks with a block entity are excluded, so suspicious sand and gravel never count as
     * removable cover.
     */
    private static boolean sediment(ServerLevel l, BlockPos pos) { BlockState b = l.getBlockState(pos); return !b.hasBlockEntity() && (b.is(Blocks.SAND) || b.is(Blocks.RED_SAND) || b.is(Blocks.GRAVEL)); }
    /**
     * Only nodes not yet dug or lost are checked, and unloaded chunks are skipped rather than
     * treated as lost. A node becomes lost when its block is no longer brushable or carries a
     * different non-empty loot id. An empty loot id is not treated as a change.
     */
    public static void refresh(ServerLevel l, ExcavationState.Site s) {
        if (!s.dimension.equals(dimension(l))) return; boolean changed = false;
        for (int i = 0; i < s.nodes.size(); i++) if ((((s.dug | s.lost) & (1L << i)) == 0)) {
            var n = s.nodes.get(i); var pos = BlockPos.of(n.pos()); if (!l.hasChunkAt(pos)) continue;
            BlockEntity b = l.getBlockEntity(pos); boolean missing = !(b instanceof BrushableBlockEntity) || (!provenance((BrushableBlockEntity) b).isEmpty() && !provenance((BrushableBlockEntity) b).equals(n.loot()));
            if (missing) { s.lost |= 1L << i; changed = true; }
        }
        if (changed) ExcavationState.get(l.getServer()).setDirty();
    }
    /**
     * Returning true lets brushing proceed. Brushable blocks outside any site are allowed only
     * when their loot has no known culture. Otherwise the player must document first, must have
     * documented this site, and may only brush an unresolved node in the site's current layer.
     */
    public static boolean beforeBrush(ServerPlayer p, BrushableBlockEntity block) {
        var data = ExcavationState.get(p.level().getServer()); var s = data.at(dimension(p.level()), block.getBlockPos());
        if (s == null) { if (culture(provenance(block)) < 0) return true; say(p, "document_first"); return false; }
        if (!allowed(p, block.getBlockPos()) || !s.documented.contains(p.getStringUUID())) { say(p, "document_first"); return false; }
        refresh(p.level(), s); int i = s.index(block.getBlockPos());
        if ((((s.dug | s.lost) & (1L << i)) != 0)) { say(p, "context_lost"); return false; }
        // The layer number shown in the message is 1-based.
        if (s.nodes.get(i).layer() != s.layer()) { say(p, "upper_first", s.layer() + 1); return false; }
        return true;
    }
    /**
     * beforeBrush is re-run here, so a node whose context changed during brushing is not credited.
     */
    public static void completed(ServerPlayer p, BrushableBlockEntity block) {
        var data = ExcavationState.get(p.level().getServer()); var s = data.at(dimension(p.level()), block.getBlockPos());
        if (s == null || !beforeBrush(p, block)) return; int i = s.index(block.getBlockPos()); var n = s.nodes.get(i); var item = block.getItem();
        // The recovered item's registry id is stored on the node, and an empty result is recorded
        // as "minecraft:air".
        s.nodes.set(i, new ExcavationState.Node(n.pos(), n.layer(), n.loot(), item.isEmpty() ? "minecraft:air" : BuiltInRegistries.ITEM.getKey(item.getItem()).toString()));
        // The evidence key combines site id and node index, giving each node its own entry.
        ProfessionEvidence.completed(p, Profession.ARCHAEOLOGY, "excavation", s.id + ":" + i, 8); s.dug |= 1L << i; s.contributors.add(p.getStringUUID()); data.select(p.getUUID(), s);
        if (!item.isEmpty() && BuiltInRegistries.ITEM.getKey(item.getItem()).getPath().endsWith("_pottery_sherd"))
            item.set(DataComponents.LORE, new ItemLore(List.of(text("provenance", location(s), n.layer()+1), clue(s, i))));
        InvestigationService.excavated(p, block.getBlockPos(), n.loot()); PotteryService.discover(p, item); say(p, "piece", s.recovered(), s.nodes.size());
        // A negative layer from the site triggers the final verdict message after the last piece.
        if (s.layer()<0) p.sendSystemMessage(text(s.ready()?"ready":"insufficient"));
    }
    /**
     * floorMod picks one of three clue variants per culture, and it stays non-negative even for a
     * negative index.
     */
    public static Component clue(ExcavationState.Site s, int index) { return text("clue." + s.culture + "." + Math.floorMod(index,3)); }
    /**
     * Returns null when none of the handled item and block combinations apply. Only main-hand use
     * is considered.
     */
    public static InteractionResult use(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) return null;
        var pos = hit.getBlockPos(); var l = p.level();
        if (book(stack) && l.getBlockState(pos).is(Blocks.CARTOGRAPHY_TABLE)) {
            if (!allowed(p,pos)) return InteractionResult.FAIL; var s = ExcavationState.get(l.getServer()).selected(p.getUUID());
            // The menu opens for the player's selected site, not for a site at the table's
            // position.
            if (s == null) { say(p, "document_first"); return InteractionResult.SUCCESS; } refresh(l,s);
            p.openMenu(new SimpleMenuProvider((id,inv,who)->new ExcavationMenu(id,inv,p,pos,s.id), text("interpret_title"))); return InteractionResult.SUCCESS;
        }
        // Any other target block is handed to shovel clearing.
        if (!(l.getBlockEntity(pos) instanceof BrushableBlockEntity)) return clear(p, stack, pos);
        if (book(stack)) { document(p,pos); return InteractionResult.SUCCESS; }
        if (stack.is(Items.SPYGLASS)) {
            if (!allowed(p,pos)) return InteractionResult.FAIL; var data = ExcavationState.get(l.getServer()); var s = data.at(dimension(l), pos);
            if (s == null || !s.documented.contains(p.getStringUUID())) { say(p, "document_first"); return InteractionResult.SUCCESS; } refresh(l,s); data.select(p.getUUID(), s);
            // The overload that takes the player sends particles to that player only, marking
            // still-unresolved nodes of the current layer.
            for (int i = 0; i < s.nodes.size(); i++) if ((((s.dug|s.lost) & (1L<<i)) == 0) && s.nodes.get(i).layer()==s.layer()) { var q = BlockPos.of(s.nodes.get(i).pos()); if (l.hasChunkAt(q)&&allowed(p,q)) l.sendParticles(p, ParticleTypes.HAPPY_VILLAGER, false, false, q.getX()+.5, q.getY()+1.1, q.getZ()+.5, 3, .15, .1, .15, 0); }
            if (s.layer()<0) say(p, s.ready()?"ready":"insufficient"); else say(p, "survey", s.layer()+1, location(s), text("context." + s.culture)); return InteractionResult.SUCCESS;
        }
        return null;
    }
    /**
     * Acts only when a shovel hits sediment that is recorded as cover of the player's selected,
     * documented site in this dimension. Otherwise it returns null.
     */
    private static InteractionResult clear(ServerPlayer p, ItemStack stack, BlockPos pos) {
        var l = p.level(); if (!stack.is(ItemTags.SHOVELS) || !sediment(l,pos)) return null; var data = ExcavationState.get(l.getServer()); var s = data.selected(p.getUUID());
        if (s == null || !s.dimension.equals(dimension(l)) || !s.documented.contains(p.getStringUUID()) || !s.cover.contains(pos.asLong())) return null;
        // A click during cooldown is still reported as SUCCESS but clears nothing.
        if (!allowed(p,pos)) return InteractionResult.FAIL; if (p.getCooldowns().isOnCooldown(stack)) return InteractionResult.SUCCESS; int count = 0;
        // Clears at most five blocks in the 3x3 ring at the clicked block's height, within six
        // blocks of the player. It skips any block with a falling block or a brushable block on
        // top, so clearing never drops sediment or removes support from a suspicious block. The
        // loop stops if the shovel breaks.
        for (var q : BlockPos.betweenClosed(pos.offset(-1,0,-1), pos.offset(1,0,1))) { int i = s.cover.indexOf(q.asLong()); if (count==5||i<0||(s.cleared&(1L<<i))!=0||!l.hasChunkAt(q)||q.distToCenterSqr(p.position())>36||!sediment(l,q)||!allowed(p,q)||l.getBlockState(q.above()).getBlock() instanceof FallingBlock||l.getBlockEntity(q.above()) instanceof BrushableBlockEntity) continue; if (p.gameMode.destroyBlock(q.immutable())) { s.cleared |= 1L << i; count++; data.setDirty(); if (p.getMainHandItem().isEmpty()) break; } }
        // The 10-tick cooldown applies only when at least one block was cleared.
        if (count>0) p.getCooldowns().addCooldown(stack, 10); say(p, "cleared", count); return InteractionResult.SUCCESS;
    }
    public static boolean interpret(ServerPlayer p, String id, int choice, BlockPos table) {
        // choice must be 0 to 3, matching the culture range. The table must be within 8 blocks,
        // and the player must have this exact site selected and have brushed at least one of its
        // nodes.
        var data = ExcavationState.get(p.level().getServer()); var s = data.sites.get(id); if (s == null || choice < 0 || choice > 3 || !allowed(p,table) || !p.level().getBlockState(table).is(Blocks.CARTOGRAPHY_TABLE) || table.distToCenterSqr(p.position())>64 || data.selected(p.getUUID())!=s || !s.contributors.contains(p.getStringUUID())) return false;
        refresh(p.level(), s); if (!s.ready()) { say(p, s.layer()<0?"insufficient":"unfinished"); return false; }
        if (s.interpreted.contains(p.getStringUUID())) { say(p,"already"); return false; } if (choice != s.culture) { say(p,"hypothesis_wrong"); return false; }
        // Every correct interpreter gets a report, but the trophy flag makes the decorated pot a
        // one-time reward per site.
        s.interpreted.add(p.getStringUUID()); boolean trophy = !s.trophy; s.trophy = true; data.setDirty();
        // The report lists the hypothesis, location, recovered count and lost count, taken from
        // the set bits of the lost mask, plus the context and the first two clues.
        var report = new ItemStack(Items.WRITTEN_BOOK); var pages = List.of(text("report", text("hypothesis." + s.culture), location(s), s.recovered(), Long.bitCount(s.lost)), text("context." + s.culture).copy().append("\n\n").append(text("clue." + s.culture + ".0")).append("\n\n").append(text("clue." + s.culture + ".1")));
        report.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Forest · " + BlockPos.of(s.anchor).getX() + ", " + BlockPos.of(s.anchor).getZ()), "Forest", 0, pages.stream().map(Filterable::passThrough).toList(), true));
        BotanyInteractions.give(p, report);
        // motifs is indexed by culture, and the same sherd decorates all four faces of the pot.
        if (trophy) { var motifs = new String[] {"skull","shelter","angler","plenty"}; var sherd = Optional.of(new ItemStackTemplate(BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(motifs[s.culture] + "_pottery_sherd")))); var pot = new ItemStack(Items.DECORATED_POT); pot.set(DataComponents.POT_DECORATIONS, new PotDecorations(sherd,sherd,sherd,sherd)); pot.set(DataComponents.CUSTOM_NAME, text("trophy", text("hypothesis." + s.culture))); BotanyInteractions.give(p,pot); }
        ProfessionEvidence.completed(p, Profession.ARCHAEOLOGY, "site_study", s.id, 60); p.sendSystemMessage(text("interpreted", text("hypothesis." + s.culture))); return true;
    }
    private ExcavationService() {}
}
