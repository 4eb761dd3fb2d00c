/*
 * Carries the chunk markers through the vanilla save and load path. The copyOf hook copies markers
 * from the live chunk into the serializable snapshot, and write stores them under
 * "forest_colony_receipts". On load, parse reads that tag back into a snapshot, and read hands the
 * markers to the produced proto chunk and, when wrapped, its inner chunk.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyChunkMarkers;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SerializableChunkData.class)
abstract class ColonyChunkSerializationMixin implements ColonyChunkMarkers.Carrier {
    /**
     * Holds the markers only between snapshot creation and write, or between parse and read.
     * Unlike the chunk's setter, this one performs no validation.
     */
    @Unique private Map<String, Long> forest$markers = Map.of();

    @Override
    public Map<String, Long> forest$colonyMarkers() { return forest$markers; }

    @Override
    public void forest$colonyMarkers(Map<String, Long> values) { forest$markers = Map.copyOf(values); }

    @Inject(method = "copyOf", at = @At("RETURN"))
    private static void copyReceipt(ServerLevel level, ChunkAccess chunk, CallbackInfoReturnable<SerializableChunkData> ci) {
        // An ImposterProtoChunk is a wrapper, so markers are read from the chunk it wraps, where
        // the chunk carrier stores them.
        var source = (ColonyChunkMarkers.Carrier)(Object)(chunk instanceof ImposterProtoChunk proxy ? proxy.getWrapped() : chunk);
        ((ColonyChunkMarkers.Carrier)ci.getReturnValue()).forest$colonyMarkers(source.forest$colonyMarkers());
    }

    @Inject(method = "write", at = @At("RETURN"))
    private void writeReceipt(CallbackInfoReturnable<CompoundTag> ci) {
        // Chunks with no markers get no tag at all, so their saved data is unchanged from vanilla.
        if (forest$markers.isEmpty()) return;
        CompoundTag tag = new CompoundTag();
        forest$markers.forEach(tag::putLong);
        ci.getReturnValue().put("forest_colony_receipts", tag);
    }

    @Inject(method = "parse", at = @At("RETURN"))
    private static void parseReceipt(LevelHeightAccessor level, PalettedContainerFactory factory, CompoundTag tag, CallbackInfoReturnable<SerializableChunkData> ci) {
        // A null snapshot means vanilla rejected the chunk data, so there is nothing to attach
        // markers to.
        if (ci.getReturnValue() == null) return;
        var data = tag.getCompoundOrEmpty("forest_colony_receipts");
        // More than 32 entries aborts the whole parse by throwing, matching the chunk setter's
        // limit.
        if (data.size() > 32) throw new IllegalArgumentException("Invalid colony receipts in chunk");
        var map = new LinkedHashMap<String, Long>();
        for (String key : data.keySet()) {
            // A missing or non-numeric entry reads as 0. Only positive values are kept, so {a:5,
            // b:0, c:-3} becomes {a=5}, and the chunk setter's negative check then always passes
            // on load.
            long value = data.getLongOr(key, 0L);
            if (value > 0) map.put(key, value);
        }
        ((ColonyChunkMarkers.Carrier)ci.getReturnValue()).forest$colonyMarkers(map);
    }

    @Inject(method = "read", at = @At("RETURN"))
    private void readReceipt(ServerLevel level, PoiManager poi, RegionStorageInfo info, ChunkPos pos, CallbackInfoReturnable<ProtoChunk> ci) {
        var chunk = ci.getReturnValue();
        ((ColonyChunkMarkers.Carrier)chunk).forest$colonyMarkers(forest$markers);
        // Both the returned chunk and the chunk inside an imposter receive the markers, so either
        // view reports the same values.
        if (chunk instanceof ImposterProtoChunk proxy) ((ColonyChunkMarkers.Carrier)proxy.getWrapped()).forest$colonyMarkers(forest$markers);
    }
}
