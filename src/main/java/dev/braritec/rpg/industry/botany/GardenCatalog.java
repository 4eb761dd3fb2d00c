/*
 * Lists the eight garden varieties and builds their blocks and items. Each Variety ties an index
 * and registry id to a vanilla parent block and a habitat number, where habitat 2 marks a log.
 * item, block and source look up the registries on every call rather than caching. create builds
 * the GardenBlock with properties chosen by habitat, and item wraps a block in a BlockItem whose
 * tooltip shows the habitat and help lines.
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class GardenCatalog {
	/**
	 * block casts whatever is registered under id to GardenBlock.
	 */
	public record Variety(int index,String id,String parent,int habitat){public boolean log(){return habitat==2;}public Item item(){return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id));}public GardenBlock block(){return (GardenBlock)BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id(id));}public Block source(){return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(parent));}public Component name(){return Component.translatable("block.braritec_rpg."+id);}}
	public static final List<Variety> ALL=List.of(new Variety(0,"garden_ivory_daisy","oxeye_daisy",0),new Variety(1,"garden_scarlet_poppy","poppy",0),new Variety(2,"garden_blue_cornflower","cornflower",0),new Variety(3,"garden_silver_bell","lily_of_the_valley",1),new Variety(4,"garden_violet_allium","allium",1),new Variety(5,"garden_azure_orchid","blue_orchid",1),new Variety(6,"garden_russet_log","brown_mushroom",2),new Variety(7,"garden_crimson_log","red_mushroom",2));
	/**
	 * Returns the first non-log variety whose parent is the given block, or null. The mushroom
	 * parents never match because their varieties are logs.
	 */
	public static Variety flower(Block block){return ALL.stream().filter(variety->!variety.log()&&variety.source()==block).findFirst().orElse(null);}
	/**
	 * Logs copy oak planks' properties and keep collision, while flowers copy the poppy's and drop
	 * it. Both get random ticks, which GardenBlock's randomTick growth depends on.
	 */
	public static GardenBlock create(Variety variety){BlockBehaviour.Properties properties=BlockBehaviour.Properties.ofFullCopy(variety.log()?Blocks.OAK_PLANKS:Blocks.POPPY).setId(ResourceKey.create(Registries.BLOCK,IndustryCatalog.id(variety.id()))).noOcclusion().randomTicks();if(!variety.log())properties.noCollision();return new GardenBlock(variety,properties);}
	/**
	 * The tooltip shows the habitat line first, then the general help line.
	 */
	public static Item item(Variety variety,Block block){return new BlockItem(block,IndustryCatalog.properties(variety.id()).useBlockDescriptionPrefix()){@Override public void appendHoverText(ItemStack stack,Item.TooltipContext context,TooltipDisplay display,Consumer<Component>out,TooltipFlag flag){out.accept(GardenCatalog.text("habitat."+variety.habitat()));out.accept(GardenCatalog.text("item_help"));}};}
	public static Component text(String key,Object...args){return Component.translatable("garden.braritec_rpg."+key,args);} private GardenCatalog(){}
}
