/*
 * Reads the beacon pyramid or conduit structure around a position into an immutable record with
 * counts, effect range and the positions that fail their requirement. If any block within the
 * check radius (4 for beacons, 2 for conduits) is not loaded, it returns a record with loaded
 * false and all counts zero. Beacons report complete pyramid layers; conduits report water and
 * frame counts.
 */
package dev.braritec.rpg.industry.monument;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.ConduitBlockEntity;

public record MonumentSurvey(boolean beacon,boolean loaded,boolean active,int layers,int frame,int water,int range,boolean hunting,List<BlockPos> missing) {
    /**
     * Copies missing so the record cannot be changed through the list the caller passed.
     */
    public MonumentSurvey {missing=List.copyOf(missing);}
    // Offsets of the conduit frame: the three axis-aligned rings of the 5x5x5 shell around the conduit.
    public static final List<BlockPos> FRAME=framePositions();
    /**
     * Each axis ring holds 16 positions and the three rings share 6, giving 42 frame offsets in
     * all.
     */
    private static List<BlockPos> framePositions(){var list=new ArrayList<BlockPos>();for(int x=-2;x<=2;x++)for(int y=-2;y<=2;y++)for(int z=-2;z<=2;z++)if(Math.abs(x)>1||Math.abs(y)>1||Math.abs(z)>1)if(x==0&&(Math.abs(y)==2||Math.abs(z)==2)||y==0&&(Math.abs(x)==2||Math.abs(z)==2)||z==0&&(Math.abs(x)==2||Math.abs(y)==2))list.add(new BlockPos(x,y,z));return List.copyOf(list);}

    public static MonumentSurvey read(ServerLevel level,BlockPos pos){
        boolean beacon=level.getBlockState(pos).is(Blocks.BEACON);int radius=beacon?4:2;
        if(!level.hasChunksAt(pos.offset(-radius,-radius,-radius),pos.offset(radius,radius,radius)))return new MonumentSurvey(beacon,false,false,0,0,0,0,false,List.of());
        var missing=new ArrayList<BlockPos>();
        if(beacon){
            // Layer y is the (2y+1) by (2y+1) square y blocks below; counting stops at the first
            // layer with any non-base block, whose gaps are added to missing, e.g. full 3x3 and
            // 5x5 layers and one gap in 7x7 give 2.
            int layers=0;for(int y=1;y<=4;y++){var faults=new ArrayList<BlockPos>();for(int x=-y;x<=y;x++)for(int z=-y;z<=y;z++){var q=pos.offset(x,-y,z);if(!level.getBlockState(q).is(BlockTags.BEACON_BASE_BLOCKS))faults.add(q);}if(!faults.isEmpty()){missing.addAll(faults);break;}layers=y;}
            boolean active=layers>0&&level.getBlockEntity(pos) instanceof BeaconBlockEntity node&&!node.getBeamSections().isEmpty();
            // Range is 10 per layer plus 10, e.g. 2 layers give 30, and is 0 when inactive.
            return new MonumentSurvey(true,true,active,layers,0,0,active?10+layers*10:0,false,missing);
        }
        int water=0,frame=0;
        // The 3x3x3 block around the conduit, itself included, must be water, so a full count is
        // 27.
        for(var q:BlockPos.betweenClosed(pos.offset(-1,-1,-1),pos.offset(1,1,1)))if(level.isWaterAt(q))water++;else missing.add(q.immutable());
        for(var off:FRAME){var q=pos.offset(off);if(level.getBlockState(q).is(BlockTags.CONDUIT_EFFECT_BLOCK))frame++;else missing.add(q);}
        boolean active=water==27&&frame>=16&&level.getBlockEntity(pos) instanceof ConduitBlockEntity node&&node.isActive();
        // Range is 16 per whole group of 7 frame blocks: 16 blocks give 32 and the full 42 give
        // 96, which also turns hunting on.
        return new MonumentSurvey(false,true,active,0,frame,water,active?16*(frame/7):0,active&&frame>=42,missing);
    }
}
