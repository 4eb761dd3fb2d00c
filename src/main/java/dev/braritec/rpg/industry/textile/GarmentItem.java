/*
 * Turns a single-use garment item into a permanent textile style unlock. A server-side main-hand
 * use first passes the lobby and inventory gates. It then removes the one held garment and sets
 * its id under textile_styles in a copy of the profession activity. Slots and activity are
 * committed together through ProfessionTransaction, and the matching account reward is granted.
 */
package dev.braritec.rpg.industry.textile;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class GarmentItem extends Item {
    private final String id;
    public GarmentItem(String id){super(IndustryCatalog.properties(id).stacksTo(1));this.id=id;}
    /**
     * Only woven_tunic gets its own reward; every other id, including an unknown one, maps to the
     * trousers reward.
     */
    public static String reward(String id){return id.equals("woven_tunic")?"reward_woven_tunic":"reward_woven_trousers";}
    /**
     * Either source counts as owned, so a style earned on the account blocks a second use even
     * when the activity flag is missing.
     */
    public static boolean unlocked(ServerPlayer p,String id){return ProfessionWork.activity(p).getCompoundOrEmpty("textile_styles").getBooleanOr(id,false)||AccountRuntime.earned(p.getUUID(),reward(id));}
    @Override public InteractionResult use(Level l,Player u,InteractionHand h){
        if(h!=InteractionHand.MAIN_HAND)return InteractionResult.FAIL;
        if(u instanceof ServerPlayer p){if(AuroraService.world(p.level().getServer())){p.sendSystemMessage(AuroraService.text("edit_in_lobby"));return InteractionResult.FAIL;}if(!TextileService.playerContext(p)||p.containerMenu!=p.inventoryMenu||!LivingTools.inventoryAccess(p,p.getInventory().getSelectedSlot()))return InteractionResult.FAIL;
            if(unlocked(p,id)){p.sendOverlayMessage(TextileService.text("already_owned"));return InteractionResult.FAIL;}
            // Works on the transaction's slot list rather than the live inventory, and refuses a
            // stack of two or more, so exactly one item is consumed.
            var slots=ProfessionTransaction.inventory(p);var source=slots.get(p.getInventory().getSelectedSlot());if(!source.is(this)||source.getCount()!=1)return InteractionResult.FAIL;
            // The styles tag is written back into the copy, so the flag lands even when no
            // textile_styles tag existed before.
            slots.set(p.getInventory().getSelectedSlot(),ItemStack.EMPTY);var state=ProfessionWork.activity(p).copy();var styles=state.getCompoundOrEmpty("textile_styles");styles.putBoolean(id,true);state.put("textile_styles",styles);
            ProfessionTransaction.commit(p,slots,ProfessionWork.data(p),state);AccountRuntime.reward(p,reward(id));p.sendSystemMessage(TextileService.text("unlocked"));}
        // Client-side calls skip every check above and report success.
        return InteractionResult.SUCCESS;
    }
    @Override public void appendHoverText(ItemStack s,Item.TooltipContext c,TooltipDisplay d,Consumer<Component> out,TooltipFlag f){super.appendHoverText(s,c,d,out,f);out.accept(TextileService.text("garment_help"));}
}
