/*
 * Reserves 22 pixels of status-bar height on both sides whenever the element would render, then
 * draws energy, thirst and saturation icons in that space. Each frame, extract rebuilds the
 * vanilla bar height from health, absorption, armor, air visibility and mount health. It hands
 * that height and the user scale to SurvivalHudLayout, whose result positions both icon calls.
 * climateDescription is independent of drawing and builds a two-part climate and season text for
 * the player.
 */
package dev.braritec.rpg.client.hud;

import dev.braritec.rpg.client.network.CrossLoaderClientState;
import dev.braritec.rpg.client.ui.SurvivalHudIcons;
import dev.braritec.rpg.compat.VanillaCompatibilityFix;
import dev.braritec.rpg.energy.EnergyRules;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.hud.HudVisualSettings;
import dev.braritec.rpg.hud.SurvivalHudLayout;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.season.SeasonClimateService;
import dev.braritec.rpg.survival.UnderwaterDoorBreathingFix;
import dev.braritec.rpg.thirst.ClimateRules;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudStatusBarHeightRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Draws the RPG energy, thirst and saturation icons inside the status-bar space
 * reserved on both sides through Fabric's status-bar height registry.
 */
public final class RpgStatusHud {
	private static final Identifier STATUS_BARS_ID = Identifier.fromNamespaceAndPath(
			"braritec_rpg",
			"status_bars"
	);

	private RpgStatusHud() {}

	/**
	 * The height callbacks and extract share shouldRender, so space is reserved exactly when the
	 * icons are drawn.
	 */
	public static void initialize() {
		HudElementRegistry.attachElementAfter(
				VanillaHudElements.AIR_BAR,
				STATUS_BARS_ID,
				RpgStatusHud::extract
		);
		HudStatusBarHeightRegistry.addLeft(
				STATUS_BARS_ID,
				player -> shouldRender(Minecraft.getInstance(), player) ? 22 : 0
		);
		HudStatusBarHeightRegistry.addRight(
				STATUS_BARS_ID,
				player -> shouldRender(Minecraft.getInstance(), player) ? 22 : 0
		);
	}

	private static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		if (!shouldRender(minecraft, player)) return;

		HudVisualSettings settings = HudSettingsStore.current();
		// A living mount adds its hearts as ceil(maxHealth / 2). For example, 30 health gives 15,
		// and any other vehicle or none gives 0.
		int mount = player.getVehicle() instanceof LivingEntity living
				? (int) Math.ceil(living.getMaxHealth() / 2.0F)
				: 0;
		int nativeHeight = SurvivalHudLayout.vanillaHeight(
				player.getMaxHealth(),
				player.getAbsorptionAmount(),
				player.getArmorValue(),
				shouldShowAir(player),
				mount
		);
		// Takes the larger of the computed vanilla height and the registry total minus 39, so
		// height reported through the registry can also push the icons up.
		nativeHeight = Math.max(nativeHeight, HudStatusBarHeightRegistry.getHeight(STATUS_BARS_ID) - 39);
		SurvivalHudLayout layout = SurvivalHudLayout.calculate(
				graphics.guiWidth(),
				graphics.guiHeight(),
				settings.scalePercent(),
				nativeHeight
		);
		SurvivalHudIcons.saturation(
				graphics,
				layout,
				CrossLoaderClientState.saturation(),
				settings.opacityPercent()
		);
		// The maximum is derived locally from the player's primary attributes and passed through
		// CrossLoaderClientState.maximumEnergy, whose result is what gets drawn.
		int maximum = CrossLoaderClientState
				.maximumEnergy(EnergyRules.maximumEnergy(
						PlayerProgressionAttachments.get(player).primaryAttributes()));
		SurvivalHudIcons.draw(
				graphics,
				layout,
				PlayerEnergyAttachments.get(player).energyLevel(),
				maximum,
				PlayerThirstAttachments.get(player).thirstLevel(),
				settings.palette().energy(),
				settings.palette().thirst(),
				settings.opacityPercent()
		);
	}

	@VanillaCompatibilityFix(id = "VANILLA_DOOR_UNDERWATER_AIR_POCKET")
	private static boolean shouldShowAir(Player player) {
		// Also treat the player as needing the air bar while the underwater door fix
		// still counts their eyes as being in water.
		return player.isUnderWater()
				|| player.getAirSupply() < player.getMaxAirSupply()
				|| UnderwaterDoorBreathingFix.countsAsEyesInWater(
				player,
				FluidTags.WATER,
				false
		);
	}

	/**
	 * canHurtPlayer is false in creative and spectator, so those modes neither draw icons nor
	 * reserve height. A null player or a hidden HUD also suppresses both.
	 */
	private static boolean shouldRender(Minecraft minecraft, Player player) {
		return player != null
				&& minecraft.gameMode != null
				&& minecraft.gameMode.canHurtPlayer()
				&& !minecraft.gui.hud.isHidden();
	}

	/**
	 * Returns empty until the CLIMATE help topic is unlocked. Otherwise it returns a newline, the
	 * climate profile line with its thirst drain percent, " · ", and the current season name. The
	 * profile comes from local temperature, Nether dimension, rain at the player's block and
	 * whether the player is on fire.
	 */
	public static Component climateDescription(Player player) {
		if (!ProgressiveHelpAttachments.get(player).isUnlocked(HelpTopic.CLIMATE)) {
			return Component.empty();
		}
		ClimateRules.ClimateProfile profile = ClimateRules.profile(
				SeasonClimateService.localTemperature(player),
				Level.NETHER.equals(player.level().dimension()),
				player.level().isRainingAt(player.blockPosition()),
				player.isOnFire()
		);
		return Component.literal("\n")
				.append(Component.translatable(
						"hud.braritec_rpg.climate." + profile.translationSuffix(),
						profile.thirstDrainPercent()
				))
				.append(" · ")
				.append(Component.translatable(
						"season.braritec_rpg." + SeasonClimateService.snapshot(player.level())
								.season()
								.translationSuffix()
				));
	}
}
