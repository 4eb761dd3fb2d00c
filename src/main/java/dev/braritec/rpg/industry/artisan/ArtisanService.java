/*
 * Routes main-hand clicks with artisan tools to decorated pots and lecterns. A wax mould records a
 * pot's four face motifs into its custom data when sneaking, and otherwise rearranges a pot's
 * existing sherds to match a recorded pattern. An amethyst lens either calibrates a lectern book
 * into a projector, which raises its projection time, or starts an art or fossil projection from
 * it. Every action first passes permitted, and paid actions charge through CivicCommunityService
 * only after all other checks succeed.
 */
package dev.braritec.rpg.industry.artisan;

import dev.braritec.rpg.industry.archaeology.FossilProjection;
import dev.braritec.rpg.industry.archaeology.FossilService;
import dev.braritec.rpg.industry.archaeology.PotteryCatalog;
import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.archaeology.PotteryState;
import dev.braritec.rpg.industry.art.ArtExhibition;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.sky.SkyService;
import dev.braritec.rpg.industry.utility.UtilityMould;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.settlement.CivicCommunityService;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.DecoratedPotBlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.PotDecorations;
import net.minecraft.world.phys.BlockHitResult;

/** Handles wax moulds on decorated pots and lenses or survey instruments on lecterns. */
public final class ArtisanService {
    public static final String INSTRUMENT = "forest_survey_instrument", MOULD = "forest_pottery_mould",
            PROJECTOR = "forest_artisan_projector";

    public static MutableComponent text(String key, Object... args){return Component.translatable("artisan."+"braritec_rpg"+"."+key,args);}

    /**
     * Only a spyglass whose custom data carries a true INSTRUMENT flag counts; a plain spyglass
     * does not.
     */
    public static boolean instrument(ItemStack stack){
        return stack.is(Items.SPYGLASS) && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getBooleanOr(INSTRUMENT,false);
    }

    /**
     * Because && binds tighter than ||, a book yields 400 if it has neither an art scene nor a
     * catalogue species, or if it lacks the PROJECTOR flag; only a flagged book with a scene or
     * species yields 1200.
     */
    public static int projectionTicks(ItemStack book){
        return ArtService.scene(book)==null && FossilService.catalogueSpecies(book)<0 ||
                !book.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getBooleanOr(PROJECTOR,false)
                ?400:1200;
    }

    /**
     * All four checks must hold: the player is alive, pottery and civic rules allow the position,
     * and the platform reports the currently selected hotbar slot as unlocked.
     */
    private static boolean permitted(ServerPlayer player, BlockPos pos){
        return player.isAlive() && PotteryService.allowed(player,pos) && CivicRuntime.allowed(player,pos,false)
                && CivicRuntime.platform().unlocked(player,player.getInventory().getSelectedSlot());
    }

    private static boolean fail(ServerPlayer player,String key){player.sendSystemMessage(text(key)); return false;}

    /**
     * Returns null unless the stack is a wax mould holding four valid faces. For example, an
     * unrecorded mould reads face0 as the default -2 and fails at once.
     */
    public static int[] pattern(ItemStack mould){
        if(!mould.is(ArtisanCatalog.item("wax_mould"))) return null;
        CompoundTag tag=mould.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag()
                .getCompoundOrEmpty(MOULD); int[] out=new int[4];
        // The valid range for a face is -1 up to MOTIFS.size() minus 1.
        for(int n=0;n<4;n++){out[n]=tag.getIntOr("face"+n,-2); if(out[n]<-1||out[n]>=PotteryCatalog.MOTIFS.size()) return null;}
        return out;
    }

    /**
     * Writing MOULD replaces any earlier recording. The lore is rebuilt from scratch with 1-based
     * face numbers.
     */
    public static boolean record(ServerPlayer player,DecoratedPotBlockEntity pot){
        if(!permitted(player,pot.getBlockPos()) || !player.getMainHandItem().is(ArtisanCatalog.item("wax_mould")))
            return false;
        List<ItemStack> faces=PotteryCatalog.faces(pot.getDecorations()); CompoundTag tag=new CompoundTag();
        for(int n=0;n<4;n++) tag.putInt("face"+n,PotteryCatalog.motif(faces.get(n)));
        // UtilityMould adds its own data to the same tag before it is stored.
        UtilityMould.record(tag,pot.getDecorations());
        CustomData.update(DataComponents.CUSTOM_DATA,player.getMainHandItem(),t->t.put(MOULD,tag));
        ArrayList<Component> lore=new ArrayList<>(); lore.add(text("use.wax_mould"));
        for(int n=0;n<4;n++) lore.add(text("face",n+1,faces.get(n).getHoverName()));
        player.getMainHandItem().set(DataComponents.LORE,new ItemLore(lore));
        // Marks the inventory changed and broadcasts the menu so the client sees the new data and
        // lore.
        player.getInventory().setChanged(); player.containerMenu.broadcastChanges();
        player.sendSystemMessage(text("recorded")); return true;
    }

