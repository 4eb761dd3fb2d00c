/*
 * Decides what a player, or an action with no actor, may do with a block: pick it up, build, open
 * it or cross between plots. In the city dimension the answer comes from plot ownership in
 * CityLedger; elsewhere it comes from fortification, territory or sky-island rules. owns is the
 * base check: the actor must own the plot at the block's x and z, and CityWorld.ready must hold
 * for them. collaborator grants a narrower set of rights to builders the owner has listed in the
 * ledger. hasClaim is shared static state that answers true until claims replaces it.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CityProtection {

    /**
     * Until claims installs a query, hasClaim reports a claim for every player.
     */
    private static BiPredicate<MinecraftServer, UUID> hasClaim = (s, id) -> true;

    public static void claims(BiPredicate<MinecraftServer, UUID> query) { hasClaim = query; }

    public static boolean hasClaim(MinecraftServer s, UUID id) { return hasClaim.test(s, id); }

    /**
     * The city is recognised only by an exact match on the dimension id string.
     */
    public static boolean city(Level l) { return l.dimension().identifier().toString().equals("braritec_rpg:official_lobby"); }

    public static boolean resident(MinecraftServer s, UUID id) { return CityLedger.get(s).resident(id); }

    /**
     * Outside the city this returns null, so any equality check against it fails there. Only x and
     * z are looked up, so one owner holds the whole column.
     */
    public static UUID owner(ServerLevel l, BlockPos p) { return city(l) ? CityLedger.get(l.getServer()).plotOwner(p.getX(), p.getZ()) : null; }

    public static boolean owns(ServerPlayer p, BlockPos pos) {
        return owns(p.level(), pos, p.getUUID());
    }

    public static boolean owns(ServerLevel l, BlockPos pos, UUID actor) {
        return actor != null && city(l) && actor.equals(owner(l, pos)) && CityWorld.ready(l.getServer(), actor);
    }

    /**
     * Collaborators may pick up only block items whose default state is structural and that carry
     * no container or bundle contents.
     */
    public static boolean pickup(ServerPlayer p, BlockPos pos, ItemStack stack) {
        if (!city(p.level())) return true;
        if (owns(p, pos)) return true;
        return collaborator(p.level(), pos, p.getUUID())
                && stack.getItem() instanceof BlockItem b
                && PlotBuilding.structural(b.getBlock().defaultBlockState())
                && !stack.has(DataComponents.CONTAINER)
                && !stack.has(DataComponents.BUNDLE_CONTENTS);
    }

    public static boolean collaborator(ServerLevel l, BlockPos pos, UUID actor) {
        UUID owner = owner(l, pos);
        // Readiness is checked for the plot owner, not for the collaborator.
        return actor != null && owner != null && CityWorld.ready(l.getServer(), owner)
                && CityLedger.get(l.getServer()).builder(owner, actor);
    }

    public static boolean builderArea(ServerPlayer p, BlockPos pos) {
        // && binds tighter than ||, so this reads owns or (city and collaborator).
        return owns(p, pos) || city(p.level()) && collaborator(p.level(), pos, p.getUUID());
    }

    public static boolean build(ServerPlayer p, BlockPos pos) {
        if (!city(p.level())) return true;
        // Edge layers are refused even to owners: with getMaxY of 320, y 319 and above fails and
        // only y 1 to 318 passes.
        if (pos.getY() <= 0 || pos.getY() >= p.level().getMaxY() - 1) return false;
        // Owners may build anywhere on their plot; collaborators only where
        // PlotBuilding.replaceable allows.
        return owns(p, pos) || collaborator(p.level(), pos, p.getUUID())
                && PlotBuilding.replaceable(p.level(), pos);
    }

    public static boolean access(ServerPlayer p, BlockPos pos) {
        if (city(p.level())) return owns(p, pos) || CityWorld.publicEnder(pos);
        // Outside the city both hooks must agree, and access is denied while FortificationHooks is
        // not ready.
        return FortificationHooks.ready() && FortificationHooks.get().use(p, pos)
                && TerritoryCompatibility.allows(p.level(), pos, p.getUUID(), TerritoryCompatibility.Action.ACCESS);
    }

    public static boolean crossing(ServerLevel l, BlockPos from, BlockPos to) {
        // Sky-island rules win over the city check for managed levels.
        if (SkyIslands.managed(l)) return SkyIslands.sameIsland(l, from, to);
        if (!city(l)) return true;
        // Two unowned positions never count as the same plot, so crossing between them is refused.
        UUID a = owner(l, from), b = owner(l, to); return a != null && a.equals(b);
    }

    public static boolean action(ServerLevel level, BlockPos pos, UUID actor, TerritoryCompatibility.Action action) {
        // The raid rule runs before any dimension check, so it can deny in any level.
        if (CityRaidRules.denied(level, pos, actor)) return false;
        if (!city(level) && !SkyIslands.managed(level)) return true;
        // Explosions are always refused in the city and on managed sky islands.
        if (action == TerritoryCompatibility.Action.EXPLOSION) return false;
        UUID owner = city(level) ? owner(level, pos) : SkyIslands.owner(level, pos);
        // With no actor, only automation and fluid actions pass, and only on owned land.
        if (actor == null) return owner != null && (action == TerritoryCompatibility.Action.AUTOMATION || action == TerritoryCompatibility.Action.FLUID);
        if (city(level) && CityWorld.publicEnder(pos) && action == TerritoryCompatibility.Action.ACCESS) return true;
        // Sky-island owners pass directly; city owners also need their world ready.
        if (actor.equals(owner)) return !city(level) || CityWorld.ready(level.getServer(), owner);
        // Anyone other than the owner may only build, and only in the city, within the same height
        // band as build, as a collaborator on a replaceable block.
        return city(level) && action == TerritoryCompatibility.Action.BUILD
                && pos.getY() > 0 && pos.getY() < level.getMaxY() - 1
                && collaborator(level, pos, actor) && PlotBuilding.replaceable(level, pos);
    }

    private CityProtection() {}
}
