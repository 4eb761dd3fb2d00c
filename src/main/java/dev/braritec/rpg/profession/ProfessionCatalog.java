/*
 * Holds the static tests that profession rules use to classify blocks and item stacks. Most tests
 * match on the registry path of the block or item. The null checks make these tests return false
 * for missing input, but miningExperience expects a real state.
 */
package dev.braritec.rpg.profession;

import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Classifies blocks and items for profession rules. */
public final class ProfessionCatalog {
    /**
     * These are matched as substrings of registry paths, so one fragment covers whole families of
     * items.
     */
    private static final Set<String>TECHNICAL_FRAGMENTS=Set.of("redstone","repeater","comparator","observer","piston",
            "hopper","crafter","dispenser","dropper","rail","lever","pressure_plate","daylight_detector",
            "sculk_sensor","target","tripwire","lightning_rod","copper_bulb");
    private ProfessionCatalog(){}
    public static boolean isMiningBlock(BlockState state){return state!=null&&state.is(BlockTags.MINEABLE_WITH_PICKAXE);}
    /**
     * The tests run in order, so the first match decides. "deepslate_iron_ore" gives 6,
     * "crying_obsidian" gives 3, and "stone" gives 1.
     */
    public static int miningExperience(BlockState state){
        String path=BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        if(path.contains("ore")||path.equals("ancient_debris")||path.contains("amethyst_cluster"))return 6;
        if(path.contains("obsidian"))return 3;
        return 1;
    }
    public static boolean isPreparedFood(ItemStack stack){return stack!=null&&stack.has(DataComponents.FOOD);}
    public static boolean isSmithingProduct(ItemStack stack){
        return stack!=null&&(stack.isDamageableItem()||stack.has(DataComponents.EQUIPPABLE));
    }
    public static boolean isTechnical(ItemStack stack){return stack!=null&&!stack.isEmpty()
            &&technical(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());}
    public static boolean isTechnical(BlockState state){return state!=null
            &&technical(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());}
    /**
     * This is a substring test, not equality. For example, "powered_rail" counts as technical
     * because it contains "rail".
     */
    private static boolean technical(String path){for(String fragment:TECHNICAL_FRAGMENTS)
        if(path.contains(fragment))return true;return false;}
}
