/*
 * Defines one job per profession and runs the claim cycle against the player's activity tag. A
 * first claim stores a baseline of the profession's objective count, recordWork raises that count
 * as qualifying activity arrives, and a later claim pays once the gain reaches the job's work
 * target, taking materials and granting emeralds and mastery xp. Every change is built on a copy
 * of the activity tag and stored by one ProfessionTransaction.commit, so a refused claim returns
 * before anything is committed. A paid profession then waits 24 hours, and a rolling list of
 * payment times caps how many jobs pay per day.
 */
package dev.braritec.rpg.profession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ProfessionJobs {
    /**
     * quantity is how many of material are taken on payment, work is the objective units needed
     * since the baseline, and xp and emeralds are per-job ceilings that config can lower further.
     */
    public record Job(Profession trade, String material, int quantity, int work, int xp, int emeralds) {}

    private static final List<Job> ALL = jobs();

    private static List<Job> jobs() {
        // The four arrays are parallel: entry i belongs to Profession.values()[i], so reordering
        // the enum constants or any array reassigns jobs, and each array and the enum need at
        // least 32 entries.
        String[] m = {"cobblestone","iron_ingot","cooked_beef","nether_wart","wheat","cod","redstone","paper","oak_planks","stone_bricks","lapis_lazuli","wheat","leather","emerald","chest","moss_block","honeycomb","clay_ball","golden_carrot","paper","white_wool","amethyst_shard","paper","prismarine_shard","phantom_membrane","gunpowder","glass","red_dye","paper","stone_bricks","paper","paper"};
        int[] q = {64,8,16,16,64,16,32,32,64,64,24,48,12,8,8,24,16,24,8,32,32,16,48,24,6,24,48,24,32,64,40,40};
        int[] w = {80,16,24,18,48,24,16,4,48,24,12,18,8,16,4,16,12,6,6,8,16,8,8,4,4,12,20,6,4,8,6,6};
        int[] x = {180,200,160,200,160,200,220,240,160,200,220,200,220,220,240,200,200,240,240,220,180,240,220,240,240,200,180,240,240,240,240,240};
        ArrayList<Job> out = new ArrayList<>();
        // Emeralds follow the xp tier: 220 or more pays 8, 180 to 219 pays 7, below that 6, so
        // cobblestone at xp 180 pays 7 and cooked_beef at 160 pays 6.
        for (int i = 0; i < 32; i++) out.add(new Job(Profession.values()[i],"minecraft:"+m[i],q[i],w[i],x[i],x[i]>=220?8:x[i]>=180?7:6));
        return List.copyOf(out);
    }
    public static List<Job> all() { return ALL; }
    /**
     * Linear scan that throws NoSuchElementException when the profession has no job entry.
     */
    public static Job get(Profession trade) { return ALL.stream().filter(j -> j.trade == trade).findFirst().orElseThrow(); }

    public static Component description(ServerPlayer p, Profession trade) {
        Job j = get(trade);
        // Each profession keeps its own record under jobs, keyed by its serialized name, holding
        // paid, baseline and receipt.
        CompoundTag jobs = ProfessionWork.activity(p).getCompoundOrEmpty("jobs"), rec = jobs.getCompoundOrEmpty(trade.getSerializedName());
        long now = System.currentTimeMillis(), paid = rec.getLongOr("paid", 0L);
        // Within 24 hours of the last payment, or while the clock reads earlier than it, only the
        // wait is shown, in whole hours rounded up and never below 1; paid 90 minutes ago leaves
        // 81,000,000 ms, shown as 23 hours.
        if (paid > 0L && (now < paid || now - paid < 86_400_000L)) return ProfessionMenu.text("job_wait", Math.max(1L,(86_400_000L-(now-paid)+3_599_999L)/3_600_000L));
        // A missing baseline, read as -1, means the job is not started and progress is 0;
        // otherwise progress is the objective count gained since the baseline, never negative.
        long base = rec.getLongOr("baseline", -1L), done = base < 0L ? 0L : Math.max(0L, objectiveCount(p, trade)-base);
        // Progress is capped at the target and the shown rewards are capped by config the same way
        // claim caps them.
        return ProfessionMenu.text("job_objective." + trade.getSerializedName()).copy().append("\n").append(ProfessionMenu.text(base < 0L ? "job_offer" : "job_progress", Math.min(j.work,done), j.work, j.quantity, BuiltInRegistries.ITEM.getValue(Identifier.parse(j.material)).getDefaultInstance().getHoverName(), Math.min(j.xp, ProfessionConfig.get(p.level().getServer()).jobXp()), Math.min(j.emeralds, ProfessionConfig.get(p.level().getServer()).emeralds())));
    }

    public static boolean claim(ServerPlayer p, Profession trade) {
        // Refused unless ProfessionWork.safe passes and the profession is learned to level 5.
        if(!ProfessionWork.safe(p)||ProfessionWork.data(p).learnedLevel(trade)<5){ProfessionWork.tell(p,"requires_level",5);return false;}
        // next is a copy of the activity tag and is stored only through commit, so each early
        // return leaves the stored activity unchanged.
        ProfessionConfig.Settings cfg=ProfessionConfig.get(p.level().getServer()); CompoundTag next=ProfessionWork.activity(p).copy(), jobs=next.getCompoundOrEmpty("jobs"), rec=jobs.getCompoundOrEmpty(trade.getSerializedName()); long now=System.currentTimeMillis(), last=rec.getLongOr("paid",0L);
        if(last>0L&&(now<last||now-last<86_400_000L)){ProfessionWork.tell(p,"job_wait",Math.max(1L,(86_400_000L-(now-last)+3_599_999L)/3_600_000L));return false;}
        // The first claim after a cooldown only starts the job: it records the current objective
        // count as baseline and commits with the unchanged inventory and mastery data.
        if(!rec.contains("baseline")){rec.putLong("baseline",objectiveCount(p,trade));jobs.put(trade.getSerializedName(),rec);next.put("jobs",jobs);ProfessionTransaction.commit(p,ProfessionTransaction.inventory(p),ProfessionWork.data(p),next);ProfessionWork.tell(p,"job_started");return true;}
        // A missing baseline reads as 0 here, though the branch above means one is always present
        // at this point.
        Job j=get(trade); if(objectiveCount(p,trade)-rec.getLongOr("baseline",0L)<j.work){ProfessionWork.tell(p,"job_work");return false;}
        // Payment times older than 24 hours are dropped, so the daily limit counts payments from
        // all professions in a rolling window.
        long[] payments=next.getLongArray("job_payments").orElse(new long[0]); long[] fresh=Arrays.stream(payments).filter(t->now<t||now-t<86_400_000L).toArray(); if(fresh.length>=cfg.dailyJobs()){ProfessionWork.tell(p,"job_limit",cfg.dailyJobs());return false;}
        // origin is the inventory list that take and give act on and that commit finally receives.
        List<ItemStack> origin=ProfessionTransaction.inventory(p); if(!ProfessionTransaction.take(p,origin,BuiltInRegistries.ITEM.getValue(Identifier.parse(j.material)),j.quantity)){ProfessionWork.tell(p,"materials");return false;}
        // The trading bonus accrues in ten-thousandths of an emerald: perTrade times the capped
        // bonus joins the stored remainder, each full 10,000 adds one emerald and the rest carries
        // over; with perTrade 8, bonus 500 and remainder 9,000, total is 13,000, reward 9 and
        // 3,000 is kept.
        int perTrade=Math.min(j.emeralds,cfg.emeralds()), total=Math.clamp(next.getIntOr("merchant_remainder",0),0,9999)+perTrade*Math.min(cfg.tradeCap(),ProfessionWork.bonus(p,Profession.TRADING)), reward=perTrade+total/10_000; next.putInt("merchant_remainder",total%10_000);
        // If the emeralds don't fit the claim stops before commit, so the new remainder written to
        // next is discarded too.
        if(reward>0&&!ProfessionTransaction.give(p,origin,new ItemStack(Items.EMERALD,reward))){ProfessionWork.tell(p,"space");return false;}
        // No xp is added while the profession is paused; otherwise capped xp is added and settled
        // against the slot count. The record gets the payment time and a new receipt and loses its
        // baseline so the next claim starts a new job, now joins the pruned payment list, and one
        // commit stores it all; the reported xp gain is 0 when paused.
        ProfessionMasteryData updated=ProfessionWork.data(p);ProfessionMasteryData earned=updated.paused(trade)?updated:updated.add(trade,Math.min(j.xp,cfg.jobXp())).settle(cfg.slots());rec.putLong("paid",now);rec.remove("baseline");rec.putString("receipt",UUID.randomUUID().toString());jobs.put(trade.getSerializedName(),rec);next.put("jobs",jobs);long[] contract=Arrays.copyOf(fresh,fresh.length+1);contract[fresh.length]=now;next.putLongArray("job_payments",contract);ProfessionTransaction.commit(p,origin,earned,next);ProfessionWork.milestones(p,updated,earned,trade);ProfessionWork.tell(p,"job_paid",reward,earned.experience(trade)-updated.experience(trade));return true;
    }
    /**
     * Reads the running count that recordWork keeps; 0 before any qualifying work.
     */
    public static long objectiveCount(ServerPlayer p, Profession t) { return ProfessionWork.activity(p).getCompoundOrEmpty("job_objective_units").getLongOr(t.getSerializedName(),0L); }
    /**
     * Decides by prefix or substring whether an activity key counts toward a profession's job
     * objective. The switch has no default, so every Profession constant needs a case; ARCHAEOLOGY
     * and INVESTIGATION accept any key not starting with craft:.
     */
    public static boolean qualifies(Profession t, String a) { return switch(t){case MINING->a.startsWith("extract:");case SMITHING->a.startsWith("craft:")||a.equals("productive_repair");case COOKING->a.startsWith("craft:");case ALCHEMY->a.startsWith("brew:")||a.startsWith("craft:");case AGRICULTURE->a.startsWith("harvest:")||a.startsWith("crop:")||a.contains("compost");case FISHING->a.contains("catch")||a.contains("capture")||a.contains("aquarium");case ENGINEERING->a.equals("technical_project")||a.contains("circuit")||a.startsWith("installation:")||a.startsWith("village_contract:");case EXPLORATION->a.startsWith("discovery:")||a.contains("route");case WOODWORKING->a.startsWith("felling:")||a.startsWith("craft:");case CONSTRUCTION->a.equals("net_building")||a.contains("restoration");case ENCHANTING->a.contains("enchant")||a.contains("study");case HUSBANDRY->a.startsWith("growth:")||a.contains("breed")||a.equals("shearing")||a.equals("milking");case TAMING->a.contains("training")||a.equals("domestication")||a.contains("companion_task");case TRADING->a.startsWith("player_trade:")||a.startsWith("village_contract:")||a.contains("merchant")||a.startsWith("npc_sale:")||a.contains("auction");case LOGISTICS->a.contains("delivery")||a.contains("expedition_supply");case BOTANY->a.startsWith("gather:")||a.contains("garden")||a.contains("propagation")||a.contains("hybrid")||a.contains("specimen");case BEEKEEPING->a.contains("harvest")||a.contains("colony")||a.contains("maintenance");case ARCHAEOLOGY->!a.startsWith("craft:");case MEDICINE->a.contains("rescue")||a.equals("needed_treatment")||a.contains("village_contract:");case TRACKING->a.contains("observation")||a.contains("species")||a.contains("ecological")||a.contains("village_contract:");case TAILORING->a.startsWith("craft:")||a.contains("heraldic")||a.equals("productive_repair");case RESONANCE_ARTIFICE->a.startsWith("craft:")||a.contains("calibration")||a.startsWith("discovery:");case SCRIBING->a.equals("evidence_report")||a.contains("verified_record");case NAVIGATION->a.contains("journey")||a.contains("salvage");case AVIATION->a.contains("journey")||a.contains("air_operation");case PYROTECHNICS->a.startsWith("craft:")||a.contains("spectacle")||a.contains("demolition");case POTTERY->a.startsWith("craft:")||a.contains("restoration");case ARTISTRY->a.contains("art")||a.contains("restoration")||a.startsWith("discovery:")||a.contains("gallery");case MUSIC->a.equals("composition")||a.equals("performance");case SETTLEMENT_MANAGEMENT->a.contains("community")||a.contains("project")||a.contains("village_contract:");case INVESTIGATION->!a.startsWith("craft:");case ASTRONOMY->a.contains("sky")||a.contains("phenomenon")||a.contains("draconic");};}
    /**
     * Every call adds to work_units and qualifying activity also to job_objective_units; units are
     * clamped to 0..4096 per call and totals stop at 1,000,000,000, so 999,999,000 plus 4096
     * stores 1,000,000,000. Only next is changed; nothing is stored here.
     */
    public static void recordWork(CompoundTag next, Profession t, String a, int units){CompoundTag work=next.getCompoundOrEmpty("work_units");work.putLong(t.getSerializedName(),Math.min(1_000_000_000L,work.getLongOr(t.getSerializedName(),0L)+Math.clamp(units,0,4096)));next.put("work_units",work);if(qualifies(t,a)){CompoundTag objective=next.getCompoundOrEmpty("job_objective_units");objective.putLong(t.getSerializedName(),Math.min(1_000_000_000L,objective.getLongOr(t.getSerializedName(),0L)+Math.clamp(units,0,4096)));next.put("job_objective_units",objective);}}
    private ProfessionJobs() {}
}
