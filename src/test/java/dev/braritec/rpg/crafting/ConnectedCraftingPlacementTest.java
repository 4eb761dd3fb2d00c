/*
 * Checks the connected crafting menu: a known recipe fills the grid from an adjacent chest, a repeat
 * within two ticks is ignored and an unlearned recipe places nothing; stock snapshots of the chests
 * are sent at most every 10 ticks and only when the stock changed.
 */
package dev.braritec.rpg.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.List;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ConnectedCraftingPlacementTest {
    /**
     * The helper builds a shapeless recipe that turns one flint into gunpowder and adds it to the
     * server's recipe manager under the braritec_rpg namespace. The caller must remove it again,
     * as the finally block does.
     */
    private static RecipeHolder<ShapelessRecipe> recipe(String path) {
        ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("braritec_rpg", path));
        var holder = new RecipeHolder<>(key, new ShapelessRecipe(new Recipe.CommonInfo(false), "", CraftingBookCategory.MISC,
                new ItemStack(Items.GUNPOWDER), List.of(Ingredient.of(Items.FLINT))));
        TestServer.host().server().getRecipeManager().add(holder);
        return holder;
    }

    @Test
    void knownRecipeIsFilledFromTheAdjacentChest() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Vec3 old = player.position();
        // The chest is directly east of the table, the adjacent store the menu draws from.
        BlockPos table = new BlockPos(1120, 70, 3120), chest = table.east();
        RecipeHolder<ShapelessRecipe> known = recipe("h7_flint_powder"), unknown = recipe("h7_flint_powder_unknown");
        try {
            level.setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            ((Container) level.getBlockEntity(chest)).setItem(0, new ItemStack(Items.FLINT, 5));
            // The player is placed two blocks south of the table, where the reach check lets the
            // table open.
            player.setPos(1120.5, 70, 3122.5);
            // Only the known recipe is added to the recipe book, so unknown stays unlearned.
            player.getRecipeBook().add(known.id());
            // The use-block callback is called directly, and it opens the connected crafting menu
            // that the next line casts to.
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            var menu = (ConnectedCraftingRuntime.Menu) player.containerMenu;
            // Three ticks pass before the first placement, which keeps it outside the two-tick
            // repeat window.
            TestServer.run("tick 3");
            // The unlearned recipe takes nothing, so the chest still holds 5.
            menu.handlePlacement(false, false, unknown, level, player.getInventory());
            assertEquals(5, ((Container) level.getBlockEntity(chest)).getItem(0).getCount());
            TestServer.run("tick 3");
            menu.handlePlacement(false, false, known, level, player.getInventory());
            // The known recipe pulls one flint from the chest, leaving 5 - 1 = 4.
            assertEquals(4, ((Container) level.getBlockEntity(chest)).getItem(0).getCount());
            // Both grid slots are accepted because the shapeless ingredient may land in either of
            // the first two grid slots.
            assertTrue(menu.getSlot(1).getItem().is(Items.FLINT) || menu.getSlot(2).getItem().is(Items.FLINT));
            // The repeat is sent with no tick in between, so it falls inside the two-tick window
            // and the chest stays at 4.
            menu.handlePlacement(false, false, known, level, player.getInventory());
            assertEquals(4, ((Container) level.getBlockEntity(chest)).getItem(0).getCount());
        } finally {
            player.closeContainer();
            player.getInventory().clearContent();
            player.getRecipeBook().remove(known.id());
            // Both test recipes are taken out of the shared recipe manager so they do not leak
            // into other tests.
            TestServer.host().server().getRecipeManager().getRecipes().removeAll(List.of(known, unknown));
            player.setPos(old.x, old.y, old.z);
            level.setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(chest, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            TestServer.run("tick 0");
        }
    }

    /**
     * The helper keeps only the Snapshot packets the test networking has recorded as sent to the
     * host player, in the order they appear in that list.
     */
    private static List<CraftingProtocol.Snapshot> snapshots() {
        return ServerPlayNetworking.sent(TestServer.host().player()).stream()
                .filter(p -> p instanceof CraftingProtocol.Snapshot).map(p -> (CraftingProtocol.Snapshot) p).toList();
    }

    @Test
    void stockSnapshotsAreThrottledAndSentOnlyOnChange() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Vec3 old = player.position();
        BlockPos table = new BlockPos(1120, 70, 3130), chest = table.east();
        try {
            level.setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            Container store = (Container) level.getBlockEntity(chest);
            store.setItem(0, new ItemStack(Items.FLINT, 5));
            player.setPos(1120.5, 70, 3132.5);
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
            var menu = player.containerMenu;
            // The flint's numeric registry id is the key used to look up its count in the
            // snapshot's items map.
            int flint = BuiltInRegistries.ITEM.getId(Items.FLINT);
            // The first broadcast after opening sends a snapshot showing the 5 flint.
            menu.broadcastChanges();
            int sent = snapshots().size();
            assertEquals(5, snapshots().getLast().items().get(flint));
            // The stock changes to 8 and is broadcast at once, but the 10-tick throttle holds it
            // back, so the count of snapshots stays unchanged.
            store.setItem(0, new ItemStack(Items.FLINT, 8));
            menu.broadcastChanges();
            assertEquals(sent, snapshots().size());
            // Once 10 ticks have passed, the broadcast sends the changed stock of 8.
            TestServer.run("tick 10");
            menu.broadcastChanges();
            assertEquals(8, snapshots().getLast().items().get(flint));
            // After another 10 ticks the stock is unchanged, so no snapshot follows. The total
            // stays at sent + 1.
            TestServer.run("tick 10");
            menu.broadcastChanges();
            assertEquals(sent + 1, snapshots().size());
        } finally {
            player.closeContainer();
            player.setPos(old.x, old.y, old.z);
            level.setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(chest, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            TestServer.run("tick 0");
        }
    }
}
