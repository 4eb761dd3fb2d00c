/*
 * Runs a player's End field research, all on the server. Players study chorus plants,
 * challenge-generator sites and end cities; they then interpret studies, listen for pulses, take
 * bearings, prune flowers and export a journal book. Every action that changes progress reads the
 * player's EndFieldState.Record, builds a new immutable Record and writes it back with put. Most
 * site actions go through ready, which needs a site to be fully observed (clues 3) first. The
 * study bits also gate later steps: study 0 unlocks pruning and study 1 unlocks bearings.
 */
package dev.braritec.rpg.industry.endfield;

import dev.braritec.rpg.challenge.ChallengeGenerator;
import dev.braritec.rpg.challenge.ChallengeGeneratorState;
import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.endgame.EndEcosystem;
import dev.braritec.rpg.endgame.EndRegionState;
import dev.braritec.rpg.endgame.EndgameRuntime;
import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class EndFieldService {
    /**
     * All keys share the "endfield.braritec_rpg." prefix, so "plant.2" becomes
     * "endfield.braritec_rpg.plant.2".
     */
    public static MutableComponent text(String key, Object... args) { return Component.translatable("endfield.braritec_rpg." + key, args); }
    public static EndFieldState state(ServerPlayer player) { return EndFieldState.get(player.level().getServer()); }
    public static EndFieldState.Record record(ServerPlayer player) { return state(player).record(player.getUUID()); }
    private static void put(ServerPlayer player, EndFieldState.Record record) { state(player).put(player.getUUID(), record); }
    /**
     * Always returns false, so a check can end with `return fail(...)` and send its message in the
     * same step.
     */
    private static boolean fail(ServerPlayer player, String key) { player.sendSystemMessage(text(key)); return false; }

    public static boolean access(ServerPlayer player, BlockPos pos) {
        // The value 64 is 8 squared, so the player must be within 8 blocks of the block's center.
        // The check also requires the End dimension and PetService.access.
        return player.level().dimension().equals(Level.END) && pos.distToCenterSqr(player.position()) <= 64 && PetService.access(player, pos);
    }

    private static boolean sight(ServerPlayer player, BlockPos pos) {
        // Casts a ray from the eyes to the block's center, using outline shapes and ignoring
        // fluids. It passes only if the first block hit is pos itself, so anything in the way
        // blocks the action.
        return access(player, pos) && player.level().clip(new ClipContext(player.getEyePosition(), Vec3.atCenterOf(pos), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)).getBlockPos().equals(pos);
    }

    /**
     * A site comes from one of two sources, tried in order. The first is a generator block
     * registered in ChallengeGeneratorState at this End position, whose structure id splits into
     * exactly three '|' parts and whose middle part has a sigil index of 0 or more; that index
     * becomes the kind. The second is an end city (kind 3). Returns null outside the End or in an
     * unloaded chunk.
     */
    public static EndFieldState.Site site(ServerPlayer player, BlockPos pos) {
        if (!player.level().dimension().equals(Level.END) || !player.level().hasChunkAt(pos)) return null;
        if (player.level().getBlockState(pos).is(EndContent.generator())) for (ChallengeGenerator entry : ChallengeGeneratorState.get(player.level().getServer()).entries()) {
            if (!entry.dimensionId().equals(Level.END.identifier().toString()) || !entry.pos().equals(pos)) continue;
            var parts = entry.structureId().split("\\|");
            int kind = parts.length == 3 ? EndgameRuntime.sigilIndex(parts[1]) : -1;
            if (kind >= 0) return new EndFieldState.Site(entry.structureId(), kind, GlobalPos.of(Level.END, pos.immutable()), 0);
        }
        // getChunkNow returns null rather than loading the chunk, so looking up a site never
        // forces chunk generation.
        var chunk = player.level().getChunkSource().getChunkNow(ChunkPos.containing(pos).x(), ChunkPos.containing(pos).z());
        if (chunk == null) return null;
        var city = player.level().registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.withDefaultNamespace("end_city"));
        // Only resolve a city when every chunk it references is loaded.
        for (var it = chunk.getReferencesForStructure(city).iterator(); it.hasNext();) {
            long ref = it.next();
            var chunkPos = ChunkPos.unpack(ref);
            if (player.level().getChunkSource().getChunkNow(chunkPos.x(), chunkPos.z()) == null) return null;
        }
        // Returns a valid start only if pos lies inside an actual city piece. Being within the
        // city's chunk references is not enough.
        var start = player.level().structureManager().getStructureWithPieceAt(pos, holder -> holder.is(ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("end_city"))));
        // The id is built from the start chunk, so every block of one city maps to the same site
        // id.
        return start.isValid() ? new EndFieldState.Site("end_city/" + start.getChunkPos().pack(), 3, GlobalPos.of(Level.END, pos.immutable()), 0) : null;
    }

    /**
     * Cities are always quiet. A generator site is blocked while any generator with the same
     * structure id is active.
     */
    private static boolean quiet(ServerPlayer player, EndFieldState.Site at) {
        return at.kind() == 3 || ChallengeGeneratorState.get(player.level().getServer()).entries().stream().noneMatch(g -> g.structureId().equals(at.id()) && g.active());
    }

    public static boolean observe(ServerPlayer player, BlockPos pos) {
        if (!sight(player, pos)) return false;
        var current = record(player);
        var state = player.level().getBlockState(pos);
        // Plant bits: 1 growing flower, 2 flower at age 5, 4 plant stem.
        int plant = state.is(Blocks.CHORUS_FLOWER) ? ((int) state.getValue(ChorusFlowerBlock.AGE) == 5 ? 2 : 1) : state.is(Blocks.CHORUS_PLANT) ? 4 : 0;
        if (plant != 0) {
            if (!EndEcosystem.isOuterEnd(ChunkPos.containing(pos))) return fail(player, "outer");
            var eco = EndRegionState.ecosystem(player.level(), ChunkPos.containing(pos));
            // The plant bits are OR-ed in, so finding all three plant forms gives plants == 7. The
            // region bit is 1 << ecosystem ordinal.
            put(player, new EndFieldState.Record(current.sites(), current.plants() | plant, current.regions() | (1 << eco.ordinal()), current.studies(), current.destination()));
            player.sendSystemMessage(text("plant." + plant)); player.sendSystemMessage(text("ecology." + eco.ordinal())); return true;
        }
        var at = site(player, pos);
        if (at == null) return fail(player, "natural");
        if (!quiet(player, at)) return fail(player, "active");
        // A generator site gives both clues (3) at once. A city gives 1 for a purpur block and 2
        // for an end rod, so it needs two observations to reach 3. Any other block gives 0.
        int clue = at.kind() < 3 ? 3 : state.is(Blocks.PURPUR_BLOCK) || state.is(Blocks.PURPUR_PILLAR) ? 1 : state.is(Blocks.END_ROD) ? 2 : 0;
        if (clue == 0) return fail(player, "features");
        var old = current.site(at.id());
        // A new site is refused once the record holds 4 cities or 1 site of this generator kind.
        // That caps the list at 4 + 3 = 7, the codec's limit.
        if (old == null && current.sites().stream().filter(found -> found.kind() == at.kind()).count() >= (at.kind() == 3 ? 4 : 1)) return fail(player, "full");
        // Paper is paid only when the clue adds a new bit. For example, old clues 1 with clue 2
        // gives 3 != 1, so the player pays. Seeing a clue already known is free but still reports
        // the message.
        if (old == null || (old.clues() | clue) != old.clues()) {
            if (!ArtService.payBlank(player, Map.of(Items.PAPER, 1))) return false;
            // A first sighting stores the freshly built site (clues 0) with the clue bit added.
            put(player, current.replace((old == null ? at : old).observe(clue)));
        }
        player.sendSystemMessage(text("observed", text("kind." + at.kind())));
        if (at.kind() == 3) player.sendSystemMessage(text(clue == 1 ? "inscription" : "rod_clue"));
        return true;
    }

    public static void open(ServerPlayer player, BlockPos pos) {
        if (sight(player, pos)) player.openMenu(new SimpleMenuProvider((id, inventory, viewer) -> new EndFieldMenu(id, inventory, player, pos), text("title")));
    }

    /**
     * Returns null unless the main hand is used in the End with a compass in the offhand. Shears
     * on a chorus flower while sneaking are checked first, so pruning wins over observing. A
     * lectern counts as a feature, so it can open the menu, but observe will reject it.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !player.level().dimension().equals(Level.END) || !player.getOffhandItem().is(Items.COMPASS)) return null;
        var pos = hit.getBlockPos();
        if (!player.level().hasChunkAt(pos)) return null;
        var state = player.level().getBlockState(pos);
        if (player.isShiftKeyDown() && held.is(Items.SHEARS) && state.is(Blocks.CHORUS_FLOWER)) { prune(player, pos, held); return InteractionResult.SUCCESS; }
        boolean feature = state.is(Blocks.CHORUS_FLOWER) || state.is(Blocks.CHORUS_PLANT) || state.is(Blocks.LECTERN) || site(player, pos) != null;
        if (held.is(Items.SPYGLASS) && feature) { observe(player, pos); return InteractionResult.SUCCESS; }
        if (player.isShiftKeyDown() && ExcavationService.book(held) && feature) { open(player, pos); return InteractionResult.SUCCESS; }
        return null;
    }

    /**
     * Returns the saved copy of the site, not the freshly resolved one, so callers see its stored
     * clues. Sends at_role or observe_first when the check fails.
     */
    private static EndFieldState.Site ready(ServerPlayer player, BlockPos pos, int kind) {
        if (!sight(player, pos)) return null;
        var at = site(player, pos);
        if (at == null || at.kind() != kind || !quiet(player, at)) { fail(player, "at_role"); return null; }
        var saved = record(player).site(at.id());
        if (saved == null || saved.clues() != 3) { fail(player, "observe_first"); return null; }
        return saved;
    }

    /**
     * floorMod keeps the result in 0..2 even for a negative hash; for example, a hash of -4 gives
     * 2, where % would give -1.
     */
    public static int pattern(EndFieldState.Site site) { return Math.floorMod(site.id().hashCode(), 3); }
    public static boolean listen(ServerPlayer player, BlockPos pos) {
        var site = ready(player, pos, 1); if (site == null) return false;
        player.sendSystemMessage(text("pulse." + pattern(site)));
        // The pattern picks the pitch: 0 gives 0.6, 1 gives 1 and 2 gives 1.6. The packet goes
        // only to this player's connection.
        player.connection.send(new ClientboundSoundPacket(Holder.direct(SoundEvents.AMETHYST_BLOCK_CHIME), SoundSource.BLOCKS, pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5, .6F, new float[] {.6F, 1, 1.6F}[pattern(site)], 0));
        return true;
    }

    /**
     * Only kind 0 and kind 1 sites can be interpreted, and answer must be 0..2. Kind 0 needs all
     * three plant bits and answer 1. Kind 1 needs a fully observed city and the site's pattern as
     * the answer, and costs one amethyst shard. Each study can be learned once.
     */
    public static boolean interpret(ServerPlayer player, BlockPos pos, int answer) {
        if (answer < 0 || answer > 2 || !sight(player, pos)) return false;
        var at = site(player, pos); if (at == null || at.kind() > 1) return fail(player, "at_role");
        var site = ready(player, pos, at.kind()); if (site == null) return false;
        var current = record(player);
        if (current.studied(site.kind())) return fail(player, "already");
        if (site.kind() == 0) {
            if (current.plants() != 7) return fail(player, "plants_missing");
            if (answer != 1) return fail(player, "reconsider");
        } else {
            if (!current.city()) return fail(player, "city_missing");
            if (answer != pattern(site)) return fail(player, "reconsider");
            if (!ArtService.payBlank(player, Map.of(Items.AMETHYST_SHARD, 1))) return false;
        }
        // Study bit 1 << kind is set only after every check and payment has passed.
        put(player, new EndFieldState.Record(current.sites(), current.plants(), current.regions(), current.studies() | (1 << site.kind()), current.destination()));
        player.sendSystemMessage(text("learned." + site.kind())); return true;
    }

    public static boolean select(ServerPlayer player, String id) {
        // Access is checked at the player's own position, because no block is involved.
        if (!PetService.access(player, player.blockPosition())) return false;
        var current = record(player); var at = current.site(id);
        if (at == null || at.clues() != 3) return false;
        put(player, new EndFieldState.Record(current.sites(), current.plants(), current.regions(), current.studies(), Optional.of(id)));
        return true;
    }

    public static boolean forget(ServerPlayer player, String id) {
        if (!PetService.access(player, player.blockPosition())) return false;
        var current = record(player); if (current.site(id) == null) return false;
        // Also clears the destination if it named the forgotten site.
        put(player, new EndFieldState.Record(current.sites().stream().filter(found -> !found.id().equals(id)).toList(), current.plants(), current.regions(), current.studies(), current.destination().filter(d -> !d.equals(id))));
        return true;
    }

    public static Component destination(ServerPlayer player) {
        // A destination id that no longer matches a recorded site shows as no_destination.
        var current = record(player); var site = current.destination().map(current::site).orElse(null);
        return site == null ? text("no_destination") : text("destination", text("kind." + site.kind()), location(site.at()));
    }

    /**
     * Needs a fully observed kind 2 site and study 1. The destination must be a different, fully
     * observed End site at least 16 blocks away horizontally.
     */
    public static boolean bearing(ServerPlayer player, BlockPos pos) {
        var site = ready(player, pos, 2); if (site == null) return false;
        var current = record(player); if (!current.studied(1)) return fail(player, "calibrate_first");
        var dest = current.destination().map(current::site).orElse(null);
        if (dest == null || dest.clues() != 3 || dest.id().equals(site.id()) || !dest.at().dimension().equals(Level.END)) return fail(player, "no_destination");
        var from = pos; BlockPos to = dest.at().pos();
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ(), distance = Math.hypot(dx, dz);
        if (distance < 16) return fail(player, "too_close");
        // atan2(dx, -dz) measures clockwise from north (-Z). For example, dx 10 and dz -10 gives
        // 45 (northeast). floorMod turns a negative angle such as -90 into 270.
        int angle = Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(dx, -dz))), 360);
        // The distance is truncated to whole blocks. The third value is the height difference,
        // destination minus here.
        player.sendSystemMessage(text("bearing", angle, (int) distance, to.getY() - from.getY()));
        player.sendSystemMessage(text("route_warning"));
        // Draws particles 1 to 6 blocks along the horizontal direction at eye height, for this
        // player only. It stops at the first position that is unloaded or that PetService.access
        // refuses.
        for (int n = 1; n <= 6; n++) {
            double x = from.getX() + .5 + dx / distance * n, z = from.getZ() + .5 + dz / distance * n;
            BlockPos at = BlockPos.containing(x, player.getEyeY(), z);
            if (!player.level().hasChunkAt(at) || !PetService.access(player, at)) break;
            player.level().sendParticles(player, ParticleTypes.END_ROD, false, false, x, player.getEyeY(), z, 1, 0, 0, 0, 0);
        }
        // OR-ing in 4 sets study bit 2. A first successful bearing completes that study, and later
        // ones leave it set.
        put(player, new EndFieldState.Record(current.sites(), current.plants(), current.regions(), current.studies() | 4, current.destination()));
        return true;
    }

    public static boolean prune(ServerPlayer player, BlockPos pos, ItemStack shears) {
        if (!shears.is(Items.SHEARS) || !sight(player, pos) || !ExcavationService.allowed(player, pos)) return false;
        if (!record(player).studied(0)) return fail(player, "garden_locked");
        var state = player.level().getBlockState(pos);
        // Age 5 is the fully grown flower state that observe records as plant bit 2. A flower
        // already at age 5 is refused.
        if (!state.is(Blocks.CHORUS_FLOWER) || (int) state.getValue(ChorusFlowerBlock.AGE) == 5) return fail(player, "already");
        // UPDATE_ALL updates neighbours and sends the change to clients. The shears lose durability
        // only if the block was actually set.
        if (!player.level().setBlock(pos, state.setValue(ChorusFlowerBlock.AGE, 5), Block.UPDATE_ALL)) return false;
        shears.hurtAndBreak(1, player, EquipmentSlot.MAINHAND); player.sendSystemMessage(text("pruned")); return true;
    }

    public static Component location(GlobalPos at) {
        var pos = at.pos(); return text("coordinates", pos.getX(), pos.getY(), pos.getZ());
    }

    public static Component next(ServerPlayer player) {
        var current = record(player);
        // Checks the steps in a fixed order and reports the first one not yet done. Plants come
        // first, then study 0, a full city, study 1, study 2, and finally all three regions.
        return text(current.plants() != 7 ? "next.plants" : !current.studied(0) ? "next.garden" : !current.city() ? "next.city" : !current.studied(1) ? "next.resonance" : !current.studied(2) ? "next.watch" : current.regions() != 7 ? "next.regions" : "next.done");
    }

    public static Component journal(ServerPlayer player) {
        // Each count is a bit count of a three-bit field, so each shows 0..3.
        var current = record(player); var out = text("title").append("\n").append(text("progress", Integer.bitCount(current.plants()), Integer.bitCount(current.regions()), Integer.bitCount(current.studies()))).append("\n").append(next(player)).append("\n").append(text("controls")).append("\n");
        for (int i = 0; i < 3; i++) if ((current.regions() & (1 << i)) != 0) out.append(text("ecology." + i)).append("\n");
        // The last value is how many of the two clue bits the site has.
        for (var site : current.sites()) out.append(text("entry", text("kind." + site.kind()), location(site.at()), Integer.bitCount(site.clues()))).append("\n");
        for (int i = 0; i < 3; i++) if (current.studied(i)) out.append(text("learned." + i)).append("\n");
        return out.append(destination(player)).append("\n").append(text("privacy"));
    }

    public static boolean export(ServerPlayer player) {
        // Refused when access fails or no site has been recorded yet. Then one book is paid, and a
        // written book holding the journal text is given to the player.
        if (!PetService.access(player, player.blockPosition()) || record(player).sites().isEmpty()) return fail(player, "observe_first");
        if (!ArtService.payBlank(player, Map.of(Items.BOOK, 1))) return false;
        BotanyInteractions.give(player, LibraryDocuments.book(LibraryDocuments.plain(player, text("book_title")), player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, journal(player))), 0));
        return true;
    }
    private EndFieldService() {}
}
