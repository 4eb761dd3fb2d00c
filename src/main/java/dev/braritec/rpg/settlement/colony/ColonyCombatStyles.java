/*
 * Defines a fixed list of four combat styles and builds translatable chat text from them. Each
 * style pairs an icon, a main and an alternative weapon item id, an artifact kind and string tags.
 * describe assembles one style's detail, loadout, goal and limits lines, turning item ids into
 * display names. document joins a translated heading and describe's text for every style, in list
 * order.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.artifact.ArtifactKind;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ColonyCombatStyles {
    public record Style(String id, Item icon, String weapon, String alternative,
                        ArtifactKind artifact, String form, String affinity,
                        String effect) {}
    public static final List<Style> ALL = List.of(
            new Style("counterattack", Items.SHIELD, "minecraft:iron_sword", "braritec_rpg:ecos_chitin_spear", ArtifactKind.HORN, "contact", "root", "guard"),
            new Style("marksman", Items.BOW, "minecraft:bow", "minecraft:crossbow", ArtifactKind.FROST, "dart", "frost", "bind"),
            new Style("control", Items.AMETHYST_SHARD, "braritec_rpg:gold_staff", "braritec_rpg:steel_staff", ArtifactKind.SEEDS, "cloud", "root", "wear"),
            new Style("support", Items.GLISTERING_MELON_SLICE, "braritec_rpg:gold_wand", "braritec_rpg:iron_wand", ArtifactKind.HONEY, "contact", "root", "restore"));
    private ColonyCombatStyles() {}
    /**
     * The loadout names the artifact by prefixing the ArtifactKind's id field with
     * "braritec_rpg:", so that id must match a registered item path.
     */
    public static Component describe(Style style) {
        return Component.empty()
                .append(Component.translatable("legacy.braritec_rpg.style_detail." + style.id()))
                .append("\n").append(Component.translatable("legacy.braritec_rpg.loadout",
                        name(style.weapon()), name(style.alternative()), name("braritec_rpg:" + style.artifact().id)))
                .append("\n").append(Component.translatable("legacy.braritec_rpg.style_goal." + style.id()))
                .append("\n").append(Component.translatable("legacy.braritec_rpg.style_limits"));
    }
    /**
     * The id is parsed and looked up in the item registry. The name shown is the hover name of a
     * one-item stack of that item, which includes any translation.
     */
    private static Component name(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id))).getHoverName();
    }
    public static Component document() {
        var body = Component.empty();
        // Each style's block ends with two newlines, so the finished text also ends with blank
        // lines.
        for (var s : ALL) body.append(Component.translatable("legacy.braritec_rpg.style." + s.id()))
                .append("\n").append(describe(s)).append("\n\n");
        return body;
    }
}
