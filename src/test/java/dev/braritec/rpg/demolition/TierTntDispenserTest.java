/*
 * Checks tier TNT dispensing: a dispenser primes a tier TNT of that tier in front of it and uses one
 * item, and while the tntExplodes rule is off the stack is handed back untouched.
 */
package dev.braritec.rpg.demolition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

/**
 * The dispenser behaviour registered for the tier item is called directly with a hand-built block
 * source, so no dispenser block or block entity needs to exist in the world.
 */
class TierTntDispenserTest {
    @Test
    void dispenserPrimesTierTntOnlyWhenTntMayExplode() {
        var server = TestServer.host().server();
        var level = server.overworld();
        TntCatalog.Tier tier = TntCatalog.TIERS.getFirst();
        // The stack holds two of the tier item, so the test can see one consumed on the first
        // dispense and none on the second.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(tier.id()), 2);
        BlockPos at = new BlockPos(1080, 70, 3080);
        // The source faces east and has no block entity, so where the TNT appears depends only on
        // at and that facing.
        var source = new BlockSource(level, at, Blocks.DISPENSER.defaultBlockState().setValue(DispenserBlock.FACING, Direction.EAST), null);
        var behavior = DispenserBlock.getBehavior(stack.getItem());
        // The box reaches five or six blocks around at, wide enough to hold the primed TNT in
        // front of the dispenser.
        var area = new AABB(1075, 65, 3075, 1086, 75, 3086);
        boolean rule = level.getGameRules().get(GameRules.TNT_EXPLODES);
        try {
            // The first dispense primes one TNT and lowers the stack from 2 to 1.
            behavior.dispense(source, stack);
            assertEquals(1, stack.getCount());
            var primed = level.getEntities(EntityTypeTest.forClass(PrimedTnt.class), area, e -> true);
            assertEquals(1, primed.size());
            assertEquals(tier, TntCatalog.tier(primed.getFirst()));
            // Facing east from x 1080 puts the TNT in block 1081, at its centre x of 1081.5.
            assertEquals(1081.5, primed.getFirst().getX());
            level.getGameRules().set(GameRules.TNT_EXPLODES, false, server);
            behavior.dispense(source, stack);
            // With tntExplodes off, the second dispense leaves the count at 1 and no further item
            // is used.
            assertEquals(1, stack.getCount());
        } finally {
            // The rule is set back to true and every primed TNT in the box is discarded, so later
            // tests don't meet this TNT.
            level.getGameRules().set(GameRules.TNT_EXPLODES, true, server);
            level.getEntities(EntityTypeTest.forClass(PrimedTnt.class), area, e -> true).forEach(Entity::discard);
        }
    }
}