    public static boolean apply(ServerPlayer player,DecoratedPotBlockEntity pot){
        if(!permitted(player,pot.getBlockPos())) return false; int[] pattern=pattern(player.getMainHandItem());
        if(pattern==null) return fail(player,"empty_mould");
        // A recording whose version is 2 or higher goes wholly to UtilityMould.apply. A missing
        // version reads as 0 and takes the path below.
        if(player.getMainHandItem().getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag()
                .getCompoundOrEmpty(MOULD).getIntOr("version",0)>=2)
            return UtilityMould.apply(player,pot,pattern);
        if(!PotteryState.get(player.level().getServer()).anyComplete(player.getUUID()))
            return fail(player,"collection");
        List<ItemStack> old=PotteryCatalog.faces(pot.getDecorations()), remaining=new ArrayList<>(old), next=new ArrayList<>();
        // Each wanted motif takes the first matching face still left, so duplicates need as many
        // copies on the pot. With faces A,B,A,C, the pattern A,A,B,C succeeds, but A,B,B,C fails
        // at the second B.
        for(int motif:pattern){
            int found=-1; for(int n=0;n<remaining.size();n++) if(PotteryCatalog.motif(remaining.get(n))==motif){found=n;break;}
            if(found<0) return fail(player,"pieces");
            next.add(remaining.remove(found));
        }
        // A pattern that would leave the pot unchanged is refused before any clay is charged.
        PotDecorations result=PotteryCatalog.decorations(next); if(result.equals(pot.getDecorations()))
            return fail(player,"same");
        // If payment fails, the method returns without touching the pot.
        if(!CivicCommunityService.pay(player,Map.of(Items.CLAY_BALL,1))) return false;
        PotteryService.update(pot,result); pot.wobble(DecoratedPotBlockEntity.WobbleStyle.POSITIVE);
        player.sendSystemMessage(text("applied")); return true;
    }

    public static boolean calibrate(ServerPlayer player,LecternBlockEntity desk){
        if(!permitted(player,desk.getBlockPos()) || !player.getMainHandItem().is(ArtisanCatalog.item("amethyst_lens")))
            return false;
        ItemStack source=desk.getBook(); if(ArtService.scene(source)==null
                && FossilService.catalogueSpecies(source)<0) return fail(player,"catalogue");
        // A result above 400 means the book already carries the PROJECTOR flag.
        if(projectionTicks(source)>400) return fail(player,"already");
        if(!CivicCommunityService.pay(player,Map.of(ArtisanCatalog.item("copper_clockwork"),1,
                ArtisanCatalog.item("resin_finish"),1))) return false;
        // The book is copied and the copy is modified, then set back into the lectern. The stack
        // first read from it is never altered.
        ItemStack book=source.copy();
        CustomData.update(DataComponents.CUSTOM_DATA,book,t->t.putBoolean(PROJECTOR,true));
        ArrayList<Component> lore=new ArrayList<>(book.getOrDefault(DataComponents.LORE,ItemLore.EMPTY).lines());
        lore.add(text("projector_lore")); book.set(DataComponents.LORE,new ItemLore(lore));
        desk.setBook(book,player); desk.setChanged();
        // UPDATE_ALL pushes the block update to clients so the new book is visible.
        player.level().sendBlockUpdated(desk.getBlockPos(),desk.getBlockState(),desk.getBlockState(),Block.UPDATE_ALL);
        ProfessionEvidence.completed(player,Profession.RESONANCE_ARTIFICE,"calibration",
                String.valueOf(source.get(DataComponents.WRITTEN_BOOK_CONTENT)),24);
        player.sendSystemMessage(text("calibrated")); return true;
    }

    /**
     * Returns null for an off-hand use, or when no tool and block pair matches, and returns a
     * result only for the cases handled here.
     */
    public static InteractionResult block(ServerPlayer player,ItemStack held,InteractionHand hand,BlockHitResult hit){
        if(hand!=InteractionHand.MAIN_HAND) return null; BlockPos pos=hit.getBlockPos();
        BlockEntity block=player.level().getBlockEntity(pos);
        if(held.is(ArtisanCatalog.item("wax_mould")) && block instanceof DecoratedPotBlockEntity pot){
            if(!permitted(player,pos)) return InteractionResult.FAIL;
            // SUCCESS is returned even when record or apply refuses; refusals surface only as chat
            // messages.
            if(player.isShiftKeyDown()) record(player,pot); else apply(player,pot);
            return InteractionResult.SUCCESS;
        }
        if(block instanceof LecternBlockEntity desk){
            if(instrument(held)){
                if(!permitted(player,pos)) return InteractionResult.FAIL;
                SkyService.open(player,pos); return InteractionResult.SUCCESS;
            }
            if(held.is(ArtisanCatalog.item("amethyst_lens"))){
                if(!permitted(player,pos)) return InteractionResult.FAIL;
                // Without sneaking, an art scene takes priority over a fossil catalogue when
                // deciding what to project.
                if(player.isShiftKeyDown()) calibrate(player,desk);
                else if(ArtService.scene(desk.getBook())!=null)
                    player.sendSystemMessage(text(ArtExhibition.start(player,desk)?"projected":"space"));
                else if(FossilService.catalogueSpecies(desk.getBook())>=0)
                    player.sendSystemMessage(text(FossilProjection.start(player,desk)?"projected":"space"));
                else fail(player,"catalogue");
                return InteractionResult.SUCCESS;
            }
        }
        return null;
    }

    private ArtisanService(){}
}
