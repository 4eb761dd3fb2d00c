/*
 * Builds and draws a text panel about what the local player is viewing through a spyglass. If the
 * client controller has a mob target, that target is shown; otherwise a tracked structure is
 * shown. Registration hooks extract after the vanilla misc overlays, and each frame it checks
 * scoping and HUD visibility before asking SpyglassPanelLayout for a mode and rectangle. For mobs,
 * a preliminary layout decides between compact and full content, buildContent assembles colored
 * lines, and a second layout sized to the real line count places the panel. draw paints the skin,
 * a header band and as many rows as fit.
 */
package dev.braritec.rpg.client.hud;

import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.client.spyglass.SpyglassClientController;
import dev.braritec.rpg.hud.HudRect;
import dev.braritec.rpg.hud.StatusValue;
import dev.braritec.rpg.identity.MobMmrNameRules;
import dev.braritec.rpg.spyglass.SpyglassPanelLayout;
import dev.braritec.rpg.spyglass.SpyglassStructureSnapshot;
import dev.braritec.rpg.spyglass.SpyglassTargetSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class RpgSpyglassHud {
	/**
	 * Identifies this panel's HUD element registration. It is separate from the sprite used for
	 * the background.
	 */
	private static final Identifier PANEL_ID = Identifier.fromNamespaceAndPath(
			"braritec_rpg",
			"spyglass_enemy_panel"
	);
	/**
	 * Sprite that blitSprite stretches over the whole panel rectangle to form its background.
	 */
	private static final Identifier SKIN_ID = Identifier.fromNamespaceAndPath(
			"braritec_rpg",
			"spyglass_panel"
	);

	/**
	 * ARGB colors with full alpha. TEXT also serves as the header color for any rarity id that
	 * rarityColor does not list.
	 */
	private static final int TEXT = 0xFFF2F2F2;
	private static final int MUTED = 0xFFB9BBC4;
	private static final int SECTION = 0xFFFFD45A;
	private static final int WARNING = 0xFFFFA64D;

	private RpgSpyglassHud() {}

	/**
	 * Attaches extract after vanilla's misc overlays, so the panel is layered above them on each
	 * HUD frame.
	 */
	public static void initialize() {
		HudElementRegistry.attachElementAfter(VanillaHudElements.MISC_OVERLAYS, PANEL_ID, (graphics, deltaTracker) -> extract(graphics));
	}

	private static void extract(GuiGraphicsExtractor graphics) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || !minecraft.player.isScoping() || minecraft.gui.hud.isHidden()) {
			return;
		}

		SpyglassTargetSnapshot snapshot = SpyglassClientController.currentTarget().orElse(null);
		// A mob target takes precedence. The structure panel is drawn only when there is no
		// target, and nothing is drawn when neither exists.
		if (snapshot == null) {
			SpyglassStructureSnapshot structure = SpyglassClientController.currentStructure().orElse(null);
			if (structure != null) {
				extractStructure(graphics, minecraft.font, structure);
			}
			return;
		}

		// A first pass with a generous row count decides whether the compact layout is needed.
		SpyglassPanelLayout preliminary = SpyglassPanelLayout.calculate(
				graphics.guiWidth(),
				graphics.guiHeight(),
				32
		);
		// If even a 32-row request comes back HIDDEN, the screen is too small and content is never
		// built.
		if (preliminary.mode() == SpyglassPanelLayout.Mode.HIDDEN) {
			return;
		}

		boolean compact = preliminary.mode() == SpyglassPanelLayout.Mode.COMPACT;
		PanelContent content = buildContent(snapshot, compact);
		// The second pass sizes the rectangle to the lines actually built. It can still return
		// HIDDEN, in which case nothing is drawn.
		SpyglassPanelLayout layout = SpyglassPanelLayout.calculate(
				graphics.guiWidth(),
				graphics.guiHeight(),
				content.lines().size()
		);
		if (layout.mode() == SpyglassPanelLayout.Mode.HIDDEN) {
			return;
		}
		draw(graphics, minecraft.font, layout, content);
	}

	private static void extractStructure(
			GuiGraphicsExtractor graphics,
			Font font,
			SpyglassStructureSnapshot structure
	) {
		// Uses a fixed row request of 5 for the four lines built below the header.
		SpyglassPanelLayout layout = SpyglassPanelLayout.calculate(
				graphics.guiWidth(),
				graphics.guiHeight(),
				5
		);
		if (layout.mode() == SpyglassPanelLayout.Mode.HIDDEN) return;
		// Values are in half units and shown halved. Example: required 12 and damage 5 give
		// integrity 7, so format receives 3.5 of 6.0. Damage above the requirement clamps
		// integrity to 0.
		int integrity = Math.max(0, structure.requiredHalfUnits() - structure.damageHalfUnits());
		List<PanelLine> lines = List.of(
				line(Component.translatable(
						"spyglass.braritec_rpg.structure.integrity",
						format(integrity / 2.0),
						format(structure.requiredHalfUnits() / 2.0)
				), SECTION),
				line(Component.translatable(
						"spyglass.braritec_rpg.structure.damage",
						format(structure.damageHalfUnits() / 2.0)
				), WARNING),
				line(Component.translatable(
						"spyglass.braritec_rpg.structure.members",
						structure.memberCount()
				), MUTED),
				line(
						"X " + structure.x() + "  Y " + structure.y() + "  Z " + structure.z(),
						MUTED
				)
		);
		draw(
				graphics,
				font,
				layout,
				new PanelContent(
						Component.translatable(structure.blockTranslationKey()).getString(),
						SECTION,
						lines
				)
		);
	}

	/**
	 * Appends sections in this order: species, nickname, profile, combat stats, attributes and
	 * abilities, formation, equipment. Compact mode merges health and armor, drops toughness,
	 * attack speed, knockback and ability details, uses short attribute names, and caps equipment
	 * at two entries.
	 */
	private static PanelContent buildContent(SpyglassTargetSnapshot snapshot, boolean compact) {
		List<PanelLine> lines = new ArrayList<>();
		SpyglassTargetSnapshot.Identity identity = snapshot.identity();
		String species = Component.translatable(identity.speciesTranslationKey()).getString();
		String header = displayName(identity, species);
		// The species line appears only when the header shows a procedural or custom name instead
		// of the species itself.
		if (!header.equals(species)) {
			lines.add(line(Component.translatable("spyglass.braritec_rpg.species", species), MUTED));
		}
		if (MobMmrNameRules.distinctManualNickname(identity.proceduralName(), identity.customName())) {
			lines.add(line(Component.translatable(
					"spyglass.braritec_rpg.nickname",
					identity.customName()
			), MUTED));
		}
		// Enemy profiles show their translated rarity, bare in compact mode and wrapped in a label
		// otherwise. Neutral profiles get a fixed label, and targets with neither get a
		// warning-colored line.
		if (identity.enemyProfile()) {
			String rarity = Component.translatable("enemy_rarity.braritec_rpg." + identity.rarityId()).getString();
			lines.add(line(compact
					? rarity
					: Component.translatable("spyglass.braritec_rpg.rarity", rarity).getString(), SECTION));
		} else if (identity.neutralProfile()) {
			var neutralProfile = Component.translatable("spyglass.braritec_rpg.neutral_profile").getString();
			lines.add(line(neutralProfile, SECTION));
		} else {
			lines.add(line(Component.translatable("spyglass.braritec_rpg.no_profile").getString(), WARNING));
		}

		SpyglassTargetSnapshot.CombatStats stats = snapshot.combatStats();
		String health = Component.translatable(
				"spyglass.braritec_rpg.health",
				format(stats.health()),
				format(stats.maxHealth())
		).getString();
		String armor = Component.translatable("spyglass.braritec_rpg.armor", format(stats.armor())).getString();
		// Compact mode joins health and armor on one line. Full mode shows health alone and puts
		// armor with the optional toughness on the next line.
		lines.add(line(compact ? health + " · " + armor : health, TEXT));
		if (!compact) {
			lines.add(line(appendOptional(
					armor,
					"spyglass.braritec_rpg.toughness",
					stats.armorToughness()
			), TEXT));
		}
		addCombatLine(lines, "spyglass.braritec_rpg.attack_power", stats.attackPower(), TEXT);
		if (!compact) {
			addCombatLine(lines, "spyglass.braritec_rpg.attack_speed", stats.attackSpeed(), TEXT);
		}
		addCombatLine(lines, "spyglass.braritec_rpg.movement", stats.movementSpeed(), TEXT);
		if (!compact) {
			addCombatLine(lines, "spyglass.braritec_rpg.knockback", stats.knockbackResistance(), TEXT);
		}

		// In compact mode, abilities come before attributes. Since draw cuts lines from the end,
		// the attribute block is the one lost when rows run out.
		if (identity.enemyProfile()) {
			if (compact) {
				addAbilities(lines, snapshot, true);
				addPrimaryAttributes(lines, snapshot.primaryAttributes(), true);
			} else {
				addPrimaryAttributes(lines, snapshot.primaryAttributes(), false);
				addAbilities(lines, snapshot, false);
			}
		} else if (identity.neutralProfile()) {
			addPrimaryAttributes(lines, snapshot.primaryAttributes(), compact);
		}
		snapshot.formation().ifPresent(formation -> {
			String role = Component.translatable("spyglass.braritec_rpg.formation." + formation.roleId()).getString();
			String companion = Component.translatable(formation.companionSpeciesTranslationKey()).getString();
			lines.add(line(Component.translatable(
					"spyglass.braritec_rpg.formation",
					role,
					companion
			).getString(), SECTION));
		});

		if (!snapshot.equipment().isEmpty()) {
			lines.add(line(Component.translatable("spyglass.braritec_rpg.equipment").getString(), SECTION));
			// Example: five items in compact mode show two entries plus a "more" line carrying 3.
			// Full mode lists all five with no extra line.
			int limit = compact ? Math.min(2, snapshot.equipment().size()) : snapshot.equipment().size();
			for (int index = 0; index < limit; index++) {
				SpyglassTargetSnapshot.EquipmentEntry entry = snapshot.equipment().get(index);
				String slot = Component.translatable("spyglass.braritec_rpg.slot." + entry.slotId()).getString();
				String item = Component.translatable(entry.itemTranslationKey()).getString();
				String enchantmentMark = entry.enchanted()
						? " " + Component.translatable("spyglass.braritec_rpg.enchanted").getString()
						: "";
				lines.add(line(slot + ": " + item + enchantmentMark, TEXT));
			}
			if (limit < snapshot.equipment().size()) {
				lines.add(line(Component.translatable(
						"spyglass.braritec_rpg.more_equipment",
						snapshot.equipment().size() - limit
				).getString(), MUTED));
			}
		}
		// Neutral profiles always get a green header. Every other target is colored by rarity id.
		int headerColor = identity.neutralProfile() ? 0xFF79C99E : rarityColor(identity.rarityId());
		return new PanelContent(header, headerColor, List.copyOf(lines));
	}

	/**
	 * Adds four lines: a section heading, then strength/vitality, dexterity/agility and
	 * willpower/luck pairs.
	 */
	private static void addPrimaryAttributes(
			List<PanelLine> lines,
			PrimaryAttributes primary,
			boolean compact
	) {
		lines.add(line(Component.translatable("spyglass.braritec_rpg.primary").getString(), SECTION));
		lines.add(line(attributePair(
				"strength",
				primary.strength(),
				"vitality",
				primary.vitality(),
				compact
		), TEXT));
		lines.add(line(attributePair(
				"dexterity",
				primary.dexterity(),
				"agility",
				primary.agility(),
				compact
		), TEXT));
		lines.add(line(attributePair(
				"willpower",
				primary.willpower(),
				"luck",
				primary.luck(),
				compact
		), TEXT));
	}

	private static void addAbilities(
			List<PanelLine> lines,
			SpyglassTargetSnapshot snapshot,
			boolean compact
	) {
		// An empty ability list yields a single heading line and no entries.
		if (snapshot.abilityIds().isEmpty()) {
			lines.add(line(Component.translatable("spyglass.braritec_rpg.abilities.none").getString(), SECTION));
			return;
		}
		// The ability count is passed as both format arguments of the heading key.
		lines.add(line(Component.translatable(
				"spyglass.braritec_rpg.abilities",
				snapshot.abilityIds().size(),
				snapshot.abilityIds().size()
		).getString(), SECTION));
		for (String abilityId : snapshot.abilityIds()) {
			String name = Component.translatable("enemy_ability.braritec_rpg." + abilityId).getString();
			lines.add(line(name, TEXT));
			if (!compact) {
				lines.add(line("  " + abilityDetail(snapshot, abilityId), MUTED));
			}
		}
	}

	private static String abilityDetail(SpyglassTargetSnapshot snapshot, String abilityId) {
		String key = "enemy_ability.braritec_rpg." + abilityId + ".detail";
		if (abilityId.equals("embestida_relampago")) {
			// Interval is 100 minus twice dexterity, floored at 50 ticks, then shown in seconds at
			// 20 ticks per second. Dexterity 10 gives 80 ticks, shown as 4.0. Dexterity 25 or more
			// hits the floor of 2.5.
			int intervalTicks = Math.max(50, 100 - snapshot.primaryAttributes().dexterity() * 2);
			return Component.translatable(key, format(intervalTicks / 20.0)).getString();
		}
		return Component.translatable(key).getString();
	}

	private static void draw(
			GuiGraphicsExtractor graphics,
			Font font,
			SpyglassPanelLayout layout,
			PanelContent content
	) {
		HudRect rect = layout.rect();
		// The header band is inset 3 pixels and spans y+3 to y+17. Header text at y+5 sits on it,
		// and rows start at y+20.
		graphics.blitSprite(RenderPipelines.GUI_TEXTURED, SKIN_ID, rect.x(), rect.y(), rect.width(), rect.height());
		graphics.fill(
				rect.x() + 3,
				rect.y() + 3,
				rect.right() - 3,
				rect.y() + 17,
				0x503E4937
		);
		// The scissor clips all text to the area inside a 1-pixel border. It must be paired with
		// disableScissor after the last text call.
		graphics.enableScissor(rect.x() + 1, rect.y() + 1, rect.right() - 1, rect.bottom() - 1);
		graphics.text(
				font,
				ellipsize(font, content.header(), rect.width() - 8),
				rect.x() + 4,
				rect.y() + 5,
				content.headerColor(),
				true
		);
		// Example: 12 lines with maximumRows 10 are truncated, so 9 lines are drawn and the
		// ellipsis takes the tenth row. With maximumRows 0, no lines are drawn and the ellipsis
		// goes at the first row position.
		int rows = Math.min(content.lines().size(), layout.maximumRows());
		boolean truncated = content.lines().size() > rows;
		// Reserve the last visible row for the ellipsis marker.
		if (truncated && rows > 0) rows--;
		for (int index = 0; index < rows; index++) {
			PanelLine line = content.lines().get(index);
			graphics.text(
					font,
					ellipsize(font, line.text(), rect.width() - 8),
					rect.x() + 4,
					rect.y() + 20 + index * layout.rowHeight(),
					line.color(),
					false
			);
		}
		if (truncated) {
			graphics.text(font, "…", rect.x() + 4, rect.y() + 20 + rows * layout.rowHeight(), MUTED, false);
		}
		graphics.disableScissor();
	}

	/**
	 * Order of precedence: procedural name, with " — title" appended when a title id is set, then
	 * a non-blank custom name, then the species.
	 */
	private static String displayName(SpyglassTargetSnapshot.Identity identity, String species) {
		if (!identity.proceduralName().isBlank()) {
			if (identity.titleId().isBlank()) return identity.proceduralName();
			return identity.proceduralName()
					+ " — "
					+ Component.translatable("enemy_title.braritec_rpg." + identity.titleId()).getString();
		}
		return identity.customName().isBlank() ? species : identity.customName();
	}

	private static void addCombatLine(
			List<PanelLine> lines,
			String key,
			double value,
			int color
	) {
		// -1.0 marks a stat that is not available for this target.
		if (value != -1.0) {
			lines.add(line(Component.translatable(key, format(value)).getString(), color));
		}
	}

	/**
	 * Uses the same -1.0 sentinel as addCombatLine. The toughness segment is appended only when
	 * the stat is present.
	 */
	private static String appendOptional(String base, String key, double value) {
		if (value == -1.0) return base;
		return base + " · " + Component.translatable(key, format(value)).getString();
	}

	/**
	 * Builds a line such as "Name 5 · Name 3". Compact mode looks up keys with a ".short" suffix.
	 */
	private static String attributePair(
			String firstId,
			int first,
			String secondId,
			int second,
			boolean compact
	) {
		String suffix = compact ? ".short" : "";
		String firstName = Component.translatable("attribute.braritec_rpg." + firstId + suffix).getString();
		String secondName = Component.translatable("attribute.braritec_rpg." + secondId + suffix).getString();
		return firstName + " " + first + " · " + secondName + " " + second;
	}

	private static PanelLine line(Component component, int color) {
		return line(component.getString(), color);
	}

	private static PanelLine line(String text, int color) {
		return new PanelLine(text, color);
	}

	private static String format(double value) {
		return StatusValue.formatNumber(value);
	}

	/**
	 * Cuts text to the width left after the ellipsis and appends it. A width smaller than the
	 * ellipsis clamps to 0, leaving only the ellipsis.
	 */
	private static String ellipsize(Font font, String value, int maxWidth) {
		if (font.width(value) <= maxWidth) return value;
		String ellipsis = "…";
		return font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
	}

	/**
	 * Any id not listed here falls back to TEXT.
	 */
	private static int rarityColor(String rarityId) {
		return switch (rarityId) {
			case "poco_comun" -> 0xFF73D57C;
			case "raro" -> 0xFF65A7FF;
			case "mitico" -> 0xFFC47CFF;
			case "legendario" -> 0xFFFFC857;
			default -> TEXT;
		};
	}

	/**
	 * Immutable content handed from the builders to draw. buildContent copies its list before
	 * storing it.
	 */
	private record PanelContent(String header, int headerColor, List<PanelLine> lines) {}

	private record PanelLine(String text, int color) {}
}
