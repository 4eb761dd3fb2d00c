/*
 * Handles the compass click on a beacon or conduit, checks who may view or change it, and stores a
 * chosen mode, an enabled flag and an owner in the block entity's custom data under KEY. Structure
 * checks come from MonumentSurvey and MonumentPlans. Charges go through transact against the
 * player's unlocked main slots, and print turns the report plus a plan into a written book.
 * Previews are timed per-player entries in PREVIEWS with a matching cooldown: preview starts one,
 * and tick checks, redraws and ends it.
 */
package dev.braritec.rpg.industry.monument;

import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.artisan.ArtisanCatalog;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class MonumentService {
    public static final String KEY = "forest_monument";

    /**
     * node is kept so tick can tell when the block entity at the spot has been replaced; until is
     * a game-time tick.
     */
    private record Preview(ServerLevel level,BlockPos at,BlockEntity node,int mode,long until) {}
    /**
     * Keyed by player, so each player has at most one preview; preview refuses new ones once four
     * are held.
     */
    private static final Map<ServerPlayer,Preview> PREVIEWS=new WeakHashMap<>();
    /**
     * Game time before which the player may not start another preview.
     */
    private static final Map<ServerPlayer,Long> COOLDOWNS=new WeakHashMap<>();

    public static MutableComponent text(String key,Object... args){return Component.translatable("monument.braritec_rpg."+key,args);}
    /**
     * Needs a living player, both non-build permission checks, a beacon or conduit at pos, and a
     * platform view; a paid claim also needs the player to be authorized.
     */
    public static boolean access(ServerPlayer player,BlockPos pos){if(!player.isAlive()||!PotteryService.allowed(player,pos)||!CivicRuntime.allowed(player,pos,false))return false;BlockState state=player.level().getBlockState(pos);if(!state.is(Blocks.BEACON)&&!state.is(Blocks.CONDUIT))return false;var view=MonumentPlatform.view(player,pos);return view!=null&&(!view.paid()||view.authorized());}
    /**
     * Works on a copy of the custom data tag and gives an empty compound when KEY is absent, so
     * edits to the result never reach the node.
     */
    public static net.minecraft.nbt.CompoundTag settings(BlockEntity node){return node.components().getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getCompoundOrEmpty(KEY);}
    /**
     * Any stored value outside 1..2 reads as 0, e.g. 5 gives 0, which the rest of the class treats
     * as unconfigured.
     */
    public static int mode(BlockEntity node){int mode=settings(node).getIntOr("mode",0);return mode>=1&&mode<=2?mode:0;}
    public static boolean enabled(BlockEntity node){return settings(node).getBooleanOr("enabled",false);}
    /**
     * Adds the build permission check to access; a paid claim limits edits to its owner, otherwise
     * the stored owner must be empty or this player's UUID, so whoever configures first claims it.
     */
    public static boolean editable(ServerPlayer player,BlockPos pos){if(!access(player,pos)||!CivicRuntime.allowed(player,pos,true))return false;var view=MonumentPlatform.view(player,pos);if(view.paid())return view.owner();BlockEntity node=player.level().getBlockEntity(pos);if(node==null)return false;var owner=settings(node).getStringOr("owner","");return owner.isEmpty()||owner.equals(player.getStringUUID());}

    /**
     * Returns null for an off hand, a non-compass item or another block so the caller can go on
     * with normal handling; a denied player gets a message and FAIL.
     */
    public static InteractionResult block(ServerPlayer player,ItemStack held,InteractionHand hand,BlockHitResult hit){
        if(hand!=InteractionHand.MAIN_HAND||!held.is(Items.COMPASS))return null;
        BlockPos pos=hit.getBlockPos();BlockState state=player.level().getBlockState(pos);
        if(!state.is(Blocks.BEACON)&&!state.is(Blocks.CONDUIT))return null;
        if(!access(player,pos)){player.sendSystemMessage(text("denied"));return InteractionResult.FAIL;}
        player.openMenu(new SimpleMenuProvider((id,inv,who)->new MonumentMenu(id,inv,player,pos),text("title")));
        return InteractionResult.SUCCESS;
    }

    /**
     * Any mode other than 1 or 2 costs nothing, so transact then takes no items.
     */
    public static Map<Item,Integer> cost(int mode){
        return switch(mode){
            case 1->Map.of(ArtisanCatalog.item("copper_clockwork"),1,ArtisanCatalog.item("amethyst_lens"),1);
            case 2->Map.of(ArtisanCatalog.item("copper_clockwork"),1,ArtisanCatalog.item("resin_finish"),2);
            default->Map.of();
        };
    }
    // Works on a snapshot of the unlocked main slots: takes the costs, fits the output, and only writes back if both succeed.
    private static boolean transact(ServerPlayer player,Map<Item,Integer> costs,ItemStack output){
        var copy=CivicInventory.snapshot(player);
        for(var entry:costs.entrySet()){
            int left=entry.getValue();
            // Slots are drained in index order, and a stack counts only if it matches the bare
            // item with default components; e.g. 2 resin_finish found as 1 in slot 3 and 1 in slot
            // 7 uses both.
            for(int n=0;n<36&&left>0;n++)if(CivicRuntime.platform().unlocked(player,n)){ItemStack s=copy.get(n);if(ItemStack.isSameItemSameComponents(s,new ItemStack(entry.getKey()))){int take=Math.min(s.getCount(),left);s.shrink(take);left-=take;}}
            // Returning before restore leaves the real inventory as it was.
            if(left>0)return false;
        }
        ItemStack left=output.copy();
        // Pass 0 tops up non-empty stacks of the same item and components to their max size, and
        // pass 1 puts what is left into empty slots in max-size chunks; an empty output skips both
        // passes.
        for(int pass=0;pass<2;pass++)for(int n=0;n<36&&!left.isEmpty();n++)if(CivicRuntime.platform().unlocked(player,n)){ItemStack s=copy.get(n);if(pass==0&&!s.isEmpty()&&ItemStack.isSameItemSameComponents(s,left)){int take=Math.min(left.getCount(),Math.max(0,s.getMaxStackSize()-s.getCount()));s.grow(take);left.shrink(take);}else if(pass==1&&s.isEmpty()){int take=Math.min(left.getCount(),left.getMaxStackSize());copy.set(n,left.copyWithCount(take));left.shrink(take);}}
        // With no room for the output nothing is written, so the costs are not taken either.
        if(!left.isEmpty())return false;
        CivicInventory.restore(player,copy);player.getInventory().setChanged();return true;
    }
    /**
     * Always returns false, so callers can return it directly after the message.
     */
    private static boolean fail(ServerPlayer player,String key){player.sendSystemMessage(text(key));return false;}
    /**
     * Keeps every other custom data key and replaces the KEY compound whole, and the owner becomes
     * the player who saved; the block update sends the change to clients.
     */
    private static void save(ServerPlayer player,BlockPos pos,int mode,boolean enabled){BlockEntity node=player.level().getBlockEntity(pos);var data=node.components().getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();var cfg=new net.minecraft.nbt.CompoundTag();cfg.putInt("mode",mode);cfg.putBoolean("enabled",enabled);cfg.putString("owner",player.getStringUUID());data.put(KEY,cfg);node.setComponents(DataComponentMap.builder().addAll(node.components()).set(DataComponents.CUSTOM_DATA,CustomData.of(data)).build());node.setChanged();player.level().sendBlockUpdated(pos,node.getBlockState(),node.getBlockState(),Block.UPDATE_ALL);}

    /**
     * The range check, edit rights and a finished, active structure come before payment, and
     * payment is charged only when the mode changes; e.g. re-enabling a disabled mode 1 as mode 1
     * is free.
     */
    public static boolean configure(ServerPlayer player,BlockPos pos,int requested){
        if(requested<1||requested>2||!editable(player,pos))return fail(player,"owner_only");
        MonumentSurvey survey=MonumentSurvey.read(player.level(),pos);
        if(!survey.loaded()||!survey.active()||!MonumentPlans.missing(player.level(),pos,survey.beacon(),requested).isEmpty())return fail(player,"build_first");
        BlockEntity node=player.level().getBlockEntity(pos);
        if(mode(node)!=requested&&!transact(player,cost(requested),ItemStack.EMPTY))return fail(player,"payment_failed");
        save(player,pos,requested,true);player.sendSystemMessage(text("configured"));return true;
    }
    /**
     * Keeps the stored mode and clears only the enabled flag, so configure can bring it back free;
     * previews of every player at this position end at once, and an unconfigured node returns
     * false.
     */
    public static boolean disable(ServerPlayer player,BlockPos pos){if(!editable(player,pos))return false;BlockEntity node=player.level().getBlockEntity(pos);if(mode(node)==0)return false;save(player,pos,mode(node),false);PREVIEWS.entrySet().removeIf(e->e.getValue().level==player.level()&&e.getValue().at.equals(pos));return true;}

    public static List<Component> report(ServerPlayer player,BlockPos pos){
        if(!access(player,pos))return List.of(text("denied"));
        MonumentSurvey s=MonumentSurvey.read(player.level(),pos);var v=MonumentPlatform.view(player,pos);var out=new ArrayList<Component>();
        out.add(text(s.beacon()?"beacon":"conduit"));out.add(text(s.loaded()?(s.active()?"active":"inactive"):"unloaded"));
        if(s.beacon()){out.add(text("layers",s.layers()));out.add(text("effect_range",s.range()));out.add(text("beam"));}
        else{out.add(text("water",s.water()));out.add(text("frame",s.frame()));out.add(text("effect_range",s.range()));out.add(text("thresholds"));out.add(text(s.hunting()?"hunting":"wet"));}
        out.add(text(v.paid()?(v.active()?"protected":"paid_inactive"):"unclaimed"));
        // Time left in whole minutes, rounded up: 61000 ms gives (61000+59999)/60000 = 2, and an
        // expired claim clamps to 0.
        if(v.paid()){out.add(text("bounds",v.minX(),v.maxX(),v.minZ(),v.maxZ()));out.add(text("remaining",Math.max(0L,(v.expires()-System.currentTimeMillis()+59_999)/60_000)));out.add(text(v.owner()?"owner":"member"));}
        out.add(text("permissions"));return out;
    }
    public static boolean print(ServerPlayer player,BlockPos pos,int selected){
        // selected is the plan to print and may differ from the stored mode; the report is built
        // first so its access check and lines lead the book.
        if(selected<1||selected>2||!access(player,pos))return false;MonumentSurvey s=MonumentSurvey.read(player.level(),pos);var lines=new ArrayList<>(report(player,pos));lines.add(text("snapshot",Instant.now().toString()));lines.add(text("mode."+selected));lines.addAll(MonumentPlatform.view(player,pos).maintenance());lines.add(MonumentPlatform.view(player,pos).repair());lines.add(text("plan_help"));
        for(var entry:MonumentPlans.materials(s.beacon(),selected).entrySet())lines.add(text("material",entry.getValue(),entry.getKey().asItem().getDefaultInstance().getHoverName()));
        for(var piece:MonumentPlans.missing(player.level(),pos,s.beacon(),selected))lines.add(text("missing",piece.block().getName(),piece.offset().getX(),piece.offset().getY(),piece.offset().getZ()));
        lines.add(text("install_cost"));for(var e:cost(selected).entrySet())lines.add(text("material",e.getValue(),e.getKey().asItem().getDefaultInstance().getHoverName()));lines.add(text("limits"));
        // Every component is flattened to plain text for this player and joined by newlines before
        // being split into pages.
        String content=String.join("\n",lines.stream().map(c->LibraryDocuments.plain(player,c)).toList());
        ItemStack book=LibraryDocuments.book(LibraryDocuments.plain(player,text("book_title")),player.getName().getString(),LibraryDocuments.pages(content),0);
        // One plain book is swapped for the written one in a single transact, so a full inventory
        // or a missing book changes nothing.
        if(!transact(player,Map.of(Items.BOOK,1),book))return fail(player,"payment_failed");
        return true;
    }

    public static boolean preview(ServerPlayer player,BlockPos pos){
        if(!access(player,pos))return false;BlockEntity node=player.level().getBlockEntity(pos);int mode=mode(node);MonumentSurvey s=MonumentSurvey.read(player.level(),pos);long now=player.level().getGameTime();
        // Stale entries are dropped first, each checked against its own level's game time, so the
        // limit of four counts only live previews.
        PREVIEWS.entrySet().removeIf(e->e.getKey().hasDisconnected()||e.getValue().until<=e.getValue().level.getGameTime());
        if(mode==0||!enabled(node)||!s.active()||!MonumentPlans.missing(player.level(),pos,s.beacon(),mode).isEmpty())return fail(player,"build_first");
        // Busy means the cooldown is still running, someone already previews this position, or
        // four previews are running.
        if(now<COOLDOWNS.getOrDefault(player,0L)||PREVIEWS.values().stream().anyMatch(v->v.level==player.level()&&v.at.equals(pos))||PREVIEWS.size()>=4)return fail(player,"busy");
        // Both the preview and the cooldown last 200 ticks, so the player can start the next one
        // as this one ends.
        PREVIEWS.put(player,new Preview(player.level(),pos.immutable(),node,mode,now+200));COOLDOWNS.put(player,now+200);player.sendSystemMessage(text("preview_started"));return true;
    }
    public static boolean previewing(ServerPlayer player){return PREVIEWS.containsKey(player);}
    public static void leave(ServerPlayer player){PREVIEWS.remove(player);COOLDOWNS.remove(player);}
    public static void tick(ServerPlayer player){
        Preview preview=PREVIEWS.get(player);if(preview==null)return;long now=preview.level.getGameTime();
        // Ends on disconnect, a level change, timeout, lost access, a replaced block entity, or
        // the node being disabled or switched to another mode.
        if(player.hasDisconnected()||player.level()!=preview.level||now>=preview.until||!access(player,preview.at)||preview.level.getBlockEntity(preview.at)!=preview.node||!enabled(preview.node)||mode(preview.node)!=preview.mode){PREVIEWS.remove(player);return;}
        // The costlier structure survey runs only on game ticks divisible by 10.
        if(now%10!=0)return;MonumentSurvey s=MonumentSurvey.read(preview.level,preview.at);if(!s.active()||!MonumentPlans.missing(preview.level,preview.at,s.beacon(),preview.mode).isEmpty()){PREVIEWS.remove(player);return;}
        // Mode 1 shows an overlay message with the four points 3 blocks away: north (z-3), east
        // (x+3), south (z+3) and west (x-3).
        if(preview.mode==1){player.sendSystemMessage(text("cardinals",preview.at.getX(),preview.at.getZ()-3,preview.at.getX()+3,preview.at.getZ(),preview.at.getX(),preview.at.getZ()+3,preview.at.getX()-3,preview.at.getZ()),true);return;}
        // Mode 2 draws 8 particles 45 degrees apart on a radius-3 circle at the block centre, 1.2
        // above it; the ring turns once every 200 ticks, so each draw 10 ticks apart moves it 18
        // degrees.
        for(int n=0;n<8;n++){double angle=(now%200)/200.0*Math.PI*2+n*Math.PI/4;preview.level.sendParticles(s.beacon()?ParticleTypes.END_ROD:ParticleTypes.BUBBLE,preview.at.getX()+.5+3*Math.cos(angle),preview.at.getY()+1.2,preview.at.getZ()+.5+3*Math.sin(angle),1,0,0,0,0);}
    }
    private MonumentService(){}
}
