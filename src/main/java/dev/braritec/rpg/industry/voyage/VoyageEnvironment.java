/*
 * Defines three voyage station kinds, each keyed by a marker block, and checks whether a marker's
 * surroundings meet that kind's build rules and what a mount's ride is observing. kind and marker
 * map between the indexes 0 to 2 and their blocks. loaded and biome are the shared gates that
 * missing, permitted and medium call before reading blocks. missing walks the requirements in a
 * fixed order and names the first one that fails, while observations packs per-ride conditions
 * into bit flags.
 */
package dev.braritec.rpg.industry.voyage;

import dev.braritec.rpg.industry.pets.PetService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class VoyageEnvironment{
private VoyageEnvironment(){
}

/**
 * Any kind other than 0 or 1 maps to prismarine bricks, so kind only ever returns 0, 1, 2 or -1.
 */
public static Block marker(int kind){
return kind==0?Blocks.CHISELED_SANDSTONE:kind==1?Blocks.POLISHED_BASALT:Blocks.PRISMARINE_BRICKS;
}

public static int kind(Block block){
for(int index=0;index<3;index++){
if(block==marker(index)){
return index;
}
}
return -1;
}

public static boolean loaded(ServerLevel level,BlockPos anchor,int radius,int below,int above){
// The shift binds after the subtraction, and the arithmetic shift floors even negative values to
// chunk coordinates. For example, anchor x = -3 with radius 4 spans x from -7 to 1, which is
// chunks -1 to 0.
for(int x=anchor.getX()-radius>>4;x<=anchor.getX()+radius>>4;x++)for(int z=anchor.getZ()-radius>>4;z<=anchor.getZ()+radius>>4;z++){
if(!level.getChunkSource().hasChunk(x,z)){
return false;
}
}
// The vertical span from below the anchor to above it must also fit inside the level's height
// limits.
return anchor.getY()-below>=level.getMinY()&&anchor.getY()+above<=level.getMaxY();
}

public static boolean biome(ServerLevel level,BlockPos anchor,int kind){
// Kind 1 accepts any Nether biome, and every kind other than 0 and 1 is treated as the ocean kind.
return kind==0?level.dimension()==Level.OVERWORLD&&level.getBiome(anchor).is(Biomes.DESERT):
kind==1?level.dimension()==Level.NETHER:level.dimension()==Level.OVERWORLD&&level.getBiome(anchor).is(BiomeTags.IS_OCEAN);
}

public static boolean permitted(ServerPlayer player,BlockPos anchor){
if(!loaded(player.level(),anchor,4,2,4)){
return false;
}
// Every position in the same 9 by 7 by 9 box that missing scans must pass the access check, so a
// single denied block rejects the station.
for(BlockPos pos:BlockPos.betweenClosed(anchor.offset(-4,-2,-4),anchor.offset(4,4,4))){
if(!PetService.access(player,pos)){
return false;
}
}
return true;
}

// Returns "ready" or the key of the first requirement the station still lacks.
public static String missing(ServerLevel level,BlockPos anchor,int kind){
if(!loaded(level,anchor,4,2,4)){
return "loaded";
}
if(!level.getBlockState(anchor).is(marker(kind))){
return "marker";
}
if(!biome(level,anchor,kind)){
return "biome."+kind;
}
boolean water=false;
boolean hay=false;
boolean lava=false;
boolean light=false;
boolean berth=false;
boolean rest=false;
int waterCount=0;
int lavaCount=0;

// One pass over the box's 567 positions gathers every flag and count. Flowing fluid counts too,
// because the tag test is made on the fluid state.
for(BlockPos pos:BlockPos.betweenClosed(anchor.offset(-4,-2,-4),anchor.offset(4,4,4))){
var state=level.getBlockState(pos);
var fluid=level.getFluidState(pos);
if(fluid.is(FluidTags.WATER)){
water=true;
waterCount++;
}
if(fluid.is(FluidTags.LAVA)){
lava=true;
lavaCount++;
}
if(state.is(Blocks.HAY_BLOCK)){
hay=true;
}
if(state.is(Blocks.SEA_LANTERN)){
light=true;
}
}

if(kind==0){
if(!water||!hay){
return "oasis_supplies";
}
for(Direction direction:Direction.Plane.HORIZONTAL){
BlockPos tower=anchor.relative(direction,2);
boolean clear=true;
for(BlockPos pos:BlockPos.betweenClosed(tower.offset(-1,0,-1),tower.offset(1,4,1))){
// The bottom and top layers (offsets 0 and 4) must be solid-render blocks and the three layers
// between must be air. This gives a roofed 3 by 3 shelter centred two blocks from the anchor, and
// one such side is enough.
if(pos.getY()==tower.getY()||pos.getY()==tower.getY()+4?!level.getBlockState(pos).isSolidRender():!level.getBlockState(pos).isAir()){
clear=false;
}
}
if(clear){
rest=true;
}
}
return rest?"ready":"shade";
}
if(kind==1){
// At least 9 lava positions are needed, for example one full 3 by 3 layer.
if(!lava||lavaCount<9){
return "lava";
}
// A berth needs a lava pad two blocks to one side, with its bottom layer lava and two air layers
// above. The opposite side needs a landing with a solid-render floor and two air layers.
for(Direction direction:Direction.Plane.HORIZONTAL){
BlockPos pad=anchor.relative(direction,2);
boolean pool=true;
for(BlockPos pos:BlockPos.betweenClosed(pad.offset(-1,0,-1),pad.offset(1,2,1))){
if(pos.getY()==pad.getY()?!level.getFluidState(pos).is(FluidTags.LAVA):!level.getBlockState(pos).isAir()){
pool=false;
}
}
BlockPos landing=anchor.relative(direction.getOpposite(),2);
for(BlockPos pos:BlockPos.betweenClosed(landing.offset(-1,0,-1),landing.offset(1,2,1))){
if(pos.getY()==landing.getY()?!level.getBlockState(pos).isSolidRender():!level.getBlockState(pos).isAir()){
pool=false;
}
}
// The anchor itself also needs solid footing below and two air blocks above.
if(pool&&level.getBlockState(anchor.below()).isSolidRender()&&level.getBlockState(anchor.above()).isAir()&&level.getBlockState(anchor.above(2)).isAir()){
berth=true;
}
}
return berth?"ready":"berth";
}

// The ocean kind needs at least 48 water positions and a sea lantern anywhere in the box.
if(!water||waterCount<48){
return "water";
}
if(!light){
return "light";
}
for(Direction direction:Direction.Plane.HORIZONTAL){
BlockPos pad=anchor.relative(direction,2);
boolean pool=true;
for(BlockPos pos:BlockPos.betweenClosed(pad.offset(-1,0,-1),pad.offset(1,2,1))){
// Each of the pad's 27 positions must be water with no collision shape, so waterlogged solid
// blocks do not count.
if(!level.getFluidState(pos).is(FluidTags.WATER)||!level.getBlockState(pos).getCollisionShape(level,pos).isEmpty()){
pool=false;
}
}
if(pool){
berth=true;
}
}
return berth?"ready":"submerged_berth";
}

/**
 * Looks only at the block itself plus one above and below. Kind 0 needs neither water nor lava at
 * the position, while kind 1 accepts lava at the position or just under it.
 */
public static boolean medium(ServerLevel level,BlockPos pos,int kind){
if(!loaded(level,pos,0,1,1)||!biome(level,pos,kind)){
return false;
}
return kind==0?!level.getFluidState(pos).is(FluidTags.WATER)&&!level.getFluidState(pos).is(FluidTags.LAVA):
kind==1?level.getFluidState(pos).is(FluidTags.LAVA)||level.getFluidState(pos.below()).is(FluidTags.LAVA):
level.getFluidState(pos).is(FluidTags.WATER);
}

// Bit flags for the conditions observed on the current ride.
public static int observations(ServerPlayer player,Mob mount,int kind){
ServerLevel level=player.level();
BlockPos pos=mount.blockPosition();
int notes=0;
// Bits 1, 4 and 8 carry a different meaning for each kind. For example, an ocean ride in deep
// water near coral returns 1|4|8 = 13.
if(kind==0){
if(mount.onGround()&&medium(level,pos,0)&&level.getBlockState(pos.below()).is(BlockTags.SAND)){
notes|=1;
}
if(mount.getPassengers().size()>=2){
notes|=4;
}
if(level.canSeeSky(pos.above(2))&&medium(level,pos,0)){
notes|=8;
}
}
if(kind==1){
if(mount instanceof Strider strider&&!strider.isSuffocating()&&medium(level,pos,1)){
notes|=1;
}
if(player.getMainHandItem().is(Items.WARPED_FUNGUS_ON_A_STICK)||player.getOffhandItem().is(Items.WARPED_FUNGUS_ON_A_STICK)){
notes|=4;
}
if(mount instanceof Strider strider&&strider.isSuffocating()){
notes|=8;
}
}
if(kind==2&&mount.isInWater()&&medium(level,pos,2)){
notes|=1;
// The loaded check with 8 above first confirms the column stays inside the height limit. The loop
// then stops at the first non-water block, so deep means water in all eight blocks above.
boolean deep=loaded(level,pos,0,0,8);
for(int y=1;y<=8&&deep;y++){
deep=level.getFluidState(pos.above(y)).is(FluidTags.WATER);
}
if(deep){
notes|=4;
}
// Coral is searched in a 9 by 7 by 9 box around the mount, and the search stops at the first coral
// block found.
if(loaded(level,pos,4,2,4)){
for(BlockPos block:BlockPos.betweenClosed(pos.offset(-4,-2,-4),pos.offset(4,4,4))){
if(level.getBlockState(block).is(BlockTags.CORAL_BLOCKS)){
notes|=8;
break;
}
}
}
}
return notes;
}
}
