/*
 * Runs crewed happy ghast expeditions: brushing an adult happy ghast creates a plan with the
 * player as captain, brushing lodestones registers a meeting dock and a destination dock, and a
 * menu lets the crew join, mark ready, list supplies and depart. Every action reads the current
 * plan from AerialState, builds a changed copy and stores it back with put. The phase runs 0
 * (planning), 1 (departed), 2 (arrived). depart moves it forward only after departure reports
 * "ok", and route with reverse returns an arrived plan to planning for the trip back.
 */
package dev.braritec.rpg.industry.air;

import dev.braritec.rpg.industry.TransportAdvice;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.botany.BotanyInteractions;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.voyage.VoyageService;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.animal.happyghast.HappyGhast;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public final class AerialService {
    /**
     * Every message key gets the air.braritec_rpg. prefix, so text("denied") looks up
     * air.braritec_rpg.denied.
     */
    public static MutableComponent text(String key, Object... args) { return Component.translatable("air.braritec_rpg." + key, args); }
    public static AerialState state(ServerPlayer player) { return AerialState.get(player.level().getServer()); }
    /**
     * A ghast passes only if it is a living adult in the player's level and is not riding
     * anything. It must also be within 24 blocks (576 squared), and PetService.access must pass at
     * both the player's and the ghast's block position.
     */
    public static boolean access(ServerPlayer player, HappyGhast ghast) {
        return ghast != null && ghast.isAlive() && !ghast.isBaby() && ghast.level() == player.level() && !ghast.isPassenger()
            && player.distanceToSqr(ghast) <= 24D * 24D && PetService.access(player, player.blockPosition())
            && PetService.access(player, ghast.blockPosition());
    }
    /**
     * Looks up the plan's ghast UUID in the player's current level. It returns null when the ghast
     * is not loaded there, is no longer a happy ghast, or fails access, and callers treat null as
     * out of reach.
     */
    public static HappyGhast mount(ServerPlayer player, AerialState.Plan plan) {
        net.minecraft.world.entity.Entity entity = player.level().getEntity(plan.ghast());
        return entity instanceof HappyGhast ghast && access(player, ghast) ? ghast : null;
    }
    /**
     * Refuses when the player already belongs to a plan, the ghast is already claimed, or someone
     * other than the player is its first passenger. The new plan starts with no stops, the captain
     * as the only crew member, project 0, phase 0 and closed to joiners; seen records where the
     * ghast stood.
     */
    public static boolean create(ServerPlayer player, HappyGhast ghast) {
        if (!access(player, ghast) || state(player).member(player.getUUID()) != null || state(player).ghast(ghast.getUUID()) != null
            || (ghast.isVehicle() && ghast.getFirstPassenger() != player)) return false;
        state(player).put(new AerialState.Plan(player.getUUID(), ghast.getUUID(), GlobalPos.of(player.level().dimension(), ghast.blockPosition()),
            List.of(), List.of(new AerialState.Member(player.getUUID(), player.getName().getString())), List.of(), List.of(), 0, 0, false));
        return true;
    }
    /**
     * A null captain means the player's own plan. A player outside the crew may view another
     * captain's plan only while they can reach its ghast, which is what lets them join. With no
     * plan at all, the menu opens with a null id.
     */
    public static void open(ServerPlayer player, UUID captain) {
        if (!PetService.access(player, player.blockPosition())) return;
        AerialState.Plan plan = captain == null ? state(player).member(player.getUUID()) : state(player).captain(captain);
        if (plan != null && !plan.member(player.getUUID()) && mount(player, plan) == null) return;
        UUID id = plan == null ? null : plan.captain();
        player.openMenu(new SimpleMenuProvider((containerId, inventory, viewer) -> new AerialMenu(containerId, inventory, player, id), text("title")));
    }
    /**
     * Returns false, leaving the interaction to other handlers, unless the main hand holds a brush
     * and the player is not sneaking. Once handled it always returns true, even when access is
     * denied.
     */
    public static boolean interact(ServerPlayer player, net.minecraft.world.entity.Entity entity, InteractionHand hand) {
        if (!(entity instanceof HappyGhast ghast) || (hand != InteractionHand.MAIN_HAND || !player.getMainHandItem().is(Items.BRUSH) || player.isShiftKeyDown())) return false;
        // This is stricter than access alone: the ghast must be within 8 blocks and in line of
        // sight.
        if (!access(player, ghast) || player.distanceToSqr(ghast) > 8D * 8D || !player.hasLineOfSight(ghast)) {
            player.sendSystemMessage(text("denied")); return true;
        }
        AerialState.Plan plan = state(player).ghast(ghast.getUUID());
        if (plan == null) {
            // create fails here only because the player already belongs to another plan.
            if (!create(player, ghast)) { player.sendSystemMessage(text("existing")); return true; }
            plan = state(player).member(player.getUUID());
        }
        open(player, plan.captain()); return true;
    }
    /**
     * Only the captain, during planning, may register stops, and at most two: the first is the
     * meeting dock and the second the destination. The player must be within 8 blocks of the
     * lodestone's centre. Any AerialDock.missing result other than "ready" becomes the message key
     * suffix.
     */
    public static boolean addDock(ServerPlayer player, BlockPos pos) {
        AerialState.Plan plan = state(player).captain(player.getUUID());
        if (plan == null || plan.phase() != 0 || plan.stops().size() >= 2) { player.sendSystemMessage(text("need_plan")); return false; }
        if (pos.distToCenterSqr(player.position()) > 8D * 8D || !AerialDock.permitted(player, pos)) { player.sendSystemMessage(text("denied")); return false; }
        String missing = AerialDock.missing(player.level(), pos);
        if (!missing.equals("ready")) { player.sendSystemMessage(text("missing." + missing)); return false; }
        GlobalPos at = GlobalPos.of(player.level().dimension(), pos.immutable());
        // Docks must lie in the dimension where the plan was created; this refusal sends no
        // message.
        if (!plan.seen().dimension().equals(at.dimension())) return false;
        if (!plan.stops().isEmpty()) {
            GlobalPos first = plan.stops().getFirst();
            double distance = first.pos().distSqr(pos);
            // The destination must be 48 to 2048 blocks from the meeting dock. With the meeting
            // dock at 0,64,0, a lodestone at 100,64,0 gives distSqr 10000, inside 2304..4194304,
            // and is accepted. One at 30,64,0 gives 900 and is refused.
            if (!first.dimension().equals(at.dimension()) || distance < 48D * 48D || distance > 2048D * 2048D) {
                player.sendSystemMessage(text("spacing")); return false;
            }
        }
        List<GlobalPos> route = new java.util.ArrayList<>(plan.stops()); route.add(at);
        // route also clears every ready mark and sets the phase to 0.
        state(player).put(plan.route(route));
        player.sendSystemMessage(text("registered", text(route.size() == 1 ? "meeting" : "destination")));
        return true;
    }
    /**
     * Null means not handled, so normal use goes on: this covers anything but a main-hand brush on
     * a loaded lodestone, and sneaking without a compass in the off hand. Sneaking with that
     * compass registers a dock. A plain click reports the dock's status and opens the player's own
     * plan.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        if (hand != InteractionHand.MAIN_HAND || !held.is(Items.BRUSH) || !player.level().hasChunkAt(pos) || !player.level().getBlockState(pos).is(Blocks.LODESTONE)) return null;
        if (!PetService.access(player, pos)) return InteractionResult.FAIL;
        if (player.isShiftKeyDown() && player.getOffhandItem().is(Items.COMPASS)) addDock(player, pos);
        else if (!player.isShiftKeyDown()) {
            player.sendSystemMessage(text("missing." + AerialDock.missing(player.level(), pos)));
            open(player, null);
        } else return null;
        return InteractionResult.SUCCESS;
    }
    public static boolean join(ServerPlayer player, UUID captain) {
        AerialState.Plan plan = state(player).captain(captain);
        // Joining needs an open plan in phase 0 with fewer than four crew, no other plan for the
        // player, and reach to the ghast.
        if (plan == null || !plan.open() || plan.phase() != 0 || plan.crew().size() >= 4
            || state(player).member(player.getUUID()) != null || mount(player, plan) == null) return false;
        List<AerialState.Member> crew = new java.util.ArrayList<>(plan.crew());
        crew.add(new AerialState.Member(player.getUUID(), player.getName().getString()));
        // Passing an empty ready list clears every mark, so a crew change makes everyone confirm
        // again.
        state(player).put(plan.roster(crew, List.of())); return true;
    }
    public static void leave(ServerPlayer player, UUID captain) {
        AerialState.Plan plan = state(player).captain(captain);
        if (plan == null || !plan.member(player.getUUID())) return;
        // When the captain leaves, the whole plan is deleted. Anyone else is removed from both the
        // crew and the ready list.
        if (captain.equals(player.getUUID())) state(player).remove(captain);
        else state(player).put(plan.roster(plan.crew().stream().filter(m -> !m.id().equals(player.getUUID())).toList(),
            plan.ready().stream().filter(id -> !id.equals(player.getUUID())).toList()));
    }
    public static boolean ready(ServerPlayer player, UUID captain) {
        AerialState.Plan plan = state(player).captain(captain);
        if (plan == null || plan.phase() != 0 || !plan.member(player.getUUID()) || mount(player, plan) == null) return false;
        List<UUID> ready = new java.util.ArrayList<>(plan.ready());
        // This toggles: remove returns true when the player was already ready, otherwise the
        // player is added.
        if (!ready.remove(player.getUUID())) ready.add(player.getUUID());
        state(player).put(plan.roster(plan.crew(), ready)); return true;
    }
    public static void invitations(ServerPlayer player) {
        AerialState.Plan plan = state(player).captain(player.getUUID());
        // Flips whether others may join; ready marks are kept.
        if (plan != null && plan.phase() == 0) state(player).put(new AerialState.Plan(plan.captain(), plan.ghast(), plan.seen(), plan.stops(),
            plan.crew(), plan.ready(), plan.supplies(), plan.project(), 0, !plan.open()));
    }
    public static void project(ServerPlayer player) {
        AerialState.Plan plan = state(player).captain(player.getUUID());
        // Cycles the project 0, 1, 2, 3, 0 and clears ready marks, since the plan changed.
        if (plan != null && plan.phase() == 0) state(player).put(new AerialState.Plan(plan.captain(), plan.ghast(), plan.seen(), plan.stops(),
            plan.crew(), List.of(), plan.supplies(), (plan.project() + 1) % 4, 0, plan.open()));
    }
    /**
     * Only block items are accepted, keyed by their registry id. A new id is refused once six
     * entries exist. A repeated id adds to its entry up to 4096: 4000 plus 64 gives 4064, but 4050
     * plus 64 gives 4096. manifest clears ready marks.
     */
    public static boolean supply(ServerPlayer player, ItemStack stack) {
        AerialState.Plan plan = state(player).captain(player.getUUID());
        if (plan == null || plan.phase() != 0 || !(stack.getItem() instanceof net.minecraft.world.item.BlockItem)) return false;
        List<AerialState.Supply> cargo = new java.util.ArrayList<>(plan.supplies());
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        int found = -1; for (int i = 0; i < cargo.size(); i++) if (cargo.get(i).item().equals(id)) found = i;
        if (found < 0) { if (cargo.size() >= 6) return false; cargo.add(new AerialState.Supply(id, stack.getCount())); }
        else cargo.set(found, new AerialState.Supply(id, Math.min(4096, cargo.get(found).count() + stack.getCount())));
        state(player).put(plan.manifest(cargo));
        return true;
    }
    public static void removeSupply(ServerPlayer player, int index) {
        AerialState.Plan plan = state(player).captain(player.getUUID());
        // Indexes outside the list are ignored; the index follows the order of plan.supplies().
        if (plan == null || plan.phase() != 0 || index < 0 || index >= plan.supplies().size()) return;
        List<AerialState.Supply> cargo = new java.util.ArrayList<>(plan.supplies()); cargo.remove(index);
        state(player).put(plan.manifest(cargo));
    }
    public static Item item(AerialState.Supply supply) { return BuiltInRegistries.ITEM.getValue(Identifier.parse(supply.item())); }
    /**
     * Sums how many of a supply item the crew hold, but only for a member who can reach the ghast.
     * Only online crew who can reach the ghast themselves are counted, over inventory slots 0 to
     * 35 plus the off hand.
     */
    public static int carried(ServerPlayer viewer, AerialState.Plan plan, AerialState.Supply supply) {
        if (!plan.member(viewer.getUUID())) return 0;
        HappyGhast ghast = mount(viewer, plan);
        if (ghast == null) return 0;
        int count = 0; Item item = item(supply);
        for (AerialState.Member member : plan.crew()) {
            ServerPlayer player = viewer.level().getServer().getPlayerList().getPlayer(member.id());
            if (player == null || !access(player, ghast)) continue;
            for (int slot = 0; slot < 36; slot++) { ItemStack stack = player.getInventory().getItem(slot); if (stack.is(item)) count += stack.getCount(); }
            if (player.getOffhandItem().is(item)) count += player.getOffhandItem().getCount();
        }
        return count;
    }
    /**
     * Returns "ok" or the key of the first failing check, in this order: pilot, captain, route,
     * at_dock, dock, boarding, ready, outsider. arrival requires phase 1 instead of 0, and
     * requires the ghast within 12 blocks of the destination instead of the meeting dock.
     */
    public static String departure(ServerPlayer player, AerialState.Plan plan, boolean arrival) {
        HappyGhast ghast = mount(player, plan);
        // The caller must be steering a ghast that wears body armour.
        if (ghast == null || !ghast.isWearingBodyArmor() || ghast.getControllingPassenger() != player) return "pilot";
        if (!plan.captain().equals(player.getUUID()) || plan.phase() != (arrival ? 1 : 0)) return "captain";
        if (plan.stops().size() != 2) return "route";
        GlobalPos dock = plan.stops().get(arrival ? 1 : 0);
        if (!dock.dimension().equals(player.level().dimension()) || dock.pos().distSqr(ghast.blockPosition()) > 12D * 12D) return "at_dock";
        if (!AerialDock.missing(player.level(), dock.pos()).equals("ready")) return "dock";
        for (AerialState.Member member : plan.crew()) {
            ServerPlayer who = player.level().getServer().getPlayerList().getPlayer(member.id());
            if (who == null || who.getVehicle() != ghast || !access(who, ghast) || !AerialDock.permitted(who, dock.pos())) return "boarding";
            // Ready marks are needed only to take off, not to land.
            if (!arrival && !plan.ready().contains(member.id())) return "ready";
        }
        // Every crew member is already confirmed aboard by this point, so a larger passenger count
        // means someone outside the crew is riding.
        if (ghast.getPassengers().size() != plan.crew().size()) return "outsider";
        return "ok";
    }
    /**
     * Only the captain's own plan can be moved. A blocked attempt sends the reason key through
     * TransportAdvice. Success moves phase 0 to 1 on departure or 1 to 2 on arrival, tells every
     * online crew member and closes the captain's menu.
     */
    public static boolean depart(ServerPlayer player, boolean arrival) {
        AerialState.Plan plan = state(player).captain(player.getUUID());
        if (plan == null) return false;
        String why = departure(player, plan, arrival);
        if (!why.equals("ok")) { player.sendSystemMessage(TransportAdvice.observed(why, text("blocked." + why)).document()); return false; }
        state(player).put(plan.phase(arrival ? 2 : 1));
        // Aviation evidence counts only for arrivals whose docks are at least 512 blocks apart
        // (distSqr 262144); 600 blocks gives 360000 and qualifies. It is also gated by
        // ProfessionEvidence.interval, keyed by a hash of the stops' text.
        if (arrival && plan.stops().get(0).pos().distSqr(plan.stops().get(1).pos()) >= 512D * 512D) {
            String route = plan.stops().toString();
            if (ProfessionEvidence.interval(player, "ghast_route:" + ProfessionEvidence.hash(route), 86_400_000L))
                ProfessionEvidence.event(player, Profession.AVIATION, "crewed_air_journey", 24, 1);
        }
        for (AerialState.Member member : plan.crew()) {
            ServerPlayer who = player.level().getServer().getPlayerList().getPlayer(member.id());
            if (who != null) who.sendSystemMessage(text(arrival ? "arrived" : "departed"));
        }
        player.closeContainer(); return true;
    }
    public static void route(ServerPlayer player, boolean reverse) {
        AerialState.Plan plan = state(player).captain(player.getUUID());
        // Not allowed in flight (phase 1). reverse swaps the two docks so an arrived plan can fly
        // back; otherwise the stops are cleared. Either way route resets ready marks and the phase
        // to 0.
        if (plan == null || plan.phase() == 1 || reverse && plan.stops().size() != 2) return;
        state(player).put(plan.route(reverse ? plan.stops().reversed() : List.of()));
    }
    public static Component journal(ServerPlayer player, AerialState.Plan plan) {
        // The journal lists the title, project and phase labels, each stop with its role, the crew
        // names, each supply with its count, and then the manual text.
        MutableComponent result = text("title").append("\n").append(text("project." + plan.project())).append("\n").append(text("phase." + plan.phase())).append("\n");
        for (int i = 0; i < plan.stops().size(); i++)
            result.append(text(i == 0 ? "meeting" : "destination")).append(": ").append(VoyageService.place(plan.stops().get(i))).append("\n");
        for (AerialState.Member member : plan.crew()) result.append(member.name()).append("\n");
        for (AerialState.Supply supply : plan.supplies()) result.append(text("supply_line", new ItemStack(item(supply)).getHoverName(), supply.count())).append("\n");
        return result.append(text("manual"));
    }
    /**
     * Any crew member may export. Slots 0 to 35 are the main inventory and 36 stands for the off
     * hand. The first plain book that ArtService.blank accepts is reduced by one, and a written
     * journal book is given.
     */
    public static boolean export(ServerPlayer player, UUID captain) {
        AerialState.Plan plan = state(player).captain(captain);
        if (plan == null || !plan.member(player.getUUID()) || !PetService.access(player, player.blockPosition())) return false;
        for (int slot = 0; slot <= 36; slot++) {
            ItemStack stack = slot == 36 ? player.getOffhandItem() : player.getInventory().getItem(slot);
            if (!stack.is(Items.BOOK) || !ArtService.blank(stack)) continue;
            ItemStack book = LibraryDocuments.book(LibraryDocuments.plain(player, text("title")), player.getName().getString(), LibraryDocuments.pages(LibraryDocuments.plain(player, journal(player, plan))), 0);
            stack.shrink(1); BotanyInteractions.give(player, book); return true;
        }
        player.sendSystemMessage(text("book_cost")); return false;
    }
    public static void tick(ServerPlayer player) {
        // Runs every 40 ticks while a compass is in either hand and shows an action-bar status.
        if (player.tickCount % 40 != 0 || (!player.getMainHandItem().is(Items.COMPASS) && !player.getOffhandItem().is(Items.COMPASS))) return;
        AerialState.Plan plan = state(player).member(player.getUUID()); if (plan == null || !PetService.access(player, player.blockPosition())) return;
        HappyGhast ghast = mount(player, plan); if (ghast == null) return;
        // aboard counts only crew members found among the ghast's passengers. The boarding line
        // also shows the total passenger count, so outsiders can be spotted.
        int aboard = (int) plan.crew().stream().filter(m -> ghast.getPassengers().stream().anyMatch(e -> e.getUUID().equals(m.id()))).count();
        if (plan.phase() == 0) player.sendSystemMessage(text("boarding", aboard, plan.crew().size(), ghast.getPassengers().size()), true);
        else if (plan.stops().size() == 2) {
            GlobalPos target = plan.stops().get(1);
            // The distance is rounded down to whole blocks from the ghast to the destination.
            player.sendSystemMessage(text("bearing", target.pos().getX(), target.pos().getY(), target.pos().getZ(),
                (int) Math.sqrt(target.pos().distSqr(ghast.blockPosition())), aboard, plan.crew().size()), true);
        }
    }
    private AerialService() {}
}
