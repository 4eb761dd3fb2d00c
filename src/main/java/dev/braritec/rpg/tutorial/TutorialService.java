/*
 * Runs a per-player training course in dedicated server dimensions. A player arrives in a welcome
 * hub, and entering a room captures their normal state into an ArenaJournal; they then work
 * through catalog lessons, farm chapters or practice scenes, and recover restores them afterwards.
 * Static maps keyed by player UUID hold all shared state: PROGRESS caches durable JSON records,
 * SESSIONS tracks occupied rooms, and the timing maps and sets gate admission, portals and
 * self-mutation. start resets everything and builds the hub, and tick then drives admission,
 * containment and objective checks. Event hooks answer policy questions during a session, and any
 * error routes to fail, which disconnects the player.
 */
package dev.braritec.rpg.tutorial;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.ArenaHostPolicy;
import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.classarena.ArenaNativeState;
import dev.braritec.rpg.classarena.ArenaPlatform;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.permissions.ContextNotices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CrafterMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Finite training worlds with borrowed inventories and server-owned progress. */
public final class TutorialService {
    /**
     * Snapshot returned by viewState. The revision changes whenever changed() runs, so a consumer
     * that sees the same revision can treat the rest of the snapshot as unchanged. The layer field
     * is -1 whenever there is no farm run.
     */
    public record ViewState(UUID revision, String lesson, boolean borrowed,
                            boolean contained, boolean ready, boolean authorized,
                            boolean complete, int layer) {}
    /**
     * Advice comes from the platform only for an authorized player. Before configure, or for
     * anyone else, the result is an UNKNOWN "unobserved" status document.
     */
    public static Component survivalAdvice(ServerPlayer player) {
        return platform != null && platform.authorized(player)
                ? platform.survivalAdvice(player)
                : dev.braritec.rpg.industry.ui.ActionStatus.of(
                        dev.braritec.rpg.industry.ui.ActionStatus.Category.UNKNOWN, "unobserved").document();
    }
    /**
     * The lesson id is resolved through progress() only when a session exists, so this query never
     * loads a record from disk for a player outside a room. The revision is created lazily on the
     * first call, so every player has some value to compare against.
     */
    public static ViewState viewState(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return new ViewState(VIEW_REVISIONS.computeIfAbsent(player.getUUID(), ignored -> UUID.randomUUID()),
                session == null ? "" : TutorialCatalog.ALL.get(progress(player).step).id(), borrowed(player),
                contained(player), ready(), platform != null && platform.authorized(player),
                session != null && session.done, session == null || session.farm == null ? -1 : session.farm.layer);
    }
    /**
     * Called after any change a view should reflect. A fresh random UUID makes an old revision
     * never equal a new one.
     */
    private static void changed(ServerPlayer player) { VIEW_REVISIONS.put(player.getUUID(), UUID.randomUUID()); }

    private static final Logger LOG = LoggerFactory.getLogger("ForestTutorial");
    /**
     * Assigned by start. tick compares it by identity, so ticks from a different server instance
     * are ignored.
     */
    private static MinecraftServer server;
    /**
     * Set through configure. Code past the ready() check calls it without a null test, so
     * configure is expected before the service is used.
     */
    private static ArenaPlatform platform;
    /**
     * Recreated on every start. While it is null, borrowed() is false for everyone and
     * savedProfile passes the live tag through.
     */
    private static ArenaJournal journal;
    /**
     * ready means every hub builder in start finished, and failed means start threw. ready() needs
     * both, while tick reads failed alone so it can disconnect joining players when recovery is
     * unavailable.
     */
    private static boolean ready, failed;
    /**
     * Records stay cached until the next start. A record is normally read from disk at most once
     * per run, and every later change is made to this in-memory copy before save writes it.
     */
    private static final Map<UUID, Progress> PROGRESS = new HashMap<>();
    /**
     * At most one session per player. occupied() scans these values, so no two sessions share a
     * room slot.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, UUID> VIEW_REVISIONS = new HashMap<>();
    /**
     * Defaults to never showing a form. forms() swaps in an adapter and rejects null.
     */
    private static Predicate<ServerPlayer> forms = player -> false;
    public static void forms(Predicate<ServerPlayer> adapter) { forms = Objects.requireNonNull(adapter); }
    /**
     * If the adapter throws a runtime or linkage error, it is logged and treated as "no form
     * shown". help then falls back to the in-world explanation and the session is left as it was.
     */
    private static boolean showForms(ServerPlayer player) {
        try { return forms.test(player); }
        catch (RuntimeException | LinkageError e) {
            LOG.warn("Academy form unavailable; protected session retained", e);
            return false;
        }
    }
    /**
     * Tick at which a joined player is first considered by tick; join sets it four ticks ahead.
     */
    private static final Map<UUID, Long> JOIN = new HashMap<>();
    /**
     * Portal cooldown. hub() pushes it 60 ticks ahead, so a player who lands beside a portal is
     * not sent through it again at once.
     */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();
    /**
     * Earliest tick for another room entry. beginAt sets it 60 ticks after a successful start.
     */
    private static final Map<UUID, Long> ENTRY = new HashMap<>();
    /**
     * Players whose state this class is changing right now. isolated() ignores them, so the event
     * hooks do not block this class's own teleports and inventory edits.
     */
    private static final Set<UUID> MUTATING = new HashSet<>();
    /**
     * Players already handled since their last join. admit returns true at once for them, and join
     * or disconnect clears the mark.
     */
    private static final Set<UUID> ADMITTED = new HashSet<>();
    /**
     * Pretty-printing Gson that writes progress records and turns the string sets into JSON
     * arrays.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    public static void configure(ArenaPlatform adapter) { platform = adapter; }
    /**
     * Every per-player collection is cleared first, so no state from a previous run survives.
     * ready and failed also start false until the hub is built.
     */
    public static void start(MinecraftServer value) {
        server = value; CONTEXT_FAILED.clear(); ready = false; failed = false; journal = null;
        PROGRESS.clear(); SESSIONS.clear(); VIEW_REVISIONS.clear(); JOIN.clear();
        COOLDOWN.clear(); ENTRY.clear(); MUTATING.clear(); ADMITTED.clear();
        try {
            // The journal is created before the enabled property and host policy are checked.
            // Borrowed profiles can therefore still be recovered when the tutorial itself stays
            // off.
            journal = new ArenaJournal(value, "tutorial");
            // Returning here leaves ready false but keeps the journal, so tick still recovers
            // borrowed players and then drops their JOIN entry.
            if (!Boolean.getBoolean("braritec.official.lobby.enabled")
                    || !ArenaHostPolicy.allowed(value)) return;
            // Both dimensions must exist. Otherwise the exception lands in the catch and marks the
            // service failed.
            if (value.getLevel(TutorialWorld.HUB) == null
                    || value.getLevel(TutorialWorld.LEVEL) == null)
                throw new IllegalStateException("Missing official tutorial dimensions");
            TutorialWorld.welcome(value.getLevel(TutorialWorld.HUB));
            FarmWorkshop.lobby(value.getLevel(TutorialWorld.HUB));
            FarmRoutes.refresh(value);
            AcademyPractice.lobby(value.getLevel(TutorialWorld.HUB));
            // ready is set only after the welcome area, farm lobby, route table and practice lobby
            // were all built without throwing.
            ready = true;
            LOG.info("FOREST_TUTORIAL_READY: {} lecciones; primera admisión, progreso durable y equipo protegido",
                    TutorialCatalog.BASIC_COUNT);
            LOG.info("FOREST_FARMS_READY: {} capítulos; planos, mecanismos nativos y consulta de recursos",
                    FarmCatalog.ALL.size());
        } catch (Exception e) { failed = true; LOG.error("Tutorial unavailable; recovery retained", e); }
    }
    public static boolean ready() { return ready && !failed; }
    /**
     * True whenever the journal holds an entry for the player, whether or not a session exists. A
     * leftover entry from an interrupted run therefore counts.
     */
    public static boolean borrowed(ServerPlayer player) { return player != null && journal != null && journal.get(player.getUUID()) != null; }
    /**
     * Only a borrowed player counts as isolated, and not while this class is mutating them. For
     * example, during prepare's teleport teleportAllowed returns true and click returns null.
     */
    public static boolean isolated(ServerPlayer player) { return borrowed(player) && !MUTATING.contains(player.getUUID()); }
    /**
     * With no journal the live tag is saved as is. Otherwise the journal's saveOverride supplies
     * what gets persisted.
     */
    public static CompoundTag savedProfile(ServerPlayer player, CompoundTag live) {
        return journal == null ? live : journal.saveOverride(player, live);
    }

