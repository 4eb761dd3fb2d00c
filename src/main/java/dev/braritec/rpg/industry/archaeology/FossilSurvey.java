/*
 * Matches the bone blocks around a clicked block against vanilla fossil structure templates and
 * turns the best fit into a new FossilState.Specimen. find gathers bone blocks in loaded chunks
 * within 16 blocks horizontally and 10 vertically, and gives up below 3 or above 1024. It then
 * loads the templates through forms and tries each rotation with each template bone placed on the
 * clicked block. From the winning fit it picks three spread-out matched bones as the landmarks
 * that FossilService asks players to brush.
 */
package dev.braritec.rpg.industry.archaeology;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class FossilSurvey {
    /**
     * bones holds bone-block positions relative to the template origin, before rotation.
     */
    public record Form(String id,int species,List<BlockPos> bones){}
    /**
     * Loads fossil/skull_1..4, fossil/spine_1..4 and nether_fossils/fossil_1..14. Numbers 1 and 2
     * give species 0, numbers 3 and 4 give species 1, and all nether templates give species 2.
     * Templates that are absent or have fewer than 3 or more than 512 bones are skipped.
     */
    public static List<Form> forms(MinecraftServer server){ArrayList<Form> result=new ArrayList<>();for(String family:List.of("fossil/skull_","fossil/spine_","nether_fossils/fossil_"))for(int number=1;number<=(family.startsWith("nether")?14:4);number++){String id=family+number;int species=family.startsWith("nether")?2:number<=2?0:1;server.getStructureTemplateManager().get(Identifier.withDefaultNamespace(id)).ifPresent(template->{List<BlockPos> bones=template.filterBlocks(BlockPos.ZERO,new StructurePlaceSettings(),Blocks.BONE_BLOCK).stream().map(StructureTemplate.StructureBlockInfo::pos).toList();if(bones.size()>=3&&bones.size()<=512)result.add(new Form(id,species,bones));});}return result;}
    // Tries every template in every rotation anchored at the clicked block and keeps the best-scoring fit.
    public static FossilState.Specimen find(ServerPlayer player,BlockPos clicked){ServerLevel level=player.level();HashSet<BlockPos> connected=new HashSet<>();for(BlockPos pos:BlockPos.betweenClosed(clicked.offset(-16,-10,-16),clicked.offset(16,10,16)))if(level.hasChunkAt(pos)&&level.getBlockState(pos).is(Blocks.BONE_BLOCK))connected.add(pos.immutable());if(connected.size()<3||connected.size()>1024)return null;Form best=null;BlockPos bestOrigin=null;List<BlockPos> matches=List.of();double score=0;for(Form form:forms(level.getServer()))for(Rotation rotation:Rotation.values()){List<BlockPos> rotated=form.bones.stream().map(pos->pos.rotate(rotation)).toList();HashSet<BlockPos> origins=new HashSet<>();for(BlockPos bone:rotated){BlockPos origin=clicked.subtract(bone);if(!origins.add(origin))continue;var matched=rotated.stream().map(origin::offset).filter(connected::contains).toList();if(matched.size()<Math.min(6,rotated.size())||matched.size()*10<rotated.size()*6)continue;int minX=rotated.stream().mapToInt(Vec3i::getX).min().orElse(0)+origin.getX();int maxX=rotated.stream().mapToInt(Vec3i::getX).max().orElse(0)+origin.getX();int minY=rotated.stream().mapToInt(Vec3i::getY).min().orElse(0)+origin.getY();int maxY=rotated.stream().mapToInt(Vec3i::getY).max().orElse(0)+origin.getY();int minZ=rotated.stream().mapToInt(Vec3i::getZ).min().orElse(0)+origin.getZ();int maxZ=rotated.stream().mapToInt(Vec3i::getZ).max().orElse(0)+origin.getZ();long contamination=connected.stream().filter(p->p.getX()>=minX&&p.getX()<=maxX&&p.getY()>=minY&&p.getY()<=maxY&&p.getZ()>=minZ&&p.getZ()<=maxZ).count()-matched.size();if(contamination>Math.max(2,matched.size()/5))continue;double candidate=matched.size()-(rotated.size()-matched.size())*.4-contamination*2;if(candidate>score){score=candidate;best=form;bestOrigin=origin;matches=matched;}}}
        // best stays null unless a placement matched at least min(6, size) bones and at least 60%
        // of the template, had no more than max(2, matched/5) unmatched bone blocks inside its
        // bounding box, and scored above 0. For example, 10 bones with 8 matched and 1 extra score
        // 8 - 0.8 - 2 = 5.2. The landmarks are the first match, the match farthest from it, and
        // the match whose nearer distance to those two is largest. The thresholds guarantee three
        // matches, so both orElseThrow calls succeed.
        if(best==null)return null;BlockPos first=matches.getFirst(),second=matches.stream().max(Comparator.comparingDouble(first::distSqr)).orElseThrow(),third=matches.stream().filter(pos->!pos.equals(first)&&!pos.equals(second)).max(Comparator.comparingDouble(pos->Math.min(pos.distSqr(first),pos.distSqr(second)))).orElseThrow();String biome=level.getBiome(clicked).unwrapKey().map(key->key.identifier().toString()).orElse("unknown");return new FossilState.Specimen(level.dimension().identifier().toString(),bestOrigin.asLong(),best.id,best.species,biome,matches.size(),best.bones.size(),List.of(first.asLong(),second.asLong(),third.asLong()),0,false,false);}
    private FossilSurvey(){}
}
