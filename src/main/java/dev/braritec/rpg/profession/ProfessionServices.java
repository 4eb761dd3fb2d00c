/*
 * Loads a fixed catalogue of profession services from a bundled JSON resource, describes them to
 * players, and runs one as a single inventory transaction. perform checks the player's level,
 * finds a nearby workstation through context and visibleTable, takes inputs and gives outputs
 * against an inventory snapshot, then computes experience, savings remainders and work counters in
 * a copied activity tag. Only the final ProfessionTransaction.commit call receives the snapshot,
 * the tag and the new mastery data, so every early failure returns before commit is reached.
 * Exploration services detour through ProfessionSurvey, which later calls perform again with its
 * executing flag set.
 */
package dev.braritec.rpg.profession;

import com.google.gson.Gson;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.RecipeBalance;
import dev.braritec.rpg.industry.artisan.ArtisanService;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.music.BardScore;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;
import dev.braritec.rpg.settlement.enchantstudy.StudyState;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProfessionServices {
    /**
     * Built during class initialisation, so any validation failure in load surfaces as an
     * ExceptionInInitializerError on first use of the class.
     */
    private static final List<Service> ALL = load();

    private static List<Service> load() {
        try (InputStream in = ProfessionServices.class.getResourceAsStream("/data/braritec_rpg/balance/profession_services.json")) {
            if (in == null) throw new IllegalStateException("Missing services");
            List<Service> list = List.of(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Service[].class));
            // Exactly 96 entries with 96 distinct ids are required, so a duplicated id fails even
            // when the total is right.
            if (list.size() != 96 || list.stream().map(Service::id).distinct().count() != 96L) throw new IllegalStateException("Expected 96 distinct services");
            // Each profession needs three distinct levels, and since the record accepts only 15,
            // 30 and 50, every profession must have all three milestones.
            for (Profession p : Profession.values()) if (list.stream().filter(s -> s.profession() == p).map(Service::level).collect(Collectors.toSet()).size() != 3) throw new IllegalStateException("Missing profession milestones");
            // Every material id is resolved once here, so an unknown item fails at load rather
            // than in the middle of a transaction.
            for (Service service : list) {
                for (String id : service.inputs().keySet()) item(id);
                for (String id : service.outputs().keySet()) item(id);
            }
            return list;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static List<Service> all() { return ALL; }
    public static List<Service> forTrade(Profession p) { return ALL.stream().filter(s -> s.profession() == p).sorted(Comparator.comparingInt(Service::level)).toList(); }
    /**
     * Rejects any id that resolves to air, which covers unregistered ids as well as air itself; a
     * malformed id already fails inside Identifier.parse.
     */
    public static Item item(String id) {
        Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
        if (item == Items.AIR) throw new IllegalArgumentException("Unknown profession material: " + id);
        return item;
    }

    /**
     * Ingredients and outputs are copied into TreeMaps so their lines always appear sorted by item
     * id.
     */
    public static Component description(ServerPlayer p, Service s) {
        MutableComponent text = ProfessionMenu.text("service_context", Component.translatable("block.minecraft." + s.context), s.tier).copy();
        for (var e : new TreeMap<>(s.inputs).entrySet()) text.append("\n").append(ProfessionMenu.text("ingredient", e.getValue(), item(e.getKey()).getDefaultInstance().getHoverName()));
        for (var e : new TreeMap<>(s.outputs).entrySet()) text.append("\n").append(ProfessionMenu.text("output", e.getValue(), item(e.getKey()).getDefaultInstance().getHoverName()));
        if (!s.document.isEmpty()) text.append("\n").append(ProfessionMenu.text("document." + s.document));
        // Enchanting services of level 30 and up show the research cost for the current focus,
        // with the applied level clamped to the enchantment's maximum; nothing is added when the
        // focus does not resolve.
        if (s.profession() == Profession.ENCHANTING && s.level() >= 30) {
            text.append("\n").append(ProfessionMenu.text("enchantment_research"));
            StudyState.Record research = StudyService.record(p);
            var e = StudyService.resolve(p.level(), research.focus());
            if (e != null) text.append("\n").append(ProfessionMenu.text("enchantment_cost", StudyService.required(
                    Math.min(research.entry(research.focus()).applied(), e.value().getMaxLevel()), e.value().getAnvilCost(), false)));
        }
        if (s.id().equals("resonance_artifice_30")) text.append("\n").append(ArtisanService.text("catalogue")).append("\n").append(ArtisanService.text("projector_lore"));
        if (s.profession() == Profession.MUSIC) text.append("\n").append(ProfessionMenu.text("music_score_required"));
        return text;
    }

    /**
     * Scans a 7 by 5 by 7 box around the player and returns the first position in iteration order
     * that matches the workstation, passes city protection, is in line of sight and has enough
     * tier; returns null when none qualifies.
     */
    public static BlockPos context(ServerPlayer p, Service s) {
        for (BlockPos q : BlockPos.betweenClosed(p.blockPosition().offset(-3, -2, -3), p.blockPosition().offset(3, 2, 3))) {
            // Positions in unloaded chunks are skipped before any block state is read.
            if (!p.level().hasChunkAt(q)) continue;
            String block = BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(q).getBlock()).toString();
            // A crafting_table service also accepts any block IndustryCatalog counts as a table;
            // other contexts need the exact vanilla block id.
            boolean compatible = block.equals("minecraft:" + s.context)
                    || s.context.equals("crafting_table") && IndustryCatalog.isTable(p.level().getBlockState(q));
            if (compatible && CityProtection.access(p, q) && visibleTable(p, q)) {
                // Example: service tier 2, one output whose bench requirement is 3, station tier 2
                // and adjacent tier 3 gives tier 3 against required 3, so the position is
                // accepted.
                int tier = Math.max(IndustryCatalog.tier(p.level().getBlockState(q)), RecipeBalance.adjacentTier(p.level(), q));
                int required = s.tier;
                for (String id : s.outputs.keySet()) required = Math.max(required, BenchRules.required(new ItemStack(item(id))));
                // betweenClosed reuses one mutable position, so the match is copied before it is
                // returned.
                if (tier >= required) return q.immutable();
            }
        }
        return null;
    }

    /**
     * Casts a collider-only ray from the eyes to the block centre, ignoring fluids; the table
     * counts as visible when nothing is hit or the first hit is the table itself.
     */
    public static boolean visibleTable(ServerPlayer p, BlockPos q) {
        var hit = p.level().clip(new ClipContext(p.getEyePosition(), Vec3.atCenterOf(q), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(q);
    }

    public static boolean perform(ServerPlayer p, Service s) {
        // While a survey is completing, the level requirement is skipped because it was already
        // checked before the survey started; the safety check still applies.
        if (!ProfessionWork.safe(p) || !ProfessionSurvey.executing(p) && ProfessionWork.level(p, s.profession()) < s.level) { ProfessionWork.tell(p, "service_locked"); return false; }
        var at = context(p, s);
        if (at == null) { ProfessionWork.tell(p, "service_context", Component.translatable("block.minecraft." + s.context), s.tier); return false; }
        // The first call for an exploration service only schedules a survey; ProfessionSurvey.tick
        // later calls perform with executing true, which passes this branch.
        if (s.profession() == Profession.EXPLORATION && !ProfessionSurvey.executing(p))
            return ProfessionSurvey.start(p, s);
        BardScore score = s.profession() == Profession.MUSIC ? BardScore.read(p.getMainHandItem()) : null;
        // Among the first length notes of the held score, at least 8 must be positive and those
        // must include at least 3 distinct values.
        if (s.profession() == Profession.MUSIC && (score == null || score.notes().stream().limit(score.length()).filter(n -> n > 0).count() < 8
                || score.notes().stream().limit(score.length()).filter(n -> n > 0).distinct().count() < 3)) {
            ProfessionWork.tell(p, "music_score_required"); return false;
        }
        // All takes and gives below act on this slot snapshot, which is only handed to commit at
        // the end.
        var slots = ProfessionTransaction.inventory(p);
        var enchant = s.profession() == Profession.ENCHANTING && s.level() >= 30
                ? ProfessionEnchantmentServices.prepare(p, s, slots) : null;
        if (s.profession() == Profession.ENCHANTING && s.level() >= 30 && enchant == null) return false;
        String calibration = s.id().equals("resonance_artifice_30") ? ProfessionCalibration.prepare(p, slots) : null;
        if (s.id().equals("resonance_artifice_30") && calibration == null) return false;
        // Changes go to a copy of the activity tag, which reaches commit only on success.
        var state = ProfessionWork.activity(p).copy();
        CompoundTag fractional = state.getCompoundOrEmpty("service_savings");
        // The savings rate per consumed item is the profession bonus capped by the configured
        // savingsCap.
        int basis = Math.min(ProfessionConfig.get(p.level().getServer()).savingsCap(), ProfessionWork.bonus(p, s.profession()));
        for (var e : s.inputs.entrySet()) {
            int used = e.getValue(); String shortId = e.getKey().substring(e.getKey().indexOf(':') + 1);
            // Only consumption not returned as the same output counts; 5 used with 2 of that item
            // produced gives net 3.
            int net = Math.max(0, used - s.outputs.getOrDefault(e.getKey(), 0));
            // Savings accumulate in 1/10000 units; whole units are refunded, but at least one is always consumed.
            if (!s.save.isEmpty() && s.save.equals(shortId) && net > 1) {
                // Example: net 5, basis 3000 and nothing stored give rem 15000 and refund min(4,
                // 1) = 1, so 4 are taken and 5000 is kept. When the refund hits the net - 1 cap,
                // extra whole units are dropped and only rem % 10000 is kept.
                int rem = fractional.getIntOr(s.trade + ":" + shortId, 0) + net * basis;
                int refund = Math.min(net - 1, rem / 10000);
                used -= refund;
                fractional.putInt(s.trade + ":" + shortId, refund == net - 1 ? rem % 10000 : rem - refund * 10000);
            }
            // Earlier takes stay only in the snapshot, which this failing path never commits.
            if (!ProfessionTransaction.take(p, slots, item(e.getKey()), used)) {
                ProfessionWork.tell(p, "materials"); return false;
            }
        }
        for (var e : s.outputs.entrySet()) {
            // When enchanting prepared a book, an enchanted book output is replaced by that book
            // regardless of its configured count.
            ItemStack result = enchant != null && item(e.getKey()) == Items.ENCHANTED_BOOK
                    ? enchant.book() : new ItemStack(item(e.getKey()), e.getValue());
            if (s.profession() == Profession.EXPLORATION && result.is(Items.MAP))
                result = MapItem.create(p.level(), p.getBlockX(), p.getBlockZ(), (byte) 0, true, true);
            if (s.profession() == Profession.COOKING) ProfessionQuality.markCooked(result, ProfessionWork.bonus(p, Profession.COOKING));
            // Rockets always get flight duration 1; only the spectacle service adds a single
            // small-ball explosion.
            if (result.is(Items.FIREWORK_ROCKET)) result.set(DataComponents.FIREWORKS, new Fireworks(1, s.name.equals("spectacle")
                    ? List.of(new FireworkExplosion(FireworkExplosion.Shape.SMALL_BALL, IntList.of(0xB3312C), IntList.of(), false, false))
                    : List.of()));
            if (!ProfessionTransaction.give(p, slots, result)) {
                ProfessionWork.tell(p, "space"); return false;
            }
        }
        // The published score is used for music services, which always hold a valid score here;
        // other documents come from ProfessionDocuments.
        if (!s.document.isEmpty() && !ProfessionTransaction.give(p, slots, score == null
                ? ProfessionDocuments.create(p, s) : score.published(p))) {
            ProfessionWork.tell(p, "space"); return false;
        }
        state.put("service_savings", fractional);
        state.putString("last_service_receipt", UUID.randomUUID().toString());
        ProfessionMasteryData before = ProfessionWork.data(p), after = before;
        Profession credited = s.profession();
        // Maritime navigation and air-operation aviation services are credited to woodworking
        // instead of their own trade.
        if ((s.profession() == Profession.NAVIGATION && s.name.equals("maritime"))
                || (s.profession() == Profession.AVIATION && s.name.equals("air_operation"))) credited = Profession.WOODWORKING;
        // Manufacturing means enchanting, calibrating, or producing more of some item than is
        // consumed; equal-count conversions fall through to the document branch.
        boolean manufactured = enchant != null || calibration != null || s.outputs.entrySet().stream()
                .anyMatch(entry -> entry.getValue() > s.inputs.getOrDefault(entry.getKey(), 0));
        var cfg = ProfessionConfig.get(p.level().getServer());
        CompoundTag quantities = state.getCompoundOrEmpty("craft_quantities");
        int earned = 0, workUnits = 0;
        if (manufactured) {
            // Calibration experience is paid only the first time this calibration id is recorded
            // as evidence for the credited profession.
            if (calibration != null && ProfessionEvidence.first(state, credited, "calibration:" + calibration)) {
                String action = "resonance_artifice:calibration";
                if (!before.paused(credited)) earned = ProfessionActivityLimiter.award(state, credited, action,
                        ProfessionConfig.xp(p.level().getServer(), action, 24), 1, System.currentTimeMillis(),
                        cfg.actionCap(), cfg.windowMillis());
                workUnits = 1;
            }
            if (enchant != null) {
                String action = "enchanting:professional_enchantment";
                // Level 50 enchanting passes 24 as the base experience and lower levels pass 12.
                if (!before.paused(credited)) earned = ProfessionActivityLimiter.award(state, credited, action,
                        ProfessionConfig.xp(p.level().getServer(), action, s.level() == 50 ? 24 : 12), 1,
                        System.currentTimeMillis(), cfg.actionCap(), cfg.windowMillis());
                workUnits = 1;
            }
            // Craft experience is paid in whole quanta: the surplus joins a stored remainder per
            // item id. Example: quantum 4, remainder 3, surplus 2 gives total 5, one unit awarded
            // and 1 stored.
            for (var e : s.outputs.entrySet()) {
                int net = Math.max(0, e.getValue() - s.inputs.getOrDefault(e.getKey(), 0));
                // Enchanting services earn only their flat award, and outputs with no surplus are
                // skipped.
                if (enchant != null || net == 0) continue;
                ItemStack stack = new ItemStack(item(e.getKey()));
                int quantum = ProfessionActions.quantum(stack), total = quantities.getIntOr(e.getKey(), 0) + net;
                int units = total / quantum;
                quantities.putInt(e.getKey(), total % quantum);
                int base = ProfessionActions.craftXp(stack);
                String action = credited.getSerializedName() + ":craft:" + ProfessionActions.id(stack);
                // Paused professions still advance remainders and work units but earn nothing.
                if (!before.paused(credited) && units > 0)
                    earned += ProfessionActivityLimiter.award(state, credited, action,
                            ProfessionConfig.xp(p.level().getServer(), action, base), units, System.currentTimeMillis(),
                            cfg.actionCap(), cfg.windowMillis());
                workUnits += units;
            }
            state.put("craft_quantities", quantities);
        } else if (!s.document.isEmpty()) {
            credited = Profession.SCRIBING;
            CompoundTag reported = state.getCompoundOrEmpty("report_baselines");
            // Scribing reports measure evidence across all other professions, other reports only
            // their own trade; a report pays once this grows by at least 4 over the stored
            // baseline, so baseline 10 needs 14.
            long source = s.profession() == Profession.SCRIBING
                    ? Arrays.stream(Profession.values()).filter(t -> t != Profession.SCRIBING)
                    .mapToLong(t -> ProfessionEvidence.count(p, t)).sum()
                    : ProfessionEvidence.count(p, s.profession()), old = reported.getLongOr(s.trade, 0L);
            if (source - old >= 4L) {
                // A paid report resets every baseline at once, so it consumes the pending growth
                // of all trades.
                reported.putLong("basic", ProfessionFieldReport.source(p));
                for (Profession trade : Profession.values()) reported.putLong(trade.getSerializedName(),
                        trade == Profession.SCRIBING ? ProfessionFieldReport.source(p) : ProfessionEvidence.count(p, trade));
                state.put("report_baselines", reported);
                String action = "scribing:evidence_report";
                if (!before.paused(credited)) earned += ProfessionActivityLimiter.award(state, credited, action,
                        ProfessionConfig.xp(p.level().getServer(), action, 12), 1, System.currentTimeMillis(),
                        cfg.actionCap(), cfg.windowMillis());
                workUnits = 1;
            }
        }
        // Each cooking output id pays a one-time discovery award the first time it is recorded, on
        // top of any craft experience.
        if (s.profession() == Profession.COOKING) for (String id : s.outputs.keySet())
            if (ProfessionEvidence.first(state, Profession.COOKING, "culinary_recipe:" + id)) {
                String discovery = "cooking:discovery:culinary_recipe";
                if (!before.paused(credited)) earned += ProfessionActivityLimiter.award(state, credited, discovery,
                        ProfessionConfig.xp(p.level().getServer(), discovery, 40), 1, System.currentTimeMillis(),
                        cfg.actionCap(), cfg.windowMillis());
                workUnits++;
            }
        if (workUnits > 0) {
            CompoundTag units = state.getCompoundOrEmpty("work_units");
            // Both counters saturate at 1,000,000,000.
            units.putLong(credited.getSerializedName(), Math.min(1_000_000_000L,
                    units.getLongOr(credited.getSerializedName(), 0L) + workUnits));
            state.put("work_units", units);
            CompoundTag objective = state.getCompoundOrEmpty("job_objective_units");
            // The objective kind is chosen in order: professional enchantment, then service
            // crafting, then evidence report.
            if (ProfessionJobs.qualifies(credited, enchant != null ? "professional_enchantment"
                    : (manufactured ? "craft:service" : "evidence_report"))) {
                objective.putLong(credited.getSerializedName(), Math.min(1_000_000_000L,
                        objective.getLongOr(credited.getSerializedName(), 0L) + workUnits));
                state.put("job_objective_units", objective);
            }
        }
        // The credited profession is marked discovered only when work was done; earned experience
        // is added and the result settled against the configured slot count.
        after = (workUnits > 0 ? before.discover(credited) : before).add(credited, earned).settle(cfg.slots());
        ProfessionTransaction.commit(p, slots, after, state, enchant == null ? 0 : enchant.levels());
        ProfessionWork.milestones(p, before, after, credited);
        ProfessionWork.tell(p, "service_done");
        return true;
    }
    private ProfessionServices() {}

    /**
     * One catalogue entry; inputs and outputs map item ids to counts.
     */
    public record Service(String trade, int level, String id, String name, Map<String, Integer> inputs,
                          Map<String, Integer> outputs, String context, int tier, String document, String save) {
        /**
         * Map.copyOf rejects null maps, keys and values; validation then needs a known trade,
         * level 15, 30 or 50, 1 to 12 inputs, at most 12 outputs, counts 1 to 512, tier 0 to 7 and
         * a document name of at most 32 characters.
         */
        public Service {
            inputs = Map.copyOf(inputs);
            outputs = Map.copyOf(outputs);
            if (Profession.byId(trade) == null || !Set.of(15, 30, 50).contains(level) || inputs.isEmpty() || inputs.size() > 12 || outputs.size() > 12
                    || inputs.values().stream().anyMatch(n -> n < 1 || n > 512)
                    || outputs.values().stream().anyMatch(n -> n < 1 || n > 512) || tier < 0 || tier > 7 || document.length() > 32) {
                throw new IllegalArgumentException("Invalid service: " + id);
            }
        }
        public Profession profession() { return Profession.byId(trade); }
        /**
         * The icon is the alphabetically first output, or a written book for document services and
         * services without outputs.
         */
        public Item icon() { return document.isEmpty() && !outputs.isEmpty()
                ? ProfessionServices.item(outputs.keySet().stream().sorted().findFirst().orElseThrow()) : Items.WRITTEN_BOOK; }
    }
}
