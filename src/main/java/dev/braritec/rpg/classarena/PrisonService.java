/*
 * Enforces moderation sanctions: jail time that only counts while the player is online, temporary
 * bans, and a chat spam policy. Each server tick, players who still owe time are pulled out of
 * queues and activities. Their state is captured into the escrow journal, they are stripped and
 * teleported to a cell, and served milliseconds are debited from the ledger until it reaches zero
 * and the journal restores them. Chat, whisper-style commands, teleports and desk clicks are
 * filtered through the same per-UUID static maps. configure must run before ticks, and start must
 * succeed before join, tick or chat can use the ledger.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.classarena.mixin.PrisonShoulderAccess;
import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.permissions.ContextNotices;
import dev.braritec.rpg.permissions.MechanicalRules;
import dev.braritec.rpg.permissions.RulesConsultation;
import dev.braritec.rpg.pvp.SurvivalCombat;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PrisonService {
    /**
     * Set by start; tick ignores any other server instance passed to it.
     */
    private static MinecraftServer server;
    /**
     * Provided by configure and used without a null check by tick, enter and restore, so it must
     * be set before the first tick.
     */
    private static ArenaPlatform platform;
    private static ArenaJournal escrow;
    private static PrisonLedger ledger;
    private static ChatPolicy policy;
    /**
     * Holds players while this service itself captures, moves or restores them; isolated and
     * restricted ignore these players so their own checks do not block the service's teleports.
     */
    private static final Set<UUID> MUTATING = new HashSet<>();
    /**
     * Cell index 0..7 per captured player; a captured player with no entry here is restored
     * instead of held.
     */
    private static final Map<UUID, Integer> CELLS = new HashMap<>();
    /**
     * Last System.nanoTime reading per jailed player, the base for the next credit interval.
     */
    private static final Map<UUID, Long> CLOCK = new HashMap<>();
    /**
     * Served milliseconds not yet debited, kept below 1000 except on a flush.
     */
    private static final Map<UUID, Long> CREDIT = new HashMap<>();
    /**
     * Server tick before which a freshly joined player is skipped by tick, giving a 10-tick grace
     * period.
     */
    private static final Map<UUID, Long> JOIN = new HashMap<>();
    /**
     * Last nanoTime a restriction notice was shown, used to throttle notice.
     */
    private static final Map<UUID, Long> NOTICES = new HashMap<>();
    /**
     * Set by any persistence or recovery failure and cleared only by start; while true, chat
     * refuses every message.
     */
    private static boolean failed;
    private static final Logger LOG = LoggerFactory.getLogger("ForestPrison");

    public static void configure(ArenaPlatform p) { platform = p; }

    /**
     * Resets all per-player maps and the failure flag, then opens the ledger under the world's
     * prison folder and the journal. Any failure is rethrown so the server refuses to start rather
     * than run without records.
     */
    public static void start(MinecraftServer s) {
        server = s; escrow = null; ledger = null; policy = new ChatPolicy(); failed = false;
        MUTATING.clear(); CELLS.clear(); CLOCK.clear(); CREDIT.clear(); JOIN.clear(); NOTICES.clear();
        try {
            ledger = new PrisonLedger(s.getWorldPath(LevelResource.ROOT).resolve("prison"));
            escrow = new ArenaJournal(s, "prison");
            // The lobby prison world is only built when the JVM system property is true.
            if (Boolean.getBoolean("braritec.official.lobby.enabled")) PrisonWorld.build(s);
        } catch (Exception e) {
            throw new IllegalStateException("No se puede iniciar la prisión: conserva los expedientes y corrige el registro antes de abrir el servidor", e);
        }
    }

    /**
     * Captured means the journal holds an entry for this UUID; false before start or for a null
     * player.
     */
    public static boolean borrowed(ServerPlayer p) { return p != null && escrow != null && escrow.get(p.getUUID()) != null; }
    public static boolean isolated(ServerPlayer p) { return borrowed(p) && !MUTATING.contains(p.getUUID()); }
    /**
     * Restricted covers captured players plus those who still owe jail time or are banned but have
     * not yet been moved, so muting starts before the transfer.
     */
    public static boolean restricted(ServerPlayer p) { return p != null && !MUTATING.contains(p.getUUID()) && (borrowed(p) || ledger != null && (ledger.remaining(p.getUUID()) > 0 || ledger.banRemaining(p.getUUID(), System.currentTimeMillis()) > 0)); }
    public static long remaining(UUID id) { return ledger == null ? 0 : ledger.remaining(id); }
    /**
     * Delegates to the journal once started, otherwise returns the live tag unchanged.
     */
    public static CompoundTag saved(ServerPlayer p, CompoundTag live) { return escrow == null ? live : escrow.saveOverride(p, live); }

    /**
     * Banned players are kicked at login with the ban text; everyone else gets the join grace
     * before tick processes them.
     */
    public static void join(ServerPlayer p) {
        var denial = login(p.getUUID());
        if (denial != null) p.connection.disconnect(denial);
        else JOIN.put(p.getUUID(), server.getTickCount() + 10L);
    }
    public static void disconnect(ServerPlayer p) {
        // Flushes all pending credit even below one second, checkpoints, then restores the player.
        // On failure, failure reports it and the finally block still drops every per-player entry.
        try { credit(p, true); ledger.checkpoint(); restore(p); }
        catch (Exception e) { failure(p, e); return; }
        finally { if (policy != null) policy.forget(p.getUUID()); CLOCK.remove(p.getUUID()); CREDIT.remove(p.getUUID()); JOIN.remove(p.getUUID()); CELLS.remove(p.getUUID()); NOTICES.remove(p.getUUID()); }
    }
    /**
     * Iterates a snapshot of the player list, disconnecting each through the normal path before
     * the ledger is closed; a close failure is rethrown.
     */
    public static void stop(MinecraftServer s) { for (var p : List.copyOf(s.getPlayerList().getPlayers())) disconnect(p); if (ledger != null) try { ledger.close(); } catch (Exception e) { throw new IllegalStateException("Prison checkpoint incomplete", e); } }

    public static void tick(MinecraftServer s) {
        // Does nothing until start has opened both ledger and journal.
        if (s != server || ledger == null || escrow == null) return;
        // Batched ledger writes every 200 ticks; a failed flush sets the flag that blocks chat for
        // everyone.
        if (s.getTickCount() % 200 == 0) try { ledger.flush(); } catch (Exception e) { failed = true; LOG.error("Moderation batch save failed", e); }
        if (s.getTickCount() % 200 == 0) PrisonWorld.refreshRules(s.getLevel(PrisonWorld.LEVEL));
        for (var p : List.copyOf(s.getPlayerList().getPlayers())) {
            try {
                // Bans are enforced before the join grace and every other check.
                if (ledger.banRemaining(p.getUUID(), System.currentTimeMillis()) > 0) {
                    enforceBan(p);
                    continue;
                }
                // Waits on supporter admission, closed connections and the join grace.
                if (SupporterAdmission.waiting(p) || !p.connection.isAcceptingMessages() || s.getTickCount() < JOIN.getOrDefault(p.getUUID(), 0L)) continue;
                // A captured player with no cell, for example after start cleared CELLS, is
                // restored first; if time remains, a later tick captures them again.
                if (borrowed(p) && !CELLS.containsKey(p.getUUID())) { restore(p); continue; }
                if (borrowed(p)) {
                    credit(p, false);
                    // The remaining time is read after the credit, so the tick that debits the
                    // last second also releases the player.
                    if (ledger.remaining(p.getUUID()) == 0) { ledger.checkpoint(); restore(p); say(p, "Sanción cumplida. Has recuperado tu personaje y equipo. Respeta las normas."); }
                    else { hold(p); if (s.getTickCount() % 20 == 0) overlay(p); }
                    continue;
                }
                // Players with nothing owed and nothing captured are left alone.
                if (ledger.remaining(p.getUUID()) == 0) continue;
                // Queue removal repeats every tick while the transfer is pending, so rejoining a
                // queue does not stick.
                ClassArena.leaveQueue(p); platform.leaveOtherQueue(p);
                // Transfer to the cell only once the player is out of combat and not downed
                if (platform.authorized(p) && p.isAlive() && !MechanicalRules.MOVEMENT.matches(new MechanicalRules.Movement(SurvivalCombat.active(p), WoundedService.down(p), p.hurtTime > 0))) {
                    // Season state is only left on this tick; the transfer waits for a later tick
                    // once the season no longer holds the player.
                    if (SeasonService.borrowed(p)) { if (SeasonService.active(p)) SeasonService.leave(p); continue; }
                    // Leaving the class arena and entering the cell never happen on the same tick;
                    // enter runs on a later pass.
                    if (ClassArena.borrowedProfile(p) || WaveDefense.engaged(p)) ClassArena.leave(p); else enter(p);
                }
            } catch (Exception e) { failure(p, e); }
        }
    }
    /**
     * Captures the player into the journal under the current case id, then wipes inventory,
     * equipment and effects and places them in a cell. Capture happens first so a throwing capture
     * leaves the items untouched.
     */
    private static void enter(ServerPlayer p) throws Exception {
        // Without the prison level the sentence cannot be served, so the player is disconnected.
        if (server.getLevel(PrisonWorld.LEVEL) == null) { p.connection.disconnect(Component.literal("Tu sanción sigue activa. Administración debe habilitar la prisión del lobby.")); return; }
        MUTATING.add(p.getUUID());
        try {
            p.closeContainer(); p.inventoryMenu.removed(p); p.stopRiding();
            ((PrisonShoulderAccess) p).forestPrisonReleaseShoulders();
            // When capture is not possible the method returns with nothing changed, and tick
            // retries next time.
            if (!ArenaJournal.canCapture(p)) return;
            escrow.capture(p, UUID.fromString(ledger.record(p.getUUID()).get("caseId").getAsString()));
            // First free cell of 8; when all are taken, share one picked by the player's id
            int cell = 0; while (cell < 8 && CELLS.containsValue(cell)) cell++; CELLS.put(p.getUUID(), cell < 8 ? cell : Math.floorMod(p.getUUID().hashCode(), 8));
            p.stopUsingItem(); p.removeAllEffects(); p.getInventory().clearContent(); for (var slot : EquipmentSlot.values()) p.setItemSlot(slot, ItemStack.EMPTY);
            // Adventure mode, permanent invulnerability and no flight keep the player from leaving
            // or being harmed in the cell.
            p.setGameMode(GameType.ADVENTURE); p.setPermanentlyInvulnerable(true); p.getAbilities().flying = false; p.getAbilities().mayfly = false; platform.prepareRace(p); p.onUpdateAbilities();
            // Starts the online clock with zero credit, so time served begins counting from the
            // moment of capture.
            move(p); CLOCK.put(p.getUUID(), System.nanoTime()); CREDIT.put(p.getUUID(), 0L); status(p);
        } finally { MUTATING.remove(p.getUUID()); }
    }
    /**
     * Teleports to the cell's block centre at Y 65 with pitch 0; a rejected teleport throws, and
     * tick's handler turns that into failure.
     */
    private static void move(ServerPlayer p) { BlockPos c = PrisonWorld.cell(CELLS.get(p.getUUID())); if (!p.teleportTo(server.getLevel(PrisonWorld.LEVEL), c.getX() + .5, 65, c.getZ() + .5, Set.of(), p.getYRot(), 0, false)) throw new IllegalStateException("Prison teleport rejected"); p.setDeltaMovement(Vec3.ZERO); }
    /**
     * Pulls the player back if they left the prison dimension or their cell, wrapping the move in
     * MUTATING. It then tops up health, food, saturation, fire and fall distance every tick.
     */
    private static void hold(ServerPlayer p) { int cell = CELLS.get(p.getUUID()); if (p.level().dimension() != PrisonWorld.LEVEL || !PrisonWorld.inside(cell, p.getX(), p.getY(), p.getZ())) { MUTATING.add(p.getUUID()); try { move(p); } finally { MUTATING.remove(p.getUUID()); } } p.setPermanentlyInvulnerable(true); p.setHealth(p.getMaxHealth()); p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(20); p.clearFire(); p.resetFallDistance(); }
    // Accumulates served online milliseconds and debits them once a full second is reached or on flush
    private static void credit(ServerPlayer p, boolean flush) throws Exception { long now = System.nanoTime(); Long last = CLOCK.put(p.getUUID(), now); if (last == null || !borrowed(p)) return; long elapsed = Math.max(0L, now - last); CLOCK.put(p.getUUID(), now - elapsed % 1_000_000L); long value = CREDIT.getOrDefault(p.getUUID(), 0L) + elapsed / 1_000_000L; if (flush || value >= 1_000) { ledger.debit(p.getUUID(), value); CREDIT.put(p.getUUID(), 0L); } else CREDIT.put(p.getUUID(), value); }
    /**
     * No-op when nothing is captured; cell, clock and credit are removed only after the journal
     * restore returns without throwing.
     */
    private static void restore(ServerPlayer p) throws Exception { if (!borrowed(p)) return; MUTATING.add(p.getUUID()); try { escrow.restore(p, platform); CELLS.remove(p.getUUID()); CLOCK.remove(p.getUUID()); CREDIT.remove(p.getUUID()); } finally { MUTATING.remove(p.getUUID()); } }
    /**
     * Kicks the player and marks the service failed, leaving the journal state for moderation to
     * inspect.
     */
    private static void failure(ServerPlayer p, Exception e) { failed = true; LOG.error("Prison recovery/persistence pending for {}", p.getUUID(), e); p.connection.disconnect(Component.literal("Tu equipo está protegido. Moderación necesita revisar un fallo de guardado; avisa a administración.")); }

    /**
     * Teleports are refused for captured players except while this service is moving them.
     */
    public static boolean teleportAllowed(ServerPlayer p) { return !isolated(p); }
    /**
     * Returns whether the message may be posted. Sanctioned, banned or failure-state senders only
     * get a throttled notice, and the spam policy runs only when the lobby property is enabled.
     */
    public static boolean chat(ServerPlayer p, String text) {
        if (restricted(p) || failed || ledger != null && ledger.banRemaining(p.getUUID(), System.currentTimeMillis()) > 0) { notice(p); return false; }
        if (ledger == null || !Boolean.getBoolean("braritec.official.lobby.enabled")) return true;
        long now = System.currentTimeMillis();
        try {
            // Policy state is reloaded from the ledger before inspection and saved back after, so
            // counters persist across restarts.
            policy.restore(p.getUUID(), ledger.chat(p.getUUID()), now);
            var result = policy.inspect(p.getUUID(), text, now);
            ledger.chat(p.getUUID(), policy.snapshot(p.getUUID()));
            if (result == ChatPolicy.Result.ALLOW) return true;
            // Abusive text is blocked and filed as an automatic petition for review rather than
            // punished.
            if (result == ChatPolicy.Result.ABUSE) { ledger.petition(p.getUUID(), "automatic_message", "Mensaje detenido; revisar contexto: " + text, now); ContextNotices.brief(p, "Mensaje bloqueado para revisión · No supone una condena"); return false; }
            if (result == ChatPolicy.Result.WARN_SPAM) { say(p, "Aviso de spam: reduce la frecuencia y no repitas mensajes. Una tercera ráfaga en 5 minutos implica sanción."); return false; }
            // Any other result is a sanctioned spam burst: the ledger records it and the sender is
            // shown their new status.
            ledger.spam(p.getUUID(), p.getGameProfile().name(), text, now); status(p); return false;
        } catch (Exception e) { failure(p, e); return false; }
    }
    public static PrisonLedger ledger() { return ledger; }
    /**
     * Returns the kick message for a banned UUID, or null when there is no ledger or no ban time
     * left.
     */
    public static Component login(UUID id) {
        if (ledger == null) return null;
        long left = ledger.banRemaining(id, System.currentTimeMillis());
        if (left == 0) return null;
        var r = ledger.record(id);
        return Component.literal("Baneo temporal: " + r.get("reason").getAsString() + "\nHasta: " + Instant.ofEpochMilli(r.get("banUntil").getAsLong()) + "\nCaso: " + r.get("caseId").getAsString() + "\nSolicita revisión a administración indicando este caso.");
    }
    /**
     * Clears combat and wounded state and returns escrowed gear before kicking, so nothing stays
     * captured for a banned player.
     */
    private static void enforceBan(ServerPlayer p) throws Exception {
        if (p.hasDisconnected()) return;
        SurvivalCombat.disconnect(p); WoundedService.disconnect(p); if (borrowed(p)) restore(p);
        p.connection.disconnect(login(p.getUUID()));
    }
    public static String connected(long millis) {
        // Rounds up to whole seconds: 3,661,001 ms becomes 3662 s, shown as "1h 1m 2s"; negative
        // input clamps to "0h 0m 0s".
        long n = Math.max(0, (millis + 999) / 1000); return (n / 3600) + "h " + (n % 3600 / 60) + "m " + (n % 60) + "s";
    }
    private static void overlay(ServerPlayer p) { ContextNotices.brief(p, "Prisión: " + connected(remaining(p.getUUID())) + " conectado · Motivo y revisión: /sancion"); }
    /**
     * Returns true, after showing the status, only when a captured player clicks the desk of their
     * own cell inside the prison level.
     */
    public static boolean desk(ServerPlayer p, BlockPos pos) { var cell = CELLS.get(p.getUUID()); if (isolated(p) && cell != null && p.level().dimension() == PrisonWorld.LEVEL && pos.equals(PrisonWorld.desk(cell))) { status(p); return true; } return false; }
    /**
     * Example: "/minecraft:Tell Bob hi" trims, drops the slash, takes "minecraft:tell" lowercased
     * and keeps the part after the last colon, "tell".
     */
    public static String root(String text) { String c = text.trim(); if (c.startsWith("/")) c = c.substring(1); String n = c.split("\\s+", 2)[0].toLowerCase(Locale.ROOT); return n.substring(n.lastIndexOf(':') + 1); }
    /**
     * These are the only commands a restricted player may run.
     */
    public static boolean privateCommand(String text) { return Set.of("normas", "sancion", "apelacion", "denunciar").contains(root(text)); }
    public static boolean command(ServerPlayer p, String text) {
        // Restricted players get their private moderation commands and a notice for anything else.
        if (restricted(p)) { if (privateCommand(text)) return true; notice(p); return false; }
        String root = root(text);
        // The part after the first " run " is checked as its own command, so wrapped chat commands
        // are still filtered.
        if (root.equals("execute") && text.contains(" run ")) return command(p, text.substring(text.indexOf(" run ") + 5));
        // Whisper commands split into three parts to skip the target: "/msg Bob hello there" gives
        // body "hello there".
        String[] args = text.trim().split("\\s+", root.equals("msg") || root.equals("tell") || root.equals("w") ? 3 : 2);
        // An empty body, such as "/msg Bob", is allowed without passing through chat.
        if (Set.of("msg", "tell", "w", "me", "say", "teammsg", "tm").contains(root)) { String body = args.length == (Set.of("msg", "tell", "w").contains(root) ? 3 : 2) ? args[args.length - 1] : ""; return body.isEmpty() || chat(p, body); }
        return true;
    }
    /**
     * Shows status at most once every two seconds per player.
     */
    private static void notice(ServerPlayer p) { long now = System.nanoTime(); if (now - NOTICES.getOrDefault(p.getUUID(), 0L) > 2_000_000_000L) { NOTICES.put(p.getUUID(), now); status(p); } }
    /**
     * Builds the status message: reason with a click to the details, the remaining ban or online
     * jail time, and a suggestion button for an appeal. A pending-transfer note is added when the
     * sentence is not yet served in a cell.
     */
    public static int status(ServerPlayer p) { var r = ledger == null ? new JsonObject() : ledger.record(p.getUUID()); long left = remaining(p.getUUID()), ban = ledger == null ? 0 : ledger.banRemaining(p.getUUID(), System.currentTimeMillis()); if (left == 0 && ban == 0) { say(p, borrowed(p) ? "Recuperando tu equipo…" : "No tienes ninguna sanción activa. /sancion detalle permite consultar tu último caso."); return 1; } var message = Component.literal("Motivo: " + r.get("reason").getAsString() + " [Ver explicación]").withStyle(style -> style.withColor(ChatFormatting.WHITE).withClickEvent(new ClickEvent.RunCommand("/sancion detalle"))).append(Component.literal("\n" + (ban > 0 ? "Baneo restante: " + connected(ban) : "Tiempo conectado restante: " + connected(left)) + (ban <= 0 && !borrowed(p) ? " · Traslado pendiente; el silencio ya está activo" : "")).withStyle(ChatFormatting.WHITE)).append(Component.literal("\n[Solicitar revisión]").withStyle(style -> style.withColor(ChatFormatting.AQUA).withClickEvent(new ClickEvent.SuggestCommand("/apelacion ")))); p.sendSystemMessage(message); return 1; }
    /**
     * Finds the history entry whose id matches the current caseId and explains its kind, reviewer
     * and review state; returns 0 with no case or no match.
     */
    public static int details(ServerPlayer p) { var r = ledger.record(p.getUUID()); if (!r.has("caseId")) { say(p, "No tienes expedientes."); return 0; } String caseId = r.get("caseId").getAsString(); for (var entry : r.getAsJsonArray("history")) { var c = entry.getAsJsonObject(); if (caseId.equals(c.get("id").getAsString())) { say(p, "Caso " + caseId + "\nMotivo: " + c.get("reason").getAsString() + "\nEvidencia registrada: " + c.get("evidence").getAsString() + "\n" + (c.has("kind") && c.get("kind").getAsString().equals("ban") ? "Baneo temporal: cuenta también desconectado." : "Cárcel y silencio: sólo cuenta tiempo conectado dentro de la celda.") + "\n" + (c.has("reviewer") && c.get("reviewer").getAsString().startsWith("automatic:") ? "Regla automática: 8 mensajes en 10 segundos o 5 repetidos; dos avisos antes de la tercera ráfaga en 5 minutos." : "Decisión registrada por moderación.") + "\n" + (c.has("reviewReason") ? "Revisión: " + c.get("reviewReason").getAsString() : "Puedes solicitar revisión privada con /apelacion <motivo>.") + "\nEl traslado espera al fin del combate y a recuperar el equipo de otras actividades. Colaboradores y administración siguen las mismas reglas."); return 1; } } return 0; }
    public static int rules(ServerPlayer p) { return RulesConsultation.home(p); }
    /**
     * "revision" shows status plus a link, and unknown topics throw, so only registered topics
     * should reach this method.
     */
    private static int ruleContext(ServerPlayer p, String topic) {
        String s;
        if (topic.equals("revision")) { status(p); p.sendSystemMessage(RulesConsultation.link("Explicación completa y normas iguales", "/normas regla_revision")); return 1; }
        else s = switch (topic) {
            case "respeto" -> "Respeto y privacidad · Sin acoso, amenazas, discriminación, insultos dirigidos, spam, publicidad invasiva ni difusión de datos privados. /denunciar <jugador y hechos> envía una solicitud privada; evita publicar datos personales.";
            case "juego_limpio" -> "Juego limpio · No uses hacks, trampas, duplicaciones ni abusos de fallos. Si encuentras un error, deja de aprovecharlo y comunícalo con /denunciar <hechos>. Los hacks y los casos graves se revisan para decidir una posible expulsión.";
            case "zonas" -> "Permisos y modalidades · El PvP y los raideos se limitan a los mundos y modalidades habilitados. Respeta las zonas protegidas y el objetivo de cada partida. Una parcela PvE permite participar en PvP abierto, pero impide raidear o saquear bases ajenas. Cada modalidad explica sus condiciones al entrar.";
            case "servidor" -> "Cuidado del servidor · No provoques lag intencionadamente ni bloquees accesos o actividades para impedir jugar a otros. Construye y automatiza respetando los límites que indica cada sistema. /denunciar <hechos> permite avisar en privado de un sabotaje.";
            // Falls back to 30 days and 3 prisons when the ledger is not open.
            case "revision_details" -> "Igualdad y revisión · Las normas se aplican a jugadores, colaboradores y administración. Los rangos conceden cosméticos, nunca prioridad de emparejamiento, autoridad ni impunidad. /sancion muestra tu caso; /apelacion <motivo> solicita una revisión privada. Solicitarla no borra automáticamente la sanción. El filtro de frases bloquea y señala para revisión; no dicta condenas. Spam reiterado: cárcel y silencio de " + scale() + " horas conectado; reincidencias durante " + (ledger == null ? 30 : ledger.recurrenceDays()) + " días. El tiempo desconectado no cuenta en prisión. Tras " + (ledger == null ? 3 : ledger.spamPrisons()) + " sanciones automáticas por spam en esa ventana, la siguiente es baneo temporal. Los casos graves confirmados reciben baneo directo según reincidencia; /moderacion muestra el procedimiento a administración.";
            default -> throw new IllegalArgumentException("Unknown rules topic");
        };
        say(p, s); return 1;
    }
    /**
     * Converts millisecond durations to hours with two decimals and drops a ".00" ending, so the
     * defaults read "1 / 3 / 12" and 5,400,000 would read "1.50".
     */
    private static String scale() { long[] d = ledger == null ? new long[]{3_600_000L, 10_800_000L, 43_200_000L} : ledger.durations(); return Arrays.stream(d).mapToObj(n -> String.format(Locale.ROOT, "%.2f", n / 3_600_000.0).replaceAll("\\.00$", "")).collect(Collectors.joining(" / ")); }
    /**
     * Accepts 1 to 512 characters; a null id from the ledger is answered with the wait-a-minute
     * notice, and a ledger exception goes to failure.
     */
    private static int petition(ServerPlayer p, String kind, String body) { if (body.isBlank() || body.length() > 512) { say(p, "Usa entre 1 y 512 caracteres."); return 0; } try { UUID id = ledger.petition(p.getUUID(), kind, body, System.currentTimeMillis()); if (id == null) { say(p, "Espera un minuto antes de enviar otra solicitud."); return 0; } say(p, "Solicitud privada " + id + " guardada. Solicitar revisión no borra automáticamente la sanción."); return 1; } catch (Exception e) { failure(p, e); return 0; } }
    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        var principles = Commands.literal("normas").executes(c -> rules(c.getSource().getPlayerOrException()));
        principles.then(Commands.literal("regla_revision").executes(c -> ruleContext(c.getSource().getPlayerOrException(), "revision_details")));
        // One subcommand per principle topic, each routed to ruleContext.
        for (var principle : ServerPrinciples.ALL) principles.then(Commands.literal(principle.topic()).executes(c -> ruleContext(c.getSource().getPlayerOrException(), principle.topic())));
        RulesConsultation.commands(principles);
        dispatcher.register(principles);
        dispatcher.register(Commands.literal("sancion").executes(c -> status(c.getSource().getPlayerOrException())).then(Commands.literal("detalle").executes(c -> details(c.getSource().getPlayerOrException()))));
        // Without arguments these commands print usage; the greedy argument takes the rest of the
        // line as the petition body.
        for (String name : List.of("apelacion", "denunciar")) dispatcher.register(Commands.literal(name).executes(c -> { say(c.getSource().getPlayerOrException(), "/" + name + " <motivo> · Solicitud privada, hasta 512 caracteres"); return 1; }).then(Commands.argument("motivo", StringArgumentType.greedyString()).executes(c -> petition(c.getSource().getPlayerOrException(), name, StringArgumentType.getString(c, "motivo")))));
        ModerationCommands.register(dispatcher);
    }
    /**
     * Sends plain text as a system message, bypassing chat filtering.
     */
    private static void say(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal(text)); }
    private PrisonService() {}
}
