/*
 * Decides which villagers of a colony town may hold a civic role, and lets a town manager reserve
 * roles for chosen villagers. eligible is the one test used throughout, and requirement explains
 * the first condition that fails. reserve writes the villager's UUID string into the charter's
 * reservedRoles map under the role name. prioritize and resolve read that map back to reorder job
 * candidates and to override a villager's automatic role.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.settlement.CivicBuildings;
import dev.braritec.rpg.settlement.CivicIdentity;
import dev.braritec.rpg.settlement.CivicResident;
import dev.braritec.rpg.settlement.CivicRole;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;

public final class ColonyGovernment {
    private ColonyGovernment() {}

    /**
     * Babies, dead villagers and non-residents fail at once. A villager counts as housed only when
     * its HOME memory is in this level's dimension and the bed head there is in the town's
     * housing. Talent must reach 7 for GUARD and 10 for LEADER and ADVENTURER. Staffed and armed
     * roles also need an intact site of the matching kind.
     */
    public static boolean eligible(ServerLevel l, ColonyTown t, Villager v, CivicRole role) {
        if (v.isBaby() || !v.isAlive() || !ColonyRuntime.residents(l, t).contains(v)) return false;
        CivicIdentity id = CivicRuntime.identity(v);
        boolean housed = v.getBrain().getMemory(MemoryModuleType.HOME)
                .filter(h -> h.dimension().equals(l.dimension()) && CivicRuntime.housing(l, t.charter.town()).contains(CivicBuildings.bedHead(l, h.pos()))).isPresent();
        if (!housed) return false;
        List<CivicSite> sites = CivicState.get(l.getServer()).sites(t.charter.town());
        return switch (role) {
            case CITIZEN -> true;
            case LEADER -> id.talent() >= 10;
            case GUARD -> id.talent() >= 7 && sites.stream().anyMatch(s -> s.kind() == CivicSite.Kind.WATCH && CivicBuildings.intact(l, s));
            // 24000 ticks is one in-game day, so a villager with 20000 service ticks, talent 10
            // and 3 victories still fails.
            case ADVENTURER -> id.talent() >= 10 && id.serviceTicks() >= 24000L && id.victories() >= 3
                    && CivicRuntime.tier(l, t.charter.town()) >= 2
                    && sites.stream().anyMatch(s -> s.kind() == CivicSite.Kind.WATCH && CivicBuildings.intact(l, s));
            case INNKEEPER, BANKER, AUCTIONEER -> sites.stream().anyMatch(s -> CivicRuntime.staffRole(s.kind()) == role && CivicBuildings.intact(l, s));
        };
    }

    public static Component requirement(ServerLevel l, ColonyTown t, Villager v, CivicRole role) {
        if (v.isBaby()) return ColonyRuntime.text("candidate_adult");
        boolean housed = v.getBrain().getMemory(MemoryModuleType.HOME)
                .filter(h -> h.dimension().equals(l.dimension()) && CivicRuntime.housing(l, t.charter.town()).contains(CivicBuildings.bedHead(l, h.pos()))).isPresent();
        if (!housed) return ColonyRuntime.text("candidate_home");
        CivicIdentity id = CivicRuntime.identity(v);
        int talent = role == CivicRole.GUARD ? 7 : role == CivicRole.LEADER || role == CivicRole.ADVENTURER ? 10 : 0;
        if (id.talent() < talent) return ColonyRuntime.text("candidate_talent", id.talent(), talent);
        if (role == CivicRole.ADVENTURER) {
            // Service is shown in seconds at 20 ticks each, so 12000 ticks reads as 600 of the
            // needed 1200.
            if (id.serviceTicks() < 24000L) return ColonyRuntime.text("candidate_service", id.serviceTicks() / 20L, 1200);
            if (id.victories() < 3) return ColonyRuntime.text("candidate_victories", id.victories(), 3);
            if (CivicRuntime.tier(l, t.charter.town()) < 2) return ColonyRuntime.text("candidate_tier", CivicRuntime.tier(l, t.charter.town()), 2);
        }
        // Any failure left comes from eligible itself, such as no intact site of the needed kind.
        // The message names that site kind, with HOUSE for roles that use no site.
        if (!eligible(l, t, v, role)) {
            CivicSite.Kind kind = switch (role) {
                case GUARD, ADVENTURER -> CivicSite.Kind.WATCH;
                case INNKEEPER -> CivicSite.Kind.TAVERN;
                case BANKER -> CivicSite.Kind.BANK;
                case AUCTIONEER -> CivicSite.Kind.AUCTION;
                default -> CivicSite.Kind.HOUSE;
            };
            return ColonyRuntime.text("candidate_station", Component.translatable("civic.braritec_rpg.site." + kind.key()));
        }
        return ColonyRuntime.text("candidate_ready");
    }

    /**
     * A player who may not manage the town, or a key that is not a CivicRole name, gets false with
     * no message. An ineligible villager gets the requirement text as an overlay message, unless
     * the call toggles off a role it already holds.
     */
    public static boolean reserve(ServerPlayer p, String town, Villager v, String key) {
        if (!ColonyRuntime.mayManage(p, town)) return false;
        ColonyTown t = ColonyState.get(p.level().getServer()).town(town);
        CivicRole role;
        try { role = CivicRole.valueOf(key); } catch (IllegalArgumentException ex) { return false; }
        if (!t.charter.reservedRoles().getOrDefault(key, "").equals(v.getUUID().toString()) && !eligible(p.level(), t, v, role)) {
            p.sendOverlayMessage(requirement(p.level(), t, v, role));
            return false;
        }
        // Reserving the role this villager already holds toggles it off by writing an empty value.
        if (t.charter.reservedRoles().getOrDefault(key, "").equals(v.getUUID().toString())) t.charter = t.charter.reserve(key, "");
        else {
            // The villager is first cleared from every other role, so this path leaves it in at
            // most one reservation. The keys are copied because the charter is replaced inside the
            // loop.
            for (String r : List.copyOf(t.charter.reservedRoles().keySet())) if (t.charter.reservedRoles().get(r).equals(v.getUUID().toString())) t.charter = t.charter.reserve(r, "");
            t.charter = t.charter.reserve(key, v.getUUID().toString());
        }
        ColonyState.get(p.level().getServer()).setDirty();
        CivicRuntime.invalidate(p.level());
        return true;
    }

    /**
     * The catch skips entries whose role name or UUID does not parse. A reserved villager that is
     * unloaded or no longer eligible counts as unreserved. Holders of a wanted role go to
     * preferred, and holders of other roles go to elsewhere.
     */
    public static List<CivicResident> prioritize(Villager context, List<CivicResident> candidates, CivicRole... roles) {
        ServerLevel l = (ServerLevel) context.level();
        ColonyTown t = ColonyRuntime.town(context);
        if (t == null || !t.charter.enabled()) return candidates;
        Set<CivicRole> wanted = Set.of(roles);
        HashSet<String> preferred = new HashSet<>();
        HashSet<String> elsewhere = new HashSet<>();
        for (var entry : t.charter.reservedRoles().entrySet()) try {
            CivicRole role = CivicRole.valueOf(entry.getKey());
            Entity entity = l.getEntity(UUID.fromString(entry.getValue()));
            if (entity instanceof Villager selected && eligible(l, t, selected, role)) (wanted.contains(role) ? preferred : elsewhere).add(entry.getValue());
        } catch (IllegalArgumentException ignored) {}
        return order(candidates, preferred, elsewhere);
    }

    /**
     * Candidate order is kept within each group: preferred ids come first, then ids in neither
     * set, and ids only in elsewhere are dropped. Candidates A, B, C with preferred {B} and
     * elsewhere {C} give B, A.
     */
    static List<CivicResident> order(List<CivicResident> candidates, Set<String> preferred, Set<String> elsewhere) {
        ArrayList<CivicResident> result = new ArrayList<>();
        candidates.stream().filter(r -> preferred.contains(r.id())).forEach(result::add);
        candidates.stream().filter(r -> !preferred.contains(r.id()) && !elsewhere.contains(r.id())).forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * A CITIZEN reservation always yields CITIZEN. A GUARD reservation wins only when the
     * automatic role is a defender, and any other reservation keeps the automatic role.
     */
    static CivicRole reservedResult(CivicRole reserved, CivicRole automatic) {
        return reserved == CivicRole.CITIZEN ? CivicRole.CITIZEN
                : reserved == CivicRole.GUARD && automatic.defender() ? CivicRole.GUARD
                : automatic;
    }

    public static CivicRole resolve(Villager v, CivicRole automatic) {
        ServerLevel l = (ServerLevel) v.level();
        ColonyTown t = ColonyRuntime.town(v);
        if (t == null || !t.charter.enabled()) return automatic;
        for (var entry : t.charter.reservedRoles().entrySet()) {
            CivicRole role;
            UUID who;
            try { role = CivicRole.valueOf(entry.getKey()); who = UUID.fromString(entry.getValue()); }
            catch (IllegalArgumentException ex) { continue; }
            Entity candidate = l.getEntity(who);
            // The check compares references, so only an entry whose loaded entity is this very
            // villager applies, and only while it passes eligible. The first such entry decides.
            if (!(candidate instanceof Villager selected) || !eligible(l, t, selected, role) || selected != v) continue;
            return reservedResult(role, automatic);
        }
        return automatic;
    }

}
