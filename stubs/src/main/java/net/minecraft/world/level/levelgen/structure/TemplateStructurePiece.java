// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.TemplateStructurePiece: a piece placed from a structure template.
package net.minecraft.world.level.levelgen.structure;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected final String templateName;
    protected StructureTemplate template;
    protected StructurePlaceSettings placeSettings;
    protected BlockPos templatePosition;

    public TemplateStructurePiece(StructurePieceType type, int genDepth, StructureTemplateManager templates, Identifier location, String templateName, StructurePlaceSettings placeSettings, BlockPos templatePosition) {
        // The box is the template's size measured from the position and ignores the settings'
        // rotation and mirror, which Minecraft's box takes into account.
        super(type, genDepth, box(templates.getOrCreate(location), templatePosition));
        this.templateName = templateName;
        this.template = templates.getOrCreate(location);
        this.placeSettings = placeSettings;
        this.templatePosition = templatePosition;
    }

    public TemplateStructurePiece(StructurePieceType type, CompoundTag tag, StructureTemplateManager templates, Function<Identifier, StructurePlaceSettings> settings) {
        super(type, tag);
        this.templateName = tag.getStringOr("Template", "");
        this.templatePosition = new BlockPos(tag.getIntOr("TPX", 0), tag.getIntOr("TPY", 0), tag.getIntOr("TPZ", 0));
        Identifier location = Identifier.parse(templateName);
        this.template = templates.getOrCreate(location);
        this.placeSettings = settings.apply(location);
    }

    private static BoundingBox box(StructureTemplate template, BlockPos at) {
        Vec3i size = template.getSize();
        return new BoundingBox(at.getX(), at.getY(), at.getZ(), at.getX() + Math.max(0, size.getX() - 1), at.getY() + Math.max(0, size.getY() - 1), at.getZ() + Math.max(0, size.getZ() - 1));
    }

    public BlockPos templatePosition() {
        return templatePosition;
    }

    public StructurePlaceSettings placeSettings() {
        return placeSettings;
    }

    public StructureTemplate template() {
        return template;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX());
        tag.putInt("TPY", templatePosition.getY());
        tag.putInt("TPZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }

    /** Places the part of the template in the chunk, then hands each data-mode structure block there to handleDataMarker. */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator, RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Unlike Minecraft's, this does not recompute the piece's box, and it leaves jigsaw blocks
        // as they are instead of swapping them for their final states.
        placeSettings.setBoundingBox(chunkBox);
        template.placeInWorld(level, templatePosition, pivot, placeSettings, random, 2);
        for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(templatePosition, placeSettings, net.minecraft.world.level.block.Blocks.STRUCTURE_BLOCK)) {
            if (info.nbt() != null && "DATA".equals(info.nbt().getStringOr("mode", ""))) handleDataMarker(info.nbt().getStringOr("metadata", ""), info.pos(), level, random, chunkBox);
        }
    }

    /**
     * Does nothing in this stub, whereas in Minecraft it is abstract.
     */
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
    }
}
