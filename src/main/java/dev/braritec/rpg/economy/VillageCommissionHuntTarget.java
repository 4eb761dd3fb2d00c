/*
 * Stores one hunt's evidence as an immutable record with a persistence codec, and its own
 * constructor keeps phase and sector valid. Phases move from "trail" through "identified" to the
 * terminal "ready" or "lost" only by building new instances.
 */
package dev.braritec.rpg.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/**
 * Decoding also goes through the constructor, so saved data with an unknown phase or an unaligned
 * sector throws instead of loading. For example, sector(-1,70,130) gives (-64,0,128) because
 * floorDiv rounds down. observed replaces the sector and tick, while resolved keeps them and
 * yields "ready" only when the kill was personal and the phase was "identified".
 */
public record VillageCommissionHuntTarget(UUID entity,Identifier dimension,Identifier species,BlockPos sector,long seenTick,String phase){public static final Codec<VillageCommissionHuntTarget> CODEC=RecordCodecBuilder.create(i->i.group(UUIDUtil.CODEC.fieldOf("entity").forGetter(VillageCommissionHuntTarget::entity),Identifier.CODEC.fieldOf("dimension").forGetter(VillageCommissionHuntTarget::dimension),Identifier.CODEC.fieldOf("species").forGetter(VillageCommissionHuntTarget::species),BlockPos.CODEC.fieldOf("sector").forGetter(VillageCommissionHuntTarget::sector),Codec.LONG.fieldOf("seen_tick").forGetter(VillageCommissionHuntTarget::seenTick),Codec.STRING.fieldOf("phase").forGetter(VillageCommissionHuntTarget::phase)).apply(i,VillageCommissionHuntTarget::new));public VillageCommissionHuntTarget{if(entity==null||dimension==null||species==null||sector==null||seenTick<0||!Set.of("trail","identified","ready","lost").contains(phase)){throw new IllegalArgumentException("Invalid unique hunt evidence");}sector=sector.immutable();if(sector.getY()!=0||Math.floorMod(sector.getX(),64)!=0||Math.floorMod(sector.getZ(),64)!=0){throw new IllegalArgumentException("Hunt evidence must be a coarse witnessed sector");}}/** Snaps a position to the corner of its 64-block sector at y=0. */public static BlockPos sector(BlockPos p){return new BlockPos(Math.floorDiv(p.getX(),64)*64,0,Math.floorDiv(p.getZ(),64)*64);}public VillageCommissionHuntTarget observed(BlockPos p,long tick){return new VillageCommissionHuntTarget(entity,dimension,species,sector(p),tick,"identified");}public VillageCommissionHuntTarget resolved(boolean personal){return new VillageCommissionHuntTarget(entity,dimension,species,sector,seenTick,personal&&phase.equals("identified")?"ready":"lost");}public boolean terminal(){return phase.equals("ready")||phase.equals("lost");}}
