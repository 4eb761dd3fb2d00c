/*
 * Routes a player's block clicks into a fossil research loop. Surveying bone blocks with a written
 * book stores a specimen, brushing its three landmark blocks fills a 3-bit observation mask, and
 * then reconstruct, identify and catalogue advance the same record in that order, spending items
 * or checking a guess. All progress lives in the server-wide FossilState, and each method picks a
 * record by its index in the player's list, which messages and the journal show one-based. A
 * finished catalogue book carries a species tag that lets an amethyst shard on a lectern start a
 * projection.
 */
package dev.braritec.rpg.industry.archaeology;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.BlockHitResult;

public final class FossilService {
    /**
     * Holds the last accepted survey tick per player, with weak keys. A missing entry reads as
     * -100, so a player's first survey at any tick of zero or more always passes.
     */
    private static final Map<ServerPlayer, Integer> scans = new WeakHashMap<>();
    /**
     * Every message key gets the "fossil.braritec_rpg." prefix, so "wait" becomes
     * "fossil.braritec_rpg.wait".
     */
    public static MutableComponent text(String k,Object...a){return Component.translatable("fossil.braritec_rpg."+k,a);}
    /**
     * Builds the vanilla biome translation key, e.g. "minecraft:plains" becomes
     * "biome.minecraft.plains".
     */
    public static Component biome(String id){return Component.translatable("biome."+id.replace(':','.'));}
    /**
     * Only the nether (1) and the end (2) get their own keys; every other dimension id maps to key
     * 0.
     */
    public static Component dimension(String id){return text("dimension."+(id.equals("minecraft:the_nether")?1:id.equals("minecraft:the_end")?2:0));}
    public static Component species(int value){return text("species."+value);}
    public static String coordinates(long value){BlockPos pos=BlockPos.of(value);return pos.getX()+", "+pos.getY()+", "+pos.getZ();}
    public static boolean allowed(ServerPlayer player,BlockPos pos){return PotteryService.allowed(player,pos);}
    private static void say(ServerPlayer player,String key,Object...a){player.sendSystemMessage(text(key,a));}
    private static FossilState state(ServerPlayer player){return FossilState.get(player.level().getServer());}

