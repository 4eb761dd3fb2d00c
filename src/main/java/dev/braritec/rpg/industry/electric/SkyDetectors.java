/*
 * Computes redstone levels for rain, storm and lunar detector blocks. tick samples weather, sky
 * exposure, time of day and moon phase at the block, and reading turns them into a 0–15 value.
 * tick stores that value on the node with its sample time and a status key, and updates the block
 * state and neighbours. signal gives the stored value to redstone only while the sample is fresh.
 * configure moves to the next mode and samples again at once.
 */
package dev.braritec.rpg.industry.electric;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** Sensors driven by weather, sky exposure and the moon phase. */
public final class SkyDetectors {
	public static boolean sensor(String kind) {
		return kind.equals("rain_detector") || kind.equals("storm_detector") || kind.equals("lunar_detector");
	}

	public static int modes(String kind) {
		// Number of selectable modes for each kind; kinds without alternatives have one mode.
		return kind.equals("rain_detector") ? 4 : kind.equals("lunar_detector") ? 9 : 1;
	}

	public static int mode(ElectricNode node) {
		// Takes the text after "electric_" as the bare kind. floorMod wraps stored values, so -1
		// on a rain detector gives mode 3.
		String kind = node.kind.substring(node.kind.indexOf("electric_") + 9);
		return Math.floorMod((int) node.number("sensor_mode"), modes(kind));
	}

	public static int reading(String kind, int mode, boolean exposed, boolean rain, boolean snow, boolean thunder,
			boolean night, int moon) {
		if (!exposed)
			return 0;
		return switch (kind) {
			// Rain detector modes: 0 is rain, 1 is snow, 2 is either, and 3 is clear weather.
			case "rain_detector" -> switch (Math.floorMod(mode, 4)) {
				case 0 -> rain ? 15 : 0;
				case 1 -> snow ? 15 : 0;
				case 2 -> rain || snow ? 15 : 0;
				default -> rain || snow ? 0 : 15;
			};
			case "storm_detector" -> thunder ? 15 : 0;
			// The lunar reading works only on a clear night. Mode 8 outputs the phase plus one
			// (phase 3 gives 4); modes 0–7 output 15 when the phase equals the mode.
			case "lunar_detector" -> night && !rain && !snow && !thunder
					? Math.floorMod(mode, 9) == 8 ? Math.floorMod(moon, 8) + 1
					: Math.floorMod(moon, 8) == Math.floorMod(mode, 9) ? 15 : 0
					: 0;
			default -> 0;
		};
	}

	public static int signal(BlockGetter world, BlockPos pos) {
		if (!(world instanceof ServerLevel level) || !ElectricService.operational() || !level.hasChunkAt(pos)
				|| !(level.getBlockEntity(pos) instanceof ElectricBlockEntity be) || !sensor(be.kind()))
			return 0;
		ElectricNode node = be.node();
		long now = level.getGameTime();
		// The stored value counts only if it was sampled no more than 20 ticks ago and not in the
		// future, so a detector that stops ticking drops to 0.
		return node != null && node.enabled() && ElectricService.valid(level, node)
				&& ElectricService.licensed(level, pos) && node.number("sensor_sampled") <= now
				&& now - node.number("sensor_sampled") <= 20
						? Math.clamp(node.number("sensor_signal"), 0, 15)
						: 0;
	}

	public static void tick(ServerLevel level, ElectricBlockEntity be) {
		ElectricNode node = be.node();
		if (node == null || !ElectricService.valid(level, node))
			return;
		boolean powered = node.enabled() && ElectricService.supplied(level, be.getBlockPos(),
				ElectricService.config().sensorPower());
		BlockPos pos = be.getBlockPos();
		// Dimensions without skylight, or with fixed time, never count as exposed.
		boolean sky = level.dimensionType().hasSkyLight() && !level.dimensionType().hasFixedTime();
		// The block is covered when a motion-blocking block stands above y+1 in this column, or
		// when there is no view of the sky from the block above.
		boolean exposed = sky && level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(),
				pos.getZ()) <= pos.getY() + 1 && level.canSeeSky(pos.above());
		Biome.Precipitation precipitation = level.precipitationAt(pos.above());
		boolean rain = precipitation == Biome.Precipitation.RAIN;
		boolean snow = precipitation == Biome.Precipitation.SNOW;
		boolean thunder = sky && level.isThundering();
		var environment = level.environmentAttributes();
		float sun = environment.getValue(EnvironmentAttributes.SUN_ANGLE, pos);
		// It is night when the cosine of the sun angle is negative, that is, when the angle is
		// between 90 and 270 degrees.
		boolean night = Math.cos(Math.toRadians(sun)) < 0.0D;
		int moon = Math.floorMod(environment.getValue(EnvironmentAttributes.MOON_PHASE, pos).index(), 8);
		boolean clouds = level.isRaining();
		int output = powered
				? reading(be.kind(), mode(node), exposed, be.kind().equals("lunar_detector") ? clouds : rain,
						snow, thunder, night, moon)
				: 0;
		// Read before it is overwritten, so the neighbour updates below fire only on a change.
		long previous = node.number("sensor_signal");
		node.number("sensor_signal", output);
		node.number("sensor_sampled", level.getGameTime());
		node.number("sensor_phase", moon);
		// The status takes the first failing condition in this order, and otherwise falls back to
		// detected or waiting.
		node.string("sensor_status", !node.enabled() ? "off" : !powered ? "sensor_no_power"
				: !sky ? "sensor_no_sky" : !exposed ? "sensor_covered"
				: be.kind().equals("lunar_detector") && !night ? "sensor_day"
				: be.kind().equals("lunar_detector") && (clouds || thunder) ? "sensor_clouds"
				: output > 0 ? "sensor_detected" : "sensor_waiting");
		BlockState state = be.getBlockState();
		BlockState next = state.setValue(ElectricBlock.ACTIVE, output > 0)
				.setValue(ElectricBlock.PHASE, be.kind().equals("lunar_detector") ? moon % 4 : 0)
				.setValue(ElectricBlock.LEVEL, be.kind().equals("lunar_detector") ? moon / 4 : 0);
		// UPDATE_CLIENTS sends the change to clients without neighbour updates. Those are done separately
		// below, and only when the output changed.
		if (!state.equals(next))
			level.setBlock(pos, next, Block.UPDATE_CLIENTS);
		if (previous != output) {
			level.updateNeighborsAt(pos, state.getBlock());
			level.updateNeighbourForOutputSignal(pos, state.getBlock());
		}
		be.setChanged();
	}

	public static void configure(ElectricBlockEntity be) {
		if (!(be.getLevel() instanceof ServerLevel level) || !sensor(be.kind()) || be.node() == null)
			return;
		ElectricNode node = be.node();
		node.number("sensor_mode", (mode(node) + 1) % modes(be.kind()));
		// Samples again at once, so the new mode shows without waiting for the next tick.
		tick(level, be);
	}

	private SkyDetectors() {
	}
}
