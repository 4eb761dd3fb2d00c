/*
 * Shows a read-only preview of one plan from BuildExamples.ALL, with buttons for plan, quarter
 * rotation, visible layer and variant, plus hover tooltips, clearance outlines and a paged
 * materials list. The buttons change planIndex, rotation, layer, expanded and materialPage, and
 * labels() clamps the layer and refreshes the button text after such changes. Each frame,
 * extractRenderState builds a PlanState from cached block meshes, and PlanRenderer draws that
 * state through the entity renderer. Tooltips and clearance markers use a separate 2D projection
 * from the same centre. Meshes are cached per cell and dropped whenever the plan or variant
 * changes.
 */
package dev.braritec.rpg.client.help;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Transformation;

import dev.braritec.rpg.building.BuildExamples;
import dev.braritec.rpg.industry.mixin.BuildPreviewGraphicsAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.BlockDisplayEntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-only preview of build plans as Minecraft block meshes. */
public final class BuildPreviewScreen extends Screen {
	private final Screen parent;
	private int planIndex;
	private int rotation;
	/**
	 * Starting at MAX_VALUE means the first clamp in labels() shows every layer, up to the plan's
	 * top y.
	 */
	private int layer = Integer.MAX_VALUE;
	private int materialPage;
	private boolean expanded;
	/**
	 * The mesh cache is cleared in init and whenever the plan or variant changes, since the cell
	 * list can differ afterwards.
	 */
	private final Map<BuildExamples.Cell, BlockDisplayEntityRenderState> meshes = new HashMap<>();
	private Button planButton;
	private Button layerButton;
	private Button variantButton;

	public BuildPreviewScreen(Screen parent) {
		super(text("title"));
		this.parent = parent;
	}

	private static Component text(String key, Object... arguments) {
		return Component.translatable("paths.braritec_rpg.blueprint." + key, arguments);
	}

	private BuildExamples.Plan plan() {
		return BuildExamples.ALL.get(planIndex);
	}

