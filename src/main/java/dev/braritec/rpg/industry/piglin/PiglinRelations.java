/*
 * Server-side rules for a player's dealings with Bastion piglins in the Nether. A sneaking
 * main-hand click on a piglin while holding a qualifying book opens the menu. There the player
 * learns a community's custom, trades gold or local goods for supplies, and takes survey orders.
 * An order is fulfilled with a spyglass and compass far from the Bastion and then delivered for a
 * written report. Every change reads the player's record from the server-wide
 * PiglinRelationsState, builds a replacement and stores it through put. Each action re-runs
 * available first, and the embargo set by harmed makes available fail until it expires.
 */
package dev.braritec.rpg.industry.piglin;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.voyage.VoyageService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinAi;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class PiglinRelations {
    /**
     * Length in game ticks of both the trade restock window and the embargo set by harmed; at 20
     * ticks per second this is 1200 seconds.
     */
    public static final long WINDOW = 24000L;

    public static MutableComponent text(String key, Object... args) {
        // Callers pass only the key suffix, such as "sold_out", and the shared prefix is added
        // here.
        return Component.translatable("piglins.braritec_rpg." + key, args);
    }

    public static PiglinRelationsState state(ServerPlayer p) {
        return PiglinRelationsState.get(p.level().getServer());
    }

    public static PiglinRelationsState.Record record(ServerPlayer p) {
        return state(p).record(p.getUUID());
    }

    private static void put(ServerPlayer p, PiglinRelationsState.Record r) {
        state(p).put(p.getUUID(), r);
    }

    public static long now(ServerPlayer p) {
        // Time is read from the overworld rather than the player's level, so restock and embargo
        // deadlines share one clock wherever the player stands.
        return p.level().getServer().overworld().getGameTime();
    }

    /**
     * Sends the translated reason and returns false, so callers can refuse and explain in one
     * statement.
     */
    private static boolean fail(ServerPlayer p, String why) {
        p.sendSystemMessage(text(why));
        return false;
    }

    /**
     * Returns null outside the Nether, in an unloaded chunk or away from a bastion_remnant piece.
     * A community already in the player's record is returned as saved, with its learned flag,
     * trust and completed orders. Otherwise a fresh, unlearned community is built here but not
     * stored.
     */
    public static PiglinRelationsState.Community community(ServerPlayer p, BlockPos at) {
        if (!p.level().dimension().equals(Level.NETHER) || !p.level().hasChunkAt(at)) return null;
        // Only a real, loaded Bastion establishes a local custom.
        StructureStart start = p.level().structureManager().getStructureWithPieceAt(at,
                h -> h.is(ResourceKey.create(Registries.STRUCTURE,
                        net.minecraft.resources.Identifier.withDefaultNamespace("bastion_remnant"))));
        if (!start.isValid()) return null;
        // The Bastion's start chunk, packed into a long, names the community, so every piece of
        // one Bastion maps to the same id.
        long seed = start.getChunkPos().pack();
        String id = Level.NETHER.identifier() + "/" + seed;
        PiglinRelationsState.Community saved = record(p).community(id);
        if (saved != null) return saved;
        // The custom is derived deterministically from the Bastion's position.
        int custom = Math.floorMod(Long.hashCode(seed), 3);
        // The home is the position asked about, not the structure start, so survey measures
        // distance from where the community was first met.
        return new PiglinRelationsState.Community(id, GlobalPos.of(Level.NETHER, at.immutable()), custom, false, 0);
    }

    public static boolean available(ServerPlayer p, Piglin pig, String id) {
        // Fails unless both are alive in the same Nether level and the piglin is an adult within 6
        // blocks (36 squared) and in sight. The player must also hold the book and wear safe
        // armor, neither may have just been hurt, PetService.access must allow both positions, and
        // no embargo may be running.
        if (pig == null || !pig.isAlive() || pig.isBaby() || pig.level() != p.level()
                || !p.level().dimension().equals(Level.NETHER) || p.distanceToSqr(pig) > 36
                || !p.hasLineOfSight(pig) || !ExcavationService.book(p.getMainHandItem())
                || !PiglinAi.isWearingSafeArmor(p) || p.hurtTime > 0 || pig.hurtTime > 0
                || !PetService.access(p, p.blockPosition()) || !PetService.access(p, pig.blockPosition())
                || record(p).embargo() > now(p)) return false;
        PiglinRelationsState.Community c = community(p, pig.blockPosition());
        // The piglin must stand in the same Bastion as the requested community, so one Bastion's
        // piglin cannot serve another.
        if (c == null || !c.id().equals(id)) return false;
        var brain = pig.getBrain();
        if (pig.getTarget() != null || brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                || brain.hasMemoryValue(MemoryModuleType.ANGRY_AT)
                || brain.hasMemoryValue(MemoryModuleType.AVOID_TARGET)
                || brain.hasMemoryValue(MemoryModuleType.ADMIRING_ITEM)) return false;
        // Any nearby piglin hostile to the player blocks the conversation.
        return p.level().getEntitiesOfClass(AbstractPiglin.class, pig.getBoundingBox().inflate(12),
                m -> m.getTarget() == p || m.getBrain().getMemory(MemoryModuleType.ANGRY_AT)
                        .filter(p.getUUID()::equals).isPresent()).isEmpty();
    }

    public static boolean interact(ServerPlayer p, Entity e, InteractionHand hand) {
        // Anything other than a sneaking main-hand click on a piglin with the book returns false.
        // Past that check the method always returns true, even on failure, after sending the
        // reason.
        if (!(e instanceof AbstractPiglin) || hand != InteractionHand.MAIN_HAND || !p.isShiftKeyDown()
                || !ExcavationService.book(p.getMainHandItem())) return false;
        if (!(e instanceof Piglin pig)) { fail(p, "brute"); return true; }
        PiglinRelationsState.Community c = community(p, pig.blockPosition());
        if (c == null) { fail(p, "bastion"); return true; }
        if (!available(p, pig, c.id())) { fail(p, "unsafe"); return true; }
        PiglinRelationsState.Record r = record(p);
        if (r.community(c.id()) == null) {
            // At most 8 communities are kept; the cap applies only when adding a new one, so
            // Bastions already known stay reachable.
            if (r.communities().size() == 8) { fail(p, "limit"); return true; }
            put(p, r.community(c));
        }
        open(p, pig, c.id());
        return true;
    }

    public static void open(ServerPlayer p, Piglin pig, String id) {
        if (available(p, pig, id)) p.openMenu(new SimpleMenuProvider(
                (w, inv, pl) -> new PiglinRelationsMenu(w, inv, p, pig, id), text("title")));
    }

    public static boolean learn(ServerPlayer p, Piglin pig, String id, int choice) {
        if (!available(p, pig, id)) return false;
        PiglinRelationsState.Record r = record(p);
        PiglinRelationsState.Community c = r.community(id);
        if (c == null || c.learned()) return false;
        // A wrong greeting only sends "listen"; learned stays false, so the player may choose
        // again.
        if (choice != c.custom()) return fail(p, "listen");
        put(p, r.community(new PiglinRelationsState.Community(c.id(), c.home(), c.custom(), true,
                c.completed())));
        p.sendSystemMessage(text("learned"));
        return true;
    }

    public static Item localGoods(int custom) {
        // Indexed by a custom in 0..2; any other index throws.
        return new Item[]{Items.CRIMSON_FUNGUS, Items.BLACKSTONE, Items.BONE}[custom];
    }

    public static Item supply(int offer) {
        // supply and amount share the offer index, so offer 1 yields 24 blackstone.
        return new Item[]{Items.QUARTZ, Items.BLACKSTONE, Items.SOUL_SAND}[offer];
    }

    public static int amount(int offer) {
        return new int[]{12, 24, 16}[offer];
    }

    public static int remaining(ServerPlayer p) {
        PiglinRelationsState.Record r = record(p);
        // Once the restock time has passed, the stock counts as full even though trades is only
        // reset by the next trade.
        return now(p) >= r.restock() ? 3
                : 3 - r.trades();
    }

    public static boolean trade(ServerPlayer p, Piglin pig, String id, int offer, boolean local) {
        // The offer bounds are checked first because supply and amount would throw outside 0..2.
        if (offer < 0 || offer > 2 || !available(p, pig, id)) return false;
        PiglinRelationsState.Record r = record(p);
        PiglinRelationsState.Community c = r.community(id);
        if (c == null || !c.learned()) return fail(p, "custom_first");
        if (local && c.trust() < 1) return fail(p, "trust_first");
        if (remaining(p) == 0) return fail(p, "sold_out");
        LinkedHashMap<Item, Integer> cost = new LinkedHashMap<>();
        // Paying with local goods costs 4 gold plus 8 of the custom's goods; plain gold costs 6.
        cost.put(Items.GOLD_INGOT, local ? 4 : 6);
        if (local) cost.put(localGoods(c.custom()), 8);
        // When payBlank reports failure, the record is left unchanged and nothing is given.
        if (!ArtService.payBlank(p, cost)) return false;
        // An expired window makes this trade open a new one: with restock 1000 and now 1200,
        // trades becomes 1 and restock 25200. Otherwise trades rises by one and the deadline is
        // kept.
        boolean reset = now(p) >= r.restock();
        put(p, new PiglinRelationsState.Record(r.communities(), r.order(),
                reset ? 1 : r.trades() + 1,
                reset ? now(p) + WINDOW : r.restock(), r.embargo()));
        BotanyInteractions.give(p, new ItemStack(supply(offer), amount(offer)));
        return true;
    }

    public static boolean accept(ServerPlayer p, Piglin pig, String id, int kind) {
        if (kind < 0 || kind > 2 || !available(p, pig, id)) return false;
        PiglinRelationsState.Record r = record(p);
        PiglinRelationsState.Community c = r.community(id);
        if (c == null || !c.learned()) return fail(p, "custom_first");
        // The order is stored on the record, not the community, so only one order may run across
        // all communities.
        if (r.order().isPresent()) return fail(p, "one_order");
        // completed is a bit mask with one bit per finished kind. For example, completed 5 means
        // kinds 0 and 2 are done, so kind 2 tests 5 & 4 and is refused.
        if ((c.completed() & (1 << kind)) != 0) return fail(p, "completed");
        put(p, r.order(new PiglinRelationsState.Order(id, kind, Optional.empty())));
        p.sendSystemMessage(text("accepted", text("order." + kind)));
        return true;
    }

    public static boolean cancel(ServerPlayer p, Piglin pig, String id) {
        if (!available(p, pig, id)) return false;
        PiglinRelationsState.Record r = record(p);
        // Only the community that issued the order can cancel it, and cancelling also discards any
        // survey finding.
        if (r.order().isEmpty() || !r.order().get().community().equals(id)) return false;
        put(p, r.order(null));
        return true;
    }

    public static InteractionResult block(ServerPlayer p, ItemStack held, InteractionHand hand,
                                          BlockHitResult hit) {
        // Returns null when the spyglass-and-compass setup or an active order is missing.
        // Otherwise it returns SUCCESS even when survey refuses, after survey has sent its reason.
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.SPYGLASS)
                || !p.getOffhandItem().is(Items.COMPASS) || !p.level().dimension().equals(Level.NETHER)
                || record(p).order().isEmpty()) return null;
        survey(p, hit.getBlockPos());
        return InteractionResult.SUCCESS;
    }

    public static boolean survey(ServerPlayer p, BlockPos q) {
        PiglinRelationsState.Record r = record(p);
        // The surveyed block must lie within 8 blocks (64 squared) of the player.
        if (r.order().isEmpty() || !p.level().dimension().equals(Level.NETHER)
                || q.distToCenterSqr(p.position()) > 64 || !PetService.access(p, q)) return false;
        PiglinRelationsState.Order o = r.order().get();
        if (o.finding().isPresent()) return fail(p, "surveyed");
        PiglinRelationsState.Community c = r.community(o.community());
        // The site must be at least 96 blocks from the community's home, since 9216 is 96 squared;
        // a missing community also fails with "travel".
        if (c == null || c.home().pos().distSqr(q) < 9216) return fail(p, "travel");
        BlockState b = p.level().getBlockState(q);
        // Kind 0 needs crimson fungus on crimson nylium in a crimson forest, kind 1 basalt in
        // basalt deltas, and any other kind a bone block inside a nether fossil.
        boolean match = switch (o.kind()) {
            case 0 -> p.level().getBiome(q).is(net.minecraft.resources.Identifier.withDefaultNamespace("crimson_forest"))
                    && b.is(Blocks.CRIMSON_FUNGUS)
                    && p.level().getBlockState(q.below()).is(Blocks.CRIMSON_NYLIUM);
            case 1 -> p.level().getBiome(q).is(net.minecraft.resources.Identifier.withDefaultNamespace("basalt_deltas"))
                    && b.is(Blocks.BASALT);
            default -> b.is(Blocks.BONE_BLOCK) && p.level().structureManager().getStructureWithPieceAt(q,
                    h -> h.is(ResourceKey.create(Registries.STRUCTURE,
                            net.minecraft.resources.Identifier.withDefaultNamespace("nether_fossil")))).isValid();
        };
        if (!match) return fail(p, "wrong_site");
        // The ray from the eyes must hit q first, so a block seen only through other blocks is
        // refused.
        BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), Vec3.atCenterOf(q),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        if (!hit.getBlockPos().equals(q)) return fail(p, "sight");
        // Paper is charged only after every check passes, so a refused survey costs nothing.
        if (!ArtService.payBlank(p, Map.of(Items.PAPER, 1))) return false;
        put(p, r.order(new PiglinRelationsState.Order(o.community(), o.kind(),
                Optional.of(GlobalPos.of(p.level().dimension(), q.immutable())))));
        p.sendSystemMessage(text("return"));
        return true;
    }

    public static boolean deliver(ServerPlayer p, Piglin pig, String id) {
        if (!available(p, pig, id)) return false;
        PiglinRelationsState.Record r = record(p);
        PiglinRelationsState.Community c = r.community(id);
        PiglinRelationsState.Order o = r.order().orElse(null);
        if (c == null || o == null || !id.equals(o.community()) || o.finding().isEmpty()
                || (c.completed() & (1 << o.kind())) != 0) return fail(p, "unfinished");
        if (!ArtService.payBlank(p, Map.of(Items.BOOK, 1))) return false;
        ItemStack report = LibraryDocuments.book(LibraryDocuments.plain(p, text("report")),
                p.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(p,
                        text("report_body", text("custom." + c.custom()), text("order." + o.kind()),
                                VoyageService.place(o.finding().get()), VoyageService.place(c.home())))), 0);
        // The completion bit is set and the order cleared in one put, so one order cannot earn a
        // second report.
        put(p, r.community(new PiglinRelationsState.Community(id, c.home(), c.custom(), true,
                c.completed() | (1 << o.kind()))).order(null));
        BotanyInteractions.give(p, report);
        p.sendSystemMessage(text("delivered"));
        return true;
    }

    public static void harmed(ServerPlayer p) {
        if (!p.level().dimension().equals(Level.NETHER)) return;
        PiglinRelationsState.Record r = record(p);
        // max keeps a longer running embargo from shrinking: an embargo of 50000 at time 10000
        // stays 50000 instead of dropping to 34000.
        put(p, new PiglinRelationsState.Record(r.communities(), r.order(), r.trades(), r.restock(),
                Math.max(r.embargo(), now(p) + WINDOW)));
        // An open relations menu closes at once instead of waiting for its periodic validity
        // check.
        if (p.containerMenu instanceof PiglinRelationsMenu) p.closeContainer();
    }

    public static Component journal(ServerPlayer p) {
        PiglinRelationsState.Record r = record(p);
        var out = text("title").append("\n").append(text("controls")).append("\n")
                .append(text("limits", remaining(p), (int) Math.max(0,
                        (r.restock() - now(p) + 19) / 20), (int) Math.max(0,
                        (r.embargo() - now(p) + 19) / 20))).append("\n");
        for (PiglinRelationsState.Community c : r.communities())
            out.append(text("entry", text("custom." + c.custom()), VoyageService.place(c.home()),
                    c.trust())).append("\n");
        r.order().ifPresent(o -> out.append(text("active", text("order." + o.kind()),
                text(o.finding().isPresent() ? "return" : "explore"))).append("\n"));
        return out.append(text("danger"));
    }

    private PiglinRelations() {
    }
}
