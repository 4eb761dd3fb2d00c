/*
 * Runs one practice scene per player inside a numbered tutorial room slot. prepare builds the room
 * for a scene id and stores a Run in RUNS; click, base, maintain and tick then feed interactions
 * and progress into that Run, and objective polls whether the scene's goal is met. clear drops the
 * Run and its tagged actors, and prepare always calls clear first. Every public entry point reads
 * RUNS, and active requires both a Run and the player to be isolated and contained. Menus are only
 * let through while the menu flag is set around an openMenu call, and menuAllowed consumes that
 * flag.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.mixin.FarmTextDisplayAccess;
import dev.braritec.rpg.industry.season.SeasonReturnRules;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.wounded.WoundedRules;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.permissions.BasePanel;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.permissions.PermissionFeedback;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AcademyPractice {
    /**
     * RUNS is keyed weakly by player object, so an entry does not keep a discarded player alive.
     * FOREIGN is a name-based UUID, so it is identical on every start. base uses it as the owner
     * of the right-hand chest, which makes that chest someone else's store.
     */
    public static final String RETURN_TITLE_PREFIX = "Ensayo · "; private static final Map<ServerPlayer, Run> RUNS = new WeakHashMap<>(); private static final UUID FOREIGN = UUID.nameUUIDFromBytes("forest-academy-store".getBytes(StandardCharsets.UTF_8));
    /**
     * Each scene uses a subset of these fields: own and denied for cofres; edges and expires for
     * faro (expires is wall-clock milliseconds); injury, rescued, rescueAt, rescueStart and medic
     * for rescate; traded for intercambio; returns and onPad for hardcore. notice and noticeAt
     * hold the state for say.
     */
    private static final class Run { final int slot; final String id; boolean own, denied, traded, rescued, menu, injury; int edges, returns; long expires, rescueAt; String notice = ""; long noticeAt; UUID medic; Vec3 rescueStart; boolean onPad; Run(int slot, String id) { this.slot = slot; this.id = id; } }

    /**
     * The containsKey check lets callers read RUNS.get(p) before calling active and dereference it
     * afterwards, because the && short-circuits when there is no Run.
     */
    public static boolean active(ServerPlayer p) { return TutorialService.isolated(p) && RUNS.containsKey(p) && TutorialService.contained(p); }
    public static boolean scene(ServerPlayer p, String id) { Run r = RUNS.get(p); return active(p) && r.id.equals(id); }
    /**
     * Grants a menu at most once per flag setting: the first caller gets true and resets menu, so
     * later opens are refused until code here sets the flag again.
     */
    public static boolean menuAllowed(ServerPlayer p) { Run r = RUNS.get(p); if (!active(p) || !r.menu) return false; r.menu = false; return true; }
    public static boolean rescueScene(ServerPlayer p) { return scene(p, "rescate"); }
    /**
     * Unlike the other queries, this does not require active; a stored Run with an entered injury
     * is enough.
     */
    public static boolean trainingInjury(ServerPlayer p) { Run r = RUNS.get(p); return r != null && r.injury; }
    private static BlockPos at(Run r, int x, int z) { return TutorialWorld.pos(r.slot, x, z); }
    /**
     * UPDATE_CLIENTS sends the change to clients without neighbour block updates.
     */
    private static void block(ServerPlayer p, Run r, int x, int z, Block b) { p.level().setBlock(at(r, x, z), b.defaultBlockState(), Block.UPDATE_CLIENTS); }
    /**
     * x is an offset from the slot's room centre, while y and z are absolute.
     */
    private static void sign(ServerPlayer p, Run r, double x, double y, double z, Component s) { TutorialWorld.text(p.level(), TutorialWorld.center(r.slot) + x, y, z, s, 205, "cell"); }
    // Overlay messages are throttled: the same text is not repeated within the cooldown window.
    private static void say(ServerPlayer p, Component text) { Run run = RUNS.get(p); if (run == null) return; String signature = LibraryDocuments.plain(p, text); long now = p.level().getGameTime(); if (now < run.noticeAt && (signature.equals(run.notice) || now < run.noticeAt - 30L)) return; run.notice = signature; run.noticeAt = now + 40L; p.sendOverlayMessage(text); }
    private static ItemStack named(Item item, int n, Component title) { ItemStack s = new ItemStack(item, n); s.set(DataComponents.CUSTOM_NAME, AcademyText.text("borrowed_name", title)); return s; }

    /**
     * Is idempotent by way of the marker block. If the chiseled tuff is already there, it only
     * re-renders the tagged text displays near it and returns. Otherwise it builds the frame and
     * the text and places the marker last, so a repeat call never spawns a second display.
     */
    public static void lobby(ServerLevel level) { BlockPos marker = new BlockPos(-12, 63, -24); if (level.getBlockState(marker).is(Blocks.CHISELED_TUFF_BRICKS)) { for (var e : level.getEntitiesOfClass(Display.TextDisplay.class, new AABB(-15, 64, -27, -8, 74, -21), candidate -> candidate.entityTags().contains("forest_tutorial_practicehub"))) ((FarmTextDisplayAccess)e).forest$updateFarmText(AcademyText.text("practice_hub")); return; } TutorialWorld.frame(level, -12, -24); TutorialWorld.text(level, -11.5, 69, -24, AcademyText.text("practice_hub"), 175, "practicehub"); level.setBlock(marker, Blocks.CHISELED_TUFF_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS); }

    public static void prepare(ServerPlayer p, int slot, String id) {
        // clear runs before the new Run is stored, so the previous scene's actors and training
        // wound are removed first. The new Run is already in RUNS if a later step throws.
        clear(p); Run r = new Run(slot, id); RUNS.put(p, r); TutorialWorld.room(p.level(), slot);
        // An id that is missing from AcademyCatalog makes orElseThrow fail here. An id that is in
        // the catalog but has no case below reaches the default branch instead.
        for (int x : new int[]{-6, -5, -4}) block(p, r, x, 0, Blocks.AIR); TutorialCatalog.Lesson lesson = AcademyCatalog.ALL.stream().filter(l -> l.target().equals(id)).findFirst().orElseThrow();
        TutorialWorld.text(p.level(), TutorialWorld.center(slot) + .5, 71, 5, Component.empty().append(TutorialGuidance.title(lesson)).append("\n").append(TutorialGuidance.goal(lesson)), 300, "cell");
        sign(p, r, -7.5, 65.9, 3, AcademyText.text("repeat")); sign(p, r, 8.5, 65.9, 3, AcademyText.text("next"));
        sign(p, r, .5, 69, 11, AcademyText.text("exit_character"));
        switch (id) {
            // The chest at x=-4 holds bread and the one at x=+4 holds diamonds. Which one the
            // player owns comes from base(), where a position left of the centre belongs to the
            // player. The cast assumes the chest block entity placed just above is present.
            case "cofres" -> { block(p, r, -4, 0, Blocks.CHEST); block(p, r, 4, 0, Blocks.CHEST); ((Container)p.level().getBlockEntity(at(r, -4, 0))).setItem(0, named(Items.BREAD, 3, AcademyText.text("your_supplies"))); ((Container)p.level().getBlockEntity(at(r, 4, 0))).setItem(0, named(Items.DIAMOND, 3, AcademyText.text("other_store"))); sign(p, r, -3.5, 67, 0, AcademyText.text("own_chest")); sign(p, r, 4.5, 67, 0, AcademyText.text("foreign_chest")); }
            // Lays a 3x3 iron layer under the beacon and puts one iron ingot in hotbar slot 0 for
            // maintain. It also places gold blocks under the four corners at x -6/5 and z -5/6,
            // the same corners tick checks and the same bounds base reports.
            case "faro" -> { for (BlockPos q : BlockPos.betweenClosed(at(r, -1, -1).below(), at(r, 1, 1).below())) p.level().setBlockAndUpdate(q, Blocks.IRON_BLOCK.defaultBlockState()); block(p, r, 0, 0, Blocks.BEACON); p.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT)); for (int x : new int[]{-6, 5}) for (int z : new int[]{-5, 6}) p.level().setBlockAndUpdate(at(r, x, z).below(), Blocks.GOLD_BLOCK.defaultBlockState()); }
            case "rescate" -> {
                // The red block at z=-5 is the pad that starts the training wound in tick; the
                // lime block at the centre is where the rescue countdown runs.
                p.level().setBlockAndUpdate(at(r, 0, -5).below(), BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:red_concrete")).defaultBlockState());
                p.level().setBlockAndUpdate(at(r, 0, 0).below(), BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:lime_concrete")).defaultBlockState());
                // The healer has no AI and cannot be hurt, and it carries the actor tag so that
                // clear removes it. Its UUID is stored so that cleanActors spares it. If create
                // returns null, no healer exists and medic stays null.
                Villager medic = EntityTypes.VILLAGER.create(p.level(), EntitySpawnReason.COMMAND); if (medic != null) { medic.setNoAi(true); medic.setPersistenceRequired(); medic.setPermanentlyInvulnerable(true); medic.setCustomName(AcademyText.text("healer_name")); medic.setCustomNameVisible(false); medic.setPos(TutorialWorld.center(slot) + 2, 65, .5); medic.addTag("forest_academy_actor"); r.medic = medic.getUUID(); p.level().addFreshEntity(medic); }
                sign(p, r, 2, 67.7, .5, AcademyText.text("healer"));
            }
            // The player gets two emeralds, the exact cost of the single offer in
            // PracticeMerchant.
            case "intercambio" -> { block(p, r, 0, 0, Blocks.BARREL); p.getInventory().setItem(0, new ItemStack(Items.EMERALD, 2)); sign(p, r, .5, 67, 0, AcademyText.text("exchange_sign")); }
            // Gate i sits at x=(i-1)*6, that is -6, 0 and 6, and is labelled with
            // Outcome.values()[i]. The declaration order of the Outcome constants therefore
            // decides which coloured pad shows which outcome, and tick reads the same index.
            case "hardcore" -> { p.getInventory().setItem(0, named(Items.BOOK, 1, AcademyText.text("lobby_keepsake"))); for (int i = 0; i < 3; i++) { int x = (i - 1) * 6; TutorialWorld.frame(p.level(), TutorialWorld.center(slot) + x, 5); p.level().setBlockAndUpdate(at(r, x, 5).below(), (i == 0 ? BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:blue_concrete")) : i == 1 ? BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:red_concrete")) : BuiltInRegistries.BLOCK.getValue(Identifier.parse("minecraft:lime_concrete"))).defaultBlockState()); sign(p, r, x + .5, 69, 5, AcademyText.text("return_gate." + SeasonReturnRules.Outcome.values()[i].name().toLowerCase(Locale.ROOT))); } p.sendSystemMessage(AcademyText.text("return_intro")); }
            default -> throw new IllegalArgumentException(id);
        }
    }

    /**
     * Discards tagged actors in the room box (centre ±12 on x, y 60..78, z -14..15) except the
     * current healer. With no Run, every tagged actor in the box goes.
     */
    public static void cleanActors(ServerPlayer p, int slot) { Run r = RUNS.get(p); for (Entity e : p.level().getEntitiesOfClass(Entity.class, new AABB(TutorialWorld.center(slot) - 12, 60, -14, TutorialWorld.center(slot) + 12, 78, 15), candidate -> candidate.entityTags().contains("forest_academy_actor"))) if (r == null || !e.getUUID().equals(r.medic)) e.discard(); }
    /**
     * The Run is removed before anything else, so active is false from here on. The training wound
     * is cleared only if the scene actually entered one, and all actors, the healer included, are
     * discarded.
     */
    public static void clear(ServerPlayer p) { Run r = RUNS.remove(p); if (r != null && r.injury) WoundedService.clearTraining(p); if (r != null) for (Entity e : p.level().getEntitiesOfClass(Entity.class, new AABB(TutorialWorld.center(r.slot) - 12, 60, -14, TutorialWorld.center(r.slot) + 12, 78, 15), candidate -> candidate.entityTags().contains("forest_academy_actor"))) e.discard(); }

    /**
     * Returns null when the practice does not handle the click, and FAIL while the player is
     * downed. Each menu is opened with menu set and reset in finally, so the flag cannot leak even
     * if openMenu throws.
     */
    public static InteractionResult click(ServerPlayer p, BlockPos pos) {
        if (!active(p)) return null; Run r = RUNS.get(p); if (WoundedService.down(p)) return InteractionResult.FAIL;
        // The foreign chest fails the access check and sets denied; opening the own chest to a
        // ChestMenu sets own. The objective needs both.
        if (r.id.equals("cofres") && (pos.equals(at(r, -4, 0)) || pos.equals(at(r, 4, 0)))) { if (!BaseAccess.allows(p.level(), pos, p.getUUID(), TerritoryCompatibility.Action.ACCESS)) { r.denied = true; PermissionFeedback.show(p, AcademyText.plain(p, "storage_denied")); return InteractionResult.FAIL; } r.menu = true; try { p.openMenu((MenuProvider)p.level().getBlockEntity(pos)); if (p.containerMenu instanceof ChestMenu) r.own = true; } finally { r.menu = false; } return InteractionResult.SUCCESS; }
        if (r.id.equals("faro") && pos.equals(at(r, 0, 0))) { r.menu = true; try { BasePanel.open(p, pos); } finally { r.menu = false; } return InteractionResult.SUCCESS; }
        if (r.id.equals("intercambio") && pos.equals(at(r, 0, 0))) { r.menu = true; try { p.openMenu(new SimpleMenuProvider((id, inv, who) -> new PracticeExchangeMenu(id, inv, p, () -> r.traded = true), AcademyText.text("exchange_title"))); } finally { r.menu = false; } return InteractionResult.SUCCESS; }
        return null;
    }

    public static BasePlatform.View base(ServerLevel level, BlockPos pos, boolean exact) {
        if (!TutorialWorld.managed(level)) return null; for (var e : RUNS.entrySet()) { ServerPlayer p = e.getKey(); Run r = e.getValue(); if (p.level() != level || !TutorialService.borrowed(p)) continue; int cx = TutorialWorld.center(r.slot);
            // With exact set, only the beacon position matches. Otherwise the area x cx-6..cx+5, z
            // -5..6 matches: with cx=100, x 94..105. The view is active only while expires lies in
            // the future.
            if (r.id.equals("faro") && (exact ? pos.equals(at(r, 0, 0)) : pos.getX() >= cx - 6 && pos.getX() <= cx + 5 && pos.getZ() >= -5 && pos.getZ() <= 6)) return new BasePlatform.View(at(r, 0, 0), p.getUUID(), r.expires, r.expires > System.currentTimeMillis(), cx - 6, cx + 5, -5, 6, java.util.Map.of(), AcademyText.plain(p, "limited_base"));
            // Each chest is a one-block base. The left one is owned by the player; the right one
            // is owned by FOREIGN and lists the player in its map.
            if (r.id.equals("cofres") && (pos.equals(at(r, -4, 0)) || pos.equals(at(r, 4, 0)))) return new BasePlatform.View(pos, pos.getX() < cx ? p.getUUID() : FOREIGN, Long.MAX_VALUE, true, pos.getX(), pos.getX(), pos.getZ(), pos.getZ(), pos.getX() < cx ? java.util.Map.of() : java.util.Map.of(p.getUUID(), 1), AcademyText.plain(p, "training")); }
        return TutorialService.farmBase(level, pos, exact);
    }
    /**
     * Checks run in order and the first failure names its reason: wrong place, no fuel, no sky or
     * beacon, incomplete pyramid, already active. Only when all pass is expires set to now plus
     * the item's duration and one item consumed, so renewal is refused until expiry.
     */
    public static String maintain(ServerPlayer p, BlockPos at) { Run r = RUNS.get(p); if (!scene(p, "faro") || !at.equals(at(r, 0, 0))) return AcademyText.plain(p, "outside"); long duration = BasePlatform.get().duration(p.getMainHandItem()); if (duration <= 0) return AcademyText.plain(p, "hold_iron"); if (!p.level().getBlockState(at).is(Blocks.BEACON) || !p.level().canSeeSky(at.above())) return AcademyText.plain(p, "beacon_beam"); for (BlockPos q : BlockPos.betweenClosed(at.offset(-1, -1, -1), at.offset(1, -1, 1))) if (!p.level().getBlockState(q).is(Blocks.IRON_BLOCK)) return AcademyText.plain(p, "beacon_pyramid"); if (r.expires > System.currentTimeMillis()) return AcademyText.plain(p, "beacon_already"); r.expires = System.currentTimeMillis() + duration; p.getMainHandItem().shrink(1); BasePanel.preview(p, at); return AcademyText.plain(p, "beacon_active"); }
    /**
     * Calls tick before judging, so progress is only evaluated when objective is polled. 15 means
     * all four corner bits of faro, and 7 means all three pads of hardcore.
     */
    public static boolean objective(ServerPlayer p) { Run r = RUNS.get(p); if (!active(p)) return false; tick(p, r); return switch (r.id) { case "cofres" -> r.own && r.denied; case "faro" -> r.edges == 15 && r.expires > System.currentTimeMillis(); case "rescate" -> r.rescued; case "intercambio" -> r.traded; case "hardcore" -> r.returns == 7; default -> false; }; }
    /**
     * Corner visits count only while the beacon is active. The panel preview refreshes every 100
     * player ticks.
     */
    private static void tick(ServerPlayer p, Run r) {
        // Each of the four boundary corners sets one bit in edges once visited.
        if (r.id.equals("faro") && r.expires > System.currentTimeMillis()) { int bit = 0; for (int x : new int[]{-6, 5}) for (int z : new int[]{-5, 6}) { BlockPos q = at(r, x, z); if (p.distanceToSqr(q.getX() + .5, 65, q.getZ() + .5) < 3) r.edges |= 1 << bit; bit++; } if (p.tickCount % 100 == 0) BasePanel.preview(p, at(r, 0, 0)); say(p, AcademyText.text("boundary_progress", Integer.bitCount(r.edges))); }
        // Stepping within distance² 1 of the red pad enters the training wound once, unless the
        // rescue is already done. While downed, the player must stay within distance² 2 of the
        // lime centre and move no more than 0.5 blocks from where the countdown began; otherwise
        // rescueAt resets to 0, its not-started value. With a revive length of 200 ticks and 50
        // left, progress is 100*(200-50)/200 = 75%. say drops a repeated text within 40 ticks and
        // any text within 10 ticks of the last one.
        if (r.id.equals("rescate")) { if (!r.injury && !r.rescued && p.distanceToSqr(TutorialWorld.center(r.slot) + .5, 65, -4.5) < 1) r.injury = WoundedService.trainingEnter(p); if (r.injury && WoundedService.down(p)) { boolean near = p.distanceToSqr(TutorialWorld.center(r.slot) + .5, 65, .5) < 2; if (!near || r.rescueStart != null && p.position().distanceToSqr(r.rescueStart) > .25) { r.rescueAt = 0; r.rescueStart = null; } else { long now = p.level().getGameTime(); if (r.rescueAt == 0) { r.rescueAt = now + WoundedRules.REVIVE_TICKS; r.rescueStart = p.position(); } say(p, AcademyText.text("rescue_progress", Math.clamp((int)(100L * (WoundedRules.REVIVE_TICKS - (r.rescueAt - now)) / WoundedRules.REVIVE_TICKS), 0, 100))); if (now >= r.rescueAt) { WoundedService.trainingRevive(p); r.rescued = true; } } } }
        // The last matching pad wins. onPad makes this edge-triggered: showReturn fires once on
        // entering a pad, not every tick, and stepping off every pad re-arms it.
        if (r.id.equals("hardcore")) { int pad = -1; for (int i = 0; i < 3; i++) if (TutorialWorld.portal(p, TutorialWorld.center(r.slot) + (i - 1) * 6 + .5, 5)) pad = i; if (pad < 0) r.onPad = false; else if (!r.onPad) { r.onPad = true; showReturn(p, r, SeasonReturnRules.Outcome.values()[pad]); r.returns |= 1 << pad; } }
    }

    /**
     * Resets the rescue so that the red pad can trigger again, since rescued stays false, and
     * restores full health.
     */
    public static void rescueExpired(ServerPlayer p) {
        Run r = RUNS.get(p); if (r == null) return; WoundedService.clearTraining(p); r.injury = false; r.rescueAt = 0; r.rescueStart = null; p.setHealth(p.getMaxHealth()); say(p, AcademyText.text("rescue_expired"));
    }

    /**
     * Offers one trade, two emeralds for one bread, usable once; the override methods are no-ops,
     * so offers and XP stay fixed. A trade counts only if it is that offer and stillValid holds:
     * the customer is the owner, this Run is still current in intercambio, and the player is
     * within 6 blocks (distance² 36) of the room centre.
     */
    private static final class PracticeMerchant implements AcademyMerchant { final ServerPlayer owner; final Run run; Player customer; final MerchantOffers offers = new MerchantOffers(); PracticeMerchant(ServerPlayer p, Run run) { owner = p; customer = p; this.run = run; offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), Optional.empty(), AcademyPractice.named(Items.BREAD, 1, AcademyText.text("bread")), 1, 0, 0)); } public void setTradingPlayer(Player p) { customer = p; } public Player getTradingPlayer() { return customer; } public MerchantOffers getOffers() { return offers; } public void overrideOffers(MerchantOffers o) { } public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); if (stillValid(owner) && offer == offers.getFirst()) run.traded = true; } public void notifyTradeUpdated(ItemStack s) { } public int getVillagerXp() { return 0; } public void overrideXp(int xp) { } public boolean showProgressBar() { return false; } public SoundEvent getNotifyTradeSound() { return SoundEvents.VILLAGER_YES; } @Override public void playSound() { owner.level().playSound(null, owner.blockPosition(), getNotifyTradeSound(), SoundSource.NEUTRAL, 1, 1); } public boolean isClientSide() { return false; } public boolean stillValid(Player p) { return customer == p && p == owner && active(owner) && RUNS.get(owner) == run && scene(owner, "intercambio") && p.distanceToSqr(TutorialWorld.center(run.slot) + .5, 65, .5) <= 36; } }
    /**
     * Closes any open menu first, then replaces the whole inventory with the keepsake plus the
     * cargo filtered by the outcome, and zeroes experience.
     */
    private static void showReturn(ServerPlayer p, Run r, SeasonReturnRules.Outcome outcome) {
        p.closeContainer(); p.getInventory().clearContent(); p.getInventory().setItem(0, named(Items.BOOK, 1, AcademyText.text("lobby_keepsake")));
        List<ItemStack> cargo = List.of(named(Items.DIAMOND, 2, AcademyText.text("season_cargo")), named(Items.IRON_HELMET, 1, AcademyText.text("season_helmet")));
        for (ItemStack s : SeasonReturnRules.cargo(cargo, outcome)) p.getInventory().add(s); p.totalExperience = 0; p.experienceLevel = 0; p.experienceProgress = 0;
        // The display is a 3-row, read-only summary: row 0 shows the restored lobby item, row 1
        // the rule and the full season cargo, and row 2 the export rule, with the cargo repeated
        // only when the outcome exports. Copies are shown, so the real stacks are never shared.
        SimpleContainer display = new SimpleContainer(27); display.setItem(0, note(AcademyText.text("lobby_character"), AcademyText.text("lobby_restored"))); display.setItem(1, p.getInventory().getItem(0).copy()); display.setItem(9, note(AcademyText.text("season_equipment"), AcademyText.text("return_rule." + outcome.name().toLowerCase(Locale.ROOT)))); display.setItem(10, cargo.get(0).copy()); display.setItem(11, cargo.get(1).copy()); display.setItem(18, note(AcademyText.text("export_heading"), outcome.exports ? AcademyText.text("export_yes") : AcademyText.text("export_no"))); if (outcome.exports) { display.setItem(19, cargo.get(0).copy()); display.setItem(20, cargo.get(1).copy()); }
        // A final full-state broadcast pushes the rewritten inventory to the client.
        r.menu = true; try { p.openMenu(new SimpleMenuProvider((id, inv, who) -> new ReturnDisplay(id, inv, display), AcademyText.text("return_title." + outcome.name().toLowerCase(Locale.ROOT)))); } finally { r.menu = false; } p.sendSystemMessage(AcademyText.text("return_help", AcademyText.text("return_rule." + outcome.name().toLowerCase(Locale.ROOT)))); p.inventoryMenu.broadcastFullState();
    }
    /**
     * A paper stack whose custom name is the heading and whose single lore line is the text.
     */
    private static ItemStack note(Component name, Component text) { ItemStack s = named(Items.PAPER, 1, name); s.set(DataComponents.LORE, new ItemLore(List.of(text))); return s; }
    /**
     * Every click just resyncs and shift-moves return empty, so nothing can be taken from or put
     * into the display.
     */
    private static final class ReturnDisplay extends ChestMenu { ReturnDisplay(int id, Inventory inv, Container c) { super(FunctionMenus.forPlayer("academy_return", inv.player), id, inv, c, 3); } @Override public void clicked(int s, int b, ContainerInput t, Player p) { broadcastFullState(); } @Override public ItemStack quickMoveStack(Player p, int s) { return ItemStack.EMPTY; } }
    private AcademyPractice() { }
}
