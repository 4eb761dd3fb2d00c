/*
 * Server-side civic layer for villages: it maps positions to town keys, gives every villager a
 * persistent civic identity, registers town sites from paper deeds, and derives a cached census
 * (beds, adult residents, staffed functions, tier) per town. Villager ticks feed the shared
 * CivicState every 200 ticks and then rerun role assignment, which reads the census and the
 * resident list that other villagers of the same town wrote. Defender and duty behaviour act on
 * the role that assignment leaves behind. Most player checks return a denial or null until
 * configure has installed a Platform. Registering a site or changing a role invalidates the
 * level's census cache.
 */
package dev.braritec.rpg.settlement;

import dev.braritec.rpg.economy.VillageCommissionRuntime;
import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.mobai.life.AdventureFields;
import dev.braritec.rpg.settlement.colony.ColonyConfig;
import dev.braritec.rpg.settlement.colony.ColonyFoundations;
import dev.braritec.rpg.settlement.colony.ColonyGovernment;
import dev.braritec.rpg.settlement.colony.ColonyKinship;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.colony.MasterVocations;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.AABB;

public final class CivicRuntime {
    /**
     * Host-supplied hooks. authorized gates every player service, access is a per-position
     * permission with a write flag, unlocked is checked against the selected hotbar slot before a
     * deed is used, and talent seeds the identity of a newly seen villager.
     */
    public interface Platform {
        boolean authorized(ServerPlayer player);
        boolean access(ServerPlayer player, BlockPos pos, boolean write);
        boolean unlocked(ServerPlayer player, int slot);
        int talent(Villager villager);
    }

    /**
     * A census is reused while game time is below until. residents counts adults holding distinct
     * current beds, beds are the bed positions of intact house rooms, and functions holds each
     * staffed, intact non-house kind once.
     */
    private record Census(long until, int residents, Set<BlockPos> beds, Set<CivicSite.Kind> functions, int tier) {}
    /**
     * Null until configure runs, and allowed, near and tick treat null as "do nothing or deny".
     */
    private static Platform platform;
    /**
     * Weak keys let an unloaded level be collected; the inner map is keyed by town key and is
     * emptied by clear for a whole server or by invalidate for one level.
     */
    private static final Map<ServerLevel, Map<String, Census>> CACHE = new WeakHashMap<>();
    private CivicRuntime() {}

    /**
     * requireNonNull means that once a platform is set it can only be replaced, never unset.
     */
    public static void configure(Platform instance) {
        platform = Objects.requireNonNull(instance);
    }

    public static Platform platform() {
        return platform;
    }

