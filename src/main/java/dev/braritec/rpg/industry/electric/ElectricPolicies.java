/*
 * Sorts block types into electrical roles and maps each to costs read from `ElectricConfig`.
 * `actuator` picks out blocks that consume power and `logic` picks out signal sources. `priority`
 * gives a 0–2 rank, `continuous` gives the ongoing draw, and `action` gives a one-off cost per
 * operation. Each is an ordered `instanceof` chain in which the first matching test decides the
 * result.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.endgame.ecos.EcosBlock;
import dev.braritec.rpg.industry.HerdingCoreBlock;
import dev.braritec.rpg.industry.linked.LinkedMachineBlock;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.redstone.WorkshopMachineBlock;

import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DetectorRailBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.ShelfBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.TrappedChestBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;

public final class ElectricPolicies {
    /**
     * Among Ecos blocks only the pulse indicator counts, and among `ElectricBlock`s only sky
     * sensors, mill machines, rune turrets and mooring ballistas count.
     */
    public static boolean actuator(Block block) {
        return (block instanceof EcosBlock ecos && ecos.kind.equals("pulse_indicator"))
                || (block instanceof ElectricBlock electric
                && (SkyDetectors.sensor(electric.kind)
                || MillRecipes.machine(electric.kind)
                || electric.kind.equals("rune_turret")
                || electric.kind.equals("mooring_ballista")))
                || block instanceof PistonBaseBlock
                || block instanceof DispenserBlock || block instanceof HopperBlock
                || block instanceof RedstoneLampBlock || block instanceof CopperBulbBlock
                || block instanceof PoweredRailBlock
                || block instanceof DoorBlock || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock || block instanceof CrafterBlock
                || block instanceof NoteBlock || block instanceof BellBlock
                || block instanceof TntBlock || block instanceof DaylightDetectorBlock
                || block instanceof SculkSensorBlock || block instanceof ObserverBlock
                || block instanceof ShelfBlock || block instanceof BigDripleafBlock
                || ElectricSecondaryConsumers.animatedHead(block)
                || block instanceof HerdingCoreBlock
                || block instanceof LinkedMachineBlock || block instanceof WorkshopMachineBlock;
    }
    public static boolean logic(Block block) {
        // The last test also admits any block whose default state has an analog output signal,
        // such as a container that a comparator can read.
        return block instanceof BasePressurePlateBlock || block instanceof TripWireHookBlock
                || block instanceof DetectorRailBlock || block instanceof LightningRodBlock
                || block instanceof TrappedChestBlock || block instanceof LecternBlock
                || block instanceof TargetBlock || block.defaultBlockState().hasAnalogOutputSignal();
    }
    /**
     * Because || binds tighter than ?:, the whole first chain is one condition. Rune turrets,
     * doors, trapdoors, fence gates and bells rank 0, lamps and copper bulbs rank 1, and
     * everything else ranks 2.
     */
    public static int priority(Block block) {
        return (block instanceof ElectricBlock electric && electric.kind.equals("rune_turret"))
                || block instanceof DoorBlock || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock || block instanceof BellBlock ? 0
                : block instanceof RedstoneLampBlock || block instanceof CopperBulbBlock ? 1 : 2;
    }
    public static int continuous(Block block, ElectricConfig config) {
        // Every `EcosBlock` matches here, whatever its kind; because && binds tighter than ||, an
        // `ElectricBlock` matches only when it is a sky sensor.
        if (block instanceof EcosBlock || block instanceof ElectricBlock electric
                && SkyDetectors.sensor(electric.kind)) return config.sensorPower();
        // Bells, note blocks, TNT and shelves have no continuous draw.
        if (block instanceof BellBlock || block instanceof NoteBlock
                || block instanceof TntBlock || block instanceof ShelfBlock) return 0;
        if (block instanceof HopperBlock) return config.hopperPower();
        // Redstone lamps and animated heads share the lamp rate.
        if (block instanceof RedstoneLampBlock || ElectricSecondaryConsumers.animatedHead(block)) return config.lampPower();
        if (block instanceof PoweredRailBlock) return config.railPower();
        // This fixed draw of 1 is the same amount `ElectricMigration` checks with `supplied(level,
        // pos, 1)` for daylight detectors.
        if (block instanceof DaylightDetectorBlock
                || block instanceof SculkSensorBlock
                || block instanceof ObserverBlock) return 1;
        // Every other block falls through to the workshop rate, including pistons, dispensers,
        // doors, copper bulbs and the machine blocks.
        return config.workshopPower();
    }
    public static int action(Block block, ElectricConfig config) {
        // Bells, note blocks and TNT use the impulse cost and pistons use the piston cost; every
        // other block, doors included, is charged the dispenser cost.
        if (block instanceof BellBlock || block instanceof NoteBlock
                || block instanceof TntBlock) return config.impulseAction();
        if (block instanceof PistonBaseBlock) return config.pistonAction();
        return config.dispenserAction();
    }
    private ElectricPolicies() {}

}
