/*
 * Checks Enchanting XP from enchanting results: a new enchantment level pays once and is written
 * into the item's history, the same result again pays nothing, a higher level pays again, and a
 * service-made item whose enchantments were remembered pays nothing.
 */
package dev.braritec.rpg.profession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantments;
import org.junit.jupiter.api.Test;

/**
 * One fresh player collects all the Enchanting XP here, so each total can be compared to the first
 * payment.
 */
class ProfessionEnchantingXpTest {
    @Test
    void eachNewEnchantmentLevelPaysOnce() {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Encantadora"), ClientInformation.createDefault());
        player.setPos(2770, 70, 4770);
        var sharpness = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS);
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        // Sharpness II on the sword is the first new level, and it pays some amount, called first.
        sword.enchant(sharpness, 2);
        ProfessionActions.enchanted(player, sword);
        int first = ProfessionWork.data(player).experience(Profession.ENCHANTING);
        assertTrue(first > 0);
        // The paid level is written to the item's custom data under
        // forest_profession_enchant_history, keyed by the enchantment id.
        assertEquals(2, sword.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getCompoundOrEmpty("forest_profession_enchant_history").getIntOr("minecraft:sharpness", 0));
        // The same sword with unchanged levels pays nothing more.
        ProfessionActions.enchanted(player, sword);
        assertEquals(first, ProfessionWork.data(player).experience(Profession.ENCHANTING));
        // Raising Sharpness to III pays the same amount again, so the total becomes 2 * first.
        sword.enchant(sharpness, 3);
        ProfessionActions.enchanted(player, sword);
        assertEquals(2 * first, ProfessionWork.data(player).experience(Profession.ENCHANTING));
        // rememberEnchantments writes the axe's Sharpness IV into its history first, so enchanted
        // finds nothing new and pays nothing.
        ItemStack served = new ItemStack(Items.IRON_AXE);
        served.enchant(sharpness, 4);
        ProfessionActions.rememberEnchantments(served);
        ProfessionActions.enchanted(player, served);
        assertEquals(2 * first, ProfessionWork.data(player).experience(Profession.ENCHANTING));
    }
}
