// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: how a template is placed.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private boolean ignoreEntities;
    private boolean finalizeEntities;
    private final List<BlockIgnoreProcessor> processors = new ArrayList<>();
    private net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox;

    /** Only the blocks inside the box are placed (a structure piece places the part in the chunk being generated). */
    public StructurePlaceSettings setBoundingBox(net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        return this;
    }

    public net.minecraft.world.level.levelgen.structure.BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public StructurePlaceSettings setMirror(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    /**
     * The flag is only stored. This StructureTemplate places no entities, while the game's
     * template places its saved entities unless this is set.
     */
    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings setFinalizeEntities(boolean finalizeEntities) {
        this.finalizeEntities = finalizeEntities;
        return this;
    }

    /**
     * Takes only block-ignoring processors, where the game accepts any StructureProcessor.
     */
    public StructurePlaceSettings addProcessor(BlockIgnoreProcessor processor) {
        processors.add(processor);
        return this;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    public boolean shouldFinalizeEntities() {
        return finalizeEntities;
    }

    public List<BlockIgnoreProcessor> getProcessors() {
        return processors;
    }
}
