/*
 * Runs guild play at a guild profession table. It checks that a player may use the table, opens
 * either a form or a menu, and applies one menu action to the team's GuildRecord. Each action
 * rechecks that the team, record, pending flags or donation slots still match what the menu
 * captured when it was shown. It then builds an edited copy of the payload and hands the old
 * record and its successor to GuildState.replace. Work is proven by growth in player statistics
 * since joining, and finish() turns a fully stocked, worked project into a completion.
 */
package dev.braritec.rpg.industry.guild;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.weapons.MeleeFamily;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.permissions.RulesConsultation;
import dev.braritec.rpg.profession.ProfessionTable;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.enchantstudy.StudyState;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.team.RpgTeam;
import dev.braritec.rpg.team.RpgTeamState;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

public final class GuildService {
    /**
     * Snapshot of one planned debit: the slot must be a main inventory slot from 0 to 35, and the
     * amount must be between 1 and the snapshot's count. The stack is copied on the way in and out
     * so the snapshot cannot drift.
     */
    public record Debit(int slot,ItemStack before,int amount,GuildProject.Resource resource){
        public Debit{before=before.copy();if(slot<0||slot>=36||amount<1||amount>before.getCount())throw new IllegalArgumentException("Guild debit");}
        public ItemStack before(){return before.copy();}
    }
    private GuildService(){}
    /**
     * Keys are namespaced, so text("title") resolves to guild.braritec_rpg.title.
     */
    public static MutableComponent text(String key,Object... args){return Component.translatable("guild.braritec_rpg."+key,args);}
    /**
     * Returns null for a player in no team, and role() treats null as an outsider.
     */
    public static RpgTeam team(ServerPlayer p){return RpgTeamState.get(p.level().getServer()).membership(p.getUUID());}
    /** 0 = outsider, 1 = member, 2 = officer, 3 = owner. */
    public static int role(RpgTeam team,GuildRecord record,UUID player){return team==null||!team.contains(player)?0:team.ownerId().equals(player)?3:record.officer(player,team.ownerId())?2:1;}
    public static boolean view(ServerPlayer p,ServerLevel level,BlockPos table){
        // Refuses when the player is more than 8 blocks from the table centre (squared distance
        // 64), the table's chunk is not loaded, the rules mode is not survival, or the player is
        // in combat, down or not authorized.
        if(p==null||p.level()!=level||!p.isAlive()||p.hasDisconnected()||p.isCreative()||p.isSpectator()||p.isUsingItem()||p.distanceToSqr(table.getX()+.5,table.getY()+.5,table.getZ()+.5)>64||level.getChunkSource().getChunkNow(table.getX()>>4,table.getZ()>>4)==null||!RulesConsultation.mode(p).equals("survival")||SurvivalCombat.active(p)||WoundedService.down(p)||CivicRuntime.platform()==null||!CivicRuntime.platform().authorized(p))return false;
        // The block must still be a GUILD-kind ProfessionTable, and both fortification and
        // territory rules must grant access.
        return level.getBlockState(table).getBlock() instanceof ProfessionTable t&&t.kind()==ProfessionTable.Kind.GUILD&&FortificationHooks.get().use(p,table)&&TerritoryCompatibility.allows(level,table,p.getUUID(),TerritoryCompatibility.Action.ACCESS);
    }
    public static void open(ServerPlayer p,BlockPos pos){
        // Opening is allowed only when no other container is open and nothing is held on the
        // cursor.
        if(!view(p,p.level(),pos)||p.containerMenu!=p.inventoryMenu||!p.containerMenu.getCarried().isEmpty())return;
        // Bridged players get GuildForms instead of the container menu.
        if(FunctionMenus.bridged(p)){GuildForms.open(p,pos);return;}
        p.openMenu(new SimpleMenuProvider((id,inv,who)->new GuildMenu(id,inv,p,pos),text("title")));
    }
    public static List<Debit> quote(ServerPlayer p,GuildRecord record,GuildProject kind){
        // Only a running project (stage 1) can take donations, so any other stage quotes nothing.
        CompoundTag project=record.project(kind);if(project.getIntOr("stage",0)!=1)return List.of();CompoundTag stock=project.getCompoundOrEmpty("stocks");ArrayList<Debit>result=new ArrayList<>();
        // For each need, remaining is the count minus what is already stocked, filled from slots 0
        // to 35 in order. Example: need 10, stocked 4, slot 2 holding 3 and slot 5 holding 8
        // produce debits of 3 and 3.
        for(GuildProject.Need need:kind.needs){int remaining=need.count()-stock.getIntOr(need.resource().key(),0);for(int slot=0;slot<36&&remaining>0;slot++){ItemStack stack=p.getInventory().getItem(slot);if(need.resource().matches(stack)){int amount=Math.min(remaining,stack.getCount());result.add(new Debit(slot,stack,amount,need.resource()));remaining-=amount;}}}
        return List.copyOf(result);
    }
    /**
     * A debit stays valid only if its slot still has the same count, item and components and still
     * matches the resource, so a quote made against an older inventory is refused.
     */
    private static boolean unchanged(ServerPlayer p,List<Debit>debits){for(Debit d:debits){ItemStack actual=p.getInventory().getItem(d.slot());ItemStack before=d.before();if(actual.getCount()!=before.getCount()||!ItemStack.isSameItemSameComponents(actual,before)||!d.resource().matches(actual))return false;}return true;}
    /** Statistic baseline used to prove work for a project: travel distance, study/books, or tool crafting. */
    public static long[] proof(ServerPlayer p,GuildProject kind){if(kind==GuildProject.ROUTES)return new long[]{(long)p.getStats().getValue(Stats.CUSTOM.get(Stats.WALK_ONE_CM))+p.getStats().getValue(Stats.CUSTOM.get(Stats.SPRINT_ONE_CM))+p.getStats().getValue(Stats.CUSTOM.get(Stats.CROUCH_ONE_CM))+p.getStats().getValue(Stats.CUSTOM.get(Stats.BOAT_ONE_CM)),0L};
        // Archive work is tracked as two separate counters: applied study entries and crafted
        // writable books. Routes work sums walking, sprinting, crouching and boat distance in
        // centimetres.
        if(kind==GuildProject.ARCHIVE)return new long[]{StudyState.get(p.level().getServer()).record(p.getUUID()).entries().values().stream().mapToLong(e->e.applied()).sum(),p.getStats().getValue(Stats.ITEM_CRAFTED.get(Items.WRITABLE_BOOK))};
        // Any other project counts crafted iron tools plus every MeleeFamily item, and the second
        // counter is always 0.
        long crafts=0L;for(Item item:List.of(Items.IRON_PICKAXE,Items.IRON_AXE,Items.IRON_SWORD,Items.IRON_HOE))crafts+=p.getStats().getValue(Stats.ITEM_CRAFTED.get(item));for(MeleeFamily f:MeleeFamily.values())crafts+=p.getStats().getValue(Stats.ITEM_CRAFTED.get(f.item()));return new long[]{crafts,0L};
    }
    /**
     * Only a joined participant who has not yet reported can be ready; a missing baseline defaults
     * to Long.MAX_VALUE, which makes progress negative. Routes compare centimetres since joining
     * against travel (baseline 1,000,000, now 1,025,000, travel 30,000: not ready). Other kinds
     * need growth of at least 1 in either counter.
     */
    public static boolean workReady(ServerPlayer p,GuildRecord record,GuildProject kind){CompoundTag project=record.project(kind);CompoundTag member=project.getCompoundOrEmpty("people").getCompoundOrEmpty(p.getStringUUID());if(member.isEmpty()||member.getBooleanOr("work",false))return false;long[]current=proof(p,kind);long a=current[0]-member.getLongOr("base0",Long.MAX_VALUE),b=current[1]-member.getLongOr("base1",Long.MAX_VALUE);return kind==GuildProject.ROUTES?a>=project.getIntOr("travel",30_000):a>=1||b>=1;}
    /** Actions: 3 join, 4 donate, 5 report work, 6 start project, 7 claim rewards, 10 promote officer, 11 demote officer. */
    public static boolean perform(GuildMenu menu,int action){
        // Cheap refusals happen before the journal call: missing or disabled config, an invalid
        // menu, or a player or journal the economy does not accept.
        ServerPlayer p=menu.owner();GuildConfig cfg=GuildConfig.get(p.level().getServer()).orElse(null);if(cfg==null||!cfg.enabled()||!menu.stillValid(p)||!EconomyRealm.player(p)||!EconomyJournal.ready())return false;
        try{return EconomyJournal.runGuildContainer(p,menu,()->{
            // Menu validity is checked again inside the journal callback, where the guild state is
            // actually read.
            if(!menu.stillValid(p))return false;GuildState state=GuildState.get(p.level().getServer());
            // Claiming needs the pending flags to equal those shown in the menu. Each flagged
            // project's reward is granted and then checked as owned. A failed ownership check
            // returns before state.claim records anything.
            if(action==7){int flags=state.pending(p.getUUID());if(flags==0||flags!=menu.pendingAtView())return false;for(GuildProject kind:GuildProject.values())if((flags&kind.bit())!=0){AccountRuntime.reward(p,kind.reward);if(!AccountRuntime.rewardOwned(p.getUUID(),kind.reward))return false;}return state.claim(p.getUUID(),flags);}
            // The team and record must equal what the menu captured, so an action on a stale view
            // is refused, and outsiders (rank 0) can do nothing.
            RpgTeam team=team(p);if(team==null||!team.teamId().equals(menu.teamAtView()))return false;GuildRecord record=state.record(team.teamId());if(!record.equals(menu.recordAtView()))return false;int rank=role(team,record,p.getUUID());if(rank==0)return false;CompoundTag data=record.payload();GuildProject kind=menu.projectKind();CompoundTag projects=data.getCompoundOrEmpty("projects"),project=record.project(kind);
            // Only the owner may promote or demote, never targeting the owner or a non-member. An
            // officer entry stores the owner's id, matching what GuildRecord.officer compares.
            if(action==10||action==11){UUID target=menu.selectedMember();if(rank!=3||target==null||target.equals(team.ownerId())||!team.contains(target))return false;CompoundTag officers=data.getCompoundOrEmpty("officers");if(action==10){if(record.officer(target,team.ownerId()))return false;officers.putString(target.toString(),team.ownerId().toString());}else{if(!record.officer(target,team.ownerId()))return false;officers.remove(target.toString());}data.put("officers",officers);return state.replace(record,record.next(data),cfg.maxGuilds());}
            // Officers and the owner may start a project unless it is running or finished fewer
            // than repeatWaitTicks ago. The fresh tag increments cycle, empties stocks and
            // participants, and drops the old finish and work fields.
            if(action==6){int stage=project.getIntOr("stage",0);long now=p.level().getServer().overworld().getGameTime();if(rank<2||stage==1||(stage==2&&now-project.getLongOr("finished",now)<cfg.repeatWaitTicks()))return false;int cycle=project.getIntOr("cycle",0)+1;project=new CompoundTag();project.putInt("stage",1);project.putInt("cycle",cycle);project.putLong("started",now);project.putInt("travel",cfg.travelCm());project.put("stocks",new CompoundTag());project.put("people",new CompoundTag());projects.put(kind.id,project);data.put("projects",projects);}
            else if(project.getIntOr("stage",0)!=1)return false;
            else{CompoundTag people=project.getCompoundOrEmpty("people"),member=people.getCompoundOrEmpty(p.getStringUUID());
                // Joining snapshots the proof counters as baselines, so only progress made after
                // joining counts as work.
                if(action==3){if(!member.isEmpty()||people.size()>=cfg.maxParticipants())return false;long[]base=proof(p,kind);member.putLong("base0",base[0]);member.putLong("base1",base[1]);member.putInt("donated",0);member.putBoolean("work",false);}
                else if(member.isEmpty())return false;
                else if(action==4){List<Debit>debits=menu.donationAtView();if(debits.isEmpty()||!unchanged(p,debits))return false;CompoundTag stock=project.getCompoundOrEmpty("stocks");int donated=0;for(Debit d:debits){p.getInventory().getItem(d.slot()).shrink(d.amount());stock.putInt(d.resource().key(),stock.getIntOr(d.resource().key(),0)+d.amount());donated+=d.amount();}member.putInt("donated",member.getIntOr("donated",0)+donated);project.put("stocks",stock);}
                else if(action==5){if(!workReady(p,record,kind))return false;member.putBoolean("work",true);project.putBoolean("work",true);}else return false;
                // Writes the member and project back into the copied payload and lets finish()
                // complete the project when this action supplied the last material or the work
                // report.
                people.put(p.getStringUUID(),member);project.put("people",people);finish(data,project,kind,p.level().getServer().overworld().getGameTime());projects.put(kind.id,project);data.put("projects",projects);}
            // next() revalidates the whole payload, so an edit that breaks a ledger rule, such as
            // stock above a need or more than 64 donated, throws and is caught below, refusing the
            // action.
            return state.replace(record,record.next(data),cfg.maxGuilds());
        });}
        catch(RuntimeException invalid){LoggerFactory.getLogger("ForestGuilds").warn("Guild operation refused; original data retained ({})",invalid.getClass().getSimpleName());p.sendOverlayMessage(text("recovery"));return false;}
    }
    /** Completes the project once work is reported and all materials are stocked, crediting every contributor. */
    private static void finish(CompoundTag data,CompoundTag project,GuildProject kind,long now){
        // Completion requires the project's work flag and every need stocked to its count;
        // otherwise nothing changes.
        if(!project.getBooleanOr("work",false))return;CompoundTag stocks=project.getCompoundOrEmpty("stocks");for(GuildProject.Need need:kind.needs)if(stocks.getIntOr(need.resource().key(),0)<need.count())return;
        // Sets the project's bit in completed, which GuildRecord requires before any earned bit
        // for that project can exist.
        project.putInt("stage",2);project.putLong("finished",now);data.putInt("completed",data.getIntOr("completed",0)|kind.bit());CompoundTag earned=data.getCompoundOrEmpty("earned"),people=project.getCompoundOrEmpty("people");
        // Only participants who donated or reported work earn the bit, so those who merely joined
        // earn nothing.
        for(String id:people.keySet()){CompoundTag member=people.getCompoundOrEmpty(id);if(member.getIntOr("donated",0)>0||member.getBooleanOr("work",false))earned.putInt(id,earned.getIntOr(id,0)|kind.bit());}data.put("earned",earned);
    }
    /**
     * The help text is three translated sections separated by blank lines.
     */
    public static MutableComponent document(ServerPlayer p){return text("help").append("\n\n").append(text("costs")).append("\n\n").append(text("recovery_help"));}
}
