/*
 * Checks whether a trial room's light puzzle is solved. The end bulb positions must be loaded and,
 * when electricity is enforced, licensed. The three waxed copper bulbs must then read lit, unlit,
 * lit, with none of their stone buttons pressed.
 */
package dev.braritec.rpg.industry.trial;

import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class TrialCircuit {
    public static boolean supplied(ServerLevel level, TrialRooms.Room room) {
        if (!level.hasChunkAt(room.pos(5, 4, 12)) || !level.hasChunkAt(room.pos(11, 4, 12))) return false;
        // With enforcement off, loaded chunks are enough to count as supplied.
        if (!ElectricService.enforced(level)) return true;
        return ElectricService.licensed(level, room.pos(5, 4, 12))
                && ElectricService.licensed(level, room.pos(11, 4, 12));
    }

    public static boolean matches(ServerLevel level, TrialRooms.Room room) {
        if (!supplied(level, room)) return false;
        for (int i = 0; i < 3; i++) {
            // Positions are room-relative and rotated by Room.pos; i = 0, 1, 2 gives x 5, 8, 11,
            // and each button sits one step lower in z, at 11.
            BlockPos light = room.pos(5 + i * 3, 4, 12);
            BlockPos button = room.pos(5 + i * 3, 4, 11);
            if (!level.hasChunkAt(light) || !level.hasChunkAt(button)) return false;
            BlockState bulb = level.getBlockState(light);
            BlockState control = level.getBlockState(button);
            // LIT must equal i != 1, so the first and third bulbs are lit and the middle one is
            // dark; a wrong block or a pressed button also fails.
            if (!bulb.is(BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(
                    "waxed_copper_bulb"))) || bulb.getValue(CopperBulbBlock.LIT) != (i != 1)
                    || !control.is(Blocks.STONE_BUTTON) || control.getValue(ButtonBlock.POWERED))
                return false;
        }
        return true;
    }

    private TrialCircuit() {}
}
