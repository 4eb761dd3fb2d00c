/*
 * Places one template from the "living/" folder for a site or encounter. The place settings keep
 * the template's entities and leave structure blocks out. During placement, handleDataMarker turns
 * data markers into arena fixtures, a generator, barrels with cargo or loot, a resident trader or
 * cobweb, or a piglin. TYPE rebuilds a saved piece with the same settings.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.endgame.EndContent;
import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class LivingSitePiece extends TemplateStructurePiece {
    /**
     * This is the deserializer for saved pieces; it routes to the private tag constructor.
     */
    public static final StructurePieceType TYPE = (context, tag) -> new LivingSitePiece(context, tag);

    /**
     * kind may carry a variant suffix such as "_v1". The same string builds both the resource id
     * and the template name.
     */
    public LivingSitePiece(StructureTemplateManager templates, String kind, BlockPos at) {
        super(TYPE, 0, templates, IndustryCatalog.id("living/" + kind), "braritec_rpg:living/" + kind,
            settings(), at);
    }

    private LivingSitePiece(StructurePieceSerializationContext context, CompoundTag tag) {
        // The place settings are not read from the tag; settings() is called again, so a reloaded
        // piece places the same way as a new one.
        super(TYPE, tag, context.structureTemplateManager(), id -> settings());
    }

    /**
     * Structure blocks are dropped from placement, so no marker blocks are left behind. Entities
     * saved in the template are kept and finalized.
     */
    private static StructurePlaceSettings settings() {
        return new StructurePlaceSettings()
            .setIgnoreEntities(false)
            .setFinalizeEntities(true)
            .addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
    }

    /**
     * Strips the path and one trailing "_v0", "_v1" or "_v2". For example,
     * "braritec_rpg:living/caravanserai_v2" becomes "caravanserai", while a "_v3" suffix would
     * stay.
     */
    public String kind() {
        return templateName.substring(templateName.lastIndexOf('/') + 1).replaceFirst("_v[012]$", "");
    }

    @Override
    protected void handleDataMarker(String marker, BlockPos pos, ServerLevelAccessor level,
                                    RandomSource random, BoundingBox box) {
        // Each call places only the part inside box, so markers outside it are ignored in this
        // call.
        if (!box.isInside(pos)) {
            return;
        }
        // Fixture markers take effect only in encounter templates. substring(8) removes the
        // 8-character "fixture:" prefix, and unknown fixture names place nothing.
        if (marker.startsWith("fixture:") && LivingEncounterCatalog.get(kind()) != null) {
            String fixture = marker.substring(8);
            if (!LivingArenaFixtures.KINDS.contains(fixture)) {
                return;
            }
            // UPDATE_CLIENTS updates clients without notifying neighbouring blocks; the same flag is used
            // for every marker below.
            level.setBlock(pos, LivingArenaFixtures.block(fixture).defaultBlockState(), Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(pos) instanceof LivingArenaFixtureEntity entity) {
                // The fixture's block entity is given the piece's template position.
                entity.authored(templatePosition());
            }
        } else if (marker.equals("challenge") && LivingEncounterCatalog.get(kind()) != null
            && LivingEncounterCatalog.get(kind()).combat()) {
            // A generator is placed only if the encounter exists and is marked as combat;
            // otherwise the challenge marker is left alone.
            level.setBlock(pos, EndContent.generator().defaultBlockState(), Block.UPDATE_CLIENTS);
        } else if (marker.equals("cargo") && kind().equals("encounter_cargo_ruin")) {
            // The cargo barrel appears only in the cargo ruin template and gets four wheat in its
            // first slot.
            level.setBlock(pos, Blocks.BARREL.defaultBlockState(), Block.UPDATE_CLIENTS);
            if (level.getBlockEntity(pos) instanceof Container container) {
                container.setItem(0, new ItemStack(Items.WHEAT, 4));
            }
        } else if (marker.equals("supplies")) {
            level.setBlock(pos, Blocks.BARREL.defaultBlockState(), Block.UPDATE_CLIENTS);
            // The loot table is picked per kind, for example "chests/living/caravanserai". The
            // seed comes from the placement random, so each barrel rolls on its own.
            if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest) {
                chest.setLootTable(ResourceKey.create(Registries.LOOT_TABLE,
                    IndustryCatalog.id("chests/living/" + kind())), random.nextLong());
            }
        } else if (marker.equals("resident")) {
            // The marker block is cleared first, and then either a cobweb or a trader takes its
            // place.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Only every other site (by template position) gets a resident trader
            if (Math.floorMod(this.templatePosition.asLong(), 2) != 0) {
                level.setBlock(pos, Blocks.COBWEB.defaultBlockState(), Block.UPDATE_CLIENTS);
                return;
            }
            WanderingTrader trader = EntityTypes.WANDERING_TRADER.create(level.getLevel(),
                EntitySpawnReason.STRUCTURE);
            if (trader != null) {
                // The entity is centred on the block horizontally and faces yaw 0.
                trader.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
                trader.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                    EntitySpawnReason.STRUCTURE, null);
                // Without this the trader would be subject to normal despawning.
                trader.setPersistenceRequired();
                level.addFreshEntityWithPassengers(trader);
            }
        } else if (marker.equals("piglin")) {
            // The piglin is spawned like the trader but is not marked persistent.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            Piglin piglin = EntityTypes.PIGLIN.create(level.getLevel(), EntitySpawnReason.STRUCTURE);
            if (piglin != null) {
                piglin.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
                piglin.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                    EntitySpawnReason.STRUCTURE, null);
                level.addFreshEntityWithPassengers(piglin);
            }
        }
    }
}
