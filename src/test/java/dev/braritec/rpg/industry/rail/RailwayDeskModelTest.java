/*
 * Checks that the railway signal desk's item is registered under the id its model names
 * (FabricIndustryContent registers it under RailwayVillager.id with IndustryCatalog.properties).
 */
package dev.braritec.rpg.industry.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

class RailwayDeskModelTest {
    @Test
    void deskItemResolvesItsModel() {
        TestServer.host();
        Item desk = RailwayVillager.desk().asItem();
        assertEquals(BuiltInRegistries.ITEM.getKey(desk), desk.components().get(DataComponents.ITEM_MODEL));
    }
}
