/*
 * Repairs damaged blocks of the civic projects of the town the player stands in. The cobblestone
 * cost is lowered by savings that build up between uses. Candidate blocks are gathered first and
 * the cost is taken from a working copy of the inventory. The inventory write-back, the stored
 * activity state and the block repairs all happen together inside EconomyJournal.runRepair.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.economy.VillageProject;
import dev.braritec.rpg.economy.VillageProjectPlan;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Repairs damaged blocks of the nearby town's civic projects in exchange for cobblestone. */
public final class ProfessionCommunityRepair {
    private ProfessionCommunityRepair(){}
    public static boolean perform(ServerPlayer p){
        // Settlement management level 30 is required.
        if(!ProfessionWork.safe(p)||ProfessionWork.level(p,Profession.SETTLEMENT_MANAGEMENT)<30)return false;
        CivicSite town=CivicCommunityService.town(p);if(town==null){ProfessionWork.tell(p,"community_near");return false;}
        // The linked set drops positions shared by more than one project and keeps the order they
        // were found in, so the first-found blocks are the ones repaired.
        LinkedHashSet<BlockPos>positions=new LinkedHashSet<>();
        for(VillageProjectPlan.Kind kind:VillageProjectPlan.Kind.values()){
            VillageProject project=CivicCommunityService.project(p.level(),town.town(),kind);if(project==null)continue;
            for(VillageProjectPlan.Cell cell:VillageProjectPlan.cells(project)){BlockPos pos=VillageProjectPlan.position(project,cell.offset());
                // A block qualifies only if it is within 16 blocks (squared distance 256), its
                // chunk is loaded, it still matches the plan's block, the player may build there,
                // and it has damage above zero.
                if(pos.distToCenterSqr(p.position())<=256&&p.level().hasChunkAt(pos)&&p.level().getBlockState(pos).is(cell.block())
                        &&FortificationHooks.get().build(p,pos)&&FortificationHooks.get().damage(p.level(),pos,p.level().getBlockState(pos))>0
                        )positions.add(pos);}}
        if(positions.isEmpty()){ProfessionWork.tell(p,"community_no_damage");return false;}
        // A copy is edited so that nothing in the stored state changes unless the journal commit
        // succeeds.
        CompoundTag state=ProfessionWork.activity(p).copy();CompoundTag savings=state.getCompoundOrEmpty("community_repair_savings");
        // One use repairs at most 32 blocks.
        int full=Math.min(32,positions.size());
        int saved=Math.min(500,Math.min(ProfessionConfig.get(p.level().getServer()).savingsCap(),
                ProfessionWork.bonus(p,Profession.SETTLEMENT_MANAGEMENT)));
        // Savings accumulate in ten-thousandths of a block; whole blocks are refunded from the cost.
        int remainder=savings.getIntOr("stone",0)+full*saved;int free=Math.min(full-1,remainder/10000);savings.putInt("stone",remainder-free*10000);
        state.put("community_repair_savings",savings);List<ItemStack>inv=ProfessionTransaction.inventory(p);
        // The take works on the working list from ProfessionTransaction.inventory. The player's
        // real slots change only inside the commit below.
        if(!ProfessionTransaction.take(p,inv,Items.COBBLESTONE,full-free)){ProfessionWork.tell(p,"materials");return false;}
        // A fresh random token is written on every repair.
        state.putString("last_community_repair",java.util.UUID.randomUUID().toString());
        ProfessionMasteryData staged=ProfessionEvidence.stage(p,Profession.SETTLEMENT_MANAGEMENT,"community_masonry_repair",12,1,state);
        // Inside the journal the edited inventory is copied back slot by slot, the staged evidence
        // and state are stored, and each chosen block is repaired with strength 2. If the journal
        // reports failure, the player gets the "unsafe" message. The profession menu is closed
        // first, as the siblings do, since the journal commits only with the player's own
        // inventory open.
        p.closeContainer();
        boolean committed=EconomyJournal.runRepair(List.of(p),()->{for(int i=0;i<inv.size();i++)p.getInventory().setItem(i,inv.get(i));
            ProfessionWork.store(p,staged,state);int repaired=0;
            for(BlockPos pos:positions){if(repaired++>=full)break;
                FortificationHooks.get().repair(p.level(),pos,p.level().getBlockState(pos),2);}return true;});
        if(!committed){ProfessionWork.tell(p,"unsafe");return false;}
        ProfessionWork.tell(p,"community_repaired",Math.min(full,positions.size()),full-free);
        return true;
    }
}
