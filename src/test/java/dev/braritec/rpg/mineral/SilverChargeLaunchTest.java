/*
 * Checks that an arrow a bow creates (ProjectileWeaponItem.createProjectile) pays one silver
 * charge from the bow and is marked as paid, through MineralProjectile.launch.
 */
package dev.braritec.rpg.mineral;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.lang.reflect.Method;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class SilverChargeLaunchTest {
    @Test
    void aShotPaysOneSilverChargeFromTheBow() throws Exception {
        var player = TestServer.host().player();
        // The bow begins with two silver charges, so one paid shot must leave exactly 1.
        ItemStack bow = new ItemStack(Items.BOW);
        MineralItemData.setSilverCharges(bow, 2);
        // createProjectile is looked up by its exact parameter list and made accessible so the
        // test can invoke it directly instead of drawing and releasing the bow.
        Method create = ProjectileWeaponItem.class.getDeclaredMethod("createProjectile", Level.class, LivingEntity.class,
                ItemStack.class, ItemStack.class, boolean.class);
        create.setAccessible(true);
        // A separate new BowItem does the creating while the charges sit on the bow stack passed
        // as the weapon, so the payment must be read from the stack's data. The result is cast to
        // AbstractArrow, which holds because an arrow stack is given as ammunition.
        AbstractArrow arrow = (AbstractArrow) create.invoke(new BowItem(new Item.Properties()), player.level(), player, bow,
                new ItemStack(Items.ARROW), false);
        // Both sides of the payment are checked: the bow's charges go from 2 to 1, and the arrow
        // itself reports silver as available.
        assertEquals(1, MineralItemData.silverCharges(bow));
        assertTrue(MineralProjectile.silverAvailable(arrow));
    }
}
