/*
 * Runs scroll inscription at a cartography table. open checks the player, the table and the held
 * resonance weapon, then stores one Quote per player that fixes the formula, settings, lapis cost,
 * table epoch and an expiry 1200 game ticks ahead. The quote is shown in a ScrollMenu, or through
 * the registered form provider for bridged players. confirm checks the quote again, takes the
 * materials, gives the scroll and commits profession progress. tick and clear retire quotes that
 * no longer hold or that belong to a stopping server; all state lives in static maps shared across
 * calls.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionTableEpoch;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.resonance.ResonanceWeapon;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** Server-side scroll inscription on a vanilla Cartography Table. */
public final class ScrollInscription {
  public static MutableComponent text(String key, Object... args) {
    return Component.translatable("scroll.braritec_rpg." + key, args);
  }

  public static Item item() {
    return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("formula_scroll"));
  }

  public static Item stone() {
    return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("enchanted_stone"));
  }

  /**
   * A formula is known only when it is valid, the player's knowledge is at least its grade, and
   * its key is in the spell_learning compound of their activity data.
   */
  public static boolean known(ServerPlayer p, SpellFormula f) {
    return ProfessionWork.ready() && f.valid() && SpellForgeMenu.knowledge(p) >= f.grade()
        && ProfessionWork.activity(p).getCompoundOrEmpty("spell_learning").contains(f.key());
  }

  /**
   * Every condition must hold. The squared distance limit of 36 keeps the player within 6 blocks
   * of the table centre, and the table must also be in interaction range, in sight, a cartography
   * table, and allowed by territory, living access and fortification checks.
   */
  public static boolean context(ServerPlayer p, BlockPos at) {
    return ProfessionWork.ready() && p.isAlive() && !p.isRemoved() && !p.isSpectator()
        && !AccountRuntime.blocked(p) && !TutorialService.borrowed(p) && ArtifactRuntime.context(p)
        && !SurvivalCombat.active(p) && !PrisonService.restricted(p) && !EconomyJournal.locked(p)
        && !p.isUsingItem() && p.level().hasChunkAt(at) && at.distToCenterSqr(p.position()) <= 36D
        && p.isWithinBlockInteractionRange(at, 0D) && visible(p, at) && p.level().getBlockState(at).is(Blocks.CARTOGRAPHY_TABLE)
        && TerritoryCompatibility.allows(p.level(), at, p.getUUID(), TerritoryCompatibility.Action.ACCESS)
        && LivingTools.access(p, at, false) && FortificationHooks.ready()
        && FortificationHooks.get().use(p, at);
  }

  /**
   * Casts a ray from the eyes to the table centre against block colliders, ignoring fluids. The
   * table counts as visible only when the first block hit is the table itself.
   */
  private static boolean visible(ServerPlayer p, BlockPos at) {
    return p.level().hasChunksAt(BlockPos.containing(p.getEyePosition()), at)
        && p.level().clip(new ClipContext(p.getEyePosition(), Vec3.atCenterOf(at), ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, p)).getBlockPos().equals(at);
  }

  public static Component formulaName(SpellFormula f) {
    return f.mode() == SpellFormula.Mode.NORMAL ? f.name()
        : f.name().copy().append(" · ").append(Component.translatable(
            "linked.braritec_rpg.mode." + SpellFormula.id(f.mode())));
  }

  public static ItemStack result(SpellFormula f) {
    var stack = new ItemStack(item());
    CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.put("forest_spell", f.tag()));
    stack.set(DataComponents.ITEM_NAME, text("named", formulaName(f)));
    return stack;
  }

  public record Quote(UUID id, ServerPlayer player, ServerLevel level, BlockPos table, InteractionHand hand,
      ItemStack source, SpellFormula formula, ScrollConfig settings, int lapis, long epoch, long expires) {}

  /**
   * Holds one quote per player. A new put replaces the player's earlier quote.
   */
  private static final Map<ServerPlayer, Quote> QUOTES = new WeakHashMap<>();
  /**
   * Keyed by quote id. Entries are removed in close, which also runs from confirm and clear.
   */
  private static final Map<UUID, Long> NEXT_CONFIRM = new HashMap<>();
  private static final Map<ServerPlayer, Long> NEXT_OPEN = new WeakHashMap<>();
  /**
   * Stays null until a provider is registered. In that case bridged players have their quote
   * closed and get the form_unavailable message.
   */
  private static BiConsumer<ServerPlayer, Quote> forms;
  private static Consumer<Quote> formRetired = q -> {};

  public static void forms(BiConsumer<ServerPlayer, Quote> provider) {
    forms(provider, q -> {});
  }

  public static void forms(BiConsumer<ServerPlayer, Quote> provider, Consumer<Quote> retired) {
    forms = Objects.requireNonNull(provider);
    formRetired = Objects.requireNonNull(retired);
  }

  public static void open(ServerPlayer p, BlockPos at, InteractionHand hand) {
    // Returns silently when the context fails, when the main-hand slot is not accessible, or when
    // the player is still inside the 10-tick open cooldown.
    if (!context(p, at) || (hand == InteractionHand.MAIN_HAND
        && !LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot()))
        || p.level().getServer().getTickCount() < NEXT_OPEN.getOrDefault(p, 0L)) return;
    // The cooldown starts before the remaining checks, so even an open refused as paused or
    // unknown waits 10 ticks.
    NEXT_OPEN.put(p, p.level().getServer().getTickCount() + 10L);
    // Retire quotes whose owner disconnected, changed dimension or let them expire.
    for (var q : List.copyOf(QUOTES.values())) if (q.player().isRemoved() || q.player().connection == null
        || !q.player().connection.isAcceptingMessages() || q.player().level() != q.level()
        || q.player().level().getGameTime() > q.expires()) close(q);
    // No more than 128 live quotes are kept. A player who already holds a quote may still reopen,
    // since that replaces their entry rather than adding one.
    if (QUOTES.size() >= 128 && !QUOTES.containsKey(p)) {
      p.sendOverlayMessage(text("capacity"));
      return;
    }
    var cfg = ScrollConfig.get(p.level().getServer()).orElse(null);
    var source = p.getItemInHand(hand);
    var f = SpellFormula.read(source);
    if (cfg == null || !cfg.enabled()) p.sendOverlayMessage(text("paused"));
    else if (!(source.getItem() instanceof ResonanceWeapon) || f == null || !known(p, f)) p.sendOverlayMessage(text("knowledge"));
    else if (source.getItem() instanceof ResonanceWeapon w && w.resonanceTier().ordinal() < f.minimumTier())
      p.sendOverlayMessage(SpellRuntime.text("tier"));
    else {
      p.closeContainer();
      var quote = new Quote(UUID.randomUUID(), p, p.level(), at.immutable(), hand, source.copy(), f, cfg,
          SpellConfig.get(p.level().getServer()).lapis(f), ProfessionTableEpoch.at(p.level(), at), p.level().getGameTime() + 1200L);
      QUOTES.put(p, quote);
      if (FunctionMenus.bridged(p)) {
        if (forms == null) {
          close(quote);
          p.sendOverlayMessage(text("form_unavailable"));
        } else forms.accept(p, quote);
      } else p.openMenu(new SimpleMenuProvider((id, inv, who) -> new ScrollMenu(id, inv, quote), text("title")));
    }
  }

  /**
   * A quote stays valid only when it is still the player's stored quote and the same player object
   * is online in the same level. The context must still pass, the quote must not be expired, and
   * the table epoch must be the same. The held stack must match the copy taken at open, the
   * formula must still be known, and the settings and lapis cost must equal the current ones.
   * Changed settings on disk therefore void open quotes once the cache is cleared.
   */
  public static boolean valid(Quote q) {
    var p = q.player();
    return QUOTES.get(p) == q && p.connection != null && p.connection.isAcceptingMessages()
        && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p && p.level() == q.level()
        && context(p, q.table()) && p.level().getGameTime() <= q.expires()
        && ProfessionTableEpoch.at(p.level(), q.table()) == q.epoch()
        && ItemStack.matches(q.source(), p.getItemInHand(q.hand()))
        && (q.hand() != InteractionHand.MAIN_HAND
            || LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot()))
        && known(p, q.formula()) && ScrollConfig.get(p.level().getServer()).filter(q.settings()::equals).isPresent()
        && q.lapis() == SpellConfig.get(p.level().getServer()).lapis(q.formula());
  }

  public static void close(Quote q) {
    // The two-argument remove succeeds only if this exact quote is still stored. formRetired
    // therefore runs once per quote, and a replaced quote cannot remove its successor.
    if (QUOTES.remove(q.player(), q)) {
      try {
        formRetired.accept(q);
      } catch (RuntimeException | LinkageError unavailable) {
        LoggerFactory.getLogger("ForestScrolls").warn(
            "Optional form cleanup unavailable; server quote retired ({})",
            unavailable.getClass().getSimpleName());
      }
    }
    NEXT_CONFIRM.remove(q.id());
  }

  public static void close(ServerPlayer p) {
    var q = QUOTES.get(p);
    if (q != null) close(q);
  }

  public static String confirm(Quote q) {
    // Returns "changed" when the quote is invalid, when the cursor holds an item, or when a menu
    // other than the player inventory or this quote's own ScrollMenu is open.
    if (!valid(q) || !q.player().containerMenu.getCarried().isEmpty()
        || q.player().containerMenu != q.player().inventoryMenu
            && !(q.player().containerMenu instanceof ScrollMenu m && m.quote() == q)) return "changed";
    var p = q.player();
    var tick = p.level().getServer().getTickCount();
    if (tick < NEXT_CONFIRM.getOrDefault(q.id(), 0L)) return "wait";
    // A 5-tick cooldown per quote is set before the material check, so a "materials" result also
    // makes the next confirm wait.
    NEXT_CONFIRM.put(q.id(), tick + 5L);
    var inv = ProfessionTransaction.inventory(p);
    var c = q.settings();
    // The takes are chained with &&, so the first shortfall stops the rest. All takes and the give
    // work on inv, and only the commit call at the end applies it, so a "materials" or "space"
    // return skips the commit.
    if (ProfessionTransaction.take(p, inv, Items.PAPER, c.paper()) && ProfessionTransaction.take(p, inv, Items.INK_SAC, c.ink())
        && ProfessionTransaction.take(p, inv, stone(), q.formula().stones() * c.stoneMultiplier())
        && ProfessionTransaction.take(p, inv, Items.LAPIS_LAZULI, q.lapis())) {
      // On "space" the quote is not closed, so the player may free room and confirm again.
      if (!ProfessionTransaction.give(p, inv, result(q.formula()))) return "space";
      // A copy of the activity data records this quote's id and is staged as enchanting evidence,
      // and both are passed to commit.
      var state = ProfessionWork.activity(p).copy();
      state.putString("last_scroll_inscription", q.id().toString());
      var update = ProfessionEvidence.stage(p, Profession.ENCHANTING,
          "scroll_inscription", 2, 1, state);
      // The quote is closed before the commit, so the same quote cannot be confirmed twice.
      close(q);
      ProfessionTransaction.commit(p, inv, update, state);
      p.level().playSound(null, q.table(), SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
          SoundSource.BLOCKS, 0.5F, 1.15F);
      return "done";
    }
    return "materials";
  }

  /**
   * Retires quotes that belong to another server or that no longer pass valid, such as expired
   * ones or those whose player moved away.
   */
  public static void tick(MinecraftServer s) {
    for (var q : List.copyOf(QUOTES.values())) if (q.level().getServer() != s || !valid(q)) close(q);
  }

  /**
   * Confirm cooldowns are cleared through close; open cooldowns and cached settings for this
   * server are dropped directly.
   */
  public static void clear(MinecraftServer s) {
    for (var q : List.copyOf(QUOTES.values())) if (q.level().getServer() == s) close(q);
    NEXT_OPEN.keySet().removeIf(p -> p.level().getServer() == s);
    ScrollConfig.clear(s);
  }

  private ScrollInscription() {}
}
