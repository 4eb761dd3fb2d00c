/*
 * Defines three guild projects, each with an id, a reward key and exactly three material needs in
 * a fixed order. GuildMenu reads the needs by index 0..2 into its data slots and forms. Resource
 * links each material to an item and decides which stacks count as that material.
 */
package dev.braritec.rpg.industry.guild;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum GuildProject {
    ROUTES("routes", "guild_title_paths", Resource.PAPER, 6, Resource.BREAD, 8,
            Resource.COMPASS, 1),
    WORKSHOP("workshop", "guild_title_craft", Resource.PLANKS, 12, Resource.IRON, 6,
            Resource.STONE, 16),
    ARCHIVE("archive", "guild_emblem_archive", Resource.BOOK, 4, Resource.PAPER, 8,
            Resource.INK, 2);

    public final String id;
    public final String reward;
    public final List<Need> needs;

    GuildProject(String id, String reward, Resource first, int firstCount, Resource second,
            int secondCount, Resource third, int thirdCount) {
        this.id = id;
        this.reward = reward;
        needs = List.of(new Need(first, firstCount), new Need(second, secondCount),
                new Need(third, thirdCount));
    }

    /**
     * ROUTES gives 1, WORKSHOP 2 and ARCHIVE 4.
     */
    public int bit() {
        return 1 << ordinal();
    }

    public Component title() {
        return GuildService.text("project." + id);
    }

    public enum Resource {
        PAPER(Items.PAPER), BREAD(Items.BREAD), COMPASS(Items.COMPASS), PLANKS(Items.OAK_PLANKS),
        IRON(Items.IRON_INGOT), STONE(Items.COBBLESTONE), BOOK(Items.BOOK), INK(Items.INK_SAC);

        public final Item icon;

        Resource(Item icon) {
            this.icon = icon;
        }

        public String key() {
            // The lower-case name, used as the stock tag key and in resource.* text keys.
            return name().toLowerCase(Locale.ROOT);
        }

        public boolean matches(ItemStack stack) {
            // Stacks with any component changes are refused. Planks and stone match item tags, and
            // every other resource matches only its exact item.
            if (stack.isEmpty() || !stack.getComponentsPatch().isEmpty()) return false;
            return this == PLANKS ? stack.is(ItemTags.PLANKS)
                    : this == STONE ? stack.is(ItemTags.STONE_TOOL_MATERIALS)
                    : stack.is(icon);
        }
    }

    public record Need(Resource resource, int count) {
    }
}
