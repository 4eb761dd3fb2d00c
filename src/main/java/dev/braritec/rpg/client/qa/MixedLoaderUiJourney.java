/*
 * Runs a scripted QA journey on a game client, one tick at a time, through a numbered stage
 * machine that visits a clan table, a progression workbench and a hopper filter screen. Screens
 * are opened by simulated block use and operated by mouse clicks on widgets that are read out of
 * private fields by reflection. On each call it first checks creature fixtures and sounds once per
 * connection, then waits a short tick delay, and moves on only after server-driven screen state
 * shows the last action took effect. All progress lives in static fields. verifyAfterReconnect
 * needs tick to have reached stage 30 first, and any failed check or timeout throws an
 * IllegalStateException prefixed MIXED_UI_FAIL.
 */
package dev.braritec.rpg.client.qa;

import dev.braritec.rpg.client.creature.ForestCreatureRenderer;
import dev.braritec.rpg.client.creature.VariantRenderData;
import dev.braritec.rpg.client.hopper.CalibratedHopperOverlay;
import dev.braritec.rpg.client.progression.ProgressionWorkbenchScreen;
import dev.braritec.rpg.client.team.ClanTableScreen;
import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.CreatureSounds;
import dev.braritec.rpg.creature.CreatureTypes;
import dev.braritec.rpg.creature.ForestCreature;
import dev.braritec.rpg.creature.VariantKind;
import dev.braritec.rpg.hopper.HopperFilterData;
import dev.braritec.rpg.mobai.life.LivingWorldPose;
import dev.braritec.rpg.network.ProgressionWorkbenchStatePayload;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.specialization.RpgSpecialization;
import dev.braritec.rpg.team.ClanTableSnapshot;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.HopperScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Drives the clan, workbench and hopper screens through real widget clicks and server round trips. */
public final class MixedLoaderUiJourney {
    /**
     * Journey position: below 10 is the clan table, 10 to 18 the workbench, 19 to 28 the hopper,
     * 29 the final block placement, and 30 means finished.
     */
    private static int stage;
    /**
     * Counts every call to tick once the scope check passes, so a stuck stage fails after 3600
     * calls instead of waiting forever.
     */
    private static int ticks;
    /**
     * Ticks since the last action; tick acts only once this reaches 8, and advance and refresh
     * reset it so every click gets time for a server reply.
     */
    private static int delay;
    /**
     * Menu slot index of the 37-gold stack found in stage 20; stages 24 and 25 reuse it to put the
     * gold back and check it.
     */
    private static int inventorySlot;
    /**
     * Makes sure the clan table is opened only once while stage is below 10; later stages just
     * wait for the screen to appear.
     */
    private static boolean opened;
    /**
     * Reconnect check progress, 0 to 6; even steps open a block and odd steps check the screen
     * that opens.
     */
    private static int reconnectStage;
    /**
     * Counts reconnect calls, giving a 600-call timeout, and only every eighth call acts.
     */
    private static int reconnectTicks;
    /**
     * Connection whose creature fixtures already passed; a new connection after reconnecting fails
     * the identity test and is checked again.
     */
    private static ClientPacketListener creatureConnection;

    private MixedLoaderUiJourney() {
    }

    /**
     * Becomes true only after verifyAfterReconnect has passed its last step and placed the marker
     * block.
     */
    public static boolean reconnectFinished() {
        return reconnectStage == 6;
    }

