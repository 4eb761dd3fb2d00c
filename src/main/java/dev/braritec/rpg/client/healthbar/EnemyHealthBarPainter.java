/*
 * Draws one enemy health bar relative to a pose the caller has already moved to the entity. It
 * submits a white text label as a name tag, then turns the pose to face the camera and submits
 * flat coloured quads for the frame, fill, empty track and three tick marks. The bar's width and
 * fill length both come from EnemyHealthBarPresentation, so the label and the bar stay the same
 * width.
 */
package dev.braritec.rpg.client.healthbar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.braritec.rpg.enemy.healthbar.EnemyHealthBarPresentation;
import dev.braritec.rpg.hud.StatusValue;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** Draws a flat, non-textured enemy health bar with a text label. */
public final class EnemyHealthBarPainter {
	private EnemyHealthBarPainter() {}

	public static void submit(
			PoseStack poseStack,
			SubmitNodeCollector nodes,
			CameraRenderState camera,
			Font font,
			StatusValue health,
			float nametagHeight,
			int nameLines) {
		EnemyHealthBarPresentation presentation = new EnemyHealthBarPresentation(health);
		// Nothing is submitted when the presentation reports the value as not renderable, or when
		// the camera state is absent or not yet initialized.
		if (!presentation.isRenderable() || camera == null || !camera.initialized) {
			return;
		}

		Component text = Component.literal(presentation.text()).withStyle(ChatFormatting.WHITE);
		int textWidth = presentation.widthForText(font.width(text));
		// Each extra name row lifts both the label and the bar by 0.45 blocks, and negative counts
		// are treated as zero; for example, 2 rows add 0.9.
		float extraNameLines = Math.max(0, nameLines) * 0.45F;
		// The pose is pushed here and popped in the finally block, so the caller's pose is
		// restored even if a submission throws.
		poseStack.pushPose();
		try {
			nodes.submitNameTag(
					poseStack,
					new Vec3(0.0D, nametagHeight + 0.28F + extraNameLines, 0.0D),
					0,
					text,
					false,
					15728880,
					camera);
			// The bar sits 0.27 blocks above the label. The camera rotation makes the quads face
			// the viewer, and the negative Y scale makes positive quad y point downward on screen,
			// with one quad unit equal to 0.025 blocks.
			poseStack.translate(0.0F, nametagHeight + 0.55F + extraNameLines, 0.0F);
			poseStack.rotate(camera.orientation);
			poseStack.scale(0.025F, -0.025F, 0.025F);

			// The bar is centred on x = 0 with a one-unit frame on each side; for example,
			// textWidth 40 gives outer edges -20 and 20 and inner edges -19 and 19.
			float left = -textWidth / 2.0F;
			float right = left + textWidth;
			float innerLeft = left + 1.0F;
			float innerRight = right - 1.0F;
			// The fill is measured from innerLeft and is clipped to innerRight when it is drawn.
			float filledRight = innerLeft + presentation.filledWidth(textWidth);
			nodes.submitCustomGeometry(poseStack, RenderTypes.debugQuads(), (pose, vertices) -> {
				quad(pose, vertices, left + 1.0F, -3.0F, right - 1.0F, -2.0F, 0xF0A99A80); // top edge
				quad(pose, vertices, left + 1.0F, 2.0F, right - 1.0F, 3.0F, 0xF0585147); // bottom edge
				quad(pose, vertices, left, -2.0F, innerLeft, 2.0F, 0xF0847966);
				quad(pose, vertices, innerRight, -2.0F, right, 2.0F, 0xF0847966);
				// The fill is drawn only when it has positive width: a full-height quad, then a
				// second colour over its top row from -2 to -1.
				if (filledRight > innerLeft) {
					quad(
							pose,
							vertices,
							innerLeft,
							-2.0F,
							Math.min(filledRight, innerRight),
							2.0F,
							0xE6C3473D);
					quad(
							pose,
							vertices,
							innerLeft,
							-2.0F,
							Math.min(filledRight, innerRight),
							-1.0F,
							0xE6E5816C);
				}
				// The empty track runs from the end of the fill to innerRight; Math.max stops it
				// from starting left of innerLeft.
				if (filledRight < innerRight) {
					quad(
							pose, vertices, Math.max(filledRight, innerLeft), -2.0F, innerRight, 2.0F, 0xE6292929);
				}
				// Three marks sit at the quarter points of the inner width, each 0.6 units wide in
				// the bottom row and clipped at innerRight; for inner edges -19 and 19 they fall
				// at -9.5, 0 and 9.5.
				for (int mark = 1; mark < 4; mark++) {
					float x = innerLeft + (innerRight - innerLeft) * mark / 4.0F;
					quad(pose, vertices, x, 1.0F, Math.min(x + 0.6F, innerRight), 2.0F, 0xC0121715);
				}
			});
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Emits the four corners (x0,y0), (x1,y0), (x1,y1), (x0,y1) at z = 0, all in one colour,
	 * through the given pose.
	 */
	private static void quad(
			PoseStack.Pose pose,
			VertexConsumer vertices,
			float x0,
			float y0,
			float x1,
			float y1,
			int color) {
		vertices.addVertex(pose, x0, y0, 0.0F).setColor(color);
		vertices.addVertex(pose, x1, y0, 0.0F).setColor(color);
		vertices.addVertex(pose, x1, y1, 0.0F).setColor(color);
		vertices.addVertex(pose, x0, y1, 0.0F).setColor(color);
	}
}
