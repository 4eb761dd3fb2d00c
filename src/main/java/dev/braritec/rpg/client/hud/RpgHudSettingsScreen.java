/*
 * Offers one screen for three groups of client visual settings: HUD scale, opacity and palette;
 * dynamic lighting; and terrain blending. Each group is held in a field copied from its store when
 * the screen is built. Every button replaces that value with the next one in its cycle, saves it
 * at once through the matching store, asks the lighting or terrain client to reload where such a
 * client exists, and rebuilds every label. There is no confirm step, so closing the screen keeps
 * whatever was last saved.
 */
package dev.braritec.rpg.client.hud;

import dev.braritec.rpg.client.dynamiclight.DynamicLightClient;
import dev.braritec.rpg.client.dynamiclight.DynamicLightSettingsStore;
import dev.braritec.rpg.client.terrain.TerrainBlendClient;
import dev.braritec.rpg.client.terrain.TerrainBlendSettingsStore;
import dev.braritec.rpg.dynamiclight.DynamicLightSettings;
import dev.braritec.rpg.hud.HudVisualSettings;
import dev.braritec.rpg.visual.RpgGraphicsPreset;
import dev.braritec.rpg.visual.TerrainBlendMode;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/**
 * Client-only visual settings for the RPG HUD, dynamic lighting and terrain blending.
 */
public final class RpgHudSettingsScreen extends OptionsSubScreen {
	/**
	 * Working copies taken from the stores at construction; button handlers replace them and write
	 * them back immediately.
	 */
	private HudVisualSettings hud = HudSettingsStore.current();
	private DynamicLightSettings lighting = DynamicLightSettingsStore.current();
	private TerrainBlendMode terrainBlend = TerrainBlendSettingsStore.current();
	/**
	 * These are created in addOptions; until then, the null check on scaleButton makes
	 * refreshLabels do nothing.
	 */
	private Button scaleButton;
	private Button opacityButton;
	private Button paletteButton;
	private Button profileButton;
	private Button lightEnabledButton;
	private Button lightRadiusButton;
	private Button lightIntensityButton;
	private Button coloredLightButton;
	private Button ambientLightButton;
	private Button terrainBlendButton;

	public RpgHudSettingsScreen(Screen parent) {
		super(parent, Minecraft.getInstance().options, Component.translatable("graphics_settings.braritec_rpg.title"));
	}

	/**
	 * Buttons are built with empty captions and get their text only from the final refreshLabels
	 * call, so any new button must also be given a label there.
	 */
	@Override
	protected void addOptions() {
		this.list.addHeader(Component.translatable("graphics_settings.braritec_rpg.hud_section"));

		this.scaleButton = button("hud_settings.braritec_rpg.scale.tooltip", ignored -> {
			this.hud = this.hud.nextScale();
			persistHud();
		});
		this.opacityButton = button("hud_settings.braritec_rpg.opacity.tooltip", ignored -> {
			this.hud = this.hud.nextOpacity();
			persistHud();
		});
		this.list.addSmall(this.scaleButton, this.opacityButton);

		this.paletteButton = button("hud_settings.braritec_rpg.palette.tooltip", ignored -> {
			this.hud = this.hud.nextPalette();
			persistHud();
		});
		this.list.addBig(this.paletteButton);

		this.list.addHeader(Component.translatable("dynamic_light.braritec_rpg.section"));
		// The profile itself is not stored. The preset matching the current lighting values is
		// detected and advanced, and its full lighting settings replace the current ones,
		// overwriting any individual changes.
		this.profileButton = button("graphics_settings.braritec_rpg.profile.tooltip", ignored -> {
			RpgGraphicsPreset next = RpgGraphicsPreset.detect(this.lighting).next();
			this.lighting = next.lighting();
			persistLighting();
		});
		this.list.addBig(this.profileButton);
		this.lightEnabledButton = button("dynamic_light.braritec_rpg.enabled.tooltip", ignored -> {
			this.lighting = this.lighting.toggle();
			persistLighting();
		});
		this.coloredLightButton = button("dynamic_light.braritec_rpg.colored.tooltip", ignored -> {
			this.lighting = this.lighting.toggleColored();
			persistLighting();
		});
		this.list.addSmall(this.lightEnabledButton, this.coloredLightButton);
		this.lightRadiusButton = button("dynamic_light.braritec_rpg.radius.tooltip", ignored -> {
			this.lighting = this.lighting.nextRadius();
			persistLighting();
		});
		this.lightIntensityButton = button("dynamic_light.braritec_rpg.intensity.tooltip", ignored -> {
			this.lighting = this.lighting.nextIntensity();
			persistLighting();
		});
		this.list.addSmall(this.lightRadiusButton, this.lightIntensityButton);
		this.ambientLightButton = button("dynamic_light.braritec_rpg.ambient.tooltip", ignored -> {
			this.lighting = this.lighting.nextAmbientFloor();
			persistLighting();
		});
		this.list.addBig(this.ambientLightButton);

		this.list.addHeader(Component.translatable("terrain_blend.braritec_rpg.section"));
		this.terrainBlendButton = button("terrain_blend.braritec_rpg.mode.tooltip", ignored -> {
			this.terrainBlend = this.terrainBlend.next();
			persistTerrainBlend();
		});
		this.list.addBig(this.terrainBlendButton);

		// Restores all three groups to their defaults, saves each one, and asks the lighting and
		// terrain clients to reload so both pick up the defaults.
		Button reset = Button.builder(Component.translatable("graphics_settings.braritec_rpg.reset"), ignored -> {
			this.hud = HudVisualSettings.DEFAULT;
			this.lighting = DynamicLightSettings.DEFAULT;
			this.terrainBlend = TerrainBlendMode.DEFAULT;
			HudSettingsStore.save(this.hud);
			DynamicLightSettingsStore.save(this.lighting);
			TerrainBlendSettingsStore.save(this.terrainBlend);
			DynamicLightClient.refreshVisualSettings();
			TerrainBlendClient.refreshVisualSettings();
			refreshLabels();
		}).tooltip(Tooltip.create(Component.translatable("graphics_settings.braritec_rpg.reset.tooltip"))).build();
		this.list.addBig(reset);
		refreshLabels();
	}

