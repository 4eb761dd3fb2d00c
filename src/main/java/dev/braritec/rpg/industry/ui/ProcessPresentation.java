/*
 * Turns raw readings into translated status components for menus: NBT tags from mills and electric
 * blocks, and integer container data from thermal stations. Mill methods read state, effort, input
 * counts and preview lots from a tag, with defaults for absent keys. electricDetails combines
 * status text, measured network flow and a chain document. The thermal methods index an
 * IntUnaryOperator of data values. Index 1 holds the state code, and split 16-bit pairs are
 * rejoined with readingInt. Keys under the progress namespace come from text; the others come from
 * ActionStatus, ElectricMenu, MaterialStations and MillRuntime.
 */
package dev.braritec.rpg.industry.ui;

import dev.braritec.rpg.industry.electric.ElectricChain;
import dev.braritec.rpg.industry.electric.ElectricMenu;
import dev.braritec.rpg.industry.electric.SkyDetectors;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.mill.MillRuntime;

import java.util.function.IntUnaryOperator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Translated labels for production progress and status. */
public final class ProcessPresentation {
	public static Component text(String key, Object... arguments) {
		return Component.translatable("progress.braritec_rpg." + key, arguments);
	}

	public static Component manual(String reason, int effort) {
		return text("manual", MillRuntime.text(reason, effort));
	}

	public static Component millPrimary(CompoundTag reading) {
		// A tag with no state reads as "unobserved" and gets the question mark.
		String reason = reading.getStringOr("state", "unobserved");
		String mark = switch (reason) {
			case "ready_manual" -> "[>] ";
			case "working", "manual_work" -> "[~] ";
			case "unobserved" -> "[?] ";
			// Every reason not listed above gets the warning mark.
			default -> "[!] ";
		};
		// Effort defaults to 2 when the reading has none.
		return Component.literal(mark).append(manual(reason, reading.getIntOr("effort", 2)));
	}

	/** Reports the first input whose available count is below the required count. */
	public static Component millDeficit(CompoundTag reading) {
		// Without inputs_observed the result is empty, so missing counts never turn into a false
		// 0-of-0 report.
		if (!reading.getBooleanOr("inputs_observed", false)) return Component.empty();
		// Inputs are checked in order: if input 0 has 1 of 4, that is reported even when input 1
		// is also short.
		for (int input = 0; input < 2; input++) {
			int required = reading.getIntOr("required_" + input, 0);
			int available = reading.getIntOr("available_" + input, 0);
			if (available < required) return Component.translatable("living.braritec_rpg.input_deficit",
					ingredientName(reading.getStringOr("input_name_" + input, "")), available, required);
		}
		return Component.empty();
	}

	private static Component ingredientName(String id) {
		Identifier key = Identifier.tryParse(id);
		// An id that does not parse shows "?"; one that parses is looked up in the item registry.
		return key == null ? Component.literal("?") : new ItemStack((ItemLike) BuiltInRegistries.ITEM.getValue(key)).getHoverName();
	}

	public static Component automaticBrief(String reason) {
		return text("automatic_brief", MillRuntime.text(reason));
	}

	public static Component automatic(String reason, long reserve) {
		// The reserve figure appears only when the reason is not "unobserved".
		return reason.equals("unobserved") ? text("automatic_unknown", MillRuntime.text(reason))
				: text("automatic", MillRuntime.text(reason), reserve);
	}

	/** Remaining steps, seconds and effort of the batch; creative players spend no effort. */
	public static Component remainingBatch(int steps, int progress, int ticks, int effort, boolean creative) {
		// Remaining steps are clamped at zero. Steps 10, progress 4 and ticks 30 give 6 steps, 9.0
		// seconds, and 6 × effort, or 0 for creative players.
		int remaining = Math.max(0, steps - progress);
		return text("batch_remaining", remaining, remaining * ticks / 20.0,
				creative ? 0 : remaining * effort);
	}

	/** Input, output and ready lot counts from the observed preview. */
	public static Component batchCapacity(CompoundTag reading) {
		// Without a preview the three lot counts are replaced by the unobserved reason.
		if (!reading.getBooleanOr("preview_observed", false)) return ActionStatus.text("reason.unobserved");
		return Component.translatable("identity.braritec_rpg.production.batch_capacity",
				reading.getIntOr("input_lots", 0), reading.getIntOr("output_lots", 0),
				reading.getIntOr("ready_lots", 0));
	}

