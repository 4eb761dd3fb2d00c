/*
 * Handles inscribing turret runes at an enchanting table with a plain book. open checks the
 * context and a cooldown, then stores a Quote that snapshots the player, level, table, held book,
 * slot, table epoch, expiry and configuration. It then shows a RuneMenu, or hands bridged players
 * to the registered forms callback. confirm re-validates the quote against that snapshot,
 * rate-limits clicks, checks echo spell knowledge, takes the costs and gives the rune through a
 * ProfessionTransaction commit. tick discards quotes that no longer validate, and clear drops all
 * state tied to one server.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spell.ScrollInscription;
import dev.braritec.rpg.industry.spell.SpellForgeMenu;
import dev.braritec.rpg.industry.spell.SpellFormula;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.profession.ProfessionTableEpoch;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class RuneInscription {
    /**
     * Snapshot that valid compares against the live player; expires is a level game time.
     */
    public record Quote(UUID id, ServerPlayer player, ServerLevel level, BlockPos table, ItemStack book,
                        int slot, long epoch, long expires, TurretConfig settings) {
    }
    /**
     * Each player has at most one open quote, and weak keys let departed players be collected.
     */
    private static final Map<ServerPlayer, Quote> QUOTES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> NEXT = new WeakHashMap<>();
    /**
     * Maps a quote id to the server tick before which another confirm returns "wait".
     */
    private static final Map<UUID, Long> CLICKS = new HashMap<>();
    /**
     * Stays null until forms is called, and bridged players cannot open a quote without it.
     */
    private static BiConsumer<ServerPlayer, Quote> forms;

    public static boolean context(ServerPlayer player, BlockPos table) {
        if (!ProfessionWork.ready() || !player.isAlive() || player.isRemoved() || player.isSpectator()
                || AccountRuntime.blocked(player) || TutorialService.borrowed(player)
                || !ArtifactRuntime.context(player) || SurvivalCombat.active(player)
                || PrisonService.restricted(player) || EconomyJournal.locked(player)
                || player.isUsingItem()
                || !player.level().hasChunkAt(table)
                || table.distToCenterSqr(player.position()) > 36.0
                || !player.isWithinBlockInteractionRange(table, 0.0)
                || !player.level().getBlockState(table).is(Blocks.ENCHANTING_TABLE)) return false;
        // Line of sight: a ray from the eyes to the table centre must first hit the table block
        // itself.
        BlockHitResult hit = player.level().clip(new ClipContext(
                player.getEyePosition(), Vec3.atCenterOf(table), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(table)
                && TerritoryCompatibility.allows(player.level(), table, player.getUUID(),
                TerritoryCompatibility.Action.ACCESS)
                && LivingTools.access(player, table, false)
                && FortificationHooks.ready() && FortificationHooks.get().use(player, table);
    }

    public static int grade(TurretRune rune) {
        // WATCH needs grade 2, and every other rune needs grade 3.
        return rune == TurretRune.WATCH ? 2 : 3;
    }

    public static boolean known(ServerPlayer player, TurretRune rune) {
        if (!ProfessionWork.ready() || SpellForgeMenu.knowledge(player) < grade(rune)) return false;
        CompoundTag learned = ProfessionWork.activity(player)
                .getCompoundOrEmpty("spell_learning");
        // Needs at least one ECHO formula no higher than the rune's grade whose spell_learning
        // entry is above 0.
        return SpellFormula.all().stream().anyMatch(formula ->
                formula.affinity() == SpellFormula.Affinity.ECHO
                        && formula.grade() <= grade(rune)
                        && learned.getLongOr(formula.key(), 0L) > 0L);
    }

    public static Map<Item, Integer> costs(TurretConfig configuration) {
        // A LinkedHashMap keeps the order book, lapis, amethyst, quartz, stone for take and for
        // the catalog.
        LinkedHashMap<Item, Integer> result = new LinkedHashMap<>();
        result.put(Items.BOOK, 1);
        result.put(Items.LAPIS_LAZULI, configuration.inscriptionLapis());
        result.put(Items.AMETHYST_SHARD, configuration.inscriptionAmethyst());
        result.put(Items.QUARTZ, configuration.inscriptionQuartz());
        result.put(ScrollInscription.stone(), configuration.inscriptionStones());
        return result;
    }

    public static void forms(BiConsumer<ServerPlayer, Quote> provider) {
        // Rejects null and replaces any earlier provider.
        forms = Objects.requireNonNull(provider);
    }

    public static void open(ServerPlayer player, BlockPos table) {
        long now = player.level().getGameTime();
        // The held book must be a plain book with no component changes, and the slot must be
        // accessible.
        if (!context(player, table) || now < NEXT.getOrDefault(player, 0L)
                || !player.getMainHandItem().is(Items.BOOK)
                || !player.getMainHandItem().getComponentsPatch().isEmpty()
                || !LivingTools.inventoryAccess(player, player.getInventory().getSelectedSlot()))
            return;
        // Prunes stale quotes first, so they do not count against the 128 cap below.
        tick(player.level().getServer());
        // Caps open quotes at 128, but a player who already has a quote may replace it.
        if (QUOTES.size() >= 128 && !QUOTES.containsKey(player)) return;
        TurretConfig configuration = TurretConfig.get(player.level().getServer()).orElse(null);
        if (configuration == null || !configuration.enabled()) {
            player.sendOverlayMessage(TurretRuntime.text("settings"));
            return;
        }
        // Sets a 10-tick cooldown between openings before the quote exists, so it holds even if
        // the forms path closes the quote.
        NEXT.put(player, now + 10L);
        // The quote expires 600 ticks after opening.
        Quote quote = new Quote(UUID.randomUUID(), player, player.level(), table.immutable(),
                player.getMainHandItem().copy(), player.getInventory().getSelectedSlot(),
                ProfessionTableEpoch.at(player.level(), table), now + 600L, configuration);
        Quote previous = QUOTES.put(player, quote);
        if (previous != null) CLICKS.remove(previous.id());
        if (FunctionMenus.bridged(player))
            if (forms == null) {
                // Without a forms provider, the new quote is closed at once so it cannot be
                // confirmed.
                close(quote);
                player.sendOverlayMessage(TurretRuntime.text("form_unavailable"));
                return;
            } else {
                player.closeContainer();
                forms.accept(player, quote);
            }
        else player.openMenu(new SimpleMenuProvider((id, inventory, who) ->
                new RuneMenu(id, inventory, quote), TurretRuntime.text("inscription")));
    }

    public static boolean valid(Quote quote) {
        ServerPlayer player = quote.player();
        // Fails once a newer quote replaced this one, the player left or switched level or slot,
        // time expired, context failed, the table epoch or held book changed, or the configuration
        // differs.
        return QUOTES.get(player) == quote && player.connection != null
                && player.connection.isAcceptingMessages()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && player.level() == quote.level()
                && player.level().getGameTime() <= quote.expires()
                && player.getInventory().getSelectedSlot() == quote.slot()
                && context(player, quote.table())
                && ProfessionTableEpoch.at(player.level(), quote.table()) == quote.epoch()
                && ItemStack.matches(player.getMainHandItem(), quote.book())
                && TurretConfig.get(player.level().getServer())
                .filter(quote.settings()::equals).isPresent();
    }

    public static void close(Quote quote) {
        // The two-argument remove deletes only when this quote is still mapped, so a newer quote
        // survives.
        QUOTES.remove(quote.player(), quote);
        CLICKS.remove(quote.id());
    }

    private static boolean take(ServerPlayer player, List<ItemStack> inventory, Item item,
                                int amount) {
        int left = amount;
        // Scans only the first 36 slots and counts only plain, accessible stacks. Stacks visited
        // before a shortfall are still shrunk in the list, and true means the full amount was
        // taken.
        for (int i = 0; i < 36 && left > 0; i++) {
            ItemStack stack = inventory.get(i);
            if (stack.is(item) && stack.getComponentsPatch().isEmpty()
                    && LivingTools.inventoryAccess(player, i)) {
                int n = Math.min(left, stack.getCount());
                stack.shrink(n);
                left -= n;
            }
        }
        return left == 0;
    }

    public static String confirm(Quote quote, TurretRune rune) {
        // Returns "changed" if the quote is invalid, the cursor holds an item, or an open menu is
        // neither the player inventory nor this quote's RuneMenu.
        if (rune == null || !valid(quote) || !quote.player().containerMenu.getCarried().isEmpty()
                || quote.player().containerMenu != quote.player().inventoryMenu
                && !(quote.player().containerMenu instanceof RuneMenu menu
                && menu.quote() == quote))
            return "changed";
        ServerPlayer player = quote.player();
        long tick = player.level().getServer().getTickCount();
        // Limits clicks per quote to one per 2 ticks; a confirm at tick 100 makes calls before 102
        // return "wait".
        if (tick < CLICKS.getOrDefault(quote.id(), 0L)) return "wait";
        CLICKS.put(quote.id(), tick + 2L);
        if (!known(player, rune)) return "research";
        List<ItemStack> inventory = ProfessionTransaction.inventory(player);
        // Costs are taken in order, and the first shortfall returns "materials" before any rune is
        // given.
        for (Map.Entry<Item, Integer> cost : costs(quote.settings()).entrySet())
            if (!take(player, inventory, cost.getKey(), cost.getValue())) return "materials";
        if (!ProfessionTransaction.give(player, inventory, new ItemStack(rune.item())))
            return "space";
        // A copy of the activity data is tagged with the quote id and staged with the profession
        // evidence. The inventory, profession data and state then go to commit together.
        CompoundTag state = ProfessionWork.activity(player).copy();
        state.putString("last_runic_inscription", quote.id().toString());
        ProfessionMasteryData professions = ProfessionEvidence.stage(player,
                Profession.ENCHANTING, "runic_inscription", 2, 1, state);
        // Closing before commit keeps this quote from being confirmed twice.
        close(quote);
        ProfessionTransaction.commit(player, inventory, professions, state);
        player.level().playSound(null, quote.table(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.BLOCKS, 0.5F, 1.0F);
        return "inscribed";
    }

    public static void tick(MinecraftServer server) {
        // Iterates a copy because close removes entries from QUOTES during the loop.
        for (Quote quote : List.copyOf(QUOTES.values())) {
            if (quote.level().getServer() == server && !valid(quote)) close(quote);
        }
        // Drops cooldowns of players who were removed or whose connection is gone or no longer
        // accepting messages.
        NEXT.entrySet().removeIf(entry -> entry.getKey().isRemoved()
                || entry.getKey().connection == null
                || !entry.getKey().connection.isAcceptingMessages());
    }

    public static void clear(MinecraftServer server) {
        // Clears quotes and cooldowns only for the given server; CLICKS entries are left as they
        // are.
        QUOTES.entrySet().removeIf(entry -> entry.getValue().level().getServer() == server);
        NEXT.keySet().removeIf(player -> player.level().getServer() == server);
    }

    private RuneInscription() {
    }
}