    /**
     * Every dimension reads the overworld clock, so cache expiry and resident timestamps share one
     * time base.
     */
    public static long now(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    public static String townKey(ServerLevel level, BlockPos pos) {
        return VillageCommissionRuntime.villageKey(level, pos);
    }

    /**
     * Identities are created lazily and stored back on the mob, so later calls return the stored
     * one. Villagers take their talent from the platform, while other mobs, and villagers while no
     * platform is set, get 3.
     */
    public static CivicIdentity identity(Mob mob) {
        CivicIdentity id = ((CivicIdentity.Holder) mob).forest$civic();
        if (id == null) {
            id = CivicIdentity.create(mob.getUUID(), mob instanceof Villager v && platform != null ? platform.talent(v) : 3);
            ((CivicIdentity.Holder) mob).forest$civic(id);
        }
        return id;
    }

    /**
     * Only a villager or zombie villager on both sides qualifies, as in a conversion. Identity,
     * lineage and catalog move to the new mob, and the old UUID leaves the resident list, so the
     * new mob is listed again only on its next 200-tick pass.
     */
    public static void transfer(Mob from, Mob to) {
        if (!(from instanceof Villager) && !((Object) from instanceof ZombieVillager)
                || !(to instanceof Villager) && !((Object) to instanceof ZombieVillager)) return;
        ((CivicIdentity.Holder) to).forest$civic(identity(from));
        ((CivicIdentity.Holder) to).forest$civicLineage(((CivicIdentity.Holder) from).forest$civicLineage());
        ((CivicIdentity.Holder) to).forest$civicCatalog(((CivicIdentity.Holder) from).forest$civicCatalog());
        if (!from.level().isClientSide()) CivicState.get(from.level().getServer()).removeResident(from.getUUID().toString());
    }

    /**
     * UUID.fromString throws IllegalArgumentException if the stored lineage string is not in UUID
     * form.
     */
    public static UUID lineage(Mob mob) {
        return UUID.fromString(((CivicIdentity.Holder) mob).forest$civicLineage());
    }

    /**
     * All three checks must pass, and they run in order with short-circuiting, so kinship and
     * colony rules are skipped once the identity check fails.
     */
    public static boolean mayBreed(Villager a, Villager b) {
        return CivicIdentity.mayBreed(lineage(a), identity(a), lineage(b), identity(b))
                && ColonyKinship.unrelated(a, b) && ColonyFoundations.mayBreed(a, b);
    }

    /**
     * A null child is ignored. The child's identity is rebuilt from its own current identity plus
     * both parents, and kinship is recorded only after that.
     */
    public static void child(Villager a, Villager b, Villager child) {
        if (child != null) {
            ((CivicIdentity.Holder) child).forest$civic(CivicIdentity.child(
                    child.getUUID(), identity(child), lineage(a), identity(a), lineage(b), identity(b)));
            ColonyKinship.record(child);
        }
    }

    /**
     * Drops cached censuses for every level of this server and resets the other civic services
     * that hold per-server state.
     */
    public static void clear(MinecraftServer server) {
        CACHE.keySet().removeIf(level -> level.getServer() == server);
        CivicCommunityService.clear(server);
        CivicTrades.clear();
        ColonyRuntime.clear(server);
    }

    /**
     * Removes all towns of the level at once, so the next census query for any of them recomputes.
     */
    public static void invalidate(ServerLevel level) {
        CACHE.remove(level);
    }

    public static Set<BlockPos> housing(ServerLevel level, String town) {
        return census(level, town).beds;
    }

    public static int tier(ServerLevel level, String town) {
        return census(level, town).tier;
    }

    public static int tier(Villager villager) {
        return tier((ServerLevel) villager.level(), townKey((ServerLevel) villager.level(), villager.blockPosition()));
    }

    /**
     * A cached census is returned while until > now, otherwise it is rebuilt. With no intact town
     * center, beds, people and functions stay empty and the tier is 0, although the commission
     * level is still read. The thresholds are tested in rising order and each later one overrides:
     * 8 people, 3 functions and development 2 give tier 2, and 16 people with only 3 functions
     * stays at tier 2.
     */
    private static Census census(ServerLevel level, String town) {
        long now = now(level.getServer());
        Map<String, Census> cache = CACHE.computeIfAbsent(level, key -> new HashMap<>());
        Census old = cache.get(town);
        if (old != null && old.until > now) return old;
        CivicState state = CivicState.get(level.getServer());
        CivicSite center = state.town(town);
        Set<BlockPos> beds = new HashSet<>();
        EnumSet<CivicSite.Kind> functions = EnumSet.noneOf(CivicSite.Kind.class);
        int people = 0;
        if (center != null && CivicBuildings.intact(level, center)) {
            for (CivicSite site : state.sites(town)) if (site.kind() == CivicSite.Kind.HOUSE) {
                CivicBuildings.Room room = CivicBuildings.room(level, site.pos());
                if (room != null) beds.addAll(room.beds());
            }
            Set<BlockPos> occupied = new HashSet<>();
            // Each bed counts once, so two adults sharing a home count as one resident, and adults
            // whose home is not a current bed are not counted.
            for (CivicResident r : state.residents(town)) if (r.adult() && beds.contains(r.home()) && occupied.add(r.home())) people++;
            // Town centers and houses are not functions, and the enum set counts two intact,
            // staffed taverns as one function.
            for (CivicSite site : state.sites(town)) if (site.kind() != CivicSite.Kind.TOWN && site.kind() != CivicSite.Kind.HOUSE
                    && CivicBuildings.intact(level, site) && staffed(level, site)) functions.add(site.kind());
        }
        int development = VillageCommissionState.get(level.getServer()).village(town).level();
        int tier = 0;
        if (people >= 4 && functions.size() >= 2 && development >= 1) tier = 1;
        if (people >= 8 && functions.size() >= 3 && development >= 2) tier = 2;
        if (people >= 16 && functions.size() >= 4 && development >= 3) tier = 3;
        // The census lives 200 ticks, and the copies are immutable, so callers cannot alter the
        // cached sets.
        Census result = new Census(now + 200L, people, Set.copyOf(beds), Set.copyOf(functions), tier);
        // Once a level holds more than 1024 towns, its whole map is dropped before the insert to
        // bound memory.
        if (cache.size() > 1024) cache.clear();
        cache.put(town, result);
        return result;
    }

    /**
     * Only tavern, bank and auction need staff. Every other kind maps to CITIZEN, which staffed
     * treats as always staffed.
     */
    public static CivicRole staffRole(CivicSite.Kind kind) {
        return switch (kind) {
            case TAVERN -> CivicRole.INNKEEPER;
            case BANK -> CivicRole.BANKER;
            case AUCTION -> CivicRole.AUCTIONEER;
            default -> CivicRole.CITIZEN;
        };
    }

    /**
     * Looks for a living adult villager within 12 blocks of the site box whose identity belongs to
     * the site's town and holds the required role. Calling identity here can create identities for
     * villagers it scans.
     */
    public static boolean staffed(ServerLevel level, CivicSite site) {
        CivicRole required = staffRole(site.kind());
        if (required == CivicRole.CITIZEN) return true;
        return !level.getEntitiesOfClass(Villager.class, new AABB(site.pos()).inflate(12.0),
                villager -> villager.isAlive() && !villager.isBaby()
                        && identity(villager).origin().equals(site.town()) && identity(villager).role() == required).isEmpty();
    }

    /**
     * Every condition must hold: a platform is set, the player is not a spectator, may build when
     * build is true, is authorized, the chunk is loaded, vanilla interaction is allowed and the
     * platform grants access.
     */
    public static boolean allowed(ServerPlayer player, BlockPos pos, boolean build) {
        return platform != null && !player.isSpectator() && (!build || player.mayBuild())
                && platform.authorized(player) && player.level().hasChunkAt(pos)
                && player.level().mayInteract(player, pos) && platform.access(player, pos, build);
    }

    /**
     * Returns the first matching site of the player's current town, in the order CivicState lists
     * them, that lies within 8 blocks (64 squared) and is accessible, intact and staffed. It
     * requires an intact town center first.
     */
    public static CivicSite near(ServerPlayer player, CivicSite.Kind kind) {
        if (platform == null || !platform.authorized(player) || player.isSpectator()) return null;
        CivicState state = CivicState.get(player.level().getServer());
        String town = townKey(player.level(), player.blockPosition());
        CivicSite center = state.town(town);
        if (center == null || !CivicBuildings.intact(player.level(), center)) return null;
        return state.sites(town).stream().filter(s -> s.kind() == kind && s.pos().distToCenterSqr(player.position()) <= 64
                && allowed(player, s.pos(), false) && CivicBuildings.intact(player.level(), s) && staffed(player.level(), s)).findFirst().orElse(null);
    }

    /**
     * Also requires the player to count as a player of EconomyRealm, not only to stand near the
     * site.
     */
    public static boolean service(ServerPlayer player, CivicSite.Kind kind) {
        return EconomyRealm.player(player) && near(player, kind) != null;
    }

    public static void result(ServerPlayer player, boolean ok) {
        player.sendSystemMessage(Component.translatable(ok ? "civic.braritec_rpg.done" : "civic.braritec_rpg.denied"));
    }

    /**
     * Main hand only, within 6 blocks (36 squared). There are three paths: a deed registers a
     * site, a shift-click with an excavation book on a town center opens the community screen, and
     * a plain click on a registered site shows its commands.
     */
    public static InteractionResult use(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        if (hand != InteractionHand.MAIN_HAND || pos.distToCenterSqr(player.position()) > 36.0) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        CustomData data = held.get(DataComponents.CUSTOM_DATA);
        // A missing custom data or tag yields an empty deed, which skips registration.
        String deed = data == null ? "" : data.copyTag().getStringOr("forest_civic", "");
        if (!deed.isEmpty()) {
            final CivicSite.Kind kind;
            try {
                // An unknown kind name fails silently, without the denial message.
                kind = CivicSite.Kind.valueOf(deed);
            } catch (IllegalArgumentException ex) {
                return InteractionResult.FAIL;
            }
            // The deed must be paper in an unlocked slot, the player needs build access, and the
            // clicked block must match the kind.
            if (!held.is(Items.PAPER) || platform == null || !platform.unlocked(player, player.getInventory().getSelectedSlot())
                    || !allowed(player, pos, true) || !kind.matches(player.level().getBlockState(pos))) {
                result(player, false);
                return InteractionResult.FAIL;
            }
            // House sites are stored at the bed head, so clicking either half of a bed registers
            // the same position.
            BlockPos site = kind == CivicSite.Kind.HOUSE ? CivicBuildings.bedHead(player.level(), pos) : pos;
            CivicState state = CivicState.get(player.level().getServer());
            String town = townKey(player.level(), site);
            CivicSite center = state.town(town);
            CivicSite registered = new CivicSite(town, kind, site, player.getUUID().toString());
            // A TOWN deed is valid only when the key has no center yet. Other kinds need a center
            // owned by this player that is intact and within 48 blocks: a site 40 blocks away on
            // one axis gives 1600, which is within 2304.
            boolean valid = kind == CivicSite.Kind.TOWN
                    ? center == null
                    : center != null && center.owner().equals(player.getUUID().toString())
                    && CivicBuildings.intact(player.level(), center) && center.pos().distSqr(site) <= 48L * 48L;
            // A house needs a room, and every bed in it must be buildable by the player and lie in
            // the same town key.
            if (kind == CivicSite.Kind.HOUSE) {
                CivicBuildings.Room room = CivicBuildings.room(player.level(), site);
                valid &= room != null;
                if (room != null) for (BlockPos bed : room.beds()) valid &= allowed(player, bed, true)
                        && townKey(player.level(), bed).equals(town);
            }
            // The new site must itself be intact, and a false result from addSite also denies it
            // without consuming the deed.
            if (!valid || !CivicBuildings.intact(player.level(), registered) || !state.addSite(registered)) {
                result(player, false);
                return InteractionResult.FAIL;
            }
            // The deed is used up only without infinite materials, and the cache is invalidated so
            // the next tier query sees the new site.
            if (!player.hasInfiniteMaterials()) held.shrink(1);
            invalidate(player.level());
            player.sendSystemMessage(Component.translatable("civic.braritec_rpg.registered",
                    Component.translatable("civic.braritec_rpg.site." + kind.key())));
            return InteractionResult.SUCCESS;
        }
        // Only the exact town center position opens the community screen; any other shift-click
        // falls through to a PASS.
        if (player.isShiftKeyDown() && ExcavationService.book(held)) {
            CivicSite center = CivicState.get(player.level().getServer()).town(townKey(player.level(), pos));
            if (center != null && center.pos().equals(pos)) {
                CivicCommunityService.open(player);
                return InteractionResult.SUCCESS;
            }
        }
        if (player.isShiftKeyDown()) return InteractionResult.PASS;
        CivicSite site = CivicState.get(player.level().getServer()).site(townKey(player.level(), pos), pos);
        // Houses and watch sites have no menu, so vanilla handling continues.
        if (site == null || site.kind() == CivicSite.Kind.HOUSE || site.kind() == CivicSite.Kind.WATCH) return InteractionResult.PASS;
        if (!allowed(player, pos, false) || !CivicBuildings.intact(player.level(), site)) {
            result(player, false);
            return InteractionResult.FAIL;
        }
        CivicCommands.show(player, site.kind());
        // Town centers return PASS after showing commands, so the block's own interaction still
        // runs.
        return site.kind() == CivicSite.Kind.TOWN ? InteractionResult.PASS : InteractionResult.SUCCESS;
    }

    /**
     * Reads the census of the town at the player's position, which can be up to 200 ticks old.
     */
    public static void status(ServerPlayer player) {
        Census c = census(player.level(), townKey(player.level(), player.blockPosition()));
        player.sendSystemMessage(Component.translatable("civic.braritec_rpg.status",
                c.tier, c.residents, c.beds.size(), c.functions.size()));
    }

    /**
     * Returns true when the click was handled. The biography takes priority, babies and plain
     * citizens fall through to vanilla, and a denied player still has the click consumed.
     */
    public static boolean interact(ServerPlayer player, Villager villager) {
        if (CivicCommunityService.biography(player, villager)) return true;
        if (player.isShiftKeyDown() || villager.isBaby()) return false;
        CivicIdentity id = identity(villager);
        if (id.role() == CivicRole.CITIZEN) return false;
        if (!allowed(player, villager.blockPosition(), false)) {
            result(player, false);
            return true;
        }
        player.sendSystemMessage(Component.literal(id.fullName() + " · ").append(Component.translatable(id.role().key())));
        switch (id.role()) {
            case BANKER -> CivicCommands.show(player, CivicSite.Kind.BANK);
            case INNKEEPER -> CivicCommands.show(player, CivicSite.Kind.TAVERN);
            case AUCTIONEER -> CivicCommands.show(player, CivicSite.Kind.AUCTION);
            default -> status(player);
        }
        return true;
    }

    /**
     * The name is kept filled every tick, but the civic pass runs only when game time plus entity
     * id is a multiple of 200. A villager with id 5 runs when time mod 200 is 195, which spreads
     * villagers across ticks.
     */
    public static void tick(Villager villager) {
        if (villager.level().isClientSide() || platform == null) return;
        ServerLevel level = (ServerLevel) villager.level();
        long now = now(level.getServer());
        CivicIdentity id = identity(villager);
        if (!villager.hasCustomName()) villager.setCustomName(Component.literal(id.fullName()));
        if (Math.floorMod(now + villager.getId(), 200) != 0) return;
        CivicState state = CivicState.get(level.getServer());
        ColonyTown colony = ColonyRuntime.town(villager);
        // With an enabled charter whose center chunk is unloaded, the pass is skipped and
        // residency stays as it was.
        if (colony != null && colony.charter.enabled() && !level.hasChunkAt(colony.charter.center())) return;
        String town = colony != null && colony.charter.enabled() ? colony.charter.town() : townKey(level, villager.blockPosition());
        // HOME counts only in the villager's own dimension, and an unloaded home chunk skips the
        // pass without evicting.
        BlockPos home = villager.getBrain().getMemory(MemoryModuleType.HOME)
                .filter(h -> h.dimension().equals(level.dimension())).map(GlobalPos::pos).orElse(null);
        if (home != null) {
            if (!level.hasChunkAt(home)) return;
            home = CivicBuildings.bedHead(level, home);
        }
        // Eviction happens when there is no home, no town center, a home over 48 blocks from the
        // center, or a home in another town key that no charter contains. Evicted villagers also
        // lose any office.
        if (home == null || state.town(town) == null || home.distSqr(state.town(town).pos()) > 48L * 48L
                || !townKey(level, home).equals(town) && (colony == null || !colony.charter.contains(home))) {
            state.removeResident(villager.getUUID().toString());
            if (id.role() != CivicRole.CITIZEN) ((CivicIdentity.Holder) villager).forest$civic(id.role(CivicRole.CITIZEN));
            return;
        }
        // Called with the previous origin, before the identity is settled into the new town.
        MasterVocations.moving(villager, id.origin(), ColonyState.get(villager.level().getServer()).town(town));
        id = id.settled(town);
        ((CivicIdentity.Holder) villager).forest$civic(id);
        // The resident record is rewritten with the current time, and adult reflects the baby
        // state.
        state.resident(new CivicResident(villager.getUUID().toString(), town, id.fullName(),
                id.talent(), home, !villager.isBaby(), id.role().name(), now));
        assign(villager, state, town, now);
    }

    /**
     * Residents are ranked by talent, highest first, with id breaking ties, so every villager of
     * the town ranks the same list. Each villager computes only its own role from that shared
     * list, one leader first, then guards, then one worker per office kind in a fixed order.
     */
    private static void assign(Villager villager, CivicState state, String town, long now) {
        CivicIdentity id = identity(villager);
        if (villager.isBaby()) return;
        List<CivicResident> residents = state.residents(town).stream().filter(CivicResident::adult)
                .sorted(Comparator.comparingInt(CivicResident::talent).reversed().thenComparing(CivicResident::id)).toList();
        List<CivicSite> sites = state.sites(town).stream().filter(s -> CivicBuildings.intact((ServerLevel) villager.level(), s)).toList();
        Set<BlockPos> beds = census((ServerLevel) villager.level(), town).beds;
        Set<BlockPos> occupied = new HashSet<>();
        // Only adults on a census bed take part. When residents share a bed, the first in ranking
        // order, the highest talent, keeps it.
        List<CivicResident> eligible = residents.stream().filter(r -> beds.contains(r.home()) && occupied.add(r.home())).toList();
        CivicRole role = CivicRole.CITIZEN;
        CivicResident leader = ColonyGovernment.prioritize(villager,
                eligible.stream().filter(r -> r.talent() >= 10).toList(), CivicRole.LEADER).stream().findFirst().orElse(null);
        if (leader != null && leader.id().equals(villager.getUUID().toString())) role = CivicRole.LEADER;
        else if (eligible.stream().anyMatch(r -> r.id().equals(villager.getUUID().toString()))) {
            // The guard count is capped at twice the watch sites or a quarter of eligible
            // residents, whichever is smaller: 2 watches and 10 eligible give min(4, 2) = 2
            // guards. The leader is excluded.
            List<CivicResident> guards = ColonyGovernment.prioritize(villager,
                    eligible.stream().filter(r -> r.talent() >= 7 && (leader == null || !r.id().equals(leader.id()))).toList(),
                    CivicRole.GUARD, CivicRole.ADVENTURER).stream().limit(Math.min(
                            sites.stream().filter(s -> s.kind() == CivicSite.Kind.WATCH).count() * 2L, eligible.size() / 4)).toList();
            if (guards.stream().anyMatch(r -> r.id().equals(villager.getUUID().toString()))) {
                // Promotion needs talent at least 10, at least 24000 service ticks, 3 victories
                // and tier 2. Here the tier comes from the villager's current position, not from
                // the town parameter.
                role = id.talent() >= 10 && id.serviceTicks() >= 24_000L && id.victories() >= 3 && tier(villager) >= 2
                        ? CivicRole.ADVENTURER : CivicRole.GUARD;
            } else {
                List<CivicResident> workers = eligible.stream().filter(r -> (leader == null || !r.id().equals(leader.id()))
                        && guards.stream().noneMatch(g -> g.id().equals(r.id()))).sorted(Comparator.comparing(CivicResident::id)).toList();
                Set<String> assigned = new HashSet<>();
                // Offices are filled in this order, and a worker chosen for the tavern cannot also
                // take the bank or auction.
                for (CivicSite.Kind kind : List.of(CivicSite.Kind.TAVERN, CivicSite.Kind.BANK, CivicSite.Kind.AUCTION)) {
                    if (sites.stream().anyMatch(s -> s.kind() == kind)) {
                        CivicRole office = staffRole(kind);
                        CivicResident candidate = ColonyGovernment.prioritize(villager,
                                workers.stream().filter(r -> !assigned.contains(r.id())).toList(), office).stream().findFirst().orElse(null);
                        if (candidate != null) {
                            assigned.add(candidate.id());
                            if (candidate.id().equals(villager.getUUID().toString())) role = office;
                        }
                    }
                }
            }
        }
        // Adventurers are capped at max(1, eligible / 12) others, with 24 eligible giving 2.
        // Extras become guards, and the count uses stored resident roles, which can be up to one
        // pass old.
        if (role == CivicRole.ADVENTURER && residents.stream().filter(r -> r.role().equals("ADVENTURER")
                && !r.id().equals(villager.getUUID().toString())).count() >= Math.max(1, eligible.size() / 12)) {
            role = CivicRole.GUARD;
        }
        // Colony government has the final say on the computed role.
        role = ColonyGovernment.resolve(villager, role);
        // A role change can change staffing, so the level's census cache is dropped.
        if (id.role() != role) {
            ((CivicIdentity.Holder) villager).forest$civic(id.role(role));
            invalidate((ServerLevel) villager.level());
        }
        // Also recognises names stored with a mis-encoded separator
        if (villager.getCustomName() == null || villager.getCustomName().getString().equals(id.fullName())
                || villager.getCustomName().getString().startsWith(id.fullName() + " Â· ")
                || villager.getCustomName().getString().startsWith(id.fullName() + " · ")) villager.setCustomName(role == CivicRole.CITIZEN
                ? Component.literal(id.fullName())
                : Component.literal(id.fullName() + " · ").append(Component.translatable(role.key())));
        // Defenders outside an enabled charter, or with colony config disabled, earn 200 service
        // ticks per pass, matching the 200-tick cadence.
        if (role.defender() && (ColonyRuntime.town(villager) == null || !ColonyRuntime.town(villager).charter.enabled()
                || !ColonyConfig.get(((ServerLevel) villager.level()).getServer()).enabled())) {
            ((CivicIdentity.Holder) villager).forest$civic(identity(villager).served(200L, 0));
        }
    }

    /**
     * Returns true while the villager has a target and is chasing or hitting it, and false for
     * non-defenders, babies, trading villagers or a missing or broken home town.
     */
    public static boolean defend(Villager villager, ServerLevel level) {
        CivicIdentity id = identity(villager);
        if (!id.role().defender() || villager.isBaby() || villager.getTradingPlayer() != null) return false;
        CivicSite town = CivicState.get(level.getServer()).town(id.origin());
        if (town == null || !CivicBuildings.intact(level, town)) return false;
        // Radii are measured from the town center, not from the villager.
        int radius = id.role() == CivicRole.ADVENTURER ? 32 : 16;
        LivingEntity target = villager.getTarget();
        // The current target is dropped when it is dead, outside the radius, not a Monster, or a
        // zombie villager.
        if (target == null || !target.isAlive() || target.blockPosition().distSqr(town.pos()) > radius * radius
                || !(target instanceof Monster) || (Object) target instanceof ZombieVillager) {
            villager.setTarget(null);
            target = null;
        }
        // A new target is searched only every 20 ticks, staggered by entity id. The candidate must
        // be inside the radius box, within 24 blocks of the villager and in sight, and the nearest
        // one wins.
        if (target == null && Math.floorMod(level.getGameTime() + villager.getId(), 20) == 0) {
            target = level.getEntitiesOfClass(Monster.class, new AABB(town.pos()).inflate(radius),
                    m -> m.isAlive() && !((Object) m instanceof ZombieVillager)
                            && m.distanceToSqr(villager) <= 24D * 24D
                            && villager.hasLineOfSight(m)).stream()
                    .min(Comparator.comparingDouble(villager::distanceToSqr)).orElse(null);
            villager.setTarget(target);
        }
        if (target == null) return false;
        villager.getLookControl().setLookAt(target);
        villager.getNavigation().moveTo(target, 0.75D);
        long now = now(level.getServer());
        CivicIdentity.Holder holder = (CivicIdentity.Holder) villager;
        // A hit needs a distance within 2.5 blocks (6.25 squared), line of sight, and 20 ticks
        // since the last hit stored on the villager. Adventurers deal 5 damage and guards 3.
        if (villager.distanceToSqr(target) <= 6.25D && villager.hasLineOfSight(target)
                && now - holder.forest$lastCivicTick() >= 20L) {
            holder.forest$lastCivicTick(now);
            villager.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT);
            boolean alive = target.isAlive();
            target.hurtServer(level, villager.damageSources().mobAttack(villager),
                    id.role() == CivicRole.ADVENTURER ? 5.0F : 3.0F);
            // A victory counts only when this hit turned a living target dead.
            if (alive && !target.isAlive()) holder.forest$civic(id.served(0L, 1));
        }
        return true;
    }