    /**
     * Requires a ready service, a record already cached with phase "welcome", and the player
     * standing in the hub dimension. It never loads a record from disk.
     */
    public static boolean welcome(ServerPlayer player) {
        Progress progress = PROGRESS.get(player.getUUID());
        return ready() && progress != null && progress.phase.equals("welcome")
                && player.level().dimension().equals(TutorialWorld.HUB);
    }
    /**
     * Both a session and TutorialWorld.inside for that session's slot are required. Most hooks
     * start with this test.
     */
    public static boolean contained(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && TutorialWorld.inside(player, session.slot);
    }
    /**
     * Both step and phase go through progress(), which throws IllegalStateException when a stored
     * record cannot be read.
     */
    public static int step(ServerPlayer player) { return progress(player).step; }
    public static String phase(ServerPlayer player) { return progress(player).phase; }
    public static int slot(ServerPlayer player) { Session s = SESSIONS.get(player.getUUID()); return s == null ? -1 : s.slot; }
    /**
     * Admission is deferred four ticks. Clearing ADMITTED makes admit run its full path again on
     * this connection.
     */
    public static void join(ServerPlayer player) {
        JOIN.put(player.getUUID(), server.getTickCount() + 4L);
        ADMITTED.remove(player.getUUID());
    }
    /**
     * Returns false only when the player should be retried: not ready, not authorized, or
     * activity-locked without a borrowed profile. tick keeps the JOIN entry in those cases. Every
     * other outcome returns true, including failure, so tick stops retrying.
     */
    public static boolean admit(ServerPlayer player) {
        if (!ready() || !platform.authorized(player)) return false;
        if (ADMITTED.contains(player.getUUID())) return true;
        // An activity-locked player with a borrowed profile continues, so the profile can be
        // restored; one without a profile waits.
        if (ClassArena.activityLocked(player) && !borrowed(player)) return false;
        try {
            // When recover returns false it has already called fail and disconnected the player.
            // Returning true stops further attempts.
            if (borrowed(player) && !recover(player)) return true;
            Progress progress = progress(player);
            // A "new" record is settled once. A returning player is recognized by the platform or
            // by a LEAVE_GAME stat above zero; for example, a stat of 3 stores "existing", and
            // that player never sees the welcome area.
            if (progress.phase.equals("new")) {
                boolean returning = platform.tutorialReturning(player)
                        || player.getStats().getValue(net.minecraft.stats.Stats.CUSTOM
                                .get(net.minecraft.stats.Stats.LEAVE_GAME)) > 0;
                if (returning) {
                    progress.phase = "existing";
                    save(player);
                    ADMITTED.add(player.getUUID());
                    return true;
                }
                progress.phase = "welcome";
                save(player);
            }
            // Admission is recorded before any teleport. If a teleport throws, the catch
            // disconnects the player, and the rejoin clears the mark again.
            ADMITTED.add(player.getUUID());
            if (progress.phase.equals("welcome")) {
                platform.tutorialFirstRoute(player);
                welcomeTeleport(player);
            } else if (progress.phase.equals("active")) { hub(player); begin(player); }
            return true;
        } catch (Exception e) { fail(player, e); return true; }
    }
    /**
     * Adventure mode plus permanent invulnerability keeps the welcome area non-destructive. The
     * target point is in the HUB dimension.
     */
    private static void welcomeTeleport(ServerPlayer player) {
        player.setGameMode(GameType.ADVENTURE);
        player.setPermanentlyInvulnerable(true);
        teleport(player, server.getLevel(TutorialWorld.HUB), .5D, 65D, -113.5D);
    }
    /**
     * Returns true when this tick's work for the player is done, so tick skips lobby and session
     * handling. A supporter still waiting for admission is held here without any other effect.
     */
    public static boolean tickWelcome(ServerPlayer player) {
        if (dev.braritec.rpg.classarena.SupporterAdmission.waiting(player)) return true;
        if (!welcome(player)) return false;
        player.setPermanentlyInvulnerable(true);
        player.setGameMode(GameType.ADVENTURE);
        player.clearFire();
        player.resetFallDistance();
        // The welcome zone is the box X -10..11, Z -115..-50, Y 64..75. A player anywhere outside
        // it, for example at Y 63, is teleported back and the portal checks wait for the next
        // tick.
        if (player.getX() < -10D || player.getX() > 11D || player.getZ() < -115D
                || player.getZ() > -50D || player.getY() < 64D || player.getY() > 75D) {
            welcomeTeleport(player); return true;
        }
        // Portal particles are sent every tenth tick rather than every tick.
        if (server.getTickCount() % 10 == 0) {
            glow(player.level(), -4.5D, -54D); glow(player.level(), 5.5D, -54D);
        }
        // While the cooldown is active, portal checks are skipped.
        if (server.getTickCount() < COOLDOWN.getOrDefault(player.getUUID(), 0L))
            return true;
        // The portal at X -4.5 skips the tutorial and the one at X 5.5 starts it. Both sit at Z
        // -54, where the particles are drawn.
        if (TutorialWorld.portal(player, -4.5D, -54D)) skip(player);
        else if (TutorialWorld.portal(player, 5.5D, -54D)) begin(player);
        return true;
    }
    /**
     * Works only from the welcome state, so a repeated call after skipping returns 0. The phase is
     * saved before the player is moved to the hub.
     */
    public static int skip(ServerPlayer player) {
        if (!welcome(player)) return 0;
        try {
            // save runs before hub. If writing the record fails, the player is disconnected
            // without being moved, and the phase stays "welcome" on disk.
            progress(player).phase = "skipped"; save(player); hub(player);
            changed(player);
            say(player, ui("skipped")); return 1;
        } catch (Exception e) { fail(player, e); return 0; }
    }
    /**
     * A step of -1 means the stored step is kept, or reset to the route's start when the course
     * was complete.
     */
    public static int begin(ServerPlayer player) {
        return beginAt(player, -1);
    }
    /**
     * The guards run in a fixed order, and each refusal sends its own message and returns 0.
     * Anything that changes state happens only inside the try.
     */
    private static int beginAt(ServerPlayer player, int chosen) {
        if (!ready()) return deny(player, "unavailable");
        if (!platform.authorized(player)) return deny(player, "unauthorized");
        if (isolated(player)) return deny(player, "already_inside");
        if (!platform.inLobby(player) || ClassArena.activityLocked(player)
                || !dev.braritec.rpg.classarena.ArenaJournal.canCapture(player))
            return deny(player, "entry_context");
        if (server.getTickCount() < ENTRY.getOrDefault(player.getUUID(), 0L))
            return deny(player, "entry_wait");
        // Picks the lowest free room. With slots 0 and 2 taken, the player gets slot 1.
        int slot = 0;
        while (occupied(slot)) slot++;
        // The room cap is the server's player limit clamped to 8..64. For example, 20 max players
        // gives 20 rooms, 4 gives 8, and 200 gives 64.
        if (slot >= Math.min(64, Math.max(8, server.getMaxPlayers())))
            return deny(player, "rooms_full");
        try {
            ClassArena.leaveQueue(player);
            platform.leaveOtherQueue(player);
            // The player is moved to the hub before journal.capture, so the capture is taken after
            // that teleport. The player also leaves both queues first.
            hub(player);
            journal.capture(player, UUID.randomUUID());
            Progress progress = progress(player);
            // An explicit choice always switches to the full route. A finished course restarts at
            // the route's first lesson: the first CORE entry for "core", or step 0 for "full".
            if (chosen >= 0) {
                progress.step = chosen;
                progress.route = "full";
            } else if (progress.phase.equals("complete")) {
                progress.step = progress.route.equals("core")
                        ? TutorialCatalog.index(TutorialCatalog.CORE.getFirst()) : 0;
            }
            progress.phase = "active";
            save(player);
            // The entry wait and the session are registered only after the record is saved. A
            // failed save never leaves a session behind.
            ENTRY.put(player.getUUID(), server.getTickCount() + 60L);
            SESSIONS.put(player.getUUID(), new Session(slot));
            prepare(player);
            say(player, ui("borrowed")); return 1;
        } catch (Exception e) { recover(player); fail(player, e); return 0; }
    }
    /**
     * Linear scan over live sessions. This keeps slot choice consistent with sessions removed by
     * recover.
     */
    private static boolean occupied(int slot) { return SESSIONS.values().stream().anyMatch(s -> s.slot == slot); }
    /**
     * Rebuilds the player and room from scratch for the current step. Every entry, next, repeat
     * and scene switch comes through here. Mutations are wrapped in MUTATING so the class's own
     * hooks let them through.
     */
    private static void prepare(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        Progress progress = progress(player);
        TutorialCatalog.Lesson lesson = TutorialCatalog.ALL.get(progress.step);
        MUTATING.add(player.getUUID());
        try {
        AcademyPractice.clear(player);
        player.closeContainer();
        player.stopUsingItem();
        // A previous farm build in this slot is cleared before the session's farm field is
        // reassigned below.
        if (session.farm != null) FarmWorkshop.clear(server.getLevel(TutorialWorld.LEVEL), session.slot);
        player.getInventory().clearContent();
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
        for (EquipmentSlot slotKind : EquipmentSlot.values())
            player.setItemSlot(slotKind, ItemStack.EMPTY);
        player.removeAllEffects();
        player.setAbsorptionAmount(0F);
        player.clearFire();
        player.resetFallDistance();
        platform.resetTransientCombat(player);
        ArenaNativeState.normalize(player);
        platform.prepareRace(player);
        player.experienceLevel = 0;
        player.totalExperience = 0;
        player.experienceProgress = 0F;
        player.setGameMode(GameType.SURVIVAL);
        player.setPermanentlyInvulnerable(true);
        player.setHealth(player.getMaxHealth());
        // Three lesson kinds share the room. Farm chapters get a new Run and a workshop build,
        // practice scenes get AcademyPractice, and plain lessons are laid out by
        // TutorialWorld.lesson.
        if (farm(player)) {
            teleport(player, server.getLevel(TutorialWorld.LEVEL),
                    TutorialWorld.center(session.slot) + .5D, 65D, -8.5D);
            session.farm = new FarmWorkshop.Run();
            FarmWorkshop.prepare(player, session.slot,
                    FarmCatalog.get(lesson.target()), session.farm);
        } else if (practice(player)) {
            session.farm = null;
            teleport(player, server.getLevel(TutorialWorld.LEVEL),
                    TutorialWorld.center(session.slot) + .5D, 65D, -8.5D);
            AcademyPractice.prepare(player, session.slot, lesson.target());
        } else {
            session.farm = null;
            TutorialWorld.lesson(server.getLevel(TutorialWorld.LEVEL), session.slot, lesson, progress.step);
        }
        // Farm lessons were already teleported before the workshop build. Practice lessons reach
        // this second teleport as well.
        if (!farm(player))
            teleport(player, server.getLevel(TutorialWorld.LEVEL),
                    TutorialWorld.center(session.slot) + .5D, 65D, -8.5D);
        if (farm(player)) {
            // Farm chapters put the chapter index in hotbar slot 0 and, when the target names a
            // known course, its manual in slot 1.
            player.getInventory().setItem(0, FarmCatalog.index(player, progress.completed));
            FarmCatalog.Course course = FarmCatalog.get(lesson.target());
            if (course != null)
                player.getInventory().setItem(1, FarmCatalog.manual(player, course));
        }
        // Supplies are comma-separated id=count pairs, for example
        // "minecraft:bread=3,minecraft:carrot=2". An unknown id or a full inventory throws through
        // give, and the caller's catch disconnects the player.
        if (!lesson.supplies().isBlank())
            for (String spec : lesson.supplies().split(",")) {
                String[] values = spec.split("=");
                give(player, values[0], Integer.parseInt(values[1]));
            }
        // The "pick" lesson preloads the container at room offset (-6, 0) with three bronze ingots
        // and two sticks. The block entity there is cast to Container without a check.
        if (lesson.id().equals("pick")) {
            Container input = (Container) player.level().getBlockEntity(TutorialWorld.pos(session.slot, -6, 0));
            input.setItem(0, new ItemStack(item("braritec_rpg:bronze_ingot"), 3));
            input.setItem(1, new ItemStack(Items.STICK, 2));
            input.setChanged();
        }
        if (lesson.id().equals("water")) platform.tutorialThirst(player);
        // The diet lesson starts the player at food level 1 with zero saturation.
        if (lesson.id().equals("diet")) {
            player.getFoodData().setFoodLevel(1);
            player.getFoodData().setSaturation(0F);
        }
        // Every server recipe is unlocked for the lesson. recover later removes all known recipes
        // before the journal restore.
        server.getRecipeManager().getRecipes().forEach(recipe ->
                player.getRecipeBook().add(recipe.id()));
        player.getRecipeBook().sendInitialRecipeBook(player);
        // repeat and the scene switches refuse to rebuild for 40 ticks after this.
        session.rebuildAt = server.getTickCount() + 40;
        // Reference lessons always start done. Plain lessons start done only when already in the
        // completed set, and farm and practice scenes never start done, because && binds tighter
        // than ||.
        session.done = lesson.action().equals("reference") || !farm(player)
                && !practice(player) && progress.completed.contains(lesson.id());
        session.sprinted = false;
        session.turned = false;
        session.consumed.clear();
        session.water = false;
        // The energy reading at preparation is the baseline the sprint objective must recover to.
        session.startEnergy = platform.resources(player).get("energy").getAsInt();
        // The bar is cleared and given back to this player, so a rebuild never shows it twice.
        session.bar.removeAllPlayers();
        session.bar.addPlayer(player);
        updateBar(player, session);
        player.inventoryMenu.broadcastFullState();
        player.onUpdateAbilities();
        // The practice scene links are sent only once per session, even across repeated rebuilds.
        if (practice(player) && !session.practiceLinksShown) {
            session.practiceLinksShown = true;
            practiceLinks(player);
        }
        } finally { MUTATING.remove(player.getUUID()); }
        changed(player);
        showForms(player);
    }
    /**
     * The registry returns AIR for an unknown id. That case is turned into an exception instead of
     * giving nothing.
     */
    private static net.minecraft.world.item.Item item(String id) {
        var value = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (value == Items.AIR) throw new IllegalStateException("Tutorial supply missing: " + id);
        return value;
    }
    /**
     * A stack the inventory cannot fully take counts as an error, not as a silent loss.
     */
    private static void give(ServerPlayer player, String id, int count) {
        if (!player.getInventory().add(new ItemStack(item(id), count)))
            throw new IllegalStateException("Training inventory full");
    }
    /**
     * Runs every tick. The first phase handles delayed admission and iterates a copy because
     * entries are removed during the loop.
     */
    public static void tick(MinecraftServer value) {
        if (server != value) return;
        for (Map.Entry<UUID, Long> entry : List.copyOf(JOIN.entrySet())) {
            if (value.getTickCount() < entry.getValue()) continue;
            ServerPlayer player = value.getPlayerList().getPlayer(entry.getKey());
            if (player == null) { JOIN.remove(entry.getKey()); continue; }
            // A borrowed profile with no session is left over from an earlier connection or run,
            // so it is restored first. If that fails, fail has already disconnected the player.
            if (borrowed(player) && !SESSIONS.containsKey(player.getUUID())
                    && !recover(player)) { JOIN.remove(entry.getKey()); continue; }
            // After a failed start, any joining player who is not left borrowed is disconnected
            // with a recovery notice.
            if (failed) {
                fail(player, new IllegalStateException("Tutorial recovery unavailable"));
                JOIN.remove(entry.getKey());
                continue;
            }
            // If the service never became ready, the entry is dropped after recovery. Otherwise it
            // stays until admit returns true.
            if (!ready || admit(player)) JOIN.remove(entry.getKey());
        }
        if (!ready()) return;
        for (ServerPlayer player : List.copyOf(value.getPlayerList().getPlayers())) {
            if (tickWelcome(player)) continue;
            // Lobby portal particles go only to players within 15 blocks, since 225 is 15 squared.
            if (value.getTickCount() % 10 == 0 && platform.inLobby(player)) {
                if (player.distanceToSqr(.5D, 65D, -24D) < 225D)
                    glow(player.level(), .5D, -24D);
                if (player.distanceToSqr(12.5D, 65D, -24D) < 225D)
                    glow(player.level(), 12.5D, -24D);
            }
            Session session = SESSIONS.get(player.getUUID());
            if (session != null) {
                // Losing authorization mid-session restores the player without the hub teleport.
                if (!platform.authorized(player)) { exit(player, false); continue; }
                // A player found outside their room is teleported back, and the rest of this
                // tick's handling is skipped.
                if (!contained(player)) {
                    teleport(player, value.getLevel(TutorialWorld.LEVEL), TutorialWorld.center(session.slot) + .5D, 65D, -8.5D);
                    continue;
                }
                player.setPermanentlyInvulnerable(true);
                player.clearFire();
                player.resetFallDistance();
                if (value.getTickCount() % 20 == 0)
                    dev.braritec.rpg.tutorial.AcademyPractice.cleanActors(player, session.slot);
                if (value.getTickCount() % 10 == 0) glow(player.level(), TutorialWorld.center(session.slot) + .5D, 11D);
                // The room exit portal obeys the same cooldown that hub() sets.
                if (TutorialWorld.portal(player, TutorialWorld.center(session.slot) + .5D, 11D)
                        && value.getTickCount() >= COOLDOWN.getOrDefault(player.getUUID(), 0L)) { exit(player, true); continue; }
                // Objectives are polled every fifth tick and only until the lesson is done, so
                // complete runs once per preparation.
                if (value.getTickCount() % 5 == 0 && !session.done && objective(player, session)) complete(player, session);
            } else {
                if (platform.inLobby(player)
                        && value.getTickCount() >= COOLDOWN.getOrDefault(player.getUUID(), 0L)
                        && TutorialWorld.portal(player, -11.5D, -24D)) {
                    // Lobby portals are checked in order: practice scenes at X -11.5, farm index
                    // at 12.5, then the basic course at 0.5, all at Z -24.
                    practiceCourse(player, "cofres"); continue;
                }
                if (platform.inLobby(player)
                        && value.getTickCount() >= COOLDOWN.getOrDefault(player.getUUID(), 0L)
                        && TutorialWorld.portal(player, 12.5D, -24D)) {
                    farmCourse(player, "index"); continue;
                }
                if (platform.inLobby(player)
                        && value.getTickCount() >= COOLDOWN.getOrDefault(player.getUUID(), 0L)
                        && TutorialWorld.portal(player, .5D, -24D)) {
                    begin(player); continue;
                }
                // A player in a managed level without a borrowed profile does not belong there and
                // is sent to the hub.
                if (TutorialWorld.managed(player.level()) && !borrowed(player)) hub(player);
            }
        }
    }
    /**
     * Each lesson action maps to one observable condition. An unrecognized action never completes
     * through polling; decision lessons complete through answer instead.
     */
    private static boolean objective(ServerPlayer player, Session session) {
        TutorialCatalog.Lesson lesson = TutorialCatalog.ALL.get(progress(player).step);
        return switch (lesson.action()) {
            case "practice" -> AcademyPractice.objective(player);
            case "farm" -> FarmWorkshop.objective(player, session.slot, FarmCatalog.get(lesson.target()), session.farm);
            case "craft", "mine" -> count(player, lesson.target()) > 0;
            // Drinking counts only after a water potion was consumed and thirst reads above 6.
            case "drink" -> session.water
                    && platform.resources(player).get("thirst").getAsInt() > 6;
            // All three foods must have been eaten at some point during the session, in any order.
            case "eat" -> session.consumed.containsAll(Set.of(
                    "minecraft:cooked_beef", "minecraft:carrot", "minecraft:bread"));
            case "dye" -> IntStream.range(0, player.getInventory().getContainerSize())
                    .mapToObj(player.getInventory()::getItem)
                    .anyMatch(item -> item.is(Items.IRON_HELMET)
                            && item.has(DataComponents.DYED_COLOR));
            // Emeralds are summed across every slot of the container at offset (-6, 0). Stacks of
            // 5 and 3 make 8 and pass.
            case "deposit" -> {
                Container output = (Container) player.level().getBlockEntity(TutorialWorld.pos(session.slot, -6, 0));
                int emeralds = 0;
                for (int i = 0; i < output.getContainerSize(); i++)
                    if (output.getItem(i).is(Items.EMERALD)) emeralds += output.getItem(i).getCount();
                yield emeralds >= 8;
            }
            case "plant" -> player.level().getBlockState(TutorialWorld.pos(session.slot, 5, 0)).is(Blocks.WHEAT);
            // The player must be sneaking within about 1.41 blocks, the square root of 2, of the
            // room point at Z 5.5.
            case "sneak" -> player.isShiftKeyDown()
                    && player.distanceToSqr(TutorialWorld.center(session.slot) + .5D, 65D, 5.5D) < 2D;
            // Sprint has two stages kept in the session. Sprinting arms it, and reaching within
            // the square root of 3 of the Z 5.5 point after sprinting marks the turn. It completes
            // once the player has stopped sprinting, is back below Z -7, and energy is at least
            // the baseline from prepare.
            case "sprint" -> {
                if (player.isSprinting()) session.sprinted = true;
                if (session.sprinted && player.distanceToSqr(TutorialWorld.center(session.slot) + .5D, 65D, 5.5D) < 3D)
                    session.turned = true;
                yield session.turned && !player.isSprinting() && player.getZ() < -7D
                        && platform.resources(player).get("energy").getAsInt() >= session.startEnergy;
            }
            default -> false;
        };
    }
    /**
     * Compares registry id strings across the whole inventory, summing counts. For example, 2 plus
     * 1 of the target item gives 3.
     */
    private static int count(ServerPlayer player, String id) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (BuiltInRegistries.ITEM.getKey(player.getInventory().getItem(i).getItem()).toString().equals(id))
                total += player.getInventory().getItem(i).getCount();
        return total;
    }

    /**
     * Records every item eaten or drunk while a session exists. Water potions also set the drink
     * flag through their potion contents.
     */
    public static void consumed(ServerPlayer player, ItemStack stack) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return;
        session.consumed.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (stack.is(Items.POTION)) {
            PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
            if (contents != null && contents.is(Potions.WATER)) session.water = true;
        }
    }
    /**
     * Marks the lesson done and records its id. The course becomes complete when the core route
     * has no next core lesson, or when the full route is at the last basic step; for example, with
     * BASIC_COUNT 12, step 11 completes the course.
     */
    private static void complete(ServerPlayer player, Session session) {
        try {
            changed(player);
            session.done = true;
            progress(player).completed.add(TutorialCatalog.ALL.get(progress(player).step).id());
            // The in-memory record is changed before save. If the write fails, the player is
            // disconnected, but the cached record keeps these changes until the next start.
            if (progress(player).route.equals("core")
                    ? TutorialCatalog.nextCore(progress(player).step) < 0
                    : progress(player).step == TutorialCatalog.BASIC_COUNT - 1)
                progress(player).phase = "complete";
            save(player);
            updateBar(player, session);
            ContextNotices.brief(player, Component.translatable("academy.braritec_rpg.complete"));
        } catch (Exception e) { fail(player, e); }
    }
    /**
     * Only decision lessons that are not yet done accept answers. A wrong answer shows a retry
     * hint and changes nothing.
     */
    public static int answer(ServerPlayer player, int answer) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !contained(player)) return 0;
        TutorialCatalog.Lesson lesson = TutorialCatalog.ALL.get(progress(player).step);
        if (!lesson.decision() || session.done) return 0;
        if (answer != lesson.answer()) {
            say(player, AcademyText.text("answer_retry", TutorialGuidance.tip(lesson)));
            return 0;
        }
        complete(player, session);
        say(player, AcademyText.text("answer_correct"));
        return 1;
    }
    /**
     * In a farm chapter each call first reveals the next layer, up to 2: layer 0 becomes 1, then
     * 2. A third call goes back to the farm index, but only once the chapter's objective is done.
     */
    public static int next(ServerPlayer player) {
        if (!ready()) return deny(player, "unavailable");
        if (!platform.authorized(player)) return deny(player, "unauthorized");
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return deny(player, "enter_first");
        if (farm(player)) {
            FarmCatalog.Course course = FarmCatalog.get(
                    TutorialCatalog.ALL.get(progress(player).step).target());
            // Without a course for the target, as in the index chapter, the player gets an index
            // message and nothing is rebuilt.
            if (course == null) { say(player, FarmText.text("next.index")); return 0; }
            if (session.farm.layer < 2) {
                changed(player);
                session.farm.layer++;
                FarmWorkshop.build(player, session.slot, course, session.farm);
                updateBar(player, session); return 1;
            }
            if (!session.done) {
                say(player, FarmText.text("next.wait", FarmText.objective(course)));
                return 0;
            }
            return farmCourse(player, "index");
        }
        if (!session.done) return deny(player, "objective_pending");
        try {
            Progress progress = progress(player);
            // The hardcore practice scene is the final one, so next only reports that practices
            // are done.
            if (practice(player)
                    && progress.step == TutorialCatalog.index("practice_hardcore")) {
                say(player, ui("practices_done")); return 1;
            }
            // The end-of-course check matches complete(). The phase is saved as complete and the
            // room stays as it is.
            if (progress.route.equals("core")
                    ? TutorialCatalog.nextCore(progress.step) < 0
                    : progress.step == TutorialCatalog.BASIC_COUNT - 1) {
                progress.phase = "complete"; save(player);
                say(player, ui("course_done")); return 1;
            }
            // The core route jumps to the next core lesson, while the full route walks every step
            // in order.
            if (progress.route.equals("core"))
                progress.step = TutorialCatalog.nextCore(progress.step);
            else progress.step++;
            save(player); prepare(player); return 1;
        } catch (Exception e) { fail(player, e); return 0; }
    }
    public static int repeat(ServerPlayer player) {
        if (!ready()) return deny(player, "unavailable");
        if (!platform.authorized(player)) return deny(player, "unauthorized");
        Session session = SESSIONS.get(player.getUUID());
        if (session == null) return deny(player, "enter_first");
        // The 40-tick rebuild wait prevents stacking rebuilds from rapid clicks or commands.
        if (server.getTickCount() < session.rebuildAt) return deny(player, "rebuild_wait");
        try { prepare(player); return 1; }
        catch (Exception e) { fail(player, e); return 0; }
    }
    /**
     * Returns null when the click is not handled here, FAIL for an isolated player outside their
     * room, and SUCCESS for a room control even when debounce swallows it. Positions are offsets
     * from the room center on X, with raw Z.
     */
    public static InteractionResult click(ServerPlayer player, BlockPos pos) {
        if (!isolated(player)) return null;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !contained(player)) return InteractionResult.FAIL;
        InteractionResult practice = AcademyPractice.click(player, pos);
        if (practice != null) return practice;
        int x = pos.getX() - TutorialWorld.center(session.slot), z = pos.getZ();
        // The three answer blocks at Z 6 map X offsets -6, 0 and 6 to answers 0, 1 and 2 through
        // (x + 6) / 6.
        if (pos.getY() == 65 && z == 6 && (x == -6 || x == 0 || x == 6)) {
            if (debounce(player)) answer(player, (x + 6) / 6);
            return InteractionResult.SUCCESS;
        }
        if (pos.getY() == 65 && z == 3 && x == 0) {
            if (debounce(player)) help(player);
            return InteractionResult.SUCCESS;
        }
        // The left control at X -8 returns to the farm index in a farm chapter and repeats the
        // lesson otherwise. The right control at X 8 calls next.
        if (pos.getY() == 65 && z == 3 && (x == -8 || x == 8)) {
            if (debounce(player)) {
                if (x == -8) {
                    if (farm(player)) farmCourse(player, "index");
                    else repeat(player);
                } else {
                    next(player);
                }
            }
            return InteractionResult.SUCCESS;
        }
        return null;
    }
    /**
     * Accepts at most one control click every 8 ticks per session. A rejected click does not
     * extend the wait.
     */
    private static boolean debounce(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || server.getTickCount() < session.clickAt) return false;
        session.clickAt = server.getTickCount() + 8;
        return true;
    }
    /**
     * Each inspected example block sets one bit: generator 1, battery 2, distributor 4, lamp 8.
     * Inspecting all four yields 15, and repeats change nothing.
     */
    public static void signalInspected(ServerPlayer player, BlockPos pos) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || session.farm == null || !signalExample(player)
                || !contained(player)) return;
        int slot = session.slot; FarmWorkshop.Run run = session.farm;
        if (pos.equals(RedstoneExample.generator(slot))) run.inspected |= 1;
        else if (pos.equals(RedstoneExample.battery(slot))) run.inspected |= 2;
        else if (pos.equals(RedstoneExample.distributor(slot))) run.inspected |= 4;
        else if (pos.equals(RedstoneExample.lamp(slot))) run.inspected |= 8;
    }
    /**
     * Only the tin and iron lessons allow breaking, and only the block at room offset (5, 0).
     */
    public static boolean breakAllowed(ServerPlayer player, BlockPos pos) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !contained(player)) return false;
        String id = TutorialCatalog.ALL.get(progress(player).step).id();
        return (id.equals("tin") || id.equals("iron")) && pos.equals(TutorialWorld.pos(session.slot, 5, 0));
    }
    /**
     * Allowed interactions record the position and tick, so menuAllowed can match the menu that
     * opens in the same tick. Sneaking never counts, and practice scenes allow no block use here.
     */
    public static boolean blockAllowed(ServerPlayer player, ItemStack stack, BlockPos pos) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !contained(player)) return false;
        if (practice(player)) return false;
        if (farm(player)) {
            boolean inspectLamp = signalExample(player)
                    && stack.is(dev.braritec.rpg.industry.electric.ElectricCatalog.item("inspector"))
                    && pos.equals(RedstoneExample.lamp(session.slot));
            boolean ok = !player.isShiftKeyDown()
                    && (FarmWorkshop.workstation(player, session.slot, pos) || inspectLamp);
            if (ok) { session.openAt = pos.immutable(); session.openTick = server.getTickCount(); }
            return ok;
        }
        // The three stations at offsets (-6, 0), (-5, 0) and (-4, 0) are open to interaction in
        // any plain lesson.
        if (pos.equals(TutorialWorld.pos(session.slot, -6, 0)) || pos.equals(TutorialWorld.pos(session.slot, -5, 0))
                || pos.equals(TutorialWorld.pos(session.slot, -4, 0))) {
            boolean ok = !player.isShiftKeyDown();
            if (ok) {
                session.openAt = pos.immutable(); session.openTick = server.getTickCount();
            }
            return ok;
        }
        String id = TutorialCatalog.ALL.get(progress(player).step).id();
        // Otherwise only the crop lesson allows placement: wheat seeds on the block below offset
        // (5, 0).
        return id.equals("crop") && stack.is(Items.WHEAT_SEEDS) && pos.equals(TutorialWorld.pos(session.slot, 5, 0).below());
    }
    public static boolean useAllowed(ServerPlayer player, ItemStack stack) {
        if (!contained(player)) return false;
        // Farm chapters allow only written books. Other lessons allow bottles, potions and the
        // three lesson foods.
        if (farm(player)) return stack.is(Items.WRITTEN_BOOK);
        return stack.is(Items.GLASS_BOTTLE) || stack.is(Items.POTION) || stack.is(Items.COOKED_BEEF)
                || stack.is(Items.CARROT) || stack.is(Items.BREAD);
    }
    /**
     * The pending interaction is consumed on first use, so one block click can open at most one
     * menu. A plain SimpleMenuProvider is accepted only for the station at (-5, 0).
     */
    public static boolean menuAllowed(ServerPlayer player, MenuProvider provider) {
        if (dev.braritec.rpg.tutorial.AcademyPractice.menuAllowed(player)) return true;
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !contained(player) || session.openAt == null
                || session.openTick != server.getTickCount()) return false;
        BlockPos at = session.openAt;
        session.openAt = null;
        return provider == player.level().getBlockEntity(at)
                || provider instanceof SimpleMenuProvider && at.equals(TutorialWorld.pos(session.slot, -5, 0));
    }
    /**
     * Throwing and negative slots are always refused. The allowed menu types widen for practice
     * (merchant) and farm (hopper, dispenser, crafter, workshop machine) lessons.
     */
    public static boolean containerAllowed(ServerPlayer player, int slot, ContainerInput type) {
        return contained(player) && type != ContainerInput.THROW && slot >= 0
                && (player.containerMenu == player.inventoryMenu
                || player.containerMenu instanceof CraftingMenu
                || player.containerMenu instanceof ChestMenu
                || player.containerMenu instanceof FurnaceMenu
                || practice(player) && player.containerMenu instanceof MerchantMenu
                || farm(player) && (player.containerMenu instanceof HopperMenu
                || player.containerMenu instanceof DispenserMenu
                || player.containerMenu instanceof CrafterMenu
                || player.containerMenu instanceof dev.braritec.rpg.redstone.WorkshopMachineMenu));
    }
    /**
     * Item pickup is limited to within 10 blocks of the room center on X and 12 on Z, in the
     * player's own level.
     */
    public static boolean pickupAllowed(ServerPlayer player, net.minecraft.world.entity.Entity item) {
        return contained(player) && item.level() == player.level()
                && Math.abs(item.getX() - TutorialWorld.center(slot(player)) - .5D) < 10D
                && Math.abs(item.getZ()) < 12D;
    }
    /**
     * Non-isolated players, including ones this class is moving, are never restricted. Isolated
     * players may only teleport inside the managed room box: X within 10 of center, Z -11..12, Y
     * 64..74.
     */
    public static boolean teleportAllowed(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        if (!isolated(player)) return true;
        Session session = SESSIONS.get(player.getUUID());
        return session != null && TutorialWorld.managed(level)
                && Math.abs(x - TutorialWorld.center(session.slot) - .5D) < 10D
                && z > -11D && z < 12D && y >= 64D && y < 74D;
    }
    /**
     * A player without a borrowed profile can only skip from the welcome state. Otherwise the
     * phase is set before restoring: "complete" when every lesson of the route is done, else
     * "paused".
     */
    public static int exit(ServerPlayer player, boolean toHub) {
        if (!borrowed(player)) return welcome(player) ? skip(player) : 0;
        try {
            Progress progress = progress(player);
            progress.phase = (progress.route.equals("core")
                    ? TutorialCatalog.CORE.stream().allMatch(progress.completed::contains)
                    : TutorialCatalog.BASIC.stream().allMatch(lesson -> progress.completed.contains(lesson.id())))
                    ? "complete" : "paused";
            save(player);
            // If recover fails, the player has already been disconnected, and no topics are
            // taught.
            if (!recover(player)) return 0;
            // Topics are granted for every completed lesson after the restore, so they are applied
            // to the restored profile.
            for (String id : progress.completed)
                platform.tutorialLearn(player,
                        TutorialCatalog.ALL.get(TutorialCatalog.index(id)).topic());
            if (toHub) hub(player);
            say(player, ui("restored")); return 1;
        } catch (Exception e) { fail(player, e); return 0; }
    }
    /**
     * Always removes the session, clears the room, and marks a view change, even for a player who
     * holds no borrowed profile. It returns false only when the journal restore throws, after fail
     * has run.
     */
    private static boolean recover(ServerPlayer player) {
        changed(player);
        AcademyPractice.clear(player);
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) {
            session.bar.removeAllPlayers();
            if (session.farm != null) FarmWorkshop.clear(server.getLevel(TutorialWorld.LEVEL), session.slot);
            TutorialWorld.clear(server.getLevel(TutorialWorld.LEVEL), session.slot);
        }
        if (!borrowed(player)) return true;
        MUTATING.add(player.getUUID());
        try {
            // Recipes unlocked by prepare are all removed first, so the profile's own recipe book
            // comes back through the journal restore.
            player.getRecipeBook().pack().known().forEach(player.getRecipeBook()::remove);
            journal.restore(player, platform);
            player.getRecipeBook().sendInitialRecipeBook(player);
            return true;
        } catch (Exception e) { fail(player, e); return false; }
        finally { MUTATING.remove(player.getUUID()); }
    }
    /**
     * Clears timing and admission state, and a borrowed profile is restored before the player
     * leaves.
     */
    public static void disconnect(ServerPlayer player) {
        JOIN.remove(player.getUUID());
        ADMITTED.remove(player.getUUID());
        COOLDOWN.remove(player.getUUID());
        ENTRY.remove(player.getUUID());
        if (borrowed(player)) recover(player);
        VIEW_REVISIONS.remove(player.getUUID());
    }
    /**
     * Restores every borrowed online player. ready is cleared without resetting the other maps,
     * which start does next time.
     */
    public static void stop(MinecraftServer value) {
        for (ServerPlayer player : List.copyOf(value.getPlayerList().getPlayers()))
            if (borrowed(player)) recover(player);
        ready = false;
    }
    private static void glow(ServerLevel level, double x, double z) { level.sendParticles(ParticleTypes.PORTAL, x, 66.5D, z, 6, .7D, 1D, .1D, .03D); }
    /**
     * Every trip to the hub also resets adventure mode, invulnerability and a 60-tick portal
     * cooldown.
     */
    private static void hub(ServerPlayer player) {
        teleport(player, server.getLevel(TutorialWorld.HUB), .5D, 65D, -18.5D);
        player.setGameMode(GameType.ADVENTURE);
        player.setPermanentlyInvulnerable(true);
        COOLDOWN.put(player.getUUID(), server.getTickCount() + 60L);
    }
    /**
     * MUTATING is removed only if this call added it. Inside prepare the mark therefore survives
     * the teleport, and prepare's finally clears it. A failed or impossible teleport throws.
     */
    private static void teleport(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        boolean prior = MUTATING.add(player.getUUID());
        try {
            if (level == null || !player.teleportTo(level, x, y, z, java.util.Set.of(), 0F, 0F, false))
                throw new IllegalStateException("Tutorial teleport failed");
            player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            player.resetFallDistance();
        } finally { if (prior) MUTATING.remove(player.getUUID()); }
    }
    /**
     * Practice scenes show 0 or 1. Farm chapters show layer / 3, so layer 2 shows about 0.67.
     * Plain lessons show position on the route; for example, core lesson index 2 of 5, when done,
     * shows (2 + 1) / 5 = 0.6.
     */
    private static void updateBar(ServerPlayer player, Session session) {
        int step = progress(player).step; TutorialCatalog.Lesson lesson = TutorialCatalog.ALL.get(step);
        MutableComponent name = TutorialGuidance.title(lesson).copy();
        if (practice(player)) {
            session.bar.setName(name.append(FarmText.text(session.done
                    ? "status.done" : "status.practice")));
            session.bar.setProgress(session.done ? 1F : 0F);
            return;
        }
        if (farm(player)) {
            session.bar.setName(name.append(FarmText.text(session.done
                    ? "status.done" : "status.farm")));
            session.bar.setProgress(session.done ? 1F : session.farm.layer / 3F);
            return;
        }
        int total = progress(player).route.equals("core")
                ? TutorialCatalog.CORE.size() : TutorialCatalog.BASIC_COUNT;
        int displayStep = progress(player).route.equals("core")
                ? TutorialCatalog.CORE.indexOf(lesson.id()) : step;
        MutableComponent title = Component.literal((displayStep + 1) + "/" + total + " · ").append(name);
        if (session.done) title.append(FarmText.text("status.done"));
        session.bar.setName(title);
        session.bar.setProgress((displayStep + (session.done ? 1F : 0F)) / total);
    }
    /**
     * One JSON file per player UUID under the world root.
     */
    private static Path path(UUID id) {
        return server.getWorldPath(LevelResource.ROOT).resolve("tutorial/progress/" + id + ".json");
    }
    /**
     * A loading failure is wrapped and rethrown, and computeIfAbsent stores nothing then. A later
     * call tries the file again. A missing file gives a fresh record.
     */
    private static Progress progress(ServerPlayer player) {
        return PROGRESS.computeIfAbsent(player.getUUID(), id -> {
            try {
                Path path = path(id);
                if (!Files.exists(path)) return new Progress();
                // Records above 65,536 bytes are refused before parsing.
                if (Files.size(path) > 65_536) throw new IllegalStateException("Tutorial record too large");
                JsonObject object = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                if (object.get("schema").getAsInt() != 1) throw new IllegalStateException("Tutorial schema");
                Progress progress = new Progress();
                // The parsed object is kept, so save rewrites known fields on top of it and keeps
                // anything else it held.
                progress.original = object.deepCopy();
                if (object.has("contextual")) {
                    JsonObject context = object.getAsJsonObject("contextual");
                    if (context.get("schema").getAsInt() != 1)
                        throw new IllegalStateException("Context tutorial schema");
                    progress.contextFocus = context.get("focus").getAsString();
                    // An empty focus means nothing is being followed. Any other focus, done or
                    // skipped id must be a known ContextTutorial id, or the whole record is
                    // rejected.
                    if (!progress.contextFocus.isEmpty()
                            && !ContextTutorial.IDS.contains(progress.contextFocus))
                        throw new IllegalStateException("Context tutorial identity");
                    for (JsonElement entry : context.getAsJsonArray("done")) {
                        if (!ContextTutorial.IDS.contains(entry.getAsString()))
                            throw new IllegalStateException("Context tutorial identity");
                        progress.contextDone.add(entry.getAsString());
                    }
                    for (JsonElement entry : context.getAsJsonArray("skipped")) {
                        if (!ContextTutorial.IDS.contains(entry.getAsString()))
                            throw new IllegalStateException("Context tutorial identity");
                        progress.contextSkipped.add(entry.getAsString());
                    }
                }
                progress.phase = object.get("phase").getAsString();
                // A record without a route reads as "full". Route and phase must be from the fixed
                // sets.
                progress.route = object.has("route") ? object.get("route").getAsString() : "full";
                if (!Set.of("core", "full").contains(progress.route))
                    throw new IllegalStateException("Tutorial route");
                if (!Set.of("new", "welcome", "active", "paused", "skipped", "complete", "existing")
                        .contains(progress.phase))
                    throw new IllegalStateException("Tutorial phase");
                progress.step = TutorialCatalog.index(object.get("lesson").getAsString());
                for (JsonElement entry : object.getAsJsonArray("completed")) {
                    // Each completed id is passed through TutorialCatalog.index before entering
                    // the set, so whatever index does with an unknown id happens first.
                    TutorialCatalog.index(entry.getAsString());
                    progress.completed.add(entry.getAsString());
                }
                return progress;
            } catch (Exception e) { throw new IllegalStateException("Unreadable tutorial record", e); }
        });
    }
    /**
     * Serializes onto a copy of the original object, so the cached original is not modified by a
     * failed write.
     */
    private static void save(ServerPlayer player) throws IOException {
        Progress progress = progress(player);
        JsonObject object = progress.original.deepCopy();
        object.addProperty("schema", 1);
        JsonObject context = object.has("contextual") ? object.getAsJsonObject("contextual") : new JsonObject();
        context.addProperty("schema", 1);
        context.addProperty("focus", progress.contextFocus);
        context.add("done", JSON.toJsonTree(progress.contextDone));
        context.add("skipped", JSON.toJsonTree(progress.contextSkipped));
        object.add("contextual", context);
        object.addProperty("phase", progress.phase);
        object.addProperty("lesson", TutorialCatalog.ALL.get(progress.step).id());
        object.add("completed", JSON.toJsonTree(progress.completed));
        object.addProperty("route", progress.route);
        byte[] encoded = JSON.toJson(object).getBytes(StandardCharsets.UTF_8);
        // An oversized encoding throws before any write, leaving the file on disk unchanged.
        if (encoded.length > 65_536) throw new IOException("Tutorial record size; original retained");
        ArenaFiles.atomic(path(player.getUUID()), encoded);
    }
    /**
     * Once a player's contextual guidance errors, every later contextual call for them reports
     * unavailable until the next start clears this set.
     */
    private static final Set<UUID> CONTEXT_FAILED = new HashSet<>();
    /**
     * The player must be on this service's server, authorized, not account-blocked, and not in
     * CONTEXT_FAILED.
     */
    private static boolean contextAvailable(ServerPlayer player) {
        return server != null && player != null && server == player.level().getServer()
                && platform != null && platform.authorized(player)
                && !dev.braritec.rpg.account.AccountRuntime.blocked(player)
                && !CONTEXT_FAILED.contains(player.getUUID());
    }
    public static Component contextDocument(ServerPlayer player) {
        if (!contextAvailable(player)) return ContextTutorial.text("unavailable");
        try {
            Progress progress = progress(player);
            MutableComponent document = Component.empty().append(ContextTutorial.text("intro"));
            for (String id : ContextTutorial.IDS) {
                // State precedence per topic is done, then following, then skipped, then
                // available. A topic both done and skipped therefore shows as done.
                String state = progress.contextDone.contains(id) ? "done"
                        : progress.contextFocus.equals(id) ? "following"
                        : progress.contextSkipped.contains(id) ? "skipped" : "available";
                document.append("\n\n").append(ContextTutorial.text("state." + state)).append(" ")
                        .append(ContextTutorial.text(id + ".title")).append("\n")
                        .append(ContextTutorial.text(id + ".goal"));
                if (progress.contextFocus.equals(id))
                    document.append("\n").append(ContextTutorial.text(id + ".next"));
            }
            return document.append("\n\n").append(ContextTutorial.text("no_rewards"));
        } catch (RuntimeException invalid) {
            CONTEXT_FAILED.add(player.getUUID());
            LOG.warn("Context guidance record retained: {}", invalid.getClass().getSimpleName());
            return ContextTutorial.text("unavailable");
        }
    }
    /**
     * An empty id pauses guidance, because the focus becomes empty. Skipping adds the id to
     * skipped unless it is already done, and choosing removes it from skipped. For example, choose
     * "x" then skip "x" gives focus "" with "x" skipped.
     */
    public static int contextChoose(ServerPlayer player, String id, boolean skip) {
        if (!contextAvailable(player) || !player.isAlive() || player.isSpectator()
                || !(id.isEmpty() || ContextTutorial.IDS.contains(id))) return 0;
        try {
            Progress progress = progress(player);
            progress.contextFocus = skip ? "" : id;
            if (skip && !progress.contextDone.contains(id)) progress.contextSkipped.add(id);
            else progress.contextSkipped.remove(id);
            save(player);
            player.sendOverlayMessage(ContextTutorial.text(id.isEmpty() ? "paused"
                    : skip ? "omitted" : "selected", id.isEmpty() ? Component.empty()
                    : ContextTutorial.text(id + ".title")));
            return 1;
        } catch (Exception invalid) {
            CONTEXT_FAILED.add(player.getUUID());
            LOG.warn("Context guidance update not confirmed; original retained", invalid);
            player.sendOverlayMessage(ContextTutorial.text("unavailable")); return 0;
        }
    }
    public static void contextObserved(ServerPlayer player, String id) {
        if (!contextAvailable(player) || !player.isAlive() || player.isSpectator()
                || player.isCreative() || !ContextTutorial.IDS.contains(id)) return;
        try {
            Progress progress = progress(player);
            // Only the currently followed, not yet done topic is marked. The focus stays set after
            // completion.
            if (!progress.contextFocus.equals(id) || progress.contextDone.contains(id)) return;
            progress.contextDone.add(id); progress.contextSkipped.remove(id); save(player);
            player.sendOverlayMessage(ContextTutorial.text("observed", ContextTutorial.text(id + ".title")));
        } catch (Exception invalid) {
            CONTEXT_FAILED.add(player.getUUID());
            LOG.warn("Context guidance observation retained in memory but not checkpointed", invalid);
        }
    }
    /**
     * Logged with the player's UUID, then the connection is closed with a recovery notice. Callers
     * rely on this to stop the player acting on partial state.
     */
    private static void fail(ServerPlayer player, Exception e) {
        LOG.error("Tutorial recovery/progress pending for {}", player.getUUID(), e);
        player.connection.disconnect(ui("recovery_pending"));
    }
    /**
     * A shown form takes priority even outside a room.
     */
    public static int help(ServerPlayer player) {
        if (showForms(player)) return 1;
        if (!isolated(player) || !contained(player)) return deny(player, "enter_first");
        TutorialGuidance.explain(player, TutorialCatalog.ALL.get(progress(player).step));
        return 1;
    }
    private static Component ui(String key, Object... values) {
        return Component.translatable("academy.braritec_rpg.ui." + key, values);
    }
    private static int deny(ServerPlayer player, String key) { say(player, ui(key)); return 0; }
    /**
     * A player outside a room starts a session at the chosen lesson. Inside a room, the switch
     * waits for the rebuild delay and forces the full route.
     */
    public static int lesson(ServerPlayer player, String id) {
        if (!ready()) return deny(player, "unavailable");
        if (!platform.authorized(player)) return deny(player, "unauthorized");
        if (TutorialCatalog.BASIC.stream().noneMatch(lesson -> lesson.id().equals(id)))
            return deny(player, "invalid_scene");
        if (!isolated(player)) return beginAt(player, TutorialCatalog.index(id));
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !contained(player)) return deny(player, "enter_first");
        if (server.getTickCount() < session.rebuildAt) return deny(player, "rebuild_wait");
        try {
            Progress progress = progress(player); progress.route = "full";
            progress.step = TutorialCatalog.index(id); save(player); prepare(player);
            return 1;
        } catch (Exception e) { fail(player, e); return 0; }
    }
    private static void say(ServerPlayer player, String text) { say(player, Component.literal(text)); }
    private static void say(ServerPlayer player, Component text) { player.sendSystemMessage(text); }
    /**
     * Registers the contextual commands, then the tutorial tree. The subcommand literals must
     * match the strings commandAllowed accepts.
     */
    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        ContextTutorial.commands(dispatcher);
        dispatcher.register(literal("tutorial").executes(c -> begin(c.getSource().getPlayerOrException()))
                .then(literal("practicas").executes(c -> practiceCourse(c.getSource().getPlayerOrException(), "cofres")))
                .then(literal("practica").then(argument("escena", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            AcademyCatalog.ALL.forEach(lesson -> builder.suggest(lesson.target()));
                            return builder.buildFuture();
                        }).executes(c -> practiceCourse(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "escena")))))
                .then(literal("granjas").executes(c -> farmCourse(c.getSource().getPlayerOrException(), "index")))
                .then(literal("granja").then(argument("capitulo", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            FarmCatalog.ALL.forEach(course -> {
                                if (course.id().startsWith(builder.getRemaining())) builder.suggest(course.id());
                            });
                            return builder.buildFuture();
                        }).executes(c -> farmCourse(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "capitulo")))))
                .then(literal("recurso").then(argument("objeto", IdentifierArgument.id())
                        .suggests((context, builder) -> {
                            // Suggestions list up to 100 item ids starting with the typed text.
                            BuiltInRegistries.ITEM.keySet().stream().map(Object::toString)
                                    .filter(id -> id.startsWith(builder.getRemaining()))
                                    .limit(100).forEach(builder::suggest);
                            return builder.buildFuture();
                        }).executes(c -> resource(c.getSource().getPlayerOrException(), IdentifierArgument.getId(c, "objeto").toString()))))
                .then(literal("ayuda").executes(c -> help(c.getSource().getPlayerOrException())))
                .then(literal("leccion").then(argument("id", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            TutorialCatalog.BASIC.forEach(lesson -> builder.suggest(lesson.id()));
                            return builder.buildFuture();
                        })
                        .executes(c -> lesson(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "id")))))
                .then(literal("salir").executes(c -> exit(c.getSource().getPlayerOrException(), true)))
                .then(literal("repetir").executes(c -> repeat(c.getSource().getPlayerOrException()))));
    }
    /**
     * True only during a session whose current lesson id starts with "farm_".
     */
    public static boolean farm(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID())
                && TutorialCatalog.ALL.get(progress(player).step).id().startsWith("farm_");
    }
    public static boolean signalExample(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session != null && session.farm != null
                && player.level().dimension().equals(TutorialWorld.LEVEL)
                && TutorialCatalog.ALL.get(progress(player).step).id().equals("farm_signals");
    }
    public static boolean exampleStation(ServerPlayer player, BlockPos pos) {
        if (!signalExample(player)) return false;
        int slot = SESSIONS.get(player.getUUID()).slot;
        return pos.equals(RedstoneExample.generator(slot)) || pos.equals(RedstoneExample.battery(slot))
                || pos.equals(RedstoneExample.distributor(slot)) || pos.equals(RedstoneExample.mill(slot))
                || pos.equals(RedstoneExample.turret(slot));
    }
    /**
     * Returns the first view claimed by any signal-example room in this level, or null when none
     * applies or the level is not the tutorial level.
     */
    public static dev.braritec.rpg.permissions.BasePlatform.View farmBase(
            ServerLevel level, BlockPos pos, boolean exact) {
        if (!level.dimension().equals(TutorialWorld.LEVEL)) return null;
        for (Map.Entry<UUID, Session> entry : SESSIONS.entrySet()) {
            ServerPlayer player = level.getServer().getPlayerList()
                    .getPlayer(entry.getKey());
            if (player != null && player.level() == level && signalExample(player)) {
                var view = RedstoneExample.base(player, entry.getValue().slot,
                        pos, exact);
                if (view != null) return view;
            }
        }
        return null;
    }
    public static int farmLayer(ServerPlayer player) {
        Session session = SESSIONS.get(player.getUUID());
        return session == null || session.farm == null ? -1 : session.farm.layer;
    }

    /**
     * "index" resolves to the "farm_index" lesson. Any other id must be a known farm course. A
     * player outside a room starts a session at that chapter.
     */
    public static int farmCourse(ServerPlayer player, String id) {
        if (!ready()) return deny(player, "unavailable");
        if (!platform.authorized(player)) return deny(player, "unauthorized");
        if (!id.equals("index") && FarmCatalog.get(id) == null)
            return deny(player, "invalid_scene");
        int selected = TutorialCatalog.index("farm_" + id);
        if (!isolated(player)) return beginAt(player, selected);
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !contained(player)) return deny(player, "enter_first");
        if (server.getTickCount() < session.rebuildAt) return deny(player, "rebuild_wait");
        try {
            // The current build is cleared and the phase set to active before the new chapter is
            // saved and prepared.
            FarmWorkshop.clear(player.level(), session.slot);
            progress(player).step = selected; progress(player).phase = "active";
            save(player); prepare(player); return 1;
        } catch (Exception e) { fail(player, e); return 0; }
    }

    /**
     * Lookups are limited to one per 20 ticks per session. Each course in the route is sent as a
     * clickable "/tutorial granja" link, and at most 12 unresolved items are named.
     */
    public static int resource(ServerPlayer player, String id) {
        if (!farm(player)) { say(player, FarmText.text("route.enter")); return 0; }
        Session session = SESSIONS.get(player.getUUID());
        if (server.getTickCount() < session.lookupAt) return deny(player, "lookup_wait");
        session.lookupAt = server.getTickCount() + 20;
        FarmRoutes.Route route = FarmRoutes.find(server, id);
        String state = switch (route.status()) {
            case "CHAPTER" -> "chapter";
            case "RECIPE" -> "recipe";
            case "UNKNOWN" -> "unknown";
            default -> "special";
        };
        say(player, FarmText.text("route.title", FarmText.resourceName(FarmText.locale(player), id),
                FarmText.text("route." + state)));
        for (String course : route.courses()) {
            FarmCatalog.Course value = FarmCatalog.get(course);
            player.sendSystemMessage(FarmCatalog.link(FarmText.plain(player, FarmText.title(value)),
                    "/tutorial granja " + course));
        }
        if (!route.unresolved().isEmpty())
            say(player, FarmText.text("route.unresolved", String.join(", ", route.unresolved().stream().limit(12)
                    .map(value -> FarmText.resourceName(FarmText.locale(player), value)).toList())));
        if (route.status().equals("RECIPE")) say(player, FarmText.text("route.recipes"));
        return 1;
    }

    /**
     * Decides which commands stay usable during the tutorial. A leading slash and surrounding
     * spaces are stripped. The prefix lengths match the substrings: "tutorial practica " is 18,
     * "tutorial leccion " and "tutorial recurso " are 17, and "tutorial granja " is 16.
     */
    public static boolean commandAllowed(String command) {
        String value = command.trim().replaceFirst("^/", "");
        if (value.equals("orientacion")
                || value.equals("orientacion pausa") || ContextTutorial.IDS.stream()
                .anyMatch(id -> value.equals("orientacion " + id)
                        || value.equals("orientacion " + id + " omitir")))
            return true;
        if (value.equals("tutorial practicas") || value.startsWith("tutorial practica ")
                && AcademyCatalog.valid(value.substring(18))) return true;
        if (Set.of("tutorial", "tutorial salir", "tutorial repetir", "tutorial ayuda",
                "tutorial granjas", "lobby").contains(value)) return true;
        if (value.startsWith("tutorial leccion "))
            return TutorialCatalog.BASIC.stream().anyMatch(
                    lesson -> lesson.id().equals(value.substring(17)));
        if (value.startsWith("tutorial granja "))
            return FarmCatalog.get(value.substring(16)) != null;
        if (value.startsWith("tutorial recurso ")) {
            Identifier id = Identifier.tryParse(value.substring(17));
            return id != null && BuiltInRegistries.ITEM.containsKey(id);
        }
        return false;
    }

    public static boolean practice(ServerPlayer player) {
        return SESSIONS.containsKey(player.getUUID())
                && TutorialCatalog.ALL.get(progress(player).step).action().equals("practice");
    }
    /**
     * Valid scene names map to the "practice_" plus name lesson. Outside a room this starts a
     * session; inside, it rebuilds after the wait without changing the route.
     */
    public static int practiceCourse(ServerPlayer player, String id) {
        if (!ready()) return deny(player, "unavailable");
        if (!platform.authorized(player)) return deny(player, "unauthorized");
        if (!AcademyCatalog.valid(id)) return deny(player, "invalid_scene");
        int chosen = TutorialCatalog.index("practice_" + id);
        if (!isolated(player)) return beginAt(player, chosen);
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !contained(player)) return deny(player, "enter_first");
        if (server.getTickCount() < session.rebuildAt) return deny(player, "rebuild_wait");
        try { progress(player).step = chosen; save(player); prepare(player); return 1; }
        catch (Exception e) { fail(player, e); return 0; }
    }
    /**
     * Sends one clickable "/tutorial practica" link for each practice scene.
     */
    private static void practiceLinks(ServerPlayer player) {
        for (TutorialCatalog.Lesson lesson : AcademyCatalog.ALL)
            player.sendSystemMessage(FarmCatalog.link(
                    FarmText.plain(player, TutorialGuidance.title(lesson)),
                    "/tutorial practica " + lesson.target()));
    }

    /**
     * A new record starts in phase "new" on the core route at step 0. The linked sets keep
     * insertion order when they are written out.
     */
    private static final class Progress {
        String phase = "new", route = "core"; int step; JsonObject original = new JsonObject();
        String contextFocus = "";
        final Set<String> completed = new LinkedHashSet<>();
        final Set<String> contextDone = new LinkedHashSet<>();
        final Set<String> contextSkipped = new LinkedHashSet<>();
    }
    private static final class Session {
        /**
         * Per-room state: the slot, the farm run, and tick deadlines for lookups, control clicks,
         * the pending menu and rebuilds. It also holds the objective flags that prepare resets.
         */
        final int slot; FarmWorkshop.Run farm; long lookupAt; boolean done, sprinted, turned, water, practiceLinksShown; int startEnergy; long clickAt, openTick, rebuildAt; BlockPos openAt;
        final Set<String> consumed = new HashSet<>();
        /**
         * Each session has its own boss bar with a random id. recover removes its players.
         */
        final ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(), AcademyText.text("name"), BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
        Session(int slot) { this.slot = slot; }
    }
    /**
     * All state is static, so instances are not created.
     */
    private TutorialService() {}
}