    /**
     * Returns null for the off hand and whenever no case matches. Each handled case returns
     * SUCCESS, or FAIL when allowed rejects the position. The checks run in order, and the first
     * matching block and item pair wins.
     */
    public static InteractionResult use(ServerPlayer player,ItemStack held,InteractionHand hand,BlockHitResult hit){
        if(hand!=InteractionHand.MAIN_HAND)return null;BlockPos pos=hit.getBlockPos();ServerLevel level=player.level();
        if(level.getBlockState(pos).is(Blocks.CARTOGRAPHY_TABLE)&&held.is(Items.BRUSH)){if(!allowed(player,pos))return InteractionResult.FAIL;player.openMenu(new SimpleMenuProvider((id,inv,who)->new FossilMenu(id,inv,player,pos),text("workshop")));return InteractionResult.SUCCESS;}
        // Only a lectern whose book passes catalogueSpecies reacts. The message depends on whether
        // FossilProjection.start returned true.
        if(held.is(Items.AMETHYST_SHARD)&&level.getBlockEntity(pos)instanceof LecternBlockEntity lectern&&catalogueSpecies(lectern.getBook())>=0){if(!allowed(player,pos))return InteractionResult.FAIL;say(player,FossilProjection.start(player,lectern)?"projected":"projection_busy");return InteractionResult.SUCCESS;}
        if(level.getBlockState(pos).is(Blocks.BONE_BLOCK)&&(ExcavationService.book(held)||held.is(Items.BRUSH)||held.is(Items.SPYGLASS))){
            if(!allowed(player,pos))return InteractionResult.FAIL;
            // Surveys are rate-limited to one every 40 ticks per player.
            if(ExcavationService.book(held)){int tick=level.getServer().getTickCount();if(tick-scans.getOrDefault(player,-100)<40){say(player,"wait");return InteractionResult.SUCCESS;}scans.put(player,tick);var found=FossilSurvey.find(player,pos);if(found==null)say(player,"no_shape");else{int index=state(player).add(player.getUUID(),found);if(index<0)say(player,"full");else say(player,"documented",index+1,text(found.skull()?"skull":"axial"),found.bones(),found.total());}return InteractionResult.SUCCESS;}
            // This is a copy, so index i matches the position that update writes back to.
            List<FossilState.Specimen> records=state(player).records(player.getUUID());
            // Only the first record in this dimension whose origin is within 32 blocks (squared
            // distance 1024) is handled, because the loop returns from inside.
            for(int i=0;i<records.size();i++){var record=records.get(i);if(!record.dimension().equals(level.dimension().identifier().toString())||BlockPos.of(record.origin()).distSqr(pos)>1024)continue;
                // Reports only the landmarks that are still bone blocks in loaded chunks, and
                // marks each one done or pending from its bit in the mask.
                if(held.is(Items.SPYGLASS)){for(int p=0;p<3;p++){BlockPos point=BlockPos.of(record.landmarks().get(p));if(level.hasChunkAt(point)&&level.getBlockState(point).is(Blocks.BONE_BLOCK)){level.sendParticles(player,ParticleTypes.END_ROD,false,false,point.getX()+.5,point.getY()+1.05,point.getZ()+.5,8,.12,.08,.12,.005);say(player,"landmark",p+1,coordinates(point.asLong()),(record.observations()&(1<<p))!=0?text("done"):text("pending"));}}return InteractionResult.SUCCESS;}
                // The clicked block must be a landmark, and its index picks the bit, e.g. landmark
                // 2 gives 0b100. record is the copy from before the update, so the count uses
                // observations|bit: with 0b001 stored, brushing landmark 2 reports 2. The brush
                // loses durability only on a new observation.
                int point=record.landmarks().indexOf(pos.asLong());if(point<0){say(player,"use_spyglass");return InteractionResult.SUCCESS;}int bit=1<<point;if((record.observations()&bit)!=0){say(player,"already");return InteractionResult.SUCCESS;}state(player).update(player.getUUID(),i,record.observe(bit));held.hurtAndBreak(1,player,EquipmentSlot.MAINHAND);say(player,"observed",Integer.bitCount(record.observations()|bit));return InteractionResult.SUCCESS;}
            say(player,"book_first");return InteractionResult.SUCCESS;}
        return null;
    }

    /**
     * Needs all three observations (0b111) and no earlier restoration. The two clay balls are
     * taken only after those checks pass, and a bad index returns false with no message.
     */
    public static boolean reconstruct(ServerPlayer player,int index){List<FossilState.Specimen> records=state(player).records(player.getUUID());if(index<0||index>=records.size())return false;var record=records.get(index);if(record.observations()!=0b111||record.restored()){say(player,"restore_need");return false;}if(!pay(player,Items.CLAY_BALL,2))return false;state(player).update(player.getUUID(),index,record.reconstruct());ProfessionEvidence.completed(player,Profession.ARCHAEOLOGY,"fossil_reconstruction",record.dimension()+":"+record.origin(),24);say(player,"restored");return true;}
    /**
     * A wrong guess costs nothing and leaves the record open for another try.
     */
    public static boolean identify(ServerPlayer player,int index,int guessed){List<FossilState.Specimen> records=state(player).records(player.getUUID());if(index<0||index>=records.size())return false;var record=records.get(index);if(!record.restored()||record.identified())return false;if(guessed!=record.species()){say(player,"mismatch");return false;}state(player).update(player.getUUID(),index,record.identify());ProfessionEvidence.discovery(player,Profession.ARCHAEOLOGY,"fossil_species",String.valueOf(record.species()));say(player,"identified",species(guessed));return true;}
    /**
     * Counts the whole inventory first, so it never takes part of the cost and then fails. It then
     * shrinks stacks slot by slot: needing 2 with 1 in one slot and 5 in a later one takes 1 from
     * each.
     */
    private static boolean pay(ServerPlayer player,net.minecraft.world.item.Item item,int amount){if(player.getInventory().countItem(item)<amount){say(player,"cost",amount,item.getDefaultInstance().getHoverName());return false;}for(int slot=0;slot<player.getInventory().getContainerSize()&&amount>0;slot++){ItemStack stack=player.getInventory().getItem(slot);if(stack.is(item)){int moved=Math.min(amount,stack.getCount());stack.shrink(moved);amount-=moved;}}player.getInventory().setChanged();return true;}

