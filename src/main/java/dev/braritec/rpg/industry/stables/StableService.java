/*
 * Tracks player-owned horses, donkeys, mules and llamas as stable animals. Each owner's
 * StableState entry holds the registered cards, the caravan member list, a waypoint route with a
 * next index and a visited bitmask, and a travelling flag. StableData on each animal holds its
 * keeper, mode, activity, post, cargo sample and quota. Players enter through the establos
 * command, a brush on an animal or a brush on a fence, and the menu then calls command with an
 * action name. Post assignment and cargo relays take two steps: the first stores a per-player
 * Selection that expires after 1200 game ticks, and a later fence click or relay call consumes it.
 */
package dev.braritec.rpg.industry.stables;

import com.mojang.brigadier.CommandDispatcher;

import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.husbandry.HusbandryService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Static-only holder; the private constructor at the end prevents instances.
 */
public final class StableService {
    /**
     * A pending choice of one animal: its UUID, the place it stood when chosen, and the game time
     * after which the choice is refused.
     */
    private record Selection(UUID animal, GlobalPos place, long expires) {}

    /**
     * Animals waiting for a fence click to become their post, keyed weakly by the player object so
     * an entry goes away once that object is no longer referenced.
     */
    private static final Map<ServerPlayer, Selection> POSTS = new WeakHashMap<>();
    /**
     * The first animal chosen for a cargo relay, which the second relay action consumes.
     */
    private static final Map<ServerPlayer, Selection> RELAYS = new WeakHashMap<>();
    /**
     * All messages share the stables.braritec_rpg. prefix, so the key denied resolves to
     * stables.braritec_rpg.denied.
     */
    public static MutableComponent text(String key, Object... args) { return Component.translatable("stables.braritec_rpg." + key, args); }
    public static boolean supports(Entity e) { return e.getType() == EntityTypes.HORSE || e.getType() == EntityTypes.DONKEY || e.getType() == EntityTypes.MULE || e.getType() == EntityTypes.LLAMA; }
    public static StableState state(ServerPlayer p) { return StableState.get(p.level().getServer()); }
    /**
     * Ownership is decided by the owner reference UUID, not by StableData.keeper; untamed or
     * ownerless animals always fail.
     */
    public static boolean owned(ServerPlayer p, AbstractHorse h) { return supports(h) && h.isAlive() && h.isTamed() && h.getOwnerReference() != null && h.getOwnerReference().getUUID().equals(p.getUUID()); }
    public static boolean access(ServerPlayer p, BlockPos q) { return PetService.access(p, q); }
    /**
     * 256 is a squared distance, so the animal must be within 16 blocks; the player also needs
     * access both where they stand and where the animal stands.
     */
    public static boolean controls(ServerPlayer p, AbstractHorse h) { return owned(p, h) && h.level() == p.level() && p.distanceToSqr(h) <= 256 && p.hasLineOfSight(h) && access(p, p.blockPosition()) && access(p, h.blockPosition()); }
    /**
     * The animal is calm enough for cargo handling or travel: no riders, leash, hazard, target or
     * hurt animation, and any mob that hurt it did so more than 100 ticks ago. Example: hurt at
     * tick 500 and checked at 600 gives 100, which is not yet peaceful; at 601 it is.
     */
    public static boolean peaceful(AbstractHorse h) { return h.isAlive() && !h.isNoAi() && !h.isBaby() && !h.isInLove() && !h.isPassenger() && !h.isVehicle() && !h.isLeashed() && !h.isInWater() && !h.isInLava() && !h.isOnFire() && h.hurtTime == 0 && h.getTarget() == null && (h.getLastHurtByMob() == null || h.tickCount - h.getLastHurtByMobTimestamp() > 100); }
    public static boolean freeOfCombat(AbstractHorse h) {
        // Returns false outside a server level; otherwise it refuses animals under a troop order
        // or selected through BondService.
        return h.level() instanceof ServerLevel l && TroopOrders.get(l).order(h.getUUID()) == null && !BondService.selected(h);
    }
    /**
     * The current owner must still equal the recorded keeper, the mode must not be none, and the
     * keeper's entry must still list a card for this animal. The ServerLevel cast is reached only
     * after freeOfCombat has proved the level is one, because && stops at the first false.
     */
    public static boolean enabled(AbstractHorse h) { var d = StableData.of(h); return supports(h) && h.isTamed() && h.getOwnerReference() != null && h.getOwnerReference().getUUID().equals(d.keeper) && !d.mode.equals("none") && freeOfCombat(h) && StableState.get(((ServerLevel) h.level()).getServer()).entry(d.keeper).cards().stream().anyMatch(c -> c.animal().equals(h.getUUID())); }
    public static boolean permits(AbstractHorse h, BlockPos q) {
        // Decides whether the animal may work at block q, which must be in a loaded chunk and
        // inside the world border.
        if (!(h.level() instanceof ServerLevel l) || !enabled(h) || !l.hasChunkAt(q) || !l.getWorldBorder().isWithinBounds(q)) return false;
        // The keeper must be online; an offline keeper blocks every check here.
        var owner = l.getServer().getPlayerList().getPlayer(StableData.of(h).keeper);
        // The keeper must also be in the same level, and the fortification and territory hooks
        // must allow the action from the animal's position to q.
        return owner != null && owner.level() == l && StableService.access(owner, q) && dev.braritec.rpg.fortification.FortificationHooks.get().automation(l, h.blockPosition(), q) && dev.braritec.rpg.territory.TerritoryCompatibility.allows(l, q, owner.getUUID(), dev.braritec.rpg.territory.TerritoryCompatibility.Action.CONTROL);
    }
    /**
     * The lookup covers only the player's current level, so animals in other dimensions or not
     * loaded resolve to null, as do animals owned by someone else.
     */
    public static AbstractHorse resolve(ServerPlayer p, UUID id) { var e = p.level().getEntity(id); return e instanceof AbstractHorse h && owned(p, h) ? h : null; }
    /**
     * Adds or refreshes the animal's card in the player's entry and returns the state's answer;
     * open and relay report a false answer as a full stable.
     */
    public static boolean registerCard(ServerPlayer p, AbstractHorse h) {
        if (!controls(p, h)) return false;
        var e = state(p).entry(p.getUUID());
        // fresh is measured before the card call, so registering again keeps the animal's existing
        // keeper and mode.
        boolean fresh = e.cards().stream().noneMatch(c -> c.animal().equals(h.getUUID()));
        // The custom name is cut to at most 80 characters, and an unnamed animal gets an empty
        // name; the card also stores the entity type id and the position at registration.
        boolean added = state(p).card(p.getUUID(), new StableState.Card(h.getUUID(), h.hasCustomName() ? h.getCustomName().getString().substring(0, Math.min(80, h.getCustomName().getString().length())) : "", BuiltInRegistries.ENTITY_TYPE.getKey(h.getType()).toString(), GlobalPos.of(p.level().dimension(), h.blockPosition())));
        // A newly carded animal starts in mode none, so enabled stays false until a mode command
        // is given.
        if (added && fresh) { var d = StableData.of(h); d.keeper = p.getUUID(); d.mode = "none"; }
        return added;
    }
    /**
     * Only player sources pass requires; the command opens the menu with no animal selected.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) { d.register(Commands.literal("establos").requires(s -> s.getEntity() instanceof ServerPlayer).executes(c -> { open(c.getSource().getPlayerOrException(), null); return 1; })); }
    public static void open(ServerPlayer p, AbstractHorse h) {
        // With no animal, only the player's own position needs access.
        if (!access(p, p.blockPosition()) || (h != null && !controls(p, h))) { p.sendSystemMessage(text("denied")); return; }
        if (h != null && !registerCard(p, h)) { p.sendSystemMessage(text("full")); return; }
        p.openMenu(new SimpleMenuProvider((id, inv, who) -> new StableMenu(id, inv, p, h), text("menu")));
    }
    public static boolean interact(ServerPlayer p, Entity e, InteractionHand hand) {
        // Only a main-hand brush on a supported animal, without sneaking and without a book in the
        // off hand, qualifies; returning false reports the interaction as not handled here.
        if (hand != InteractionHand.MAIN_HAND || !p.getMainHandItem().is(Items.BRUSH) || !(e instanceof AbstractHorse h) || !supports(h) || p.isShiftKeyDown() || p.getOffhandItem().is(Items.BOOK)) return false;
        if (!owned(p, h)) return false; open(p, h); return true;
    }
    /**
     * Builds the multi-line card text. Health is rounded to one decimal: 23.456 becomes
     * Math.round(234.56) = 235, then 23.5. activity is folded into a status code, so blocked
     * becomes route, post_missing becomes destination, wait becomes waiting and any unlisted
     * activity becomes working; the code then picks the ActionStatus category. Cargo capacity is
     * stacks times the sample's max stack size, so a quota of 4 with a 64-item sample gives 256.
     */
    public static Component card(AbstractHorse h) { var d = StableData.of(h); var out = text("card", h.getDisplayName(), h.getStringUUID().substring(0, 8)).append("\n").append(text("health", Math.round(h.getHealth() * 10) / 10.0D, Math.round(h.getMaxHealth() * 10) / 10.0D)).append("\n").append(text("attributes", String.format(java.util.Locale.ROOT, "%.3f", h.getAttributeValue(Attributes.MOVEMENT_SPEED)), String.format(java.util.Locale.ROOT, "%.3f", h.getAttributeValue(Attributes.JUMP_STRENGTH)))).append("\n").append(text("cargo", StableCargo.occupied(h), StableCargo.slots(h))).append("\n").append(text("mode", text("mode." + d.mode), text("state." + d.activity))); var code = switch (d.activity) { case "none", "unobserved", "leader_unobserved" -> "unobserved"; case "blocked" -> "route"; case "denied" -> "permission"; case "post_missing", "detached", "separated" -> "destination"; case "owner_away", "lead", "wait", "paused", "investigating" -> "waiting"; default -> "working"; }; var category = code.equals("unobserved") ? ActionStatus.Category.UNKNOWN : code.equals("permission") ? ActionStatus.Category.UNAUTHORIZED : code.equals("route") || code.equals("destination") ? ActionStatus.Category.INTERVENTION : code.equals("working") ? ActionStatus.Category.WORKING : ActionStatus.Category.WAITING; out.append("\n").append(new ActionStatus(category, code, text("state." + d.activity)).document()); if (d.lastChecked != null) out.append("\n").append(ActionStatus.text("last_segment", d.lastChecked.toShortString())); if (h instanceof Llama l) out.append("\n").append(text("llama", l.getStrength())); if (d.post != null) out.append("\n").append(place("post", d.post)); if (!d.sample.isEmpty()) out.append("\n").append(Component.translatable("identity.braritec_rpg.transport.caravan_cargo", d.sample.getHoverName(), StableCargo.count(h, d.sample), d.stacks * d.sample.getMaxStackSize())); return out.append("\n").append(text("plan", d.sample.isEmpty() ? text("no_sample") : d.sample.getHoverName(), d.stacks)).append("\n").append(Component.translatable("identity.braritec_rpg.transport.caravan_cycle")).append("\n").append(text("native_stats")); }
    public static Component place(String key, GlobalPos q) { return text(key, q.dimension().identifier().toString(), q.pos().getX(), q.pos().getY(), q.pos().getZ()); }
    /**
     * A waypoint is labelled next when its index equals next, otherwise visited when bit i of the
     * mask is set, otherwise pending. With next 1 and visited 0b001, the first is visited, the
     * second next and the third pending. known counts the caravan members resolvable from the
     * player's level, and an unobserved status is added when any are not.
     */
    public static Component route(ServerPlayer p) { var e = state(p).entry(p.getUUID()); var out = text("route", e.caravan().size(), e.route().size(), text(e.travelling() ? "ordered_moving" : "stopped")).append("\n"); for (int i = 0; i < e.route().size(); i++) out.append(text("waypoint", i + 1, place("post", e.route().get(i)), text(i == e.next() ? "next" : (e.visited() & 1 << i) != 0 ? "visited" : "pending"))).append("\n"); long known = e.caravan().stream().filter(id -> resolve(p, id) != null).count(); out.append(Component.translatable("paths.braritec_rpg.transport.caravan_known", known, e.caravan().size())); if (known < e.caravan().size()) out.append("\n").append(ActionStatus.of(ActionStatus.Category.UNKNOWN, "unobserved").document()); return out.append("\n").append(text("route_help")); }
    /**
     * activity takes the mode name, and navigation stops so the animal drops any earlier path.
     */
    private static void mode(ServerPlayer p, AbstractHorse h, String m) { var d = StableData.of(h); d.keeper = p.getUUID(); d.mode = m; d.activity = m; h.getNavigation().stop(); }
    /**
     * Removes the animal from the caravan list if it is there, then puts it in wait mode.
     */
    private static void leave(ServerPlayer p, AbstractHorse h) { var group = state(p).entry(p.getUUID()).caravan(); if (group.contains(h.getUUID())) state(p).group(p.getUUID(), group.stream().filter(id -> !id.equals(h.getUUID())).toList()); mode(p, h, "wait"); }
    /**
     * Runs one menu action for one animal. Every action first needs control and no combat
     * involvement, and an unknown action name returns false without a message.
     */
    public static boolean command(ServerPlayer p, AbstractHorse h, String action) {
        if (!controls(p, h)) { p.sendSystemMessage(text("denied")); return false; }
        if (!freeOfCombat(h)) { p.sendSystemMessage(text("combat")); return false; }
        var d = StableData.of(h);
        var e = state(p).entry(p.getUUID());
        if (action.equals("inventory")) {
            // 36 is squared, so the limit is 6 blocks; a mounted animal opens only for its own
            // rider.
            if (p.distanceToSqr(h) > 36 || h.isVehicle() && !h.hasPassenger(p)) return false;
            p.closeContainer(); h.openCustomInventoryScreen(p); return true;
        }
        // Scans the 36 main inventory slots for the first blank book, consumes it, and gives a
        // written book holding the card, the pedigree and the player's route.
        if (action.equals("book")) { for (int i = 0; i < 36; i++) { var book = p.getInventory().getItem(i); if (!book.is(Items.BOOK) || !ArtService.blank(book)) continue; var content = card(h).copy().append("\n\n").append(HusbandryService.pedigree(h)).append("\n\n").append(route(p)); book.shrink(1); BotanyInteractions.give(p, LibraryDocuments.book(LibraryDocuments.plain(p, text("book")), p.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(p, content)), 0)); return true; } p.sendSystemMessage(text("need_book")); return false; }
        // Only one item is stored as the sample, copied from the off hand.
        if (action.equals("sample")) { if (p.getOffhandItem().isEmpty()) { p.sendSystemMessage(text("sample_help")); return false; } d.keeper = p.getUUID(); d.sample = p.getOffhandItem().copyWithCount(1); return true; }
        // The quota cycles 1, 4, 8, 16 and back to 1; any other stored value also resets to 1.
        if (action.equals("quota")) { d.keeper = p.getUUID(); d.stacks = d.stacks == 1 ? 4 : d.stacks == 4 ? 8 : d.stacks == 8 ? 16 : 1; return true; }
        // Stores the animal with a 1200-tick deadline, then closes the menu so the player can
        // brush a fence, which completes the assignment in block.
        if (action.equals("assign")) { POSTS.put(p, new Selection(h.getUUID(), GlobalPos.of(p.level().dimension(), h.blockPosition()), p.level().getGameTime() + 1200L)); p.closeContainer(); p.sendSystemMessage(text("assign_help")); return true; }
        if (action.equals("route")) { p.sendSystemMessage(route(p)); return true; }
        // the visited bits are mirrored so they keep pointing at the same waypoints
        if (action.equals("reverse")) { var reversed = new ArrayList<GlobalPos>(e.route().reversed()); int bits = 0; for (int i = 0; i < e.route().size(); i++) if ((e.visited() & 1 << i) != 0) bits |= 1 << (e.route().size() - 1 - i); state(p).set(p.getUUID(), new StableState.Entry(e.cards(), e.caravan(), reversed, 0, bits, false)); return true; }
        if (action.equals("clear_route")) { state(p).clearRoute(p.getUUID()); p.sendSystemMessage(text("route_cleared")); return true; }
        // Clears the travelling flag and halts every reachable enabled member; other animals are
        // left as they are.
        if (action.equals("stop")) { state(p).travel(p.getUUID(), false); for (UUID id : e.caravan()) { var member = resolve(p, id); if (member != null && enabled(member)) member.getNavigation().stop(); } return true; }
        if (action.equals("load") || action.equals("unload")) {
            // Loading and unloading need the animal within 6 blocks and peaceful, then a sample
            // and at least one cargo slot.
            if (p.distanceToSqr(h) > 36 || !peaceful(h)) { p.sendSystemMessage(text("calm")); return false; }
            if (d.sample.isEmpty() || StableCargo.slots(h) == 0) { p.sendSystemMessage(text("cargo_help")); return false; }
            p.sendSystemMessage(text("transferred", action.equals("load") ? StableCargo.load(p, h) : StableCargo.unload(p, h)));
            // Pushes the player's changed inventory to the client.
            p.inventoryMenu.broadcastChanges(); return true;
        }
        if (action.equals("relay")) return relay(p, h);
        if (action.equals("march")) return march(p);
        if (action.equals("join")) {
            // Caravans hold at most six animals, and a member already listed passes the size
            // check; babies are always refused.
            if (h.isBaby() || e.caravan().size() >= 6 && !e.caravan().contains(h.getUUID())) { p.sendSystemMessage(text("group_full")); return false; }
            // A llama already in a vanilla llama caravan, as leader or follower, is refused.
            if (h instanceof Llama l && (l.inCaravan() || l.hasCaravanTail())) { p.sendSystemMessage(text("native_caravan")); return false; }
            // Duplicates are avoided, so joining twice only resets the mode to caravan.
            var ids = new ArrayList<>(e.caravan()); if (!ids.contains(h.getUUID())) ids.add(h.getUUID()); state(p).group(p.getUUID(), ids); mode(p, h, "caravan"); return true;
        }
        if (action.equals("leader")) {
            if (!e.caravan().contains(h.getUUID())) { p.sendSystemMessage(text("join_first")); return false; }
            // Moves the animal to index 0, which march and tick treat as the caravan head.
            var ids = new ArrayList<>(e.caravan()); ids.remove(h.getUUID()); ids.addFirst(h.getUUID()); state(p).group(p.getUUID(), ids); return true;
        }
        // Only wait, leave, none and post go past this point.
        if (!action.equals("wait") && !action.equals("leave") && !action.equals("none") && !action.equals("post")) return false;
        // The post must exist, be in the player's dimension, lie within 32 blocks of the animal
        // and pass StablePost access.
        if (action.equals("post") && (d.post == null || !d.post.dimension().equals(p.level().dimension()) || h.blockPosition().distSqr(d.post.pos()) > 1024 || !StablePost.access(p, d.post.pos()))) { p.sendSystemMessage(text("post_missing")); return false; }
        // leave already sets wait and drops caravan membership; the second mode call then applies
        // the requested mode, with leave mapped to wait.
        leave(p, h); mode(p, h, action.equals("leave") ? "wait" : action); return true;
    }
    public static boolean march(ServerPlayer p) {
        var e = state(p).entry(p.getUUID()); var q = e.destination();
        // A destination in this dimension whose chunk is not loaded is reported as unobserved
        // rather than missing.
        if (q != null && q.dimension().equals(p.level().dimension()) && !p.level().hasChunkAt(q.pos())) { ActionStatus.of(ActionStatus.Category.UNKNOWN, "unobserved").notice(p, "caravan"); return false; }
        if (e.caravan().isEmpty() || q == null || !q.dimension().equals(p.level().dimension()) || !StablePost.access(p, q.pos())) { p.sendSystemMessage(text("route_missing")); return false; }
        // The first caravan id is the head; getFirst cannot throw here because the empty case
        // returned above.
        var head = resolve(p, e.caravan().getFirst());
        // The head must be within 32 blocks (squared 1024) of the destination.
        if (head == null || !controls(p, head) || !peaceful(head) || !enabled(head) || head.blockPosition().distSqr(q.pos()) > 1024) { p.sendSystemMessage(text("depart_help")); return false; }
        // Every member must resolve, be enabled and peaceful, and be within 16 blocks of the head;
        // one straggler cancels departure.
        for (UUID id : e.caravan()) { var h = resolve(p, id); if (h == null || !owned(p, h) || !enabled(h) || !peaceful(h) || head.distanceToSqr(h) > 256) { p.sendSystemMessage(text("gather")); return false; } }
        state(p).travel(p.getUUID(), true); return true;
    }
    /**
     * On the first call this animal is remembered as the source and true is returned. A second
     * call within 1200 ticks, in the same dimension, names the receiving animal.
     */
    private static boolean relay(ServerPlayer p, AbstractHorse to) {
        var pending = RELAYS.get(p); long now = p.level().getGameTime();
        if (pending == null || pending.expires() < now || !pending.place().dimension().equals(p.level().dimension())) { RELAYS.put(p, new Selection(to.getUUID(), GlobalPos.of(p.level().dimension(), to.blockPosition()), now + 1200L)); p.closeContainer(); p.sendSystemMessage(text("relay_help")); return true; }
        var from = resolve(p, pending.animal());
        // Both animals must be within 6 blocks of the player and calm, and the source must still
        // be controlled and must not be the same entity. On this refusal and the ones below, the
        // pending choice stays until it expires.
        if (from == null || from == to || !controls(p, from) || p.distanceToSqr(from) > 36 || p.distanceToSqr(to) > 36 || !freeOfCombat(from) || !peaceful(from) || !peaceful(to)) { p.sendSystemMessage(text("relay_denied")); return false; }
        // The receiver must not already be in the caravan, because it may take the source's place
        // there.
        var e = state(p).entry(p.getUUID()); if (e.caravan().contains(to.getUUID())) { p.sendSystemMessage(text("relay_group")); return false; }
        // Candidate stations are the route waypoints, then the source's post, then the receiver's
        // post. The first one within 8 blocks of both animals that passes access is used.
        var stations = new ArrayList<GlobalPos>(e.route()); if (StableData.of(from).post != null) stations.add(StableData.of(from).post); if (StableData.of(to).post != null) stations.add(StableData.of(to).post);
        var station = stations.stream().filter(q -> q.dimension().equals(p.level().dimension()) && q.pos().distSqr(from.blockPosition()) <= 64 && q.pos().distSqr(to.blockPosition()) <= 64 && StablePost.access(p, q.pos())).findFirst().orElse(null);
        if (station == null) { p.sendSystemMessage(text("relay_station")); return false; }
        // The receiver is carded before the transfer, so a failed transfer still leaves its card
        // in place.
        if (!registerCard(p, to)) { p.sendSystemMessage(text("full")); return false; }
        if (!StableCargo.relay(from, to)) { p.sendSystemMessage(text("relay_space")); return false; }
        int index = e.caravan().indexOf(from.getUUID());
        // The receiver takes the source's exact index, so a source at the head yields a receiver
        // at the head.
        if (index >= 0) { var ids = new ArrayList<>(e.caravan()); ids.set(index, to.getUUID()); state(p).group(p.getUUID(), ids); mode(p, to, "caravan"); }
        // The receiver inherits the sample and quota, and the source is parked at the station in
        // post mode. The last registerCard refreshes the receiver's card after these changes.
        var old = StableData.of(from); var next = StableData.of(to); next.keeper = p.getUUID(); next.sample = old.sample.copy(); next.stacks = old.stacks; old.post = station; mode(p, from, "post"); RELAYS.remove(p); registerCard(p, to);
        p.sendSystemMessage(text("relayed", from.getDisplayName(), to.getDisplayName())); return true;
    }
    /**
     * null means the click is not a stable action at all, FAIL rejects it and SUCCESS consumes it.
     */
    public static InteractionResult block(ServerPlayer p, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        var q = hit.getBlockPos(); if (hand != InteractionHand.MAIN_HAND || !stack.is(Items.BRUSH) || !p.level().hasChunkAt(q) || !p.level().getBlockState(q).is(BlockTags.FENCES)) return null;
        // Reach is 6 blocks, measured to the block centre.
        if (q.distToCenterSqr(p.position()) > 36 || !access(p, q)) return InteractionResult.FAIL; if (!StablePost.access(p, q)) { p.sendSystemMessage(text("post_help")); return InteractionResult.SUCCESS; }
        // The pending assignment is removed before validation, so any failed attempt must be
        // restarted from the menu. The animal must be within 16 blocks of the fence.
        var pick = POSTS.get(p); if (pick != null) { POSTS.remove(p); var h = resolve(p, pick.animal()); if (pick.expires() < p.level().getGameTime() || !pick.place().dimension().equals(p.level().dimension()) || h == null || !controls(p, h) || !freeOfCombat(h) || h.blockPosition().distSqr(q) > 256) { p.sendSystemMessage(text("expired")); return InteractionResult.FAIL; } var d = StableData.of(h); d.keeper = p.getUUID(); d.post = GlobalPos.of(p.level().dimension(), q.immutable()); registerCard(p, h); p.sendSystemMessage(text("assigned", h.getDisplayName())); return InteractionResult.SUCCESS; }
        // Sneaking with a stick in the off hand clears the route.
        var off = p.getOffhandItem(); if (p.isShiftKeyDown() && off.is(Items.STICK)) { state(p).clearRoute(p.getUUID()); p.sendSystemMessage(text("route_cleared")); return InteractionResult.SUCCESS; }
        if (p.isShiftKeyDown() && off.is(Items.COMPASS)) {
            // Sneaking with a compass adds the fence as a waypoint, up to eight, which keeps every
            // index inside the int visited mask; a duplicate succeeds silently. Each new point
            // must be 8 to 32 blocks (squared 64 to 1024) from the last, in the same dimension: a
            // fence 20 blocks away gives 400 and is accepted. The message adds 1 because e was
            // read before addPost.
            var e = state(p).entry(p.getUUID()); if (e.route().size() >= 8) { p.sendSystemMessage(text("route_full")); return InteractionResult.FAIL; } if (e.route().contains(GlobalPos.of(p.level().dimension(), q))) return InteractionResult.SUCCESS; if (!e.route().isEmpty()) { var last = e.route().getLast(); double distance = last.pos().distSqr(q); if (!last.dimension().equals(p.level().dimension()) || distance < 64 || distance > 1024) { p.sendSystemMessage(text("spacing")); return InteractionResult.FAIL; } } state(p).addPost(p.getUUID(), GlobalPos.of(p.level().dimension(), q.immutable())); p.sendSystemMessage(text("route_added", e.route().size() + 1)); return InteractionResult.SUCCESS;
        }
        // A plain brush cards every controlled animal within 12 blocks of the fence, then opens
        // the menu.
        for (var h : p.level().getEntitiesOfClass(AbstractHorse.class, new AABB(q).inflate(12), h -> controls(p, h))) registerCard(p, h); p.sendSystemMessage(text("post_help")); open(p, null); return InteractionResult.SUCCESS;
    }
    /**
     * The installed flag keeps a second call from adding another StableGoal.
     */
    public static void install(AbstractHorse h) { var d = StableData.of(h); if (!supports(h) || d.installed) return; d.installed = true; h.getGoalSelector().addGoal(0, new StableGoal(h)); }
    /**
     * Caravan progress is checked once every 20 player ticks.
     */
    public static void tick(ServerPlayer p) {
        if (p.tickCount % 20 != 0) return; var e = state(p).entry(p.getUUID());
        if (!e.travelling() || e.caravan().isEmpty()) return;
        // Travel is cancelled when the destination is gone, in another dimension or not
        // accessible.
        var target = e.destination(); if (target == null || !target.dimension().equals(p.level().dimension()) || !access(p, p.blockPosition()) || !StablePost.access(p, target.pos())) { state(p).travel(p.getUUID(), false); return; }
        boolean all = true;
        // Any missing, disabled or unsettled member, or one more than 64 blocks from the player,
        // halts travel. all stays true only when every member is within 8 blocks of the target.
        for (UUID id : e.caravan()) { var h = resolve(p, id); if (h == null || !enabled(h) || !peaceful(h) || p.distanceToSqr(h) > 4096) { state(p).travel(p.getUUID(), false); return; } if (h.blockPosition().distSqr(target.pos()) > 64) all = false; }
        // head cannot be null because every member resolved in the loop above; arrival also needs
        // the head within 4 blocks (squared below 16).
        var head = resolve(p, e.caravan().getFirst()); if (!all || head.blockPosition().distSqr(target.pos()) >= 16) return;
        state(p).arrived(p.getUUID());
        // Each member is stopped, marked arrival and re-carded.
        for (UUID id : e.caravan()) { var h = resolve(p, id); h.getNavigation().stop(); StableData.of(h).activity = "arrival"; registerCard(p, h); }
        // e was read before arrived, so e.next() + 1 is the 1-based number of the waypoint just
        // reached.
        p.sendSystemMessage(text("arrived", e.next() + 1));
    }
    private StableService() {}
}