    /**
     * Returns true while the villager walks to or stands at its duty site, and false for babies,
     * sleepers, traders, villagers without an origin, and plain roles.
     */
    public static boolean duty(Villager villager, ServerLevel level) {
        CivicIdentity id = identity(villager);
        if (villager.isBaby() || villager.isSleeping() || villager.getTradingPlayer() != null || id.origin().isEmpty()) return false;
        CivicSite.Kind wanted = switch (id.role()) {
            case BANKER -> CivicSite.Kind.BANK;
            case INNKEEPER -> CivicSite.Kind.TAVERN;
            case AUCTIONEER -> CivicSite.Kind.AUCTION;
            case GUARD, ADVENTURER -> CivicSite.Kind.WATCH;
            default -> null;
        };
        if (wanted == null) return false;
        // Non-defenders leave duty once the day clock passes 12000 or while the mob that last hurt
        // them is alive; defenders ignore both.
        long day = Math.floorMod(level.getDefaultClockTime(), 24_000);
        if (!id.role().defender() && (day > 12_000L || villager.getLastHurtByMob() != null && villager.getLastHurtByMob().isAlive())) return false;
        // Uses the first intact site of the wanted kind in the villager's origin town.
        CivicSite site = CivicState.get(level.getServer()).sites(id.origin()).stream()
                .filter(s -> s.kind() == wanted && CivicBuildings.intact(level, s)).findFirst().orElse(null);
        if (site == null) return false;
        // Walks to the block center one block along +Z from the site until within 3 blocks (9
        // squared), then stops.
        if (villager.blockPosition().distSqr(site.pos()) > 9) villager.getNavigation().moveTo(site.pos().getX() + .5,
                site.pos().getY(), site.pos().getZ() + 1.5, .5);
        else villager.getNavigation().stop();
        return true;
    }

    /**
     * Adventure fields and colonies tick every server tick. Settlement runs when the server tick
     * count is a multiple of 200, but it is stamped with overworld game time.
     */
    public static void serverTick(MinecraftServer server) {
        AdventureFields.tick(server);
        ColonyRuntime.tick(server);
        if (server.getTickCount() % 200 == 0) CivicState.get(server).settle(now(server));
    }

}