	/**
	 * Creates a button with an empty caption and a translated tooltip; refreshLabels fills in the
	 * caption.
	 */
	private Button button(String tooltipKey, Button.OnPress press) {
		return Button.builder(Component.empty(), press)
				.tooltip(Tooltip.create(Component.translatable(tooltipKey)))
				.build();
	}

	/**
	 * HUD settings are only saved; unlike lighting and terrain, no client refresh is called.
	 */
	private void persistHud() {
		HudSettingsStore.save(this.hud);
		refreshLabels();
	}

	private void persistLighting() {
		DynamicLightSettingsStore.save(this.lighting);
		DynamicLightClient.refreshVisualSettings();
		refreshLabels();
	}

	private void persistTerrainBlend() {
		TerrainBlendSettingsStore.save(this.terrainBlend);
		TerrainBlendClient.refreshVisualSettings();
		refreshLabels();
	}

	private void refreshLabels() {
		if (this.scaleButton == null) {
			return;
		}
		this.scaleButton.setMessage(Component.translatable("hud_settings.braritec_rpg.scale", this.hud.scalePercent()));
		this.opacityButton.setMessage(Component.translatable("hud_settings.braritec_rpg.opacity", this.hud.opacityPercent()));
		this.paletteButton.setMessage(Component.translatable(
				"hud_settings.braritec_rpg.palette",
				Component.translatable("hud_settings.braritec_rpg.palette." + this.hud.palette().serializedName())));
		RpgGraphicsPreset preset = RpgGraphicsPreset.detect(this.lighting);
		this.profileButton.setMessage(Component.translatable(
				"graphics_settings.braritec_rpg.profile",
				Component.translatable("graphics_settings.braritec_rpg.profile." + preset.name().toLowerCase(Locale.ROOT))));
		this.lightEnabledButton.setMessage(Component.translatable(
				"dynamic_light.braritec_rpg.enabled",
				Component.translatable("dynamic_light.braritec_rpg.enabled." + (this.lighting.enabled() ? "on" : "off"))));
		this.lightRadiusButton.setMessage(Component.translatable("dynamic_light.braritec_rpg.radius", this.lighting.radius()));
		this.lightIntensityButton.setMessage(Component.translatable(
				"dynamic_light.braritec_rpg.intensity",
				Component.translatable("dynamic_light.braritec_rpg.intensity." + this.lighting.maxLightLevel())));
		this.coloredLightButton.setMessage(Component.translatable(
				"dynamic_light.braritec_rpg.colored",
				Component.translatable("dynamic_light.braritec_rpg.colored." + (this.lighting.coloredEnabled() ? "on" : "off"))));
		this.ambientLightButton.setMessage(Component.translatable(
				"dynamic_light.braritec_rpg.ambient",
				Component.translatable("dynamic_light.braritec_rpg.ambient." + this.lighting.ambientFloor())));
		this.terrainBlendButton.setMessage(Component.translatable(
				"terrain_blend.braritec_rpg.mode",
				Component.translatable("terrain_blend.braritec_rpg.mode." + this.terrainBlend.serializedName())));
		// Radius, intensity and coloured light are disabled while dynamic lighting is off; the
		// profile and ambient floor buttons stay clickable.
		this.lightRadiusButton.active = this.lighting.enabled();
		this.lightIntensityButton.active = this.lighting.enabled();
		this.coloredLightButton.active = this.lighting.enabled();
	}
}