	/** Status, measured network flow and chain document of an electric block. */
	public static Component electricDetails(CompoundTag reading) {
		String code = reading.getStringOr("status_code", "unobserved");
		MutableComponent out = Component.empty().append(ActionStatus.text("reason." + code))
				.append("\n").append(ActionStatus.text(code + ".next"))
				.append("\n").append(ActionStatus.text(code + ".detail"));
		// Network flow appears only for observed readings; missing numbers default to 0.
		if (reading.getBooleanOr("observed", false)) out.append("\n\n")
				.append(ElectricMenu.text("measured_flow",
						reading.getLongOr("network_requested", 0), reading.getLongOr("network_load", 0),
						reading.getLongOr("network_generation", 0), reading.getLongOr("network_stored", 0),
						reading.getLongOr("network_output", 0)))
				.append("\n").append(ElectricMenu.text("measured_scope"));
		// The -1 defaults mark absent request values; the breakdown needs both present and
		// non-negative.
		if (reading.getBooleanOr("observed", false) && reading.getLongOr("continuous_request", -1) >= 0
				&& reading.getLongOr("reserve_request", -1) >= 0) {
			out.append("\n").append(ElectricMenu.text("request_breakdown",
					reading.getLongOr("continuous_request", 0), reading.getLongOr("reserve_request", 0),
					reading.getLongOr("reserve", 0)));
			out.append("\n").append(Component.translatable("identity.braritec_rpg.redstone.observation",
					reading.getLongOr("observation_age", -1), reading.getBooleanOr("signal_blocked", false)
							? ActionStatus.text("reason.signal") : Component.translatable("identity.braritec_rpg.redstone.signal_clear")));
		}
		return out
				.append("\n\n").append(ElectricChain.document(reading.getCompoundOrEmpty("chain")))
				.append("\n\n").append(ElectricMenu.text(SkyDetectors.sensor(reading.getStringOr("kind", "")) ? "sensor.guide" : "guide"));
	}

	/** Rebuilds a 31-bit value from two adjacent 16-bit container data values. */
	public static int readingInt(IntUnaryOperator values, int low) {
		// The low 16 bits come from index low and the next 15 from low + 1. For example 0x1234
		// with 0x0001 gives 0x11234 = 70196. Dropping bit 15 of the high half keeps the sign bit
		// clear, so the result is never negative.
		return values.applyAsInt(low) & 0xffff | (values.applyAsInt(low + 1) & 0x7fff) << 16;
	}

	public static Component thermalTime(IntUnaryOperator values) {
		// States up to 2 and state 8 show no timing. Otherwise: a value at index 3 of zero or less
		// asks for recipe observation, a negative index 4 means pending, and indexes 4 and 5 are
		// tick counts shown in seconds.
		if (values.applyAsInt(1) <= 2 || values.applyAsInt(1) == 8) return Component.empty();
		if (values.applyAsInt(3) <= 0) return text("recipe_observation_required");
		if (values.applyAsInt(4) < 0) return text("thermal_time_pending");
		return MaterialStations.text("time", values.applyAsInt(4) / 20.0, values.applyAsInt(5) / 20.0);
	}

	public static Component thermalDetails(IntUnaryOperator values) {
		// States 0–2 show only their state label.
		if (values.applyAsInt(1) <= 2) return MaterialStations.text("state." + values.applyAsInt(1));
		if (values.applyAsInt(1) == 8) {
			// State 8 shows speed and fuel, read as hundredths, with no time comparison.
			return MaterialStations.text("state.8").copy().append("\n\n")
					.append(MaterialStations.text("details_body", values.applyAsInt(6) / 100.0,
							values.applyAsInt(7) / 100.0));
		}
		// The pairs sit at 10–11, 12–13 and 15–16, with the single batch value at 14 between them.
		int base = readingInt(values, 10), lit = readingInt(values, 12), unlit = readingInt(values, 15);
		int speed = values.applyAsInt(6), fuel = values.applyAsInt(7);
		int batch = values.applyAsInt(14);
		MutableComponent body = Component.empty().append(MaterialStations.text("state." + values.applyAsInt(1)))
				.append("\n\n").append(MaterialStations.text("details_body", speed / 100.0, fuel / 100.0))
				.append("\n");
		if (base > 0 && speed > 0 && values.applyAsInt(4) < 0) {
			body.append(text("thermal_time_pending")).append("\n");
		} else if (base > 0 && speed > 0) {
			// Speed acts as a percentage. A base of 200 ticks at speed 150 gives 10 s normally and
			// 133.3 ticks, or 6.67 s, adjusted; a batch of 4 then takes 26.67 s.
			body.append(text("thermal_compare", base / 20.0, base * 100.0 / speed / 20.0,
					batch, batch * base * 100.0 / speed / 20.0)).append("\n");
		} else body.append(text("recipe_observation_required")).append("\n");
		return body.append(text("thermal_fuel", lit, unlit, values.applyAsInt(5) / 20.0))
				.append("\n\n").append(text("thermal_scope"));
	}

	private ProcessPresentation() {}
}
