/*
 * Keeps one combat companion per player. The owner uses the whistle and the companero commands to
 * pick a nearby adult animal they own, train with it (time together and shared kills), and seal
 * the bond by paying materials. Every record lives in BondLedger with a state string (WORLD,
 * STORED, RECOVERING, RETIRED, LOST) and an epoch, and a mob counts as the companion only while
 * its carried epoch matches. Entity load and unload, death, damage and the server tick move pets
 * between the world and saved snapshots. The static state expects configure, then start, then the
 * hooks, and clear resets it; any persistence exception suspends everything through fail.
 */
package dev.braritec.rpg.companion.bond;

import com.google.common.collect.Lists;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.pets.RefugeService;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.team.RpgTeamState;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BondService {
    private BondService() { }

    /**
     * Supplies ownership, authorization, slot-unlock and protection checks. eligibleOwner, ownNear
     * and spawn call it directly, so configure must run before start for those checks to work.
     */
    private static BondPlatform platform;
    private static MinecraftServer server;
    private static BondLedger ledger;
    /**
     * Set only by fail and reset only by start. While it is true, ready() is false, so menus,
     * ticks, joins and kill credit all stop.
     */
    private static boolean failed;
    /**
     * Set by stop so that tick stops respawning companions once they have been parked for
     * shutdown.
     */
    private static boolean stopping;
    /**
     * Maps each record id to the single live Mob standing for it. load discards any second
     * instance while the first is still in the world.
     */
    private static final java.util.Map<UUID, net.minecraft.world.entity.Mob> loaded = new java.util.HashMap<>();
    /**
     * Holds a per-owner millisecond deadline that damage pushes to now plus 15 s. locked and the
     * follow-teleport in SupportGoal read it, and tick drops expired entries.
     */
    private static final java.util.Map<UUID, Long> combatUntil = new java.util.HashMap<>();
    /**
     * Every deadline here (recoverAt, lockUntil, combatUntil) is in milliseconds from this source,
     * not in server ticks.
     */
    private static LongSupplier clock = System::currentTimeMillis;
    private static final Logger LOG = LoggerFactory.getLogger("ForestCompanions");

    public static void configure(BondPlatform p) { platform = Objects.requireNonNull(p); }

    /**
     * Must run before any hook. It clears the per-run maps and flags, opens the ledger under the
     * world folder, and rebuilds the loaded map from entities already present.
     */
    public static void start(MinecraftServer s) {
        server = s;
        loaded.clear();
        combatUntil.clear();
        failed = false;
        stopping = false;
        try {
            ledger = new BondLedger(s.getWorldPath(LevelResource.ROOT).resolve("combat-companions"));
            // Companions active in a previous run are stored so they respawn from the ledger.
            for (BondLedger.Account a : ledger.accounts.values()) {
                BondLedger.Pet r = a.pets.get(a.active);
                if (r != null && !r.state.equals("LOST")) {
                    // The epoch bump makes any copy of this mob still saved in chunk data stale,
                    // so load discards it when the chunk loads. addExact throws on overflow, and
                    // that exception lands in fail.
                    r.epoch = Math.addExact(r.epoch, 1L);
                    // A nonzero recoverAt means the pet was mid-recovery, so it keeps waiting for
                    // its deadline. Otherwise tick respawns it beside the owner as soon as the
                    // owner is eligible.
                    r.state = r.recoverAt > 0L ? "RECOVERING" : "STORED";
                    ledger.save(a);
                }
            }
            // Runs load over entities that are already present so the loaded map and the installed
            // goals match the fresh ledger. The list is copied because load may discard entities
            // during the pass.
            for (ServerLevel level : s.getAllLevels())
                for (Entity entity : List.copyOf(Lists.newArrayList(level.getAllEntities()))) load(entity);
            RefugeService.start(s);
            LOG.info("Compañeros de combate: un activo por jugador; recuperación persistente de 120 segundos. Registro: {}",
                    ledger.root);
        } catch (Exception ex) { fail(ex); }
    }

    /**
     * Ignores a server other than the one started. It parks each live companion as STORED, not
     * dead, so its snapshot and epoch are saved before shutdown.
     */
    public static void stop(MinecraftServer s) {
        if (server != s) return;
        stopping = true;
        for (Mob mob : List.copyOf(loaded.values())) if (selected(mob)) park(mob, false);
    }

    /**
     * Drops references without saving anything. failed and stopping keep their values until the
     * next start resets them.
     */
    public static void clear() {
        RefugeService.clear();
        server = null;
        ledger = null;
        loaded.clear();
        combatUntil.clear();
    }

    public static UUID platformOwner(Mob m) { return platform == null ? null : platform.owner(m); }
    public static boolean unlocked(ServerPlayer p, int s) { return platform != null && platform.unlocked(p, s); }

    /**
     * True only when the ledger is usable and the account has neither a lockUntil nor a
     * combatUntil deadline in the future. The player must also show no hurt animation, be outside
     * SurvivalCombat and not be borrowed by SeasonService.
     */
    public static boolean outsideCombat(ServerPlayer p) {
        return ready() && !locked(ledger.account(p.getUUID()))
                && p.hurtTime == 0 && !SurvivalCombat.active(p) && !SeasonService.borrowed(p);
    }

    /**
     * This is the single test for being the active companion in the world. It requires a
     * server-side Mob with a record that is its owner's active pet, in state WORLD, with a
     * matching carried epoch. The cast relies on every Mob implementing BondCarrier.
     */
    public static boolean selected(Entity e) {
        if (!(e instanceof Mob) || ledger == null || e.level().isClientSide()) return false;
        BondLedger.Pet r = ledger.pets.get(e.getUUID());
        return r != null && r.id.equals(ledger.account(r.owner).active)
                && r.state.equals("WORLD") && ((BondCarrier) e).forestBondEpoch() == r.epoch;
    }

    public static boolean ready() { return ledger != null && !failed; }
    public static BondLedger.Pet record(UUID id) { return ledger == null ? null : ledger.pets.get(id); }
    public static UUID active(UUID player) { return ledger == null ? null : ledger.account(player).active; }

    /**
     * Resolves the owning player only while that player is online on this server; otherwise it
     * returns null.
     */
    public static ServerPlayer owner(Entity e) {
        UUID id = ownerId(e);
        return id == null || server == null ? null : server.getPlayerList().getPlayer(id);
    }

    /**
     * Follows owner links for at most 8 hops. At each hop it tries the entity as a player, then
     * the ledger record, then platform ownership, then a projectile or ownable owner. For example,
     * an arrow shot by a companion goes from the arrow to the mob through TraceableEntity, and
     * then to the player through the ledger record.
     */
    public static UUID ownerId(Entity e) {
        for (int i = 0; e != null && i < 8; i++) {
            if (e instanceof ServerPlayer p) return p.getUUID();
            if (ledger != null) {
                BondLedger.Pet r = ledger.pets.get(e.getUUID());
                if (r != null) return r.owner;
            }
            if (e instanceof Mob m && platform != null) {
                UUID owner = platform.owner(m);
                if (owner != null) return owner;
            }
            Entity next = e instanceof TraceableEntity t ? t.getOwner()
                    : e instanceof OwnableEntity o ? o.getOwner() : null;
            // An entity that owns itself stops the walk at once. Longer cycles run out after 8
            // hops and return null.
            if (next == e) break;
            e = next;
        }
        return null;
    }

    /**
     * Maps both sides to owning players. It checks RpgTeamState alliances first, then vanilla
     * scoreboard teams; both players must be in a team and in the same one, and an owner with no
     * team never matches.
     */
    public static boolean allies(Entity a, Entity b) {
        if (server == null || a == null || b == null) return false;
        UUID pa = ownerId(a), pb = ownerId(b);
        if (pa == null || pb == null) return false;
        if (RpgTeamState.get(server).allied(pa, pb)) return true;
        PlayerTeam ta = server.getScoreboard().getPlayersTeam(a instanceof ServerPlayer s
                ? s.getScoreboardName() : playerName(pa));
        PlayerTeam tb = server.getScoreboard().getPlayersTeam(b instanceof ServerPlayer s
                ? s.getScoreboardName() : playerName(pb));
        return ta != null && ta == tb;
    }

    /**
     * Looks up the scoreboard name of an online owner; for an offline owner it falls back to the
     * UUID text.
     */
    private static String playerName(UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        return p == null ? id.toString() : p.getScoreboardName();
    }

    /**
     * Requires a usable ledger and a living Survival player authorized by the platform. The player
     * must also not be isolated by ClassArena and not be in a dimension whose path starts with
     * official_.
     */
    public static boolean eligibleOwner(ServerPlayer p) {
        return ready() && p != null && p.isAlive() && p.gameMode() == GameType.SURVIVAL
                && platform.authorized(p) && !ClassArena.isolated(p)
                && !p.level().dimension().identifier().getPath().startsWith("official_");
    }

    /**
     * Compares the item's registry id, so only that exact item counts, whatever its name or
     * components.
     */
    public static boolean whistle(ItemStack s) {
        return BuiltInRegistries.ITEM.getKey(s.getItem()).equals(
                Identifier.parse("braritec_rpg:companion_whistle"));
    }

    /**
     * Every whistle action needs an eligible owner holding the whistle in either hand.
     */
    private static boolean controls(ServerPlayer p) { return eligibleOwner(p)
            && (whistle(p.getMainHandItem()) || whistle(p.getOffhandItem())); }

    private static void say(ServerPlayer p, String text) {
        p.sendSystemMessage(Component.literal(text));
    }

    /**
     * Builds clickable chat text that runs the given command for the player who clicks it, which
     * is how the menu drives choose, seal and rest.
     */
    private static Component link(String label, String command) {
        return Component.literal(label).withStyle(s -> s.withColor(0xD5B66C)
                .withClickEvent(new ClickEvent.RunCommand(command)));
    }

    /**
     * Returning true tells the caller the use was handled; only a sneaking whistle use opens the
     * menu.
     */
    public static boolean useItem(ServerPlayer p, net.minecraft.world.InteractionHand hand) {
        if (whistle(p.getItemInHand(hand)) && p.isShiftKeyDown()) { menu(p); return true; }
        return false;
    }

    /**
     * Any interaction with the active companion is consumed, so it cannot be fed, equipped or
     * ordered while active. A sneaking whistle use shows its requirements instead.
     */
    public static boolean interact(ServerPlayer p, Entity target, net.minecraft.world.InteractionHand hand) {
        if (!(target instanceof Mob m)) return false;
        if (selected(m) && whistle(p.getItemInHand(hand)) && p.isShiftKeyDown()) { preview(p, m); return true; }
        if (selected(m)) {
            say(p, "Compañero activo: usa el silbato agachado. Para equiparlo, alimentarlo o darle otras órdenes, déjalo descansar primero.");
            return true;
        }
        return false;
    }

    /**
     * Lists up to 16 qualifying animals within 8 blocks, nearest first, then every record that is
     * not LOST with its state and a choose link. The remaining recovery time rounds up: with 1500
     * ms left, (1500 + 999) / 1000 gives 2 s, and Math.max clamps an overdue deadline to 0.
     */
    public static int menu(ServerPlayer p) {
        if (!ready()) { say(p, "El sistema de compañeros está suspendido; el administrador debe revisar el registro del servidor."); return 0; }
        if (!controls(p)) { say(p, "Usa el silbato en Survival, fuera del lobby y las arenas."); return 0; }
        BondLedger.Account account = ledger.account(p.getUUID());
        say(p, "Compañero de combate: uno activo. Elige un animal adulto propio, a menos de ocho bloques.");
        for (Mob mob : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(8.0),
                mob -> BondRules.tier(mob) > 0 && ownNear(p, mob)).stream()
                .sorted(Comparator.comparingDouble(p::distanceToSqr)).limit(16).toList())
            p.sendSystemMessage(Component.literal(mob.getDisplayName().getString() + " · ")
                    .append(link("[Ver requisitos]", "/companero ver " + mob.getStringUUID())));
        for (BondLedger.Pet r : account.pets.values()) if (!r.state.equals("LOST")) {
            String state = r.id.equals(account.active) ? r.recoverAt > 0
                    ? "recuperación: " + Math.max(0, (r.recoverAt - clock.getAsLong() + 999) / 1000) + " s"
                    : "activo" : "descansando";
            Mob mob = loaded.get(r.id);
            // A pet that is not loaded is named from its snapshot: the stored display name if
            // present, otherwise the entity type id.
            String name = mob == null ? r.snapshot.getStringOr("forest_bond_name", r.snapshot.getStringOr("id", "compañero"))
                    : mob.getDisplayName().getString();
            p.sendSystemMessage(Component.literal(name + " · " + state + " · ")
                    .append(link("[Elegir]", "/companero elegir " + r.id)));
            // Training progress is shown only for the active pet while its bond is unsealed.
            if (r.id.equals(account.active) && !r.paid) progress(p, r);
        }
        p.sendSystemMessage(link("[Dejar descansar]", "/companero descansar"));
        return 1;
    }

    /**
     * ticks counts server ticks, so dividing by 20 gives seconds. With ticks at 2500 and a 60 s
     * trial, min shows 60/60 instead of 125.
     */
    private static void progress(ServerPlayer p, BondLedger.Pet r) {
        BondRules.Trial t = BondRules.trial(r.tier);
        say(p, "Entrenamiento: " + Math.min(t.seconds(), r.ticks / 20) + "/" + t.seconds()
                + " s juntos; " + Math.min(t.victories(), r.kills) + "/" + t.victories()
                + " enemigos vencidos en combates compartidos. Antes del vínculo, la muerte es definitiva.");
    }

    /**
     * Shows the trial for the animal's tier: the required minutes (seconds / 60, rounded down),
     * victories, levels and materials. If the animal already has a record, its progress is shown
     * as well.
     */
    public static int preview(ServerPlayer p, Mob mob) {
        if (!controls(p) || !ownNear(p, mob)) {
            say(p, "Necesitas un animal adulto propio, cercano y en una zona donde tengas permiso."); return 0;
        }
        int tier = BondRules.tier(mob);
        if (tier == 0) { say(p, "Ese animal supera los límites de este vínculo."); return 0; }
        BondRules.Trial t = BondRules.trial(tier);
        say(p, mob.getDisplayName().getString() + ": vínculo de grado " + tier
                + ". " + t.seconds() / 60 + " minutos juntos, " + t.victories()
                + " enemigos compartidos y " + t.levels() + " niveles de experiencia.");
        say(p, "Materiales para sellar: " + String.join(", ", t.materials().stream().map(m ->
                m.count() + " × " + new ItemStack(m.item()).getHoverName().getString()).toList())
                + ". Conserva sus estadísticas y revive a los 120 s. Un único activo.");
        BondLedger.Pet r = ledger.pets.get(mob.getUUID());
        if (r != null) progress(p, r);
        p.sendSystemMessage(link("[Elegir y entrenar]", "/companero elegir " + mob.getStringUUID())
                .copy().append(" ").append(link("[Sellar vínculo]", "/companero sellar " + mob.getStringUUID())));
        return 1;
    }

    /**
     * 64.0 is 8 blocks squared. The animal must be an adult Animal that is not riding, ridden,
     * leashed or without AI, the platform must name this player as owner, and CreatureAccess must
     * allow the player at the mob's block.
     */
    private static boolean ownNear(ServerPlayer p, Mob m) {
        return m.level() == p.level() && m.isAlive() && m.distanceToSqr(p) <= 64.0
                && m instanceof Animal a && !a.isBaby() && !m.isPassenger() && !m.isVehicle()
                && !m.isLeashed() && !m.isNoAi() && p.getUUID().equals(platform.owner(m))
                && CreatureAccess.allows(p.level(), m.blockPosition(), p.getUUID());
    }

    /**
     * Looks only in the player's current level, and only at entities already loaded there.
     */
    private static Mob nearby(ServerPlayer p, UUID id) {
        return p.level().getEntity(id) instanceof Mob m ? m : null;
    }

    /**
     * Locked while a recovery lock (lockUntil) or the combat window (combatUntil) is still in the
     * future.
     */
    private static boolean locked(BondLedger.Account a) {
        return clock.getAsLong() < a.lockUntil || clock.getAsLong() < combatUntil.getOrDefault(a.owner, 0L);
    }

    /**
     * Checks run in order: domestic refuge bond, whistle control, lock, nearby owned animal,
     * household pet. Choosing the current active pet again only re-shows its preview.
     */
    public static int choose(ServerPlayer p, UUID id) {
        if (RefugeService.record(id) != null
                && p.level().getEntity(id) instanceof net.minecraft.world.entity.Mob domestic
                && RefugeService.bound(domestic)) {
            say(p, "Libera primero el vínculo doméstico en su refugio. La recuperación de combate requiere entrenar y sellar el vínculo del silbato.");
            return 0;
        }
        if (!controls(p)) return 0;
        BondLedger.Account a = ledger.account(p.getUUID());
        if (locked(a)) { say(p, "No puedes cambiar de compañero durante combate o recuperación."); return 0; }
        Mob mob = nearby(p, id);
        if (mob == null || !ownNear(p, mob) || BondRules.tier(mob) == 0) {
            say(p, "Acércate a tu animal adulto; no se cargan zonas para buscarlo."); return 0;
        }
        if (PetService.enabled(mob)) { p.sendSystemMessage(PetService.text("leave_household")); return 0; }
        if (id.equals(a.active)) { preview(p, mob); return 1; }
        // Switching needs the current active pet loaded and near the owner. A pet that is STORED
        // or RECOVERING has no loaded mob, so it blocks any switch until it is back.
        BondLedger.Pet old = a.pets.get(a.active);
        Mob previous = old == null ? null : loaded.get(old.id);
        if (old != null && (previous == null || !ownNear(p, previous))) {
            say(p, "Trae primero a tu compañero activo. Si está recuperándose, espera."); return 0;
        }
        BondLedger.Pet r = a.pets.get(id);
        // At most 8 records that are not LOST per account, counted only when a new record would be
        // created.
        if (r == null && a.pets.values().stream().filter(v -> !v.state.equals("LOST")).count() >= 8) {
            say(p, "El registro admite ocho compañeros vinculados."); return 0;
        }
        // ledger.pets is global, so a record missing from this account but present there belongs
        // to another owner.
        if (r == null && ledger.pets.containsKey(id)) { say(p, "Ese animal conserva un vínculo con otro propietario."); return 0; }
        // The 256 cap counts every record, LOST ones included, which bounds account size on disk.
        if (r == null && a.pets.size() >= 256) { say(p, "El registro de compañeros necesita revisión del administrador."); return 0; }
        try {
            // The old pet stays in the world as an ordinary sitting animal. RETIRED keeps its
            // learned bond, but selected becomes false because it is no longer active.
            if (old != null) {
                old.state = "RETIRED";
                previous.setTarget(null); previous.getNavigation().stop();
                if (previous instanceof TamableAnimal pet) { pet.setOrderedToSit(true); pet.setInSittingPose(true); }
                old.snapshot = snapshot(previous);
            }
            if (r == null) {
                r = new BondLedger.Pet(id, p.getUUID(), BondRules.tier(mob));
                a.pets.put(id, r); ledger.pets.put(id, r);
            }
            // A stronger animal raises the recorded tier and clears paid, so it must be trained
            // and sealed again at the new tier. A lower current tier leaves the record unchanged.
            if (BondRules.tier(mob) > r.tier) { r.tier = BondRules.tier(mob); r.paid = false; }
            // Bumping the epoch and stamping it on this mob instance makes it the only instance
            // that selected accepts. Any older copy is then discarded by load.
            r.epoch = Math.addExact(r.epoch, 1L); r.state = "WORLD"; r.recoverAt = 0L;
            ((BondCarrier) mob).forestBondEpoch(r.epoch); r.snapshot = snapshot(mob);
            // The account is saved before the mob is registered in loaded and given SupportGoal. A
            // save exception therefore stops the switch before the goal is installed.
            a.active = id; ledger.save(a); loaded.put(id, mob); install(mob);
            say(p, "Compañero elegido: " + mob.getDisplayName().getString() + ". "
                    + (r.paid ? "Vínculo activo." : "Entrena con él y vuelve a sellar el vínculo con el silbato."));
            return 1;
        } catch (Exception ex) { fail(ex); return 0; }
    }

    /**
     * Returns 1 with no message when nothing is active. Clearing active ends selected, so
     * SupportGoal stops and the mob stays put with no resurrection.
     */
    public static int rest(ServerPlayer p) {
        if (!controls(p)) return 0;
        BondLedger.Account a = ledger.account(p.getUUID());
        BondLedger.Pet r = a.pets.get(a.active);
        if (r == null) return 1;
        Mob mob = loaded.get(r.id);
        if (locked(a) || mob == null || !ownNear(p, mob)) {
            say(p, "Debes estar junto a tu compañero y fuera de combate o recuperación."); return 0;
        }
        try {
            r.state = "RETIRED"; r.snapshot = snapshot(mob); a.active = null; ledger.save(a);
            mob.setTarget(null); mob.getNavigation().stop();
            if (mob instanceof TamableAnimal pet) { pet.setOrderedToSit(true); pet.setInSittingPose(true); }
            say(p, "Compañero en descanso: vuelve a su comportamiento normal, sin resurrección. Su vínculo queda aprendido.");
            return 1;
        } catch (Exception ex) { fail(ex); return 0; }
    }

    /**
     * Sealing needs the record to be the active pet, loaded nearby, with no lock, and the trial
     * counters full. With a 300 s trial, for example, ticks must reach 6000.
     */
    public static int seal(ServerPlayer p, UUID id) {
        if (!controls(p)) return 0;
        BondLedger.Account a = ledger.account(p.getUUID());
        BondLedger.Pet r = a.pets.get(id);
        Mob mob = nearby(p, id);
        if (r == null || !id.equals(a.active) || mob == null || !ownNear(p, mob) || locked(a)) return 0;
        if (r.paid) { say(p, "Este compañero ya tiene un vínculo sellado."); return 1; }
        BondRules.Trial t = BondRules.trial(r.tier);
        if (r.ticks < t.seconds() * 20 || r.kills < t.victories()) { progress(p, r); return 0; }
        try {
            // BondPayment.pay does the charging; false means the requirements were not met. An
            // exception suspends the system and disconnects the player so nothing else runs
            // against a half-finished payment.
            if (!BondPayment.pay(p, r, platform, ledger)) {
                say(p, "Faltan materiales o niveles en casillas desbloqueadas. No se ha consumido nada.");
                return 0;
            }
            say(p, "Vínculo sellado. Si cae, regresará tras 120 segundos junto a ti en una posición segura.");
            return 1;
        } catch (Exception ex) {
            fail(ex);
            p.connection.disconnect(Component.literal("Vínculo pendiente de recuperación. Tu registro de pago se conserva; vuelve a conectar tras corregir el guardado."));
            return 0;
        }
    }

    /**
     * On login, hands the player to BondPayment.recover and then RefugeService.join. A failure
     * suspends the system and disconnects the player.
     */
    public static void join(ServerPlayer p) {
        if (!ready()) return;
        try {
            BondPayment.recover(p, ledger);
            RefugeService.join(p);
        } catch (Exception ex) {
            fail(ex);
            p.connection.disconnect(Component.literal("No se pudo recuperar el pago del vínculo; registro conservado."));
        }
    }

    /**
     * Parks the online companion as STORED at once rather than waiting for tick, so the snapshot
     * reflects the moment of leaving.
     */
    public static void disconnect(ServerPlayer p) {
        if (ledger == null) return;
        BondLedger.Pet r = ledger.account(p.getUUID()).pets.get(active(p.getUUID()));
        Mob m = r == null ? null : loaded.get(r.id);
        if (m != null) park(m, false);
    }

    /**
     * A mob with a record is kept only if its epoch matches and its state says it belongs in the
     * world. A second instance of a live tracked mob is discarded. RETIRED mobs stay tracked but
     * get no goal.
     */
    public static void load(Entity e) {
        RefugeService.load(e);
        if (!(e instanceof Mob m) || ledger == null) return;
        BondLedger.Pet r = ledger.pets.get(m.getUUID());
        if (r == null) return;
        if (((BondCarrier) m).forestBondEpoch() != r.epoch || r.state.equals("LOST")
                || r.state.equals("RECOVERING") || r.state.equals("STORED")) { m.discard(); return; }
        Mob old = loaded.get(r.id);
        if (old != null && old != m && !old.isRemoved()) { m.discard(); return; }
        loaded.put(r.id, m); if (selected(m)) install(m);
    }

    /**
     * The isRemoved check skips mobs already discarded or killed, so deaths are left to death and
     * tick. Only the tracked instance is parked.
     */
    public static void unload(Entity e) {
        if (e instanceof Mob m && loaded.get(m.getUUID()) == m) {
            if (selected(m) && !m.isRemoved()) park(m, false);
            loaded.remove(m.getUUID(), m);
        }
    }

    /**
     * Undoes any sit order and marks the mob persistent so it is not despawned. It adds
     * SupportGoal at priority -10, ahead of the mob's own goals, and only once.
     */
    private static void install(Mob m) {
        if (m instanceof TamableAnimal t) { t.setOrderedToSit(false); t.setInSittingPose(false); }
        m.setPersistenceRequired();
        if (m.getGoalSelector().getAvailableGoals().stream().noneMatch(g -> g.getGoal() instanceof SupportGoal))
            m.getGoalSelector().addGoal(-10, new SupportGoal(m));
    }

    /**
     * Saves the full entity data plus the type id that loadEntityRecursive needs. It also stores
     * the display name for the menu and drops passengers so a respawn recreates only this mob.
     */
    public static CompoundTag snapshot(Entity e) {
        TagValueOutput o = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, e.registryAccess());
        e.saveWithoutId(o); CompoundTag t = o.buildResult();
        t.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());
        t.putString("forest_bond_name", e.getDisplayName().getString());
        t.remove("Passengers"); return t;
    }

    /**
     * Acts only on a selected mob in state WORLD. The epoch bump retires the old instance. A dead
     * unsealed pet becomes LOST; a dead sealed one becomes RECOVERING with a 120 000 ms deadline
     * that also locks the account; otherwise the pet becomes STORED.
     */
    private static void park(Mob m, boolean dead) {
        var r = record(m.getUUID());
        if (r == null || !selected(m) || !r.state.equals("WORLD")) return;
        try {
            r.snapshot = snapshot(m); r.epoch = Math.addExact(r.epoch, 1);
            if (dead && !r.paid) { r.state = "LOST"; ledger.account(r.owner).active = null; }
            else { r.state = dead ? "RECOVERING" : "STORED";
                if (dead) { r.recoverAt = Math.addExact(clock.getAsLong(), 120_000L); ledger.account(r.owner).lockUntil = r.recoverAt; } }
            ledger.save(ledger.account(r.owner)); loaded.remove(r.id);
            m.setTarget(null); m.discard();
            ServerPlayer o = server.getPlayerList().getPlayer(r.owner);
            if (dead && o != null) say(o, r.paid ? "Tu compañero ha caído. Volverá en 120 segundos; cambiar o reconectar no reduce la espera."
                    : "Tu compañero murió antes de sellar el vínculo. El entrenamiento no concede resurrección.");
            LOG.info("COMPANION_242 owner={} pet={} state={} recoveryAt={}", r.owner, r.id, r.state, r.recoverAt);
        } catch (Exception ex) { fail(ex); m.setHealth(Math.max(1, m.getHealth())); m.setNoAi(true); m.setPermanentlyInvulnerable(true); }
    }

    /**
     * Returns true when the death was taken over here: a sealed companion was parked for recovery,
     * or a failed save left the mob frozen alive. An unsealed companion is marked LOST and still
     * dies normally.
     */
    public static boolean death(LivingEntity e, DamageSource s) {
        if (e instanceof net.minecraft.world.entity.Mob household && !selected(household))
            RefugeService.death(household);
        if (ready() && e instanceof Mob retired && !selected(retired)) {
            BondLedger.Pet rr = ledger.pets.get(retired.getUUID());
            if (rr != null && rr.state.equals("RETIRED") && ((BondCarrier) retired).forestBondEpoch() == rr.epoch) {
                rr.state = "LOST"; loaded.remove(rr.id, retired);
                try { ledger.save(ledger.account(rr.owner)); } catch (Exception ex) { fail(ex); }
            }
        }
        if (e instanceof Mob m && selected(m)) {
            var r = record(m.getUUID());
            if (r.paid) { park(m, true); return true; }
            try {
                r.snapshot = snapshot(m); r.state = "LOST"; ledger.account(r.owner).active = null;
                ledger.save(ledger.account(r.owner)); loaded.remove(r.id);
                ServerPlayer o = owner(m);
                if (o != null) say(o, "Tu compañero murió antes de sellar el vínculo. El entrenamiento no concede resurrección.");
                return false;
            } catch (Exception ex) { fail(ex); m.setHealth(1); m.setNoAi(true); m.setPermanentlyInvulnerable(true); return true; }
        }
        // Credits training kills. The killer is resolved through the owner chain, or the player
        // who last hurt the victim is used.
        if (ready() && e instanceof net.minecraft.world.entity.monster.Enemy) {
            ServerPlayer p = owner(s.getEntity());
            if (p == null && e.getLastHurtByMob() instanceof ServerPlayer sp) p = sp;
            if (p != null) {
                BondLedger.Account a = ledger.account(p.getUUID());
                BondLedger.Pet r = a.pets.get(a.active); Mob m = r == null ? null : loaded.get(r.id);
                // Must win a fight against a hostile they were also engaged in,
                // not happen to stand close when a mob dies somewhere else.
                if (r != null && !r.paid && m != null && eligibleOwner(p)
                        && m.level() == e.level() && m.distanceToSqr(e) <= 144.0
                        && p.distanceToSqr(e) <= 256.0 && recentlyEngaged(p, e)) {
                    // Capped at the trial's victory count, so extra kills add nothing once the
                    // requirement is met.
                    r.kills = Math.min(BondRules.trial(r.tier).victories(), r.kills + 1);
                    try { ledger.save(a); } catch (Exception ex) { fail(ex); }
                }
            }
        }
        return false;
    }

    /**
     * 200 ticks is 10 seconds at 20 ticks per second. The player must have hit the target, or been
     * hit by it, within that window.
     */
    private static boolean recentlyEngaged(ServerPlayer p, LivingEntity target) {
        return (p.getLastHurtMob() == target && p.tickCount - p.getLastHurtMobTimestamp() <= 200)
                || (p.getLastHurtByMob() == target
                && p.tickCount - p.getLastHurtByMobTimestamp() <= 200);
    }

    /**
     * A null target always passes so targets can be cleared, and mobs that are not companions are
     * not restricted. Unsealed companions never attack. 1024.0 means within 32 blocks of the
     * owner. Players are valid targets only when both sides pass every PvP and protection check.
     */
    public static boolean targetAllowed(Mob pet, LivingEntity target) {
        if (target != null && RefugeService.bound(pet)) return false;
        if (target == null || !selected(pet)) return true;
        if (!record(pet.getUUID()).paid) return false;
        ServerPlayer p = owner(pet);
        return eligibleOwner(p) && pet.level() == p.level() && target.level() == p.level()
                && target.isAlive() && !target.isSpectator() && target != pet && !allies(pet, target)
                && target.distanceToSqr(p) <= 1024.0
                && CreatureAccess.allows(p.level(), target.blockPosition(), p.getUUID())
                && (!(target instanceof ServerPlayer sp) || platform.authorized(sp)
                && !ClassArena.isolated(sp)
                && !platform.protectedPlayer(p) && !platform.protectedPlayer(sp)
                && p.canHarmPlayer(sp) && sp.canHarmPlayer(p))
                && (recentlyEngaged(p, target) || (pet.getLastHurtByMob() == target
                && pet.tickCount - pet.getLastHurtByMobTimestamp() <= 200));
    }

    /**
     * Falls back to the direct entity when the source has no causing entity. Damage from a
     * refuge-bound mob, between allies, or failing the owners' PvP checks is refused. Once the
     * system is suspended, no damage involving a companion is allowed.
     */
    public static boolean allowDamage(LivingEntity victim, DamageSource source) {
        Entity attacker = source.getEntity() != null ? source.getEntity() : source.getDirectEntity();
        if (attacker != null && RefugeService.bound(attacker)) return false;
        if ((selected(victim) || selected(attacker)) && allies(victim, attacker)) return false;
        if (selected(victim) && attacker != null) {
            ServerPlayer defender = owner(victim), actor = owner(attacker);
            if ((actor != null && (defender == null || !eligibleOwner(defender)
                    || !eligibleOwner(actor)
                    || platform.protectedPlayer(actor) || platform.protectedPlayer(defender)
                    || !actor.canHarmPlayer(defender) || !defender.canHarmPlayer(actor)))) return false;
        }
        if (selected(attacker) && attacker instanceof Mob m && !targetAllowed(m, victim)) return false;
        if ((selected(victim) || selected(attacker)) && !ready()) return false;
        return true;
    }

    /**
     * Beneficial effects always pass. Other effects are blocked only between allies when a
     * companion is on either side.
     */
    public static boolean allowEffect(LivingEntity victim, MobEffectInstance effect, Entity source) {
        if (effect.getEffect().value().isBeneficial()) return true;
        if (!selected(victim) && !selected(source)) return true;
        return !allies(victim, source);
    }

    /**
     * Only players who already have a ledger account get a 15 s combat window. lockUntil takes the
     * larger value, so a 120 s recovery lock is never shortened.
     */
    public static void damage(LivingEntity target, DamageSource source, boolean accepted) {
        if (!accepted || ledger == null) return;
        ServerPlayer a = owner(source.getEntity()), b = owner(target);
        long until = clock.getAsLong() + 15_000L;
        for (ServerPlayer p : new ServerPlayer[] { a, b }) if (p != null && ledger.accounts.containsKey(p.getUUID())) {
            combatUntil.put(p.getUUID(), until);
            BondLedger.Account acct = ledger.account(p.getUUID());
            acct.lockUntil = Math.max(acct.lockUntil, until);
        }
    }

    /**
     * Runs once every 20 server ticks. A companion is parked if it was removed, is in a different
     * level from its owner (an offline owner counts as no level), or its owner is no longer
     * eligible; KILLED counts as death. STORED pets, or RECOVERING pets whose deadline has passed,
     * respawn next to an eligible owner.
     */
    public static void tick(MinecraftServer s) {
        if (server != s || !ready() || stopping || s.getTickCount() % 20 != 0) return;
        for (BondLedger.Account a : List.copyOf(ledger.accounts.values())) {
            BondLedger.Pet r = a.pets.get(a.active);
            if (r == null) continue;
            ServerPlayer p = s.getPlayerList().getPlayer(a.owner);
            Mob m = loaded.get(r.id);
            if (m != null && (m.isRemoved() || m.level() != (p == null ? null : p.level()) || !eligibleOwner(p))) {
                park(m, m.getRemovalReason() == Entity.RemovalReason.KILLED); m = null;
            }
            if (m == null && eligibleOwner(p) && (r.state.equals("STORED")
                    || (r.state.equals("RECOVERING") && BondRules.ready(clock.getAsLong(), r.recoverAt)))) spawn(p, r);
            m = loaded.get(r.id);
            if (m == null || !eligibleOwner(p)) continue;
            // Each run adds 20 training ticks, one second, while the pet is within 12 blocks
            // (144.0 squared) and neither is riding. The total is capped at the trial length.
            if (!r.paid && m.distanceToSqr(p) <= 144.0 && !p.isPassenger() && !m.isVehicle())
                r.ticks = Math.min(BondRules.trial(r.tier).seconds() * 20, r.ticks + 20);
            // Within the 20-tick gate this fires every fifth run, about every 5 seconds. A failed
            // save returns before the combat-window cleanup.
            if (s.getTickCount() % 100 == 0) try { r.snapshot = snapshot(m); ledger.save(a); } catch (Exception ex) { fail(ex); return; }
        }
        combatUntil.entrySet().removeIf(e -> e.getValue() < clock.getAsLong());
    }

    private static void spawn(ServerPlayer p, BondLedger.Pet r) {
        // An existing payments file for this player blocks respawning until that payment has been
        // recovered.
        if (Files.exists(ledger.root.resolve("payments").resolve(p.getStringUUID() + ".nbt"))) return;
        try {
            Entity e = EntityType.loadEntityRecursive(
                    TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), r.snapshot.copy()),
                    p.level(), EntitySpawnReason.LOAD, x -> x);
            // The rebuilt entity must be a Mob with the record's UUID and the same platform owner.
            // Otherwise the snapshot is treated as corrupt and the system is suspended.
            if (!(e instanceof Mob m) || !m.getUUID().equals(r.id)
                    || !p.getUUID().equals(platform.owner(m))) throw new IOException("Companion snapshot identity mismatch");
            BlockPos pos = safe(p, m);
            // With no safe spot nearby, the pet stays STORED or RECOVERING and tick tries again on
            // a later run.
            if (pos == null) return;
            m.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, m.getYRot(), 0.0F);
            m.setDeltaMovement(Vec3.ZERO); m.resetFallDistance();
            boolean revive = r.recoverAt > 0;
            float restoredHealth = r.snapshot.getFloatOr("Health", m.getHealth());
            // A revived pet returns at full health with no effects, fire, freezing or death
            // animation. A stored pet keeps the health from its snapshot, capped at its maximum.
            if (revive) {
                m.removeAllEffects(); m.setHealth(m.getMaxHealth()); m.deathTime = 0;
                m.clearFire(); m.setTicksFrozen(0); m.setAirSupply(m.getMaxAirSupply());
            }
            ((BondCarrier) m).forestBondEpoch(r.epoch); r.state = "WORLD"; r.recoverAt = 0; r.snapshot = snapshot(m);
            ledger.save(ledger.account(r.owner)); install(m);
            if (!p.level().addFreshEntity(m)) {
                r.state = "STORED";
                ledger.save(ledger.account(r.owner));
                return;
            }
            loaded.put(r.id, m); m.setHealth(revive ? m.getMaxHealth() : Math.min(restoredHealth, m.getMaxHealth()));
            r.snapshot = snapshot(m); ledger.save(ledger.account(r.owner));
        } catch (Exception ex) { fail(ex); }
    }

    /**
     * Scans rings 1 to 3 around the player at heights from one below to one above the player's
     * feet. Each spot needs allowed access and a solid, harmless floor. The mob's box must lie in
     * loaded chunks with no dangerous blocks, powder snow, fluids or collisions, inside the world
     * border. The first spot that passes wins.
     */
    private static BlockPos safe(ServerPlayer p, Mob m) {
        for (int r = 1; r <= 3; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++)
            for (int y = 0; y <= 2; y++) { BlockPos c = p.blockPosition().offset(x, y - 1, z);
                if (!CreatureAccess.allows(p.level(), c, p.getUUID())
                        || !p.level().getBlockState(c.below()).isSolidRender()
                        || m.getType().isBlockDangerous(p.level().getBlockState(c.below()))) continue;
                AABB box = m.getBoundingBox().move(Vec3.atBottomCenterOf(c).subtract(m.position()));
                if (BlockPos.betweenClosedStream(box).allMatch(b -> p.level().hasChunkAt(b)
                        && !m.getType().isBlockDangerous(p.level().getBlockState(b))
                        && !p.level().getBlockState(b).is(Blocks.POWDER_SNOW)
                        && p.level().getFluidState(b).isEmpty())
                        && p.level().getWorldBorder().isWithinBounds(box)
                        && p.level().noCollision(m, box) && !p.level().containsAnyLiquid(box)) return c; }
        return null;
    }

    /**
     * Suspends the whole system and keeps the ledger files untouched for later recovery.
     */
    private static void fail(Exception ex) { failed = true; LOG.error("Compañeros suspendidos: fallo de persistencia. Se conservan los registros para recuperar.", ex); }

    /**
     * Registers /companero (the menu) with ver, descansar, elegir and sellar. The id argument is
     * one word parsed as a UUID, and a bad UUID returns 0.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("companero").executes(c -> menu(c.getSource().getPlayerOrException()))
                .then(Commands.literal("ver").then(Commands.argument("id", StringArgumentType.word()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    try { Mob m = nearby(p, UUID.fromString(StringArgumentType.getString(c, "id")));
                        return m == null ? 0 : preview(p, m);
                    } catch (IllegalArgumentException ex) { return 0; } })))
                .then(Commands.literal("descansar").executes(c -> rest(c.getSource().getPlayerOrException())))
                .then(Commands.literal("elegir").then(Commands.argument("id", StringArgumentType.word()).executes(c ->
                        command(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "id"), false))))
                .then(Commands.literal("sellar").then(Commands.argument("id", StringArgumentType.word()).executes(c ->
                        command(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "id"), true)))));
    }

    /**
     * Turns an invalid UUID into a chat message and a result of 0 instead of a command error.
     */
    private static int command(ServerPlayer p, String id, boolean seal) {
        try { return seal ? seal(p, UUID.fromString(id)) : choose(p, UUID.fromString(id)); }
        catch (IllegalArgumentException ex) { say(p, "Identificador de compañero inválido."); return 0; }
    }

    /**
     * Declares MOVE, LOOK and JUMP, so the mob's other goals using those controls pause while this
     * goal runs. The goal stays active exactly as long as selected holds.
     */
    private static final class SupportGoal extends Goal {
        private final Mob pet; private int attackCooldown;
        SupportGoal(Mob pet) { this.pet = pet; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP)); }
        public boolean canUse() { return selected(pet); }
        public boolean canContinueToUse() { return canUse(); }
        public boolean requiresUpdateEveryTick() { return true; }
        public void stop() { pet.setTarget(null); pet.getNavigation().stop(); }
        /**
         * attackCooldown drops by one each tick, allowing a melee hit every 20 ticks. Targets are
         * tried in order: the mob the owner last hit, the mob that last hit the owner, then the
         * pet's own attacker, each filtered by targetAllowed.
         */
        public void tick() {
            if (attackCooldown > 0) attackCooldown--;
            ServerPlayer o = owner(pet);
            if (!eligibleOwner(o) || o.level() != pet.level()) { stop(); return; }
            if (pet instanceof TamableAnimal tame) { tame.setOrderedToSit(false); tame.setInSittingPose(false); }
            LivingEntity target = o.getLastHurtMob();
            if (target == null || !targetAllowed(pet, target)) target = o.getLastHurtByMob();
            if (target == null || !targetAllowed(pet, target)) target = pet.getLastHurtByMob();
            if (target != null && targetAllowed(pet, target)) {
                pet.setTarget(target); pet.getLookControl().setLookAt(target, 30, 30);
                if (pet.tickCount % 10 == 0) pet.getNavigation().moveTo(target, 1.15);
                if (attackCooldown == 0 && pet.isWithinMeleeAttackRange(target)
                        && pet.getSensing().hasLineOfSight(target)) {
                    attackCooldown = 20; pet.doHurtTarget((ServerLevel) pet.level(), target);
                }
                return;
            }
            // With no target, the pet teleports to a safe spot near the owner only when it is over
            // 16 blocks away, has not been hurt for 10 s, and the owner's combat window is over.
            // Beyond 3 blocks it paths toward the owner every 10 ticks, and within 3 blocks it
            // stops.
            pet.setTarget(null); double dist = pet.distanceToSqr(o);
            if (dist > 256.0 && pet.getLastHurtByMobTimestamp() + 200 < pet.tickCount
                    && clock.getAsLong() >= combatUntil.getOrDefault(o.getUUID(), 0L)) {
                BlockPos p = safe(o, pet); if (p != null) { pet.teleportTo(p.getX() + .5, p.getY(), p.getZ() + .5); pet.resetFallDistance(); }
            } else if (dist > 9.0 && pet.tickCount % 10 == 0) pet.getNavigation().moveTo(o, 1.15);
            else if (dist <= 9.0) pet.getNavigation().stop();
        }
    }
}