    /**
     * Needs this record identified and a partner from FossilState.partner, then spends one book.
     * The eight pages cover the title, each site's location and anatomy, the species' motion, the
     * projection and provenance. The species goes into custom data under the key that
     * catalogueSpecies reads back.
     */
    public static ItemStack catalogue(ServerPlayer player,int index){List<FossilState.Specimen> records=state(player).records(player.getUUID());if(index<0||index>=records.size())return ItemStack.EMPTY;var first=records.get(index);var pair=state(player).partner(player.getUUID(),first);if(!first.identified()||pair.isEmpty()){say(player,"compare_need");return ItemStack.EMPTY;}if(!pay(player,Items.BOOK,1))return ItemStack.EMPTY;var second=pair.get();List<MutableComponent> pages=List.of(text("museum_title").append("\n\n").append(species(first.species())).append("\n\n").append(text("fiction")),text("book_site",1,coordinates(first.origin()),dimension(first.dimension())),text("book_anatomy",text(first.skull()?"skull":"axial"),first.bones(),first.total(),biome(first.biome())),text("book_site",2,coordinates(second.origin()),dimension(second.dimension())),text("book_anatomy",text(second.skull()?"skull":"axial"),second.bones(),second.total(),biome(second.biome())),text("book_motion."+first.species()),text("book_projection"),text("provenance"));ItemStack result=new ItemStack(Items.WRITTEN_BOOK);result.set(DataComponents.WRITTEN_BOOK_CONTENT,new WrittenBookContent(Filterable.passThrough("Forest \u00b7 F\u00f3siles"),player.getName().getString(),0,pages.stream().map(Filterable::<Component>passThrough).toList(),true));CustomData.update(DataComponents.CUSTOM_DATA,result,tag->tag.putInt("forest_fossil_species",first.species()));return result;}
    /**
     * Returns 0 to 2, or -1 for a non-written book, no custom data, a missing tag or an
     * out-of-range value.
     */
    public static int catalogueSpecies(ItemStack stack){if(!stack.is(Items.WRITTEN_BOOK)||!stack.has(DataComponents.WRITTEN_BOOK_CONTENT))return -1;CustomData custom=stack.get(DataComponents.CUSTOM_DATA);if(custom==null)return -1;int value=custom.copyTag().getIntOr("forest_fossil_species",-1);return value>=0&&value<3?value:-1;}
    /**
     * Shows only each record's next step: pending landmarks while the mask is below 7, then
     * restoration, then the species clue, and finally the species with a museum or comparison hint
     * depending on whether a partner exists.
     */
    public static Component journal(ServerPlayer player){List<FossilState.Specimen> records=state(player).records(player.getUUID());MutableComponent result=text("intro").append("\n\n").append(text("controls")).append("\n\n").append(text("provenance")).append("\n\n");if(records.isEmpty())return result.append(text("empty"));for(int i=0;i<records.size();i++){var record=records.get(i);result.append(text("record",i+1,text(record.skull()?"skull":"axial"),coordinates(record.origin()))).append("\n").append(text("preservation",record.bones(),record.total(),biome(record.biome()))).append("\n");if(record.observations()!=7){result.append(text("next_brush",Integer.bitCount(record.observations())));for(int p=0;p<3;p++)if((record.observations()&(1<<p))==0)result.append("\n").append(text("landmark",p+1,coordinates(record.landmarks().get(p)),text("pending")));}else if(!record.restored())result.append(text("next_restore"));else if(!record.identified())result.append(text("clue."+record.species())).append("\n").append(text("next_identify"));else result.append(species(record.species())).append("\n").append(text(state(player).partner(player.getUUID(),record).isPresent()?"next_museum":"compare_need"));result.append("\n\n");}return result;}
    private FossilService(){}
}
