/*
 * Runs a hidden-role round inside an AdventureGames.Round. begin assigns infiltrators and station
 * sets, tick advances every timer once per server tick, and resolve, check and end decide the
 * outcome. Player actions arrive through click, routeChat and the "intriga" commands; each one
 * first gets the caller's round through round(), which rejects finished rounds. All mutable game
 * data lives in the round's State, where times are absolute server ticks compared against now(). A
 * nonzero State.meeting pauses work, kills, sabotage and vents until tick reaches it and resolve
 * clears it.
 */
package dev.braritec.rpg.classarena;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.tutorial.TutorialWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class IntrigueGame {
    /**
     * All durations are in ticks at 20 per second, so KILL_TICKS is 500 ticks, or 25 s.
     */
    public static final int KILL_TICKS = 25 * 20, TASK_TICKS = 4 * 20;
    public static final int MEETING_TICKS = 45 * 20, DISCUSSION_TICKS = 15 * 20;
    public static final int SABOTAGE_TICKS = 60 * 20, REPAIR_TICKS = 5 * 20, ROUND_TICKS = 15 * 60 * 20;
    public static final String HELP = "4–10 jugadores. 1 infiltrado hasta 6; 2 desde 7. Los guardianes completan cuatro tareas cada uno o expulsan a todos los infiltrados. Los infiltrados ganan al igualar en número a los guardianes, mantener una fractura 60 s o agotar los 15 min.\nClic en estaciones: tarea (4 s cerca). Golpea a alguien para eliminarlo si eres infiltrado: alcance 3 bloques y espera 25 s. /intriga denunciar junto a un cuerpo. Campana central: una reunión por jugador. Consejo de 45 s: 15 s de conversación y 30 s para votar; empate o abstención no expulsa. Los muertos sólo hablan entre sí y los guardianes pueden acabar sus tareas.\n/intriga sabotear niebla|fractura · /intriga runa junto a una runa. Una fractura se repara con dos personas en sellos distintos durante 5 s. Sin objetos, recompensas ni estadísticas exportables; /sala para jugar con amigos." ;
    /**
     * Shuffles both the role assignment and each player's station selection.
     */
    private static final java.util.Random RANDOM = new java.security.SecureRandom();

    /**
     * Per-round data. The long fields hold absolute tick deadlines, and 0 means inactive;
     * repairSince is the tick when both seals first became occupied together.
     */
    static final class State {
        /**
         * emergencies holds players who have already used their single bell meeting.
         */
        final Set<UUID> infiltrators = new HashSet<>(), emergencies = new HashSet<>();
        /**
         * Remaining task station indices 0..5 per player; completed stations are removed, and an
         * empty set means that player is done.
         */
        final Map<UUID, Set<Integer>> tasks = new HashMap<>();
        /**
         * Earliest tick at which each infiltrator may kill or vent again.
         */
        final Map<UUID, Long> kills = new HashMap<>(), vents = new HashMap<>();
        /**
         * At most one in-progress station per player; stations 6 and 7 are the two repair seals.
         */
        final Map<UUID, Work> work = new HashMap<>();
        /**
         * Keyed by victim, so one body per player; display is null when the marker entity could
         * not be found.
         */
        final Map<UUID, Body> bodies = new LinkedHashMap<>();
        /**
         * Maps voter to target, or to SKIP for abstention; a later vote overwrites an earlier one.
         */
        final Map<UUID, UUID> votes = new HashMap<>();
        long meeting, meetingCooldown, sabotageCooldown, fracture, mist, repairSince;
        boolean ended;
    }
    /**
     * origin is the player's position when work started and is used to cancel on movement; until
     * only matters for task stations.
     */
    private record Work(int station, Vec3 origin, long until) {}
    private record Body(BlockPos pos, UUID display) {}
    /** Voto de abstención. */
    private static final UUID SKIP = new UUID(0, 0);
    /**
     * Server tick count, the clock behind every deadline in State.
     */
    private static long now() { return AdventureGames.level().getServer().getTickCount(); }
    private static ServerPlayer player(UUID id) { return AdventureGames.player(id); }
    /**
     * Returns null unless the player is in an intrigue round that has started, has no job, and has
     * not ended, so every public action becomes a no-op after end().
     */
    private static AdventureGames.Round round(ServerPlayer p) {
        AdventureGames.Round r = AdventureGames.intrigue(p);
        return r == null || r.job != null || r.intrigue == null || r.intrigue.ended ? null : r;
    }
    /**
     * Checks membership only, so it stays true for ended rounds and for eliminated players.
     */
    public static boolean active(ServerPlayer p) { return p != null && AdventureGames.intrigue(p) != null; }
    /**
     * Alive means in the round, not eliminated, not left, and online; a disconnected player
     * therefore counts for neither side in check() and cannot be voted for.
     */
    private static boolean alive(AdventureGames.Round r, UUID id) {
        return r.ids.contains(id) && !r.out.contains(id) && !r.left.contains(id) && player(id) != null;
    }

    /**
     * Shuffles the players who have not left and takes the first 1 or 2 as infiltrators: 6 players
     * give 1, 7 give 2. Everyone, infiltrators included, gets 4 of the 6 stations, but check()
     * ignores infiltrator task sets. Kills, sabotage and meetings all open after a 400-tick grace
     * period.
     */
    static void begin(AdventureGames.Round r) {
        State s = r.intrigue = new State();
        r.deadline = now() + ROUND_TICKS;
        ArrayList<UUID> ids = new ArrayList<>(r.ids); ids.removeAll(r.left); Collections.shuffle(ids, RANDOM);
        s.infiltrators.addAll(ids.subList(0, ids.size() >= 7 ? 2 : 1));
        s.sabotageCooldown = s.meetingCooldown = now() + 20 * 20L;
        for (UUID id : ids) {
            s.kills.put(id, now() + 20 * 20L);
            ArrayList<Integer> tasks = new ArrayList<>(List.of(0,1,2,3,4,5)); Collections.shuffle(tasks, RANDOM);
            s.tasks.put(id, new HashSet<>(tasks.subList(0, 4)));
            ServerPlayer p = player(id);
            if (p != null) {
                p.setGameMode(GameType.ADVENTURE);
                say(p, "Tu inventario está guardado. " + HELP);
                role(r, p);
            }
        }
        IntrigueWorld.labels(AdventureGames.level(), r.slot);
    }
    /**
     * Infiltrators see the sorted names of every infiltrator including themselves; guardians get
     * their remaining station coordinates instead.
     */
    private static void role(AdventureGames.Round r, ServerPlayer p) {
        State s = r.intrigue; boolean evil = s.infiltrators.contains(p.getUUID());
        say(p, evil ? "ROL SECRETO: INFILTRADO. Aliados: " + s.infiltrators.stream().map(IntrigueGame::name).sorted().toList() : "ROL SECRETO: GUARDIÁN. Completa tus estaciones y descubre a los infiltrados.");
        if (!evil) tasks(r, p); else say(p, "/intriga sabotear niebla|fractura · /intriga eliminar <jugador> · /intriga runa");
    }
    private static void tasks(AdventureGames.Round r, ServerPlayer p) {
        for (int n : r.intrigue.tasks.getOrDefault(p.getUUID(), Set.of())) {
            BlockPos pos = IntrigueWorld.task(r.slot, n);
            say(p, "◇ " + IntrigueWorld.TASKS[n] + " · X " + pos.getX() + " Z " + pos.getZ());
        }
    }
    /**
     * Inside a live round, reprints the role, the ballot while a council is running, and the help
     * text; otherwise shows the clickable lobby options.
     */
    public static int menu(ServerPlayer p) {
        AdventureGames.Round r = round(p);
        if (r != null) { role(r, p); if (r.intrigue.meeting > 0) ballot(r, p); say(p, HELP); return 1; }
        say(p, "CONSPIRACIÓN DEL SANTUARIO\n" + HELP);
        p.sendSystemMessage(link("Cola pública", "/juegos entrar intriga espada").append(link("Crear sala privada", "/sala crear intriga"))
                .append(link("Salas / entrar por código", "/sala")));
        return 1;
    }
    /**
     * Returns true for any click by a player in a live round, so the caller treats it as handled
     * even when nothing matched. Clicks farther than 5 blocks (25 squared) are ignored. Bell, task
     * stations 0..5 and seals (mapped to 6 and 7) are tested in that order.
     */
    public static boolean click(ServerPlayer p, BlockPos pos) {
        AdventureGames.Round r = round(p); if (r == null) return false;
        if (p.distanceToSqr(Vec3.atCenterOf(pos)) > 25) return true;
        if (pos.equals(IntrigueWorld.bell(r.slot))) { meeting(p, false); return true; }
        for (int i = 0; i < 6; i++) if (pos.equals(IntrigueWorld.task(r.slot, i))) { work(r, p, i); return true; }
        for (int i = 0; i < 2; i++) if (pos.equals(IntrigueWorld.repair(r.slot, i))) { work(r, p, 6 + i); return true; }
        return true;
    }
    /**
     * Seals need a living player and an active fracture. Task stations need the station still
     * pending, except for infiltrators, who may work any station without affecting anything. Alive
     * is not checked for stations below 6, so eliminated guardians can still finish tasks.
     */
    private static int work(AdventureGames.Round r, ServerPlayer p, int station) {
        State s = r.intrigue; UUID id = p.getUUID();
        if (r.left.contains(id) || s.meeting > 0) return tell(p, "Las estaciones están pausadas durante el consejo.");
        if (station >= 6) {
            if (!alive(r, id) || s.fracture == 0) return tell(p, "Este sello sólo se usa durante una fractura.");
        } else if (!s.infiltrators.contains(id) && !s.tasks.get(id).contains(station)) return tell(p, "Esta tarea ya está terminada o no te corresponde.");
        // A repeated click while already working returns 0 and does not restart the timer.
        if (s.work.containsKey(id)) return 0;
        // Completion happens in tick() once until passes, provided the player stays in range.
        s.work.put(id, new Work(station, p.position(), now() + TASK_TICKS));
        return tell(p, station >= 6 ? "Mantén el sello. Hace falta otra persona en el sello opuesto durante 5 s." : "Trabajando… permanece cerca durante 4 s.");
    }
    /**
     * Needs a living infiltrator, no council, and an elapsed cooldown. The target must be a living
     * guardian of the same round, within 3 blocks (9 squared) and in line of sight.
     */
    public static int kill(ServerPlayer p, ServerPlayer target) {
        AdventureGames.Round r = round(p); if (r == null) return 0; State s = r.intrigue; UUID id = p.getUUID();
        if (!alive(r, id) || !s.infiltrators.contains(id) || s.meeting > 0) return 0;
        if (now() < s.kills.getOrDefault(id, 0L)) return tell(p, "Eliminación disponible en " + seconds(s.kills.get(id)) + " s.");
        if (target == null || round(target) != r || !alive(r, target.getUUID()) || s.infiltrators.contains(target.getUUID())
            || p.distanceToSqr(target) > 9 || !p.hasLineOfSight(target)) return tell(p, "Necesitas un guardián visible a menos de 3 bloques.");
        BlockPos pos = target.blockPosition(); String tag = "intrigue_body_" + target.getUUID();
        // The display is found again by scanning 2 blocks around the body for the tag that
        // TutorialWorld.text prefixes, so meeting() can later discard it.
        TutorialWorld.text(AdventureGames.level(), pos.getX()+0.5, pos.getY()+0.3, pos.getZ()+0.5, "☠ " + target.getGameProfile().name() + "\n/intriga denunciar", 180, tag);
        java.util.List<Display.TextDisplay> markers = AdventureGames.level().getEntitiesOfClass(Display.TextDisplay.class, new AABB(pos).inflate(2), e -> e.entityTags().contains("forest_tutorial_" + tag));
        s.bodies.put(target.getUUID(), new Body(pos, markers.isEmpty() ? null : markers.getFirst().getUUID()));
        // Resets the cooldown to 25 s before check(); one infiltrator against two guardians
        // becomes 1 versus 1 and ends the round at once.
        s.kills.put(id, now() + KILL_TICKS); eliminate(r, target); check(r); return 1;
    }
    /**
     * Shared by kills and expulsions. The player becomes an invulnerable spectator and any station
     * work is cancelled.
     */
    private static void eliminate(AdventureGames.Round r, ServerPlayer p) {
        r.out.add(p.getUUID()); r.intrigue.work.remove(p.getUUID()); p.removeAllEffects(); p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.SPECTATOR); p.setPermanentlyInvulnerable(true);
        say(p, "Has sido eliminado. Chat sólo con otros eliminados; los guardianes aún pueden completar tareas con /intriga tarea junto a una estación.");
    }
    /**
     * A report needs a visible body within 4 blocks. The bell needs no fracture, an elapsed
     * cooldown, an unused emergency and a distance of at most 4 blocks from it. Only the bell path
     * spends the emergency.
     */
    public static int meeting(ServerPlayer p, boolean report) {
        AdventureGames.Round r = round(p); if (r == null) return 0; State s = r.intrigue;
        if (!alive(r, p.getUUID()) || s.meeting > 0) return 0;
        if (report) {
            if (s.bodies.values().stream().noneMatch(b -> p.distanceToSqr(Vec3.atCenterOf(b.pos)) <= 16 && visible(p, b.pos)))
                return tell(p, "Acércate a un cuerpo visible para denunciarlo.");
        } else {
            if (s.fracture > 0) return tell(p, "Repara la fractura antes de convocar el consejo.");
            if (now() < s.meetingCooldown || s.emergencies.contains(p.getUUID()) ||
                p.distanceToSqr(Vec3.atCenterOf(IntrigueWorld.bell(r.slot))) > 16) return tell(p, "Usa la campana central: una reunión por jugador, tras la espera inicial.");
            s.emergencies.add(p.getUUID());
        }
        // Opening a council cancels votes, all work, mist and any fracture, so a report during a
        // fracture removes the sabotage without repair.
        s.meeting = now() + MEETING_TICKS; s.votes.clear(); s.work.clear(); s.repairSince = 0; s.mist = 0; s.fracture = 0;
        for (Body b : s.bodies.values()) if (b.display != null) { var e = AdventureGames.level().getEntity(b.display); if (e != null) e.discard(); }
        s.bodies.clear();
        announce(r, name(p.getUUID()) + (report ? " denuncia un cuerpo." : " convoca el consejo.") + " 15 s para conversar, después 30 s para votar.");
        // Every present player is moved to their seat and loses blindness; only living players get
        // a ballot.
        for (UUID id : r.ids) { ServerPlayer q = player(id); if (q!=null && !r.left.contains(id)) { q.removeEffect(MobEffects.BLINDNESS); boundary(r, q); if (alive(r,id)) ballot(r,q); } }
        return 1;
    }
    /**
     * Casts a ray from the eyes to the block centre against colliders only; any hit, even a solid
     * block at the body position itself, counts as hidden.
     */
    private static boolean visible(ServerPlayer p, BlockPos pos) {
        var hit = p.level().clip(new net.minecraft.world.level.ClipContext(p.getEyePosition(), Vec3.atCenterOf(pos), net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }
    private static void ballot(AdventureGames.Round r, ServerPlayer p) {
        if (!alive(r,p.getUUID())) return; say(p, "Vota tras la discusión: el empate y la abstención no expulsan. No se revela el rol al expulsar.");
        for (UUID id : r.ids) if (alive(r,id)) p.sendSystemMessage(link(name(id), "/intriga votar " + name(id)));
        p.sendSystemMessage(link("Abstenerse", "/intriga votar paso"));
    }
    /**
     * Voting opens DISCUSSION_TICKS after the council starts: if meeting is 1900, the start was
     * 1000 and votes are accepted from 1300. Names match living players case-insensitively, and
     * "paso" means abstain.
     */
    public static int vote(ServerPlayer p, String target) {
        AdventureGames.Round r = round(p); if (r == null) return 0; State s = r.intrigue;
        if (!alive(r,p.getUUID()) || s.meeting <= 0) return 0;
        if (now() < s.meeting - MEETING_TICKS + DISCUSSION_TICKS) return tell(p, "Escucha primero: la votación abre tras 15 segundos de discusión.");
        UUID id = target.equalsIgnoreCase("paso") ? SKIP : r.ids.stream().filter(v -> alive(r,v) && name(v).equalsIgnoreCase(target)).findFirst().orElse(null);
        if (id == null) return tell(p, "Ese jugador no está vivo en tu partida.");
        s.votes.put(p.getUUID(), id); return tell(p, "Voto registrado. Puedes cambiarlo hasta cerrar la votación.");
    }
    /**
     * Each living player adds one vote; a missing vote, or a target who is no longer alive, counts
     * as SKIP. Only a single leader that is not SKIP is expelled: with A 3 and SKIP 2, A goes out;
     * with A 2, B 2 and SKIP 1, nobody does.
     */
    private static void resolve(AdventureGames.Round r) {
        State s = r.intrigue; HashMap<UUID, Integer> counts = new HashMap<>();
        for (UUID id : r.ids) if (alive(r,id)) {
            UUID target = s.votes.getOrDefault(id, SKIP); if (!target.equals(SKIP) && !alive(r,target)) target = SKIP; counts.merge(target, 1, Integer::sum);
        }
        int top = counts.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        List<UUID> leaders = counts.entrySet().stream().filter(e -> e.getValue() == top).map(Map.Entry::getKey).toList();
        if (leaders.size() == 1 && !leaders.getFirst().equals(SKIP)) {
            ServerPlayer q = player(leaders.getFirst()); announce(r, name(leaders.getFirst()) + " ha sido expulsado (" + top + " votos). Su rol permanece secreto.");
            if (q != null) eliminate(r, q);
        } else announce(r, "Nadie expulsado: empate o abstención.");
        // After a council: meetings wait 20 s, sabotage waits at least 20 s, and every
        // infiltrator's kill cooldown restarts at a full 25 s.
        s.meeting = 0; s.meetingCooldown = now() + 20 * 20L; s.sabotageCooldown = Math.max(s.sabotageCooldown, now() + 20 * 20L);
        s.work.clear(); for (UUID id : s.infiltrators) s.kills.put(id, now() + KILL_TICKS); check(r);
    }
    /**
     * Only one sabotage may run at a time. The 90 s cooldown is set only for a valid kind, because
     * the else branch returns before the assignment.
     */
    public static int sabotage(ServerPlayer p, String kind) {
        AdventureGames.Round r = round(p); if (r == null) return 0; State s = r.intrigue;
        if (!alive(r,p.getUUID()) || !s.infiltrators.contains(p.getUUID()) || s.meeting > 0) return 0;
        if (s.fracture > 0 || s.mist > 0 || now() < s.sabotageCooldown) return tell(p, "El sabotaje aún no está disponible.");
        if (kind.equals("fractura")) { s.fracture = now() + SABOTAGE_TICKS; announce(r, "¡Fractura arcana! Dos personas deben mantener los sellos este y oeste durante 5 s. Límite: 60 s."); }
        else if (kind.equals("niebla")) { s.mist = now() + 20 * 20L; announce(r, "Niebla en el santuario: visión reducida durante 20 s."); }
        else return tell(p, "Usa niebla o fractura."); s.sabotageCooldown = now() + 90 * 20L; return 1;
    }
    /**
     * Within 3 blocks (under 9 squared) of vent i, moves the player to vent (i+1)%3, giving the
     * cycle 0→1→2→0. It cancels work, sets a 10 s vent cooldown and pushes the kill cooldown to at
     * least 5 s.
     */
    public static int vent(ServerPlayer p) {
        AdventureGames.Round r = round(p); if (r == null) return 0; State s = r.intrigue; UUID id = p.getUUID();
        if (!alive(r,id) || !s.infiltrators.contains(id) || s.meeting > 0 || now() < s.vents.getOrDefault(id, 0L)) return 0;
        for (int i=0;i<3;i++) if (p.distanceToSqr(Vec3.atCenterOf(IntrigueWorld.vent(r.slot, i))) < 9) {
            BlockPos b = IntrigueWorld.vent(r.slot, (i+1)%3); s.work.remove(id);
            p.teleportTo(AdventureGames.level(), b.getX()+.5, 65, b.getZ()+.5, java.util.Set.of(), p.getYRot(), 0, false);
            s.vents.put(id, now()+10*20L); s.kills.put(id, Math.max(s.kills.getOrDefault(id,0L), now()+5*20L)); return 1;
        }
        return tell(p, "Acércate a una runa de obsidiana llorosa del suelo.");
    }
    /**
     * The seat is chosen by the player's index in r.ids, at a fixed height of 65, and fall
     * distance is reset so the teleport causes no damage.
     */
    static void boundary(AdventureGames.Round r, ServerPlayer p) { BlockPos at = IntrigueWorld.seat(r.slot, r.ids.indexOf(p.getUUID())); p.teleportTo(AdventureGames.level(), at.getX()+.5, 65, at.getZ()+.5, java.util.Set.of(), p.getYRot(), 0, false); p.resetFallDistance(); }
    /**
     * Order per tick: player upkeep, then either council resolution or work, repair and timeout
     * handling, then win checks, then a status bar once per second.
     */
    static void tick(AdventureGames.Round r) {
        State s = r.intrigue; if (s == null || s.ended) return; long t = now();
        for (UUID id : r.ids) { ServerPlayer p = player(id); if (p==null || r.left.contains(id)) continue;
            if (!AdventureWorld.inside(r.slot, p.blockPosition())) boundary(r, p); p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(20);
            // During a council, living players more than 1 block from their seat are pulled back.
            if (s.meeting > 0 && alive(r,id) && p.distanceToSqr(Vec3.atBottomCenterOf(IntrigueWorld.seat(r.slot, r.ids.indexOf(id)))) > 1) boundary(r, p);
            // A 30-tick blindness reapplied every 20 ticks overlaps itself, so mist has no visible
            // gaps.
            if (t%20==0 && alive(r,id) && s.mist > t) p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0, false, false));
        }
        if (s.meeting > 0) { if (t >= s.meeting) resolve(r); }
        else {
            if (s.mist > 0 && s.mist <= t) s.mist = 0;
            // Iterates over a copy because entries are removed in the loop. Work is cancelled when
            // the player is offline or left, is more than 4 blocks from the station, has moved
            // over 1.5 blocks (2.25 squared) from the origin, or is dead on a seal.
            for (Map.Entry<UUID, Work> entry : List.copyOf(s.work.entrySet())) {
                UUID id = entry.getKey(); Work w = entry.getValue(); ServerPlayer p = player(id); BlockPos at = w.station < 6 ? IntrigueWorld.task(r.slot,w.station) : IntrigueWorld.repair(r.slot,w.station-6);
                if (p==null || r.left.contains(id) || p.distanceToSqr(Vec3.atCenterOf(at)) > 16 || p.position().distanceToSqr(w.origin) > 2.25 || (w.station >= 6 && !alive(r,id))) { s.work.remove(id); continue; }
                // Only guardians lose the station from their set; infiltrators get the same
                // message with no effect.
                if (w.station < 6 && t >= w.until) { s.work.remove(id); if (!s.infiltrators.contains(id)) s.tasks.get(id).remove(w.station); say(p, "Estación completada."); }
            }
            boolean both = s.fracture > 0 && s.work.values().stream().anyMatch(w -> w.station == 6) && s.work.values().stream().anyMatch(w -> w.station == 7);
            // Both seals must stay occupied without a break: occupied from tick 1000, the fracture
            // clears at 1100, while any gap resets repairSince to 0.
            if (!both) s.repairSince = 0; else if (s.repairSince == 0) s.repairSince = t; else if (t-s.repairSince >= REPAIR_TICKS) { s.fracture = 0; s.repairSince=0; s.work.entrySet().removeIf(e -> e.getValue().station >= 6); announce(r, "Fractura reparada. El santuario vuelve a estar estable."); }
            // An unrepaired fracture or the 15-minute deadline both end the round as an
            // infiltrator win.
            if (s.fracture > 0 && t >= s.fracture) { end(r, "Los infiltrados destruyen el sello.", true); return; } if (t >= r.deadline) { end(r, "Los infiltrados agotan el tiempo del ritual.", true); return; }
        }
        if (check(r)) return;
        // Sends action-bar status once per second: council phase, fracture timer, kill cooldown or
        // remaining tasks, plus the round time left.
        if (t%20==0) for (UUID id : r.ids) { ServerPlayer p=player(id); if (p!=null && !r.left.contains(id)) {
            String text = s.meeting>0 ? "Consejo: " + seconds(s.meeting) + " s · " + (t < s.meeting-MEETING_TICKS+DISCUSSION_TICKS ? "conversar" : "/intriga votar <nombre|paso>") :
                s.fracture>0 ? "¡Fractura! " + seconds(s.fracture) + " s · activa ambos sellos" :
                s.infiltrators.contains(id) ? "Infiltrado · eliminar en " + seconds(s.kills.getOrDefault(id,0L)) + " s" :
                "Guardián · tareas pendientes: " + s.tasks.getOrDefault(id,Set.of()).size();
            p.sendSystemMessage(Component.literal((r.out.contains(id)?"Eliminado · ":"")+text+" · "+seconds(r.deadline)+" s"), true);
        }}
    }
    /**
     * Order matters: no living infiltrators is a guardian win before parity is tested, so two
     * living infiltrators against two guardians gives an infiltrator win. The task win covers
     * every guardian who has not left, eliminated ones included. Returns true once ended.
     */
    private static boolean check(AdventureGames.Round r) {
        State s = r.intrigue; if (s.ended) return true;
        long evil = r.ids.stream().filter(id -> alive(r,id) && s.infiltrators.contains(id)).count(), good = r.ids.stream().filter(id -> alive(r,id) && !s.infiltrators.contains(id)).count();
        if (evil == 0) { end(r, "Los guardianes descubren a todos los infiltrados.", false); return true; }
        if (evil >= good) { end(r, "Los infiltrados toman el santuario.", true); return true; }
        if (r.ids.stream().filter(id -> !s.infiltrators.contains(id) && !r.left.contains(id)).allMatch(id -> s.tasks.getOrDefault(id, Set.of()).isEmpty())) { end(r, "Los guardianes completan el ritual.", false); return true; }
        return false;
    }
    private static void end(AdventureGames.Round r, String message, boolean evilWon) {
        // Team 1 marks infiltrators and 0 guardians, and skillWinner records the winning team.
        // ended is set before finish so round() rejects further actions.
        r.ids.forEach(id -> r.teams.put(id, r.intrigue.infiltrators.contains(id) ? 1 : 0)); r.skillWinner = evilWon ? 1 : 0; r.intrigue.ended = true;
        AdventureGames.finish(r, message + " Infiltrados: " + r.intrigue.infiltrators.stream().map(IntrigueGame::name).sorted().toList());
    }
    /**
     * Consumes chat from any round member. Living players may talk only during a council;
     * eliminated players always talk, but only among themselves.
     */
    public static boolean routeChat(ServerPlayer p, String text) {
        AdventureGames.Round r = AdventureGames.intrigue(p); if (r == null) return false; if (r.intrigue == null) return true;
        boolean ghost = r.out.contains(p.getUUID()); if (!ghost && r.intrigue.meeting == 0) { say(p, "Conversad durante el consejo. Los eliminados tienen su propio chat."); return true; }
        for (UUID id : r.ids) { ServerPlayer q = player(id); if (q!=null && !r.left.contains(id) && r.out.contains(id) == ghost) say(q, (ghost?"[Ecos] ":"[Consejo] ") + p.getGameProfile().name() + ": " + text); }
        return true;
    }
    /**
     * Recognises the command text with or without the minecraft: namespace.
     */
    public static boolean command(String t) { return t.equals("intriga") || t.startsWith("intriga ") || t.equals("minecraft:intriga") || t.startsWith("minecraft:intriga "); }
    /**
     * Starts work at the first of the six stations within 4 blocks, tested in index order.
     */
    private static int nearestTask(ServerPlayer p) { AdventureGames.Round r=round(p); if(r==null)return 0; for(int i=0;i<6;i++) if(p.distanceToSqr(Vec3.atCenterOf(IntrigueWorld.task(r.slot,i)))<=16) return work(r,p,i); return tell(p,"Acércate a tu estación; /intriga muestra las ubicaciones."); }
    public static void commands(com.mojang.brigadier.CommandDispatcher<CommandSourceStack> d) {
        var root = Commands.literal("intriga").executes(c -> menu(c.getSource().getPlayerOrException()));
        root.then(Commands.literal("denunciar").executes(c -> meeting(c.getSource().getPlayerOrException(), true)))
            .then(Commands.literal("reunion").executes(c -> meeting(c.getSource().getPlayerOrException(), false)))
            .then(Commands.literal("tarea").executes(c -> nearestTask(c.getSource().getPlayerOrException())))
            .then(Commands.literal("runa").executes(c -> vent(c.getSource().getPlayerOrException())));
        // The three subcommands share one word argument. eliminar looks the target up by online
        // player name, and kill() handles a null result.
        for (String a : List.of("votar", "sabotear", "eliminar")) root.then(Commands.literal(a).then(Commands.argument("objetivo", StringArgumentType.word()).executes(c -> {
            ServerPlayer p=c.getSource().getPlayerOrException(); String target=StringArgumentType.getString(c,"objetivo"); 
            return switch(a){case "votar"->vote(p,target); case "sabotear"->sabotage(p,target); default->kill(p,p.level().getServer().getPlayerList().getPlayerByName(target));};
        })));
        d.register(root);
    }
    /**
     * Remaining ticks rounded up to whole seconds and clamped at 0; 21 ticks show as 2.
     */
    private static long seconds(long until) { return Math.max(0, (until-now()+19)/20); }
    private static String name(UUID id) { ServerPlayer p=player(id); return p==null?"Desconectado":p.getGameProfile().name(); }
    private static MutableComponent link(String label, String command) { return Component.literal("["+label+"] ").withStyle(s -> s.withColor(0x6FE1CD).withClickEvent(new ClickEvent.RunCommand(command))); }
    private static void say(ServerPlayer p, String s) { p.sendSystemMessage(Component.literal(s)); }
    /**
     * Returns 0 so failure messages can be returned directly as a command result.
     */
    private static int tell(ServerPlayer p, String s) { say(p,s); return 0; }
    private static void announce(AdventureGames.Round r, String s) { for(UUID id:r.ids){ServerPlayer p=player(id); if(p!=null && !r.left.contains(id)) say(p,s);} }
    private IntrigueGame() {}
}