    /**
     * Each step that opens a block is followed by a step that polls until the matching screen
     * exists; a null snapshot or filter means server data is not there yet, so the step breaks and
     * retries 8 ticks later. The expected values, 40 free points, level 27, 4 lapis and 37
     * diamonds and gold, are the ones the non-owner path of tick leaves behind.
     */
    public static void verifyAfterReconnect(Minecraft client) {
        check(Boolean.getBoolean("braritec.rpg.crossloader.qa") && stage == 30,
                "reconnect requires completed scoped journey");
        if (reconnectStage == 6) return;
        if (++reconnectTicks > 600) {
            throw new IllegalStateException("MIXED_UI_FAIL reconnect stage=" + reconnectStage);
        }
        // The creature fixtures must pass again on the fresh connection before any screen step
        // runs.
        if (!verifyCreaturePackets(client, false, true)) return;
        if (reconnectTicks % 8 != 0) return;
        try {
            switch (reconnectStage) {
                case 0 -> {
                    open(client, new BlockPos(2, 100, 2));
                    reconnectStage++;
                }
                case 1 -> {
                    if (client.gui.screen() instanceof ClanTableScreen screen) {
                        // The snapshot is read straight from the screen's private field, so this
                        // checks what the client was sent after reconnecting.
                        var state = (ClanTableSnapshot) field(screen, "snapshot");
                        check(state.member() && !state.owner() && state.members().size() == 2
                                        && state.teamName().equals("Mixed204"),
                                "clan survives reconnect");
                        screen.onClose();
                        reconnectStage++;
                    }
                }
                case 2 -> {
                    open(client, new BlockPos(3, 100, -1));
                    reconnectStage++;
                }
                case 3 -> {
                    if (client.gui.screen() instanceof ProgressionWorkbenchScreen screen) {
                        var state = (ProgressionWorkbenchStatePayload) field(screen, "snapshot");
                        if (state == null) break;
                        check(state.progression().availableAttributePoints() == 40
                                        && state.progression().spentAttributePoints() == 0
                                        && state.specialization() == RpgSpecialization.NONE,
                                "private talents survive reconnect");
                        screen.onClose();
                        reconnectStage++;
                    }
                }
                case 4 -> {
                    open(client, new BlockPos(3, 100, -2));
                    reconnectStage++;
                }
                case 5 -> {
                    if (client.gui.screen() instanceof HopperScreen screen) {
                        var filters = filters(screen);
                        if (filters == null) break;
                        // Slot 0 must still hold the diamond template and slot 4 must be empty,
                        // matching the end of the hopper stages in tick.
                        check(filters.templates().getFirst().is(Items.DIAMOND)
                                        && filters.templates().get(4).isEmpty(),
                                "filters survive reconnect");
                        var inventory = client.player.getInventory();
                        check(inventory.getItem(7).is(Items.LAPIS_LAZULI)
                                        && inventory.getItem(7).getCount() == 4
                                        && inventory.getItem(9).is(Items.DIAMOND)
                                        && inventory.getItem(9).getCount() == 37
                                        && inventory.getItem(10).is(Items.GOLD_INGOT)
                                        && inventory.getItem(10).getCount() == 37
                                        && client.player.experienceLevel == 27,
                                "inventory and costs survive reconnect");
                        screen.onClose();
                        // Selecting hotbar slot 0 must put the kept dirt in the main hand; using
                        // it on the top face of (3,99,4) places the marker block that ends the
                        // reconnect pass.
                        inventory.setSelectedSlot(0);
                        check(client.player.getMainHandItem().is(Items.DIRT),
                                "reconnect marker uses retained item");
                        var pos = new BlockPos(3, 99, 4);
                        client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.atBottomCenterOf(pos.above()), Direction.UP, pos, false));
                        System.out.println("MIXED_UI_RECONNECT_PASS freshConnection=true clan=true talents=true filters=true inventory=true");
                        reconnectStage++;
                    }
                }
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("MIXED_UI_FAIL reconnect", failure);
        }
    }

    /**
     * Returns true only once stage reaches 30; until then each call does at most one action and
     * returns false. The owner flag picks the clan role, the block column and the expected point
     * total.
     */
    public static boolean tick(Minecraft client, boolean owner) {
        // Refuses to run unless one of the two QA system properties is true.
        if (!Boolean.getBoolean("braritec.crossloader.qa") && !Boolean.getBoolean("braritec.rpg.crossloader.qa")) {
            throw new IllegalStateException("Mixed UI driver requires explicit QA scope");
        }
        if (stage == 30) return true;
        if (++ticks > 3_600) {
            throw new IllegalStateException("MIXED_UI_FAIL timeout stage=" + stage + " owner=" + owner);
        }
        // Only on the first tick: fixes the window size and GUI scale before any screen opens, so
        // widget positions and screenshots come out the same way each run, then checks that the
        // workbench class was loaded from a location containing .jar.
        if (ticks == 1) {
            client.getWindow().setWindowed(960, 720);
            client.options.guiScale().set(3);
            client.resizeGui();
            String origin = ProgressionWorkbenchScreen.class.getProtectionDomain().getCodeSource()
                    .getLocation().toString();
            check(origin.contains(".jar"), "production client classes loaded from JAR");
            System.out.println("[CrossLoaderQA] CLIENT_JAR_ONLY owner=" + owner + " origin=" + origin);
        }
        // Returns false until the four creature fixtures are visible, so the stage machine does
        // not start before the world has loaded.
        if (!verifyCreaturePackets(client, owner, false)) return false;
        if (++delay < 8) return false;
        // Clears toasts before each action so none are on screen over the widgets or in a
        // screenshot.
        client.gui.toastManager().clear();
        // Owner and peer use blocks in separate columns, x=0 and x=3, and expect different point
        // totals, 20 and 40.
        int x = owner ? 0 : 3;
        int points = owner ? 20 : 40;
        try {
            if (stage < 10) {
                // The first pass only opens the clan table and restarts the delay; later passes
                // wait for the ClanTableScreen.
                if (!opened) {
                    open(client, new BlockPos(2, 100, 2));
                    opened = true;
                    delay = 0;
                    return false;
                }
                if (!(client.gui.screen() instanceof ClanTableScreen screen)) return false;
                var state = (ClanTableSnapshot) field(screen, "snapshot");
                // Owner path: stage 0 creates the clan, stage 1 waits until the snapshot reports
                // ownership and then invites, stage 2 polls with refresh until two members are
                // listed.
                if (owner) {
                    if (stage == 0) {
                        check(!state.member(), "fresh owner has no clan");
                        ((EditBox) field(screen, "nameBox")).setValue("Mixed204");
                        click(screen, widget(screen, "createButton"), 0);
                        advance();
                    } else if (stage == 1 && state.owner()) {
                        ((EditBox) field(screen, "inviteBox")).setValue("ForgeTester");
                        click(screen, widget(screen, "inviteButton"), 0);
                        advance();
                    } else if (stage == 2) {
                        if (state.members().size() == 2) {
                            capture(client, "clan-owner");
                            screen.onClose();
                            stage = 10;
                            delay = 0;
                        } else {
                            refresh(screen);
                        }
                    }
                } else if (stage == 0 && !state.invitations().isEmpty()) {
                    check(state.invitations().equals(List.of("Mixed204")), "invitation belongs to the real peer");
                    click(screen, ((Button[]) field(screen, "rowButtons"))[0], 0);
                    advance();
                } else if (stage == 1 && state.member()) {
                    check(!state.owner() && state.members().size() == 2, "accepted real two-client clan");
                    capture(client, "clan-member");
                    screen.onClose();
                    stage = 10;
                    delay = 0;
                } else if (stage == 0) {
                    refresh(screen);
                }
                return false;
            }
            // Stage 10 opens the workbench for the first time and stage 17 reopens it after stage
            // 16 closed it, so stage 18 checks persisted data.
            if (stage == 10 || stage == 17) {
                open(client, new BlockPos(x, 100, -1));
                advance();
                return false;
            }
            if (stage < 19) {
                if (!(client.gui.screen() instanceof ProgressionWorkbenchScreen screen)) return false;
                var state = (ProgressionWorkbenchStatePayload) field(screen, "snapshot");
                if (state == null) return false;
                PlayerProgressionData data = state.progression();
                switch (stage) {
                    case 11 -> {
                        // On entry 9 strength points are already spent; for the peer, 40 − 9 = 31
                        // points must be free, which proves the screen shows this player's own
                        // progression.
                        check(data.availableAttributePoints() == points - 9
                                        && data.primaryAttributes().strength() == 9,
                                "private owner progression, not peer snapshot");
                        click(screen, bound(screen, "attributeButtons", 0), 0);
                        advance();
                    }
                    case 12 -> {
                        // Waits until strength reaches 10, proof that the click in stage 11 was
                        // applied by the server, then checks exactly one more point left the pool.
                        if (data.primaryAttributes().strength() != 10) return false;
                        check(data.availableAttributePoints() == points - 10, "one server-authoritative point spent");
                        click(screen, bound(screen, "specializationButtons", 0), 0);
                        advance();
                    }
                    case 13 -> {
                        if (state.specialization() == RpgSpecialization.VANGUARD) advance();
                    }
                    case 14 -> {
                        click(screen, widget(screen, "respecButton"), 0);
                        advance();
                    }
                    case 15 -> {
                        // Waits until the respec has refunded every point and level 27 is shown,
                        // then checks the inventory counts left after the respec cost.
                        if (data.availableAttributePoints() != points || client.player.experienceLevel != 27) return false;
                        check(data.spentAttributePoints() == 0 && state.specialization() == RpgSpecialization.NONE,
                                "respec refund acknowledged");
                        check(client.player.getInventory().getItem(7).getCount() == 4
                                        && client.player.getInventory().getItem(9).getCount() == 37,
                                "exact three lapis cost and diamonds conserved");
                        capture(client, "workbench-respec");
                        advance();
                    }
                    case 16 -> {
                        screen.onClose();
                        advance();
                    }
                    case 18 -> {
                        check(data.availableAttributePoints() == points && data.spentAttributePoints() == 0,
                                "reopened private progression");
                        screen.onClose();
                        advance();
                    }
                }
                return false;
            }
            if (stage == 19 || stage == 27) {
                open(client, new BlockPos(x, 100, -2));
                advance();
                return false;
            }
            if (stage == 29) {
                // Hotbar slot 8 must hold the emerald block; if the main hand does not show it
                // yet, the stage retries on a later tick.
                client.player.getInventory().setSelectedSlot(8);
                if (!client.player.getMainHandItem().is(Items.EMERALD_BLOCK)) return false;
                // Places the emerald block on top of (x,99,3) as this client's marker, moves stage
                // to 30 and reports the whole pass.
                var pos = new BlockPos(x, 99, 3);
                client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atBottomCenterOf(pos.above()), Direction.UP, pos, false));
                advance();
                System.out.println("[CrossLoaderQA] MIXED_UI_CLIENT_PASS owner=" + owner
                        + " clanPeers=2 privatePoints=" + points + " respec=3/3 hopperGhost=true"
                        + " rightClear=true reopen=true diamonds=37 gold=37");
                return true;
            }
            // Hopper stages need the HopperScreen and its filter controller; both can lag a few
            // ticks behind opening the block, so either being missing just waits.
            if (!(client.gui.screen() instanceof HopperScreen screen)) return false;
            var filters = filters(screen);
            if (filters == null) return false;
            HopperMenu menu = screen.getMenu();
            switch (stage) {
                case 20 -> {
                    if (!filters.templates().getFirst().is(Items.DIAMOND)) return false;
                    inventorySlot = -1;
                    // Menu slots 0 to 4 are the hopper's own slots, so the search starts at 5; if
                    // several stacks hold 37 gold the last one wins, and none found fails the
                    // check.
                    for (int i = 5; i < menu.slots.size(); i++) {
                        if (menu.slots.get(i).getItem().is(Items.GOLD_INGOT)
                                && menu.slots.get(i).getItem().getCount() == 37) inventorySlot = i;
                    }
                    check(inventorySlot >= 5, "37 gold available in player inventory");
                    // Picks up the whole gold stack onto the cursor with a pickup on button 0.
                    client.gameMode.handleContainerInput(menu.containerId, inventorySlot, 0,
                            ContainerInput.PICKUP, client.player);
                    advance();
                }
                case 21 -> {
                    if (menu.getCarried().getCount() != 37) return false;
                    // Left-clicks the fifth ghost slot while holding 37 gold; stage 22 expects a
                    // one-item gold template there and the cursor still at 37.
                    click(screen, ghosts(screen).get(4), 0);
                    advance();
                }
                case 22 -> {
                    if (!filters.templates().get(4).is(Items.GOLD_INGOT)) return false;
                    check(filters.templates().get(4).getCount() == 1 && menu.getCarried().getCount() == 37,
                            "ghost copies exactly one, consumes nothing");
                    capture(client, "hopper-copy");
                    advance();
                }
                case 23 -> {
                    // Right-clicks the same ghost slot; stage 24 expects the template cleared and
                    // the cursor unchanged.
                    click(screen, ghosts(screen).get(4), 1);
                    advance();
                }
                case 24 -> {
                    if (!filters.templates().get(4).isEmpty()) return false;
                    check(menu.getCarried().getCount() == 37, "right clear conserves cursor");
                    // Another pickup on the same slot puts the carried gold back, and stage 25
                    // checks the slot holds 37 again.
                    client.gameMode.handleContainerInput(menu.containerId, inventorySlot, 0,
                            ContainerInput.PICKUP, client.player);
                    advance();
                }
                case 25 -> {
                    if (!menu.getCarried().isEmpty()) return false;
                    check(menu.slots.get(inventorySlot).getItem().getCount() == 37, "gold returned exactly");
                    advance();
                }
                case 26 -> {
                    client.player.closeContainer();
                    advance();
                }
                case 28 -> {
                    if (!filters.templates().getFirst().is(Items.DIAMOND)) return false;
                    check(filters.templates().get(4).isEmpty(), "reopened clear filter");
                    // After reopening, the filter must have kept the diamond and the cleared slot,
                    // and the five real hopper slots must all be empty.
                    check(menu.slots.subList(0, 5).stream().allMatch(slot -> slot.getItem().isEmpty()),
                            "no real items inserted into hopper");
                    client.player.closeContainer();
                    advance();
                }
            }
            return false;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("MIXED_UI_FAIL stage=" + stage, exception);
        }
    }

    /**
     * Returns true at once if this connection already passed. Otherwise it needs exactly four mobs
     * within 32 blocks whose custom name starts with mixed226:, returning false to wait while
     * there are more or fewer. Each mob's render state is extracted at partial tick 0 and checked
     * for its fixture's metadata, and goblin and frost witch must also resolve to an existing
     * texture. Every creature sound must then resolve to a weighted event with a translated
     * subtitle and an existing sound file.
     */
    private static boolean verifyCreaturePackets(Minecraft client, boolean owner, boolean reconnect) {
        if (client.getConnection() != null && client.getConnection() == creatureConnection) return true;
        if (client.level == null || client.player == null || client.getConnection() == null) return false;
        List<Mob> entities = client.level.getEntitiesOfClass(Mob.class,
                client.player.getBoundingBox().inflate(32),
                candidate -> candidate.hasCustomName()
                        && candidate.getCustomName().getString().startsWith("mixed226:"));
        if (entities.size() != 4) return false;
        var found = new HashSet<String>();
        for (Mob mob : entities) {
            String id = mob.getCustomName().getString();
            // A repeated name means two mobs claim one fixture, which fails instead of counting
            // twice.
            check(found.add(id), "unique mixed creature fixture");
            LivingEntityRenderer renderer = (LivingEntityRenderer) client.getEntityRenderDispatcher()
                    .getRenderer(mob);
            LivingEntityRenderState state = (LivingEntityRenderState) renderer.createRenderState();
            renderer.extractRenderState(mob, state, 0f);
            String material = switch (id) {
                case "mixed226:0" -> {
                    check(mob instanceof ForestCreature creature && creature.kind == CreatureKind.GOBLIN
                                    && ((ForestCreatureRenderer.State) state).creaturePose == 1,
                            "mixed goblin identity and warning metadata");
                    yield "goblin";
                }
                case "mixed226:1" -> {
                    check(((VariantRenderData) state).forest$variantKind() == VariantKind.FROST_WITCH,
                            "mixed frost witch variant metadata");
                    yield "frost_witch";
                }
                case "mixed226:2", "mixed226:3" -> {
                    // The two native mob fixtures expect different pose bytes: ":2" expects 2 and
                    // ":3" expects 1; they have no texture check, so the switch yields null.
                    byte expected = id.endsWith(":2") ? (byte) 2 : (byte) 1;
                    check(((LivingWorldPose.RenderState) state).forest$livingRenderPose() == expected,
                            "mixed native mob visual intent " + id);
                    yield null;
                }
                default -> throw new IllegalStateException("MIXED_UI_FAIL unexpected creature fixture");
            };
            if (material != null) {
                // Texture path is textures/entity/forest/ plus the material name plus .png, for
                // example goblin gives textures/entity/forest/goblin.png, and it must be both what
                // the renderer returns and a resource that exists.
                var expected = CreatureTypes.id("textures/entity/forest/" + material + ".png");
                check(renderer.getTextureLocation(state).equals(expected)
                                && client.getResourceManager().getResource(expected).isPresent(),
                        "mixed creature material " + material);
            }
        }
        // A fixed seed makes event.getSound choose the same sound variant every run, so the file
        // check is repeatable.
        var random = RandomSource.create(226);
        for (SoundEvent sound : CreatureSounds.entries().values()) {
            var event = client.getSoundManager().getSoundEvent(sound.location());
            // A subtitle whose text still starts with "subtitles." is the raw key shown when no
            // translation was found, so it counts as a failure.
            check(event != null && event.getWeight() > 0 && event.getSubtitle() != null
                    && !event.getSubtitle().getString().startsWith("subtitles."),
                    "mixed creature sound/subtitle " + sound.location());
            check(client.getResourceManager().getResource(event.getSound(random).getPath()).isPresent(),
                    "mixed creature sound file");
        }
        // The connection is recorded only after every check passed, so a failure leaves it to be
        // checked again.
        creatureConnection = client.getConnection();
        System.out.println("MIXED_CREATURE226_PASS owner=" + owner + " reconnect=" + reconnect
                + " fixtures=4 sounds=32");
        return true;
    }

    /**
     * Uses the main hand on the top face of the block's center, which opens that block's screen.
     * client.hitResult points at the same hit only during the call and is cleared afterwards.
     */
    private static void open(Minecraft client, BlockPos pos) {
        var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        client.hitResult = hit;
        client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit);
        client.hitResult = null;
    }

    /**
     * Finds the refresh button by comparing translated labels, clicks it and resets the delay;
     * having no such button is a failure.
     */
    private static void refresh(ClanTableScreen screen) {
        for (GuiEventListener child : screen.children()) {
            if (child instanceof Button button && button.getMessage().getString()
                    .equals(Component.translatable("clan_table.braritec_rpg.refresh").getString())) {
                click(screen, button, 0);
                delay = 0;
                return;
            }
        }
        throw new IllegalStateException("MIXED_UI_FAIL refresh button absent");
    }

    /**
     * Reads a list field from the screen, then the "button" field of the element at index.
     */
    private static AbstractWidget bound(Object screen, String name, int index) throws ReflectiveOperationException {
        List<?> bindings = (List<?>) field(screen, name);
        return (AbstractWidget) field(bindings.get(index), "button");
    }

    private static AbstractWidget widget(Object screen, String name) throws ReflectiveOperationException {
        return (AbstractWidget) field(screen, name);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * throws NoSuchFieldException, which callers turn into a MIXED_UI_FAIL.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * Reads the static CONTROLLERS map keyed by screen; a null result means no controller exists
     * yet for this screen, and callers treat that as not ready.
     */
    private static HopperFilterData filters(HopperScreen screen) throws ReflectiveOperationException {
        Field map = CalibratedHopperOverlay.class.getDeclaredField("CONTROLLERS");
        map.setAccessible(true);
        Object controller = ((Map<?, ?>) map.get(null)).get(screen);
        return controller == null ? null : (HopperFilterData) field(controller, "filter");
    }

    /**
     * Ghost slots are matched by class name and kept in the screen's child order, so index 4 is
     * the fifth ghost slot added.
     */
    private static List<AbstractWidget> ghosts(HopperScreen screen) {
        return screen.children().stream()
                .filter(child -> child.getClass().getName().endsWith("CalibratedHopperOverlay$GhostSlot"))
                .map(AbstractWidget.class::cast)
                .toList();
    }

    /**
     * Maps button 0 to native button 0 and any other value to 1, then clicks 4 pixels inside the
     * widget's top-left corner. The check fails if the widget is hidden or inactive or the screen
     * does not accept the click.
     */
    private static void click(Screen screen, AbstractWidget widget, int button) {
        int nativeButton = button == 0 ? 0 : 1;
        check(widget.visible && widget.active && screen.mouseClicked(new MouseButtonEvent(
                        widget.getX() + 4, widget.getY() + 4, new MouseButtonInfo(nativeButton, 0)), false),
                "real visible button click accepted");
    }

    /**
     * Saves a screenshot of the main render target at scale 1 under a fixed name prefix in the
     * game directory and logs the result message.
     */
    private static void capture(Minecraft client, String name) {
        Screenshot.grab(client.gameDirectory, "mixed-alpha204-" + name + ".png",
                client.gameRenderer.mainRenderTarget(), 1,
                message -> System.out.println("MIXED_UI_CAPTURE " + message.getString()));
    }

    /**
     * Every stage change also resets the delay, so the next action waits a full 8 ticks.
     */
    private static void advance() {
        stage++;
        delay = 0;
    }

    private static void check(boolean pass, String reason) {
        if (!pass) throw new IllegalStateException("MIXED_UI_FAIL " + reason);
    }
}