	@Override
	protected void init() {
		// Screen.init runs again on resize, so widgets are rebuilt and the cache is dropped, while
		// the selection fields keep their values.
		meshes.clear();
		int x = 12;
		int y = height - 30;
		// The five bottom buttons split the width minus margins, at least 48 pixels each; a width
		// of 428 gives 80 pixels each with 1-pixel gaps.
		int w = Math.max(48, (width - 28) / 5);
		planButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
					// The plan index wraps around, and materialPage resets because the new plan
					// can have fewer pages.
					planIndex = (planIndex + 1) % BuildExamples.ALL.size();
					materialPage = 0;
					meshes.clear();
					labels();
				})
				.bounds(x, y, w, 20)
				.build());
		addRenderableWidget(Button.builder(
						text("rotate"), b -> rotation = (rotation + 1) % 4)
				.bounds(x + w + 1, y, w, 20)
				.build());
		layerButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
					// The layer cycles from 0 to the highest cell y and then wraps to 0; with a
					// top y of 4, layer 4 becomes 5 % 5 = 0. An empty plan behaves as if its top y
					// were 3.
					layer = (layer + 1)
							% (plan().cells(expanded).stream()
									.mapToInt(BuildExamples.Cell::y)
									.max()
									.orElse(3) + 1);
					labels();
				})
				.bounds(x + (w + 1) * 2, y, w, 20)
				.build());
		variantButton = addRenderableWidget(Button.builder(Component.empty(), b -> {
					expanded = !expanded;
					materialPage = 0;
					meshes.clear();
					labels();
				})
				.bounds(x + (w + 1) * 3, y, w, 20)
				.build());
		addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
				.bounds(x + (w + 1) * 4, y, w, 20)
				.build());
		addRenderableWidget(Button.builder(
						text("materials"),
						b -> materialPage = (materialPage + 1) % Math.max(1, materialPages().size()))
				.bounds(width - 140, 32, 128, 18)
				.build());
		labels();
	}

	/**
	 * Packs material entries into pages greedily, using the same height formula the draw loop
	 * applies: wrapped lines times line height plus 8, at least 20. A new page starts only when
	 * the current page is non-empty, so an oversized entry still gets a page of its own. The
	 * result always holds at least one page, possibly empty. The available height is height - 138,
	 * at least 28; a height of 240 gives 102.
	 */
	private List<List<Map.Entry<String, Integer>>> materialPages() {
		ArrayList<List<Map.Entry<String, Integer>>> pages = new ArrayList<>();
		ArrayList<Map.Entry<String, Integer>> page = new ArrayList<>();
		int used = 0;
		int available = Math.max(28, height - 58 - 80);
		for (Map.Entry<String, Integer> entry : plan().quantities(expanded).entrySet()) {
			int lines = font.split(materialLabel(entry), 128).size();
			int size = Math.max(20, lines * font.lineHeight + 8);
			if (!page.isEmpty() && used + size > available) {
				pages.add(List.copyOf(page));
				page.clear();
				used = 0;
			}
			page.add(entry);
			used += size;
		}
		if (!page.isEmpty()) {
			pages.add(List.copyOf(page));
		}
		if (pages.isEmpty()) {
			pages.add(List.of());
		}
		return pages;
	}

	private Component materialLabel(Map.Entry<String, Integer> entry) {
		// The entry key is parsed as an identifier and looked up in the block registry to get its
		// display name.
		return Component.literal(entry.getValue() + " × ")
				.append(BuiltInRegistries.BLOCK
						.getValue(Identifier.parse(entry.getKey()))
						.getName());
	}

	private void labels() {
		// Keeps the layer within 0 to the top cell y, or 0 to 3 for an empty plan, after a plan or
		// variant switch changes that range.
		layer = Math.clamp(
				layer,
				0,
				plan().cells(expanded).stream()
						.mapToInt(BuildExamples.Cell::y)
						.max()
						.orElse(3));
		planButton.setMessage(Component.translatable(
				"purpose.braritec_rpg.build." + plan().id() + ".title"));
		layerButton.setMessage(text("layer", layer));
		variantButton.setMessage(text(expanded ? "expanded" : "economical"));
	}

	private BlockDisplayEntityRenderState mesh(BuildExamples.Cell cell) {
		return meshes.computeIfAbsent(cell, c -> nativeMesh(c.state()));
	}

	public static BlockDisplayEntityRenderState nativeMesh(BlockState block) {
		return nativeMesh(block, 1.0F);
	}

	public static BlockDisplayEntityRenderState nativeMesh(BlockState block, float unit) {
		return nativeMesh(block, unit, unit, unit);
	}

	/**
	 * Rejects any scale that is non-finite, not positive or above 32. The translation of -0.5 per
	 * axis times the scale centres the scaled block on the origin.
	 */
	public static BlockDisplayEntityRenderState nativeMesh(BlockState block, float sx, float sy, float sz) {
		for (float size : new float[] {sx, sy, sz}) {
			if (!Float.isFinite(size) || size <= 0.0F || size > 32.0F) {
				throw new IllegalArgumentException("Bounded preview scale");
			}
		}
		BlockDisplayEntityRenderState state = new BlockDisplayEntityRenderState();
		state.entityType = EntityTypes.BLOCK_DISPLAY;
		state.boundingBoxWidth = 1.0F;
		state.boundingBoxHeight = 1.0F;
		state.lightCoords = 15728880;
		state.renderState = new Display.RenderState(
				Display.GenericInterpolator.constant(new Transformation(
						new Vector3f(-0.5F * sx, -0.5F * sy, -0.5F * sz),
						new Quaternionf(),
						new Vector3f(sx, sy, sz),
						new Quaternionf())),
				Display.BillboardConstraints.FIXED,
				15728880,
				Display.FloatInterpolator.constant(0.0F),
				Display.FloatInterpolator.constant(0.0F),
				0);
		// The block's model is resolved into the render state's blockModel field.
		new BlockModelResolver(Minecraft.getInstance().getModelManager())
				.update(state.blockModel, block, BlockDisplayContext.create());
		return state;
	}

	/**
	 * Returns the midpoint of the x and z extents with a fixed y of 1.5; cells spanning x 0 to 4
	 * give an x centre of 2.0.
	 */
	private double[] centre() {
		List<BuildExamples.Cell> all = plan().cells(expanded);
		return new double[] {(all.stream().mapToInt(BuildExamples.Cell::x).min().orElse(0)
						+ all.stream()
								.mapToInt(BuildExamples.Cell::x)
								.max()
								.orElse(0))
				/ 2.0, 1.5, (all.stream().mapToInt(BuildExamples.Cell::z).min().orElse(0)
						+ all.stream()
								.mapToInt(BuildExamples.Cell::z)
								.max()
								.orElse(0))
				/ 2.0};
	}

	/**
	 * Centres the point, turns it a quarter at a time by (x, z) → (-z, x), then maps it to screen
	 * offsets. A point one block along x from the centre at rotation 0 lands at (0.7071, 0.35355).
	 * The third component is not read by this class.
	 */
	private double[] project(double x, double y, double z) {
		double[] centre = centre();
		x -= centre[0];
		y -= centre[1];
		z -= centre[2];
		for (int n = 0; n < rotation; n++) {
			double old = x;
			x = -z;
			z = old;
		}
		return new double[] {(x - z) * 0.7071, (x + z) * 0.35355 - y * 0.866, x + z + y * 0.1};
	}

	/** One grid-unit mesh placed relative to the preview scene's centre. */
	public record PreviewCell(BlockDisplayEntityRenderState mesh, double x, double y, double z) {}

	/** Snapshot submitted through Minecraft's picture-in-picture path. */
	public record PlanState(
			List<PreviewCell> cells,
			Quaternionf orientation,
			int x0,
			int y0,
			int x1,
			int y1,
			float scale,
			ScreenRectangle scissorArea,
			ScreenRectangle bounds) implements PictureInPictureRenderState {
		/**
		 * Both the cell list and the quaternion are copied, so later changes by the caller do not
		 * reach the snapshot; more than 4,096 cells is rejected.
		 */
		public PlanState {
			cells = List.copyOf(cells);
			orientation = new Quaternionf(orientation);
			if (cells.size() > 4_096) {
				throw new IllegalArgumentException("Bounded creation geometry");
			}
		}
	}

	/** Submits plan blocks through Minecraft's entity renderer. */
	public static final class PlanRenderer extends PictureInPictureRenderer<PlanState> {
		private final EntityRenderDispatcher dispatcher;

		public PlanRenderer(EntityRenderDispatcher dispatcher) {
			this.dispatcher = dispatcher;
		}

		@Override
		public Class<PlanState> getRenderStateClass() {
			return PlanState.class;
		}

		@Override
		protected float getTranslateY(int height, int guiScale) {
			// Places the scene origin halfway down the render texture.
			return height / 2F;
		}

		@Override
		protected String getTextureLabel() {
			return "forest_build_reference";
		}

		@Override
		protected void renderToTexture(PlanState renderState, PoseStack poseStack, SubmitNodeCollector nodeCollector) {
			Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
			// The scene is rotated; the camera gets the inverse orientation turned half a turn.
			poseStack.rotate(renderState.orientation());
			CameraRenderState camera = new CameraRenderState();
			camera.orientation = new Quaternionf(renderState.orientation())
					.conjugate()
					.rotateY((float) Math.PI);
			for (PreviewCell cell : renderState.cells()) {
				poseStack.pushPose();
				// Each mesh is moved by its centred grid offset, and push and pop keep those
				// offsets from accumulating.
				poseStack.translate(cell.x(), cell.y(), cell.z());
				dispatcher.submit(cell.mesh(), camera, 0.0, 0.0, 0.0, poseStack, nodeCollector);
				poseStack.popPose();
			}
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		g.fill(0, 0, width, height, 0xFF161C19);
		super.extractRenderState(g, mx, my, dt);
		g.centeredText(font, title, width / 2, 10, 0xFFEBDEBB);
		g.textWithWordWrap(font, text("read_only"), 12, 26, Math.max(100, width - 168), 0xFFB7C6B7);
		int panel = Math.max(130, width - 155);
		int bottom = height - 54;
		// unit is pixels per block, fitted to 9 blocks across and 7 down and held between 10 and
		// 23; with panel 300 and bottom 200, min(30, 19.29) gives about 19.29.
		float unit = Math.max(
				10F,
				Math.min(23F, Math.min((panel - 30) / 9F, (bottom - 65) / 7F)));
		int cx = panel / 2;
		int cy = 65 + (bottom - 65) / 2;
		// Only cells at or below the chosen layer are shown.
		List<BuildExamples.Cell> cells = plan().cells(expanded).stream()
				.filter(c -> c.y() <= layer)
				.toList();
		// Isometric view: tilt, then turn by the chosen quarter rotation.
		Quaternionf orientation = new Quaternionf()
				.rotationX((float) Math.toRadians(210.0))
				.rotateY((float) Math.toRadians(-45 - rotation * 90));
		double[] centre = centre();
		List<PreviewCell> nativeCells = cells.stream()
				.map(c -> new PreviewCell(mesh(c), c.x() - centre[0], c.y() - centre[1], c.z() - centre[2]))
				.toList();
		// One rectangle, from x = 12 to panel - 12 and y = 65 to bottom, serves as both the
		// scissor area and the bounds.
		ScreenRectangle viewport = new ScreenRectangle(12, 65, panel - 24, bottom - 65);
		((BuildPreviewGraphicsAccessor) g)
				.forest$previewRenderState()
				.addPicturesInPictureState(new PlanState(nativeCells, orientation, 12, 65, panel - 12, bottom, unit, viewport, viewport));
		for (BuildExamples.Cell c : cells) {
			// The tooltip hit test projects each cell to the screen and accepts the mouse within
			// half a unit of it on both axes.
			double[] at = project(c.x(), c.y(), c.z());
			int x = cx + (int) (at[0] * unit);
			int y = cy + (int) (at[1] * unit);
			if (Math.abs(mx - x) < unit / 2F && Math.abs(my - y) < unit / 2F) {
				g.setTooltipForNextFrame(
						font,
						List.of(Component.translatable(
								"purpose.braritec_rpg.build.quantity", c.units(), c.state().getBlock().getName())),
						Optional.empty(),
						mx,
						my);
			}
		}
		for (BlockPos p : plan().clearances(expanded)) {
			// Clearance positions are projected at a fixed height of 0.5 and marked with small
			// outlines.
			double[] at = project(p.getX(), 0.5, p.getZ());
			int x = cx + (int) (at[0] * unit);
			int y = cy + (int) (at[1] * unit);
			g.outline(x - 3, y - 2, 7, 5, 0xFF8FE2A4);
		}
		g.textWithWordWrap(font, text("access"), 12, height - 49, panel - 24, 0xFF8FE2A4);
		int y = 58;
		List<List<Map.Entry<String, Integer>>> pages = materialPages();
		// The page index is clamped in case the page count has shrunk, for example after a resize.
		materialPage = Math.min(materialPage, pages.size() - 1);
		for (Map.Entry<String, Integer> entry : pages.get(materialPage)) {
			Component label = materialLabel(entry);
			g.textWithWordWrap(font, label, width - 140, y + 1, 128, 0xFFEEEEEE);
			int size = font.split(label, 128).size();
			y += Math.max(20, size * font.lineHeight + 8);
		}
		g.textWithWordWrap(font, text("physical_short"), width - 140, height - 75, 128, 0xFFAAB8AA);
		// Hovering over the short physical-items note shows the full text as a tooltip.
		if (mx >= width - 140 && mx < width - 12 && my >= height - 75 && my < height - 31) {
			g.setTooltipForNextFrame(font, text("physical_items"), mx, my);
		}
	}

	@Override
	public void onClose() {
		// Returns to the screen that opened this preview.
		minecraft.setScreenAndShow(parent);
	}
}
