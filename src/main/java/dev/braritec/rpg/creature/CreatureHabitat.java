/*
 * Decides where forest creatures live and work, and lets their caretaker set this up through a
 * menu. Terrain tests decide whether a spot is a sheltered home, a watery beaver site or a dam
 * gap, and the menu sets a home, a barrel depot or a dam spot, or inspects a weaver. Each menu
 * action repeats the same ownership check as the menu, because it runs later, when the player or
 * creature may have moved. status reduces the stored home, work site, cargo and last route to one
 * code, which document expands into text. deliver places finished products at the work site, and
 * navigate records each path attempt so status can report a refused route.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.industry.living.ContextActionMenu;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class CreatureHabitat {
    /**
     * Holds the target, the game tick and whether moveTo accepted the path; status treats it as
     * current only for 100 ticks and only while the target still equals the work site.
     */
    private record Route(BlockPos target, long tick, boolean accepted) {}
    // Last navigation attempt per creature, used to report routes that could not be taken.
    private static final Map<ForestCreature, Route> ROUTES = new WeakHashMap<>();
    /**
     * Samples eight spots, two blocks out in each horizontal direction at the same height and one
     * below, and returns true at the first loaded one holding water; unloaded spots count as dry.
     * For pos (0,64,0) it checks (2,64,0), (2,63,0), (-2,64,0) and so on.
     */
    public static boolean nearWater(ServerLevel level, BlockPos pos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) for (int y = -1; y <= 0; y++) if (level.hasChunkAt(pos.relative(dir,2).offset(0,y,0)) && level.getFluidState(pos.relative(dir,2).offset(0,y,0)).is(FluidTags.WATER)) return true;
        return false;
    }
    /**
     * Needs the column loaded three above and a full solid render block underfoot, plus either no
     * sky view from pos or a full solid render block two above it.
     */
    public static boolean sheltered(ServerLevel level, BlockPos pos) {
        return level.hasChunkAt(pos.above(3)) && (!level.canSeeSky(pos) || level.getBlockState(pos.above(2)).isSolidRender()) && level.getBlockState(pos.below()).isSolidRender();
    }
    /**
     * A web needs the creature within four blocks of its home (squared distance 16), a sheltered
     * home, and on one horizontal axis a sturdy facing block on both sides within three blocks.
     * For EAST, a is set when any of the three blocks east has a sturdy west face, and b when any
     * of the three blocks west has a sturdy east face. Any unloaded block in the scan makes the
     * whole check false, not just that axis.
     */
    public static boolean webSupports(ForestCreature mob) {
        if (!(mob.level() instanceof ServerLevel level) || mob.home == null || mob.blockPosition().distSqr(mob.home) > 16 || !sheltered(level, mob.home)) return false;
        for (Direction axis : java.util.List.of(Direction.EAST, Direction.SOUTH)) {
            boolean a = false, b = false;
            for (int i = 1; i <= 3; i++) {
                BlockPos left = mob.home.relative(axis, i), right = mob.home.relative(axis.getOpposite(), i);
                if (!level.hasChunkAt(left) || !level.hasChunkAt(right)) return false;
                a |= level.getBlockState(left).isFaceSturdy(level, left, axis.getOpposite());
                b |= level.getBlockState(right).isFaceSturdy(level, right, axis);
            }
            if (a && b) return true;
        }
        return false;
    }
    /**
     * Every menu, action and status call goes through this check. The creature must be alive,
     * within six blocks (squared 36) and in sight, and CreatureAccess must allow the player at its
     * position. No other player may be the feeder, and weavers also need WeaverSensors.permission.
     * A creature with no feeder yet is open to any player who passes the rest.
     */
    private static boolean owner(ServerPlayer player, ForestCreature mob) {
        return mob.isAlive() && mob.distanceToSqr(player) < 36 && player.hasLineOfSight(mob)
            && CreatureAccess.allows(player.level(), mob.blockPosition(), player.getUUID())
            && (mob.feeder == null || mob.feeder.equals(player.getUUID()))
            && (mob.kind != CreatureKind.WEAVER || WeaverSensors.permission(player, mob));
    }
    /**
     * Beavers get depot, dam and release options, and every other kind gets the weaver inspect and
     * sensor options. owner is handed to ContextActionMenu.open as a supplier along with the
     * choices.
     */
    public static void configure(ServerPlayer player, ForestCreature mob) {
        if (!owner(player, mob)) { ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").notice(player, "animal"); return; }
        ArrayList<ContextActionMenu.Action> choices = new ArrayList<>();
        // The tooltip document is built once here, while a click re-checks owner and builds a
        // fresh document.
        choices.add(new ContextActionMenu.Action(Items.PAPER, ActionStatus.text("inspect"), document(player, mob), () -> {
            if (owner(player, mob)) player.sendSystemMessage(document(player, mob));
        }));
        choices.add(new ContextActionMenu.Action(Items.OAK_LOG, LivingTools.text("habitat_home"), LivingTools.text("habitat_home_help"), () -> {
            BlockPos point = mob.blockPosition();
            // The home is the creature's current block, not the player's. Because && binds tighter
            // than ||, the water test applies only to beavers.
            if (!owner(player, mob) || !sheltered(player.level(), point) || mob.kind == CreatureKind.BEAVER && !nearWater(player.level(), point)) {
                player.sendSystemMessage(LivingTools.text("habitat_needed"));
                return;
            }
            // Setting a home also claims the creature: feeder becomes this player, so owner
            // rejects others afterwards, and persistence keeps it from despawning.
            mob.home = point.immutable();
            mob.feeder = player.getUUID();
            mob.setPersistenceRequired();
            player.sendSystemMessage(LivingTools.text("habitat_set"));
        }));
        if (mob.kind == CreatureKind.BEAVER) {
            choices.add(new ContextActionMenu.Action(Items.BARREL, LivingTools.text("beaver_depot"), LivingTools.text("beaver_depot_help"), () -> {
                if (!owner(player, mob)) return;
                BlockPos best = null;
                // Scans a 9x4x9 box (y from -1 to +2) and keeps the nearest barrel that the player
                // may open, that territory allows and whose top centre the player can see; on a
                // tie the first one found stays. immutable() is needed because betweenClosed
                // reuses one mutable position.
                for (BlockPos p : BlockPos.betweenClosed(mob.blockPosition().offset(-4,-1,-4), mob.blockPosition().offset(4,2,4)))
                    if (player.level().hasChunkAt(p) && player.level().getBlockState(p).is(Blocks.BARREL) && LivingTools.access(player,p,true)
                        && dev.braritec.rpg.territory.TerritoryCompatibility.allows(player.level(),p,player.getUUID(),dev.braritec.rpg.territory.TerritoryCompatibility.Action.ACCESS)
                        && LivingTools.visible(player,Vec3.atCenterOf(p).add(0,.51,0))
                        && (best == null || p.distSqr(mob.blockPosition()) < best.distSqr(mob.blockPosition()))) best = p.immutable();
                if (best == null) { player.sendSystemMessage(LivingTools.text("beaver_no_depot")); return; }
                // workMode 1 means barrel delivery; status and deliver read it together with
                // workSite.
                mob.workSite = best; mob.workMode = 1; mob.feeder = player.getUUID(); mob.setPersistenceRequired();
                player.sendSystemMessage(LivingTools.text("beaver_depot_set"));
            }));
            choices.add(new ContextActionMenu.Action(Items.OAK_FENCE, LivingTools.text("beaver_dam"), LivingTools.text("beaver_dam_help"), () -> {
                if (!owner(player, mob)) return;
                BlockPos best=null;
                // Unlike the depot search, this takes the first gap in iteration order over a
                // 9x3x9 box, not the nearest.
                for (BlockPos p:BlockPos.betweenClosed(mob.blockPosition().offset(-4,-1,-4), mob.blockPosition().offset(4,1,4))) if (damGap(player.level(),p) && LivingTools.access(player,p,true)) { best=p.immutable(); break; }
                if (best==null) { player.sendSystemMessage(LivingTools.text("beaver_dam_help")); return; }
                // workMode 2 makes deliver place the product as a block in the gap.
                mob.workSite=best; mob.workMode=2; mob.feeder=player.getUUID(); mob.setPersistenceRequired(); player.sendSystemMessage(LivingTools.text("beaver_dam_set"));
            }));
            // Clearing both fields sends later products back through CreatureProduction.emit;
            // feeder and persistence are left as they are.
            choices.add(new ContextActionMenu.Action(Items.STICK, LivingTools.text("beaver_free"), LivingTools.text("beaver_free_help"), () -> { if (owner(player, mob)) { mob.workMode=0; mob.workSite=null; } }));
        } else {
            choices.add(new ContextActionMenu.Action(Items.STRING, LivingTools.text("weaver_inspect"), LivingTools.text("weaver_help"), () -> player.sendSystemMessage(LivingTools.text(webSupports(mob) ? "weaver_ready" : "weaver_help"))));
            choices.add(new ContextActionMenu.Action(Items.TRIPWIRE_HOOK, Component.translatable("weaver_sensor.braritec_rpg.title"), Component.translatable("weaver_sensor.braritec_rpg.hooks_needed"), () -> WeaverSensors.configure(player, mob)));
        }
        ContextActionMenu.open(player, mob.getDisplayName(), document(player,mob), choices, () -> owner(player,mob));
    }
    /**
     * Starts from the status document, then appends the cargo count and the first cargo item's
     * name or a none label. Next comes the remaining process time in whole seconds, floored at
     * zero, so 45 ticks shows 2, then the work site or a local-work label. The refuge line appears
     * only while the home chunk is loaded.
     */
    public static Component document(ServerPlayer player, ForestCreature mob) {
        if (!owner(player,mob)) return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission").document();
        MutableComponent out = status(player,mob).document().copy().append("\n").append(ActionStatus.text("animal_cargo", mob.cargoCount(),
            mob.cargo.isEmpty()?Component.translatable("profession.braritec_rpg.none"):mob.cargo.getFirst().getHoverName(), Math.max(0,mob.processTicks)/20,
            mob.workSite==null?ActionStatus.text("local_work"):Component.literal(mob.workSite.toShortString())));
        if (mob.home != null && player.level().hasChunkAt(mob.home)) out.append("\n").append(Component.translatable("identity.braritec_rpg.animal.refuge",mob.home.toShortString(), LivingTools.text(sheltered(player.level(),mob.home)?"on":"off")));
        return out.append("\n").append(Component.translatable("identity.braritec_rpg.animal.finite_work"));
    }
    /**
     * Checks run in a fixed priority and the first hit wins: permission, home or site not loaded,
     * weaver anchors, site permissions, web ready, empty cargo, depot missing or full, dam gap
     * gone, travelling, otherwise working. Moving a check changes which problem the player sees
     * when several apply.
     */
    public static ActionStatus status(ServerPlayer player, ForestCreature mob) {
        if (!owner(player,mob)) return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission");
        // A missing home is reported the same way as an unloaded one.
        if (mob.home == null || !player.level().hasChunkAt(mob.home) || mob.workSite != null && !player.level().hasChunkAt(mob.workSite)) return ActionStatus.of(ActionStatus.Category.UNKNOWN, "unobserved");
        if (mob.kind == CreatureKind.WEAVER && !webSupports(mob)) return ActionStatus.of(ActionStatus.Category.INTERVENTION, "shelter");
        if (mob.workSite != null && (!CreatureAccess.allows(player.level(),mob.workSite,player.getUUID()) || !dev.braritec.rpg.territory.TerritoryCompatibility.allows(player.level(),mob.workSite,player.getUUID(),dev.braritec.rpg.territory.TerritoryCompatibility.Action.ACCESS))) return ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "permission");
        if (mob.webReady) return ActionStatus.of(ActionStatus.Category.WORKING, "sensor_ready");
        if (mob.cargo.isEmpty()) return ActionStatus.of(ActionStatus.Category.WAITING, "materials");
        if (mob.workMode == 1 && mob.workSite != null) {
            if (!(player.level().getBlockEntity(mob.workSite) instanceof Container c)) return ActionStatus.of(ActionStatus.Category.INTERVENTION, "destination");
            // Room is tested for the stripped form when CreatureProduction.stripped returns one,
            // otherwise for the raw first cargo item.
            ItemStack product = CreatureProduction.stripped(mob.cargo.getFirst()); if (product.isEmpty()) product=mob.cargo.getFirst();
            // A slot counts if the container accepts the product there and it is empty, or holds
            // the same item and components under the lower of the container and stack limits. With
            // a limit of 64, 60 plus 4 fits and 60 plus 5 does not.
            boolean room=false; for(int i=0;i<c.getContainerSize();i++){ ItemStack s=c.getItem(i); if(c.canPlaceItem(i,product)&&(s.isEmpty()||ItemStack.isSameItemSameComponents(s,product)&&s.getCount()+product.getCount()<=Math.min(c.getMaxStackSize(),s.getMaxStackSize()))){room=true;break;} }
            if(!room) return ActionStatus.of(ActionStatus.Category.INTERVENTION, "output");
        }
        if (mob.workMode == 2 && mob.workSite != null && !damGap(player.level(), mob.workSite)) return ActionStatus.of(ActionStatus.Category.INTERVENTION, "destination");
        // Squared distance 5 is just over two blocks from the site centre, the same reach deliver
        // requires.
        if (mob.workSite != null && mob.distanceToSqr(Vec3.atCenterOf(mob.workSite)) > 5) {
            Route route = ROUTES.get(mob);
            // -1 marks no record; a negative age from a record with a later tick also skips the
            // route check.
            long age = route == null ? -1 : player.level().getGameTime() - route.tick();
            // Only a refused attempt for this exact site within the last 100 ticks counts as a
            // blocked route; older or accepted attempts read as travelling.
            if (route != null && route.target().equals(mob.workSite) && age >= 0 && age <= 100 && !route.accepted()) return ActionStatus.of(ActionStatus.Category.INTERVENTION, "route");
            return ActionStatus.of(ActionStatus.Category.WAITING, "travel"); }
        return ActionStatus.of(ActionStatus.Category.WORKING, "working");
    }

    /**
     * A gap is a loaded water block on a full solid render floor, with fences on both opposite
     * sides along east-west or north-south. The same test picks the site, gates status and is
     * checked again before placing.
     */
    private static boolean damGap(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos) || !level.getFluidState(pos).is(FluidTags.WATER) || !level.getBlockState(pos.below()).isSolidRender()) return false;
        for (Direction axis : List.of(Direction.EAST, Direction.SOUTH)) {
            BlockPos a = pos.relative(axis), b = pos.relative(axis.getOpposite());
            if (level.hasChunkAt(a) && level.hasChunkAt(b) && level.getBlockState(a).is(BlockTags.FENCES) && level.getBlockState(b).is(BlockTags.FENCES)) return true;
        }
        return false;
    }
    /**
     * Beavers, compost beetles and goblins get a one-item copy of their first cargo stack through
     * carried, or an empty stack when they have no cargo. Every 20 ticks, weavers draw a particle
     * arc at their home when the anchors hold and they have a web or cargo.
     */
    public static void ambient(ForestCreature mob, ServerLevel level) {
        if (mob.kind == CreatureKind.BEAVER || mob.kind == CreatureKind.COMPOST_BEETLE || mob.kind == CreatureKind.GOBLIN) mob.carried(mob.cargo.isEmpty()?ItemStack.EMPTY:mob.cargo.getFirst().copyWithCount(1));
        if (mob.kind == CreatureKind.WEAVER && mob.tickCount % 20 == 0 && webSupports(mob) && (mob.hasWeb() || !mob.cargo.isEmpty())) {
            double span = mob.hasWeb() ? 1.4 : .65;
            // Nine points at t = 0, 0.125 … 1 run along x from the home centre minus span to plus
            // span, lifted by up to 0.3 in a sine arc; having a web widens span from 0.65 to 1.4.
            for (int i=0;i<9;i++) { double t=i/8.0; level.sendParticles(ParticleTypes.WHITE_ASH,mob.home.getX()+.5+(t-.5)*span*2,mob.home.getY()+.5+Math.sin(t*Math.PI)*.3,mob.home.getZ()+.5,1,0,0,0,0); }
        }
    }
    /**
     * Returns whether the result was placed. With no work mode or site, CreatureProduction.emit
     * decides. Otherwise the feeder needs CreatureAccess and AUTOMATION rights at the site, the
     * site must be within 16 blocks (squared 256) and the creature within reach. Any failed check
     * returns false without touching the level.
     */
    public static boolean deliver(ForestCreature mob, ServerLevel level, ItemStack result) {
        if (mob.workMode == 0 || mob.workSite == null) return CreatureProduction.emit(mob, level, result);
        BlockPos pos = mob.workSite;
        if (mob.feeder == null || !level.hasChunkAt(pos) || !CreatureAccess.allows(level,pos,mob.feeder)
            || !dev.braritec.rpg.territory.TerritoryCompatibility.allows(level,pos,mob.feeder,dev.braritec.rpg.territory.TerritoryCompatibility.Action.AUTOMATION)
            || mob.blockPosition().distSqr(pos) > 256) return false;
        if (mob.distanceToSqr(Vec3.atCenterOf(pos)) > 5) return false;
        // Dam mode places the result only if it is a block item, the gap still holds and nothing
        // collides with the block space; the block's default state replaces the water.
        if (mob.workMode == 2) return damGap(level,pos) && result.getItem() instanceof BlockItem block && level.noCollision(new net.minecraft.world.phys.AABB(pos)) && level.setBlockAndUpdate(pos, block.getBlock().defaultBlockState());
        // Depot mode needs the site to still be a barrel, with ACCESS allowed for the feeder as
        // well as AUTOMATION.
        if (!level.getBlockState(pos).is(Blocks.BARREL) || !(level.getBlockEntity(pos) instanceof Container container) || !dev.braritec.rpg.territory.TerritoryCompatibility.allows(level,pos,mob.feeder,dev.braritec.rpg.territory.TerritoryCompatibility.Action.ACCESS)) return false;
        for (int i=0; i<container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            if (!container.canPlaceItem(i,result)) continue;
            // The first usable slot wins, and an empty slot gets a copy so the caller's stack is
            // not shared. A result is never split across slots, so one that fits nowhere whole is
            // refused.
            if (s.isEmpty()) { container.setItem(i, result.copy()); container.setChanged(); return true; }
            if (ItemStack.isSameItemSameComponents(s,result) && s.getCount()+result.getCount() <= Math.min(container.getMaxStackSize(),s.getMaxStackSize())) { s.grow(result.getCount()); container.setChanged(); return true; }
        }
        return false;
    }
    /**
     * Every attempt, accepted or not, overwrites the creature's Route with the target and the
     * current game tick for status to read. The creature must be on a server level, or the cast
     * fails.
     */
    static boolean navigate(ForestCreature mob, BlockPos target) {
        ServerLevel level = (ServerLevel) mob.level();
        boolean accepted = navigateObserved(mob, level, target);
        ROUTES.put(mob, new Route(target.immutable(), level.getGameTime(), accepted));
        return accepted;
    }

    /**
     * Builds a path that may end within one block of the target and rejects it if it cannot reach.
     * Each node must pass CreatureAccess for the caretaker and stand above a loaded, non-air
     * block. Only then is that same path handed to moveTo at speed 0.8.
     */
    private static boolean navigateObserved(ForestCreature mob, ServerLevel level, BlockPos target) {
        if (!LoadedMobNavigation.loaded(mob, target)) return false;
        Path path = mob.getNavigation().createPath(target, 1);
        if (path == null || !path.canReach()) return false;
        java.util.UUID actor = mob.caretaker();
        for (int i = 0; i < path.getNodeCount(); i++) {
            BlockPos pos = path.getNodePos(i);
            if (!CreatureAccess.allows(level, pos, actor) || !level.hasChunkAt(pos.below()) || level.getBlockState(pos.below()).isAir()) return false;
        }
        return mob.getNavigation().moveTo(path, .8);
    }
    private CreatureHabitat() {}
}
