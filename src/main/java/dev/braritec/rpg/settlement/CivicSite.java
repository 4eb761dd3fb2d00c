/*
 * Records a civic site of one kind at a block position, with its town and owner, and links each
 * kind to the block that marks it.
 */
package dev.braritec.rpg.settlement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;

public record CivicSite(String town,Kind kind,BlockPos pos,String owner){
    public enum Kind{TOWN,HOUSE,TAVERN,BANK,AUCTION,BOARD,WATCH;
        public String key(){return name().toLowerCase(Locale.ROOT);}
        /**
         * Some kinds share a block: barrels mark taverns and watches, and lecterns mark banks and
         * auctions, so the block alone can't tell them apart.
         */
        public boolean matches(BlockState state){return switch(this){case TOWN->state.is(Blocks.BELL);case HOUSE->state.getBlock()instanceof BedBlock;case TAVERN,WATCH->state.is(Blocks.BARREL);case BANK,AUCTION->state.is(Blocks.LECTERN);case BOARD->state.getBlock()instanceof SignBlock;};}
    }
    public static final Codec<CivicSite>CODEC=RecordCodecBuilder.create(i->i.group(Codec.STRING.fieldOf("town").forGetter(CivicSite::town),Codec.STRING.xmap(Kind::valueOf,Kind::name).fieldOf("kind").forGetter(CivicSite::kind),BlockPos.CODEC.fieldOf("pos").forGetter(CivicSite::pos),Codec.STRING.fieldOf("owner").forGetter(CivicSite::owner)).apply(i,CivicSite::new));
    /**
     * Joins the town and the packed position, so town "a" at packed value 5 gives "a@5".
     */
    public String id(){return town+"@"+pos.asLong();}
}
