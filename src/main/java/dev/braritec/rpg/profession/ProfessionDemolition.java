/*
 * Handles demolition orders granted by a pyrotechnics document. The document is consumed to store
 * a time-limited order in the player's activity state. Block breaks near the order's center are
 * then checked for eligibility, and cleared blocks are counted until the order finishes and
 * records profession evidence.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.living.LivingTools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Registers and tracks demolition orders granted by a pyrotechnics document. */
public final class ProfessionDemolition {
    private ProfessionDemolition(){}
    /**
     * The method returns false only when the book is not the pyrotechnics_50 document. Every other
     * path returns true after sending the player a message, meaning the use was handled.
     */
    public static boolean mark(ServerPlayer p,ItemStack book,BlockPos center){
        CompoundTag tag=book.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();
        if(!tag.getStringOr("forest_profession_document","").equals("pyrotechnics_50"))return false;
        // The player must be within 6 blocks (squared distance 36) and pass the access check for
        // the center.
        if(!ProfessionWork.safe(p)||center.distToCenterSqr(p.position())>36||!LivingTools.access(p,center,true)){
            ProfessionWork.tell(p,"unsafe");return true;}
        String receipt=tag.getStringOr("forest_document_token","");
        if(receipt.isEmpty()){ProfessionWork.tell(p,"document_used");return true;}
        List<ItemStack>inv=ProfessionTransaction.inventory(p);
        // Only an exact match of item and components is removed, so another copy carrying a
        // different token is not consumed.
        boolean removed=false;for(int i=0;i<inv.size();i++)if(ItemStack.isSameItemSameComponents(inv.get(i),book)&&
                !inv.get(i).isEmpty()){inv.get(i).shrink(1);removed=true;break;}
        if(!removed){ProfessionWork.tell(p,"materials");return true;}
        CompoundTag state=ProfessionWork.activity(p).copy();CompoundTag order=new CompoundTag();
        order.putString("dimension",p.level().dimension().identifier().toString());order.putLong("center",center.asLong());
        // The order expires two hours (7,200,000 ms) after registration and starts with zero
        // cleared blocks.
        order.putString("receipt",receipt);order.putLong("until",System.currentTimeMillis()+7_200_000L);order.putInt("cleared",0);
        state.put("demolition_order",order);
        ProfessionTransaction.commit(p,inv,ProfessionWork.data(p),state);
        ProfessionWork.tell(p,"demolition_registered",center.getX(),center.getY(),center.getZ());return true;
    }
    public static boolean ordinary(BlockState state){return state.is(Blocks.STONE)||state.is(Blocks.DEEPSLATE)||state.is(Blocks.TUFF)
        ||state.is(Blocks.NETHERRACK)||state.is(Blocks.END_STONE)||state.is(Blocks.ANDESITE)||state.is(Blocks.DIORITE)||state.is(Blocks.GRANITE);}
    /**
     * When there is no order, "until" reads as 0 and is already past, so the method returns false.
     */
    public static boolean eligible(ServerPlayer p,BlockPos pos){if(!ProfessionWork.ready()||ProfessionWork.invalid(p))return false;
        CompoundTag order=ProfessionWork.activity(p).getCompoundOrEmpty("demolition_order");
        // An eligible block must be in the order's dimension, within 12 blocks (squared distance
        // 144) of the center, buildable by the player, and not recorded in the ledger as placed.
        return order.getLongOr("until",0)>=System.currentTimeMillis()&&order.getStringOr("dimension","").equals(
            p.level().dimension().identifier().toString())&&BlockPos.of(order.getLongOr("center",0)).distSqr(pos)<=144
            &&FortificationHooks.get().build(p,pos)&&!ProfessionWorldLedger.get(p.level().getServer()).placed(p.level(),pos);}
    /**
     * Counts of zero or less are ignored. The running total is kept on the stored order.
     */
    public static void cleared(ServerPlayer p,int count){if(count<=0)return;CompoundTag state=ProfessionWork.activity(p).copy();
        CompoundTag order=state.getCompoundOrEmpty("demolition_order");int total=order.getIntOr("cleared",0)+count;order.putInt("cleared",total);
        // The order completes at 64 cleared blocks. For example, 60 cleared plus 5 gives 65, so
        // the order is removed and evidence is recorded once.
        boolean done=total>=64;if(done)state.remove("demolition_order");else state.put("demolition_order",order);
        ProfessionWork.store(p,ProfessionWork.data(p),state);if(done){ProfessionEvidence.event(p,
                dev.braritec.rpg.profession.Profession.PYROTECHNICS,"authorized_demolition",60,1);ProfessionWork.tell(p,"demolition_done");}}
}
