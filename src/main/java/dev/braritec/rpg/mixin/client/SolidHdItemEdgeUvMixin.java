/*
 * Changes how flat item sprites are baked into 3D item models, for sprites that HdItemCutoutPolicy
 * accepts and that are not animated. The HEAD hook on bakeExtrudedSprite bakes a front and a back
 * quad plus one thin side quad per exposed texel edge, then cancels the vanilla extrusion. The
 * ModifyArgs hook handles the vanilla bakeSideFaces path for the same sprites by collapsing each
 * side's UV rectangle to its centre. Both hooks repeat the same animated and policy check, so a
 * change to which sprites qualify must be made in both.
 */
package dev.braritec.rpg.mixin.client;

import com.mojang.math.Quadrant;

import dev.braritec.rpg.resonance.HdItemCutoutPolicy;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.cuboid.ItemModelGenerator;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(ItemModelGenerator.class)
abstract class SolidHdItemEdgeUvMixin {

	/**
	 * Shadowed static UV sets of the generator, reused for the two flat faces.
	 */
	@Shadow @Final private static CuboidFace.UVs SOUTH_FACE_UVS;
	@Shadow @Final private static CuboidFace.UVs NORTH_FACE_UVS;

	// Para los sprites no animados que admite HdItemCutoutPolicy, sustituye la extrusión
	// vanilla por las dos caras planas más un costado por cada borde de la silueta.
	@Inject(method = "bakeExtrudedSprite(Lnet/minecraft/client/resources/model/geometry/"
			+ "QuadCollection$Builder;Lnet/minecraft/client/resources/model/ModelBaker$Interner;"
			+ "Lnet/minecraft/client/renderer/block/dispatch/ModelState;"
			+ "Lnet/minecraft/client/resources/model/geometry/BakedQuad$MaterialInfo;)V",
			at = @At("HEAD"), cancellable = true)
	private static void forest$solidExtrusion(QuadCollection.Builder builder,
			ModelBaker.Interner interner, ModelState state,
			BakedQuad.MaterialInfo material, CallbackInfo ci) {
		SpriteContents sprite = material.sprite().contents();
		Identifier id = sprite.name();
		// Animated sprites are left to vanilla. Only frame 0 is read below, so restricting to
		// static sprites keeps that single frame meaningful.
		if (sprite.isAnimated() || !HdItemCutoutPolicy.applies(id.getNamespace(), id.getPath())) {
			return;
		}

		// Caras sur y norte de toda la hoja, con un grosor de Z=7.5 a Z=8.5.
		Vector3f from = new Vector3f(0f, 0f, 7.5f);
		Vector3f to = new Vector3f(16f, 16f, 8.5f);
		builder.addUnculledFace(FaceBakery.bakeQuad(interner, from, to, SOUTH_FACE_UVS,
				Quadrant.R0, material, Direction.SOUTH, state, null));
		builder.addUnculledFace(FaceBakery.bakeQuad(interner, from, to, NORTH_FACE_UVS,
				Quadrant.R0, material, Direction.NORTH, state, null));

		// Un costado por cada lado de un texel opaco que linda con aire o con el límite de la
		// imagen, con el UV en el centro del texel.
		int w = sprite.width();
		int h = sprite.height();
		// Size of one texel in model units. A 32x32 sprite gives px = py = 0.5, so texel x = 3
		// spans 1.5 to 2.0.
		float px = 16f / w;
		float py = 16f / h;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if (sprite.isTransparent(0, x, y)) {
					continue;
				}
				// Collapsing the UV to the texel centre makes the whole side sample one colour, so
				// it does not pick up neighbouring texels.
				float u = (x + 0.5f) * px;
				float v = (y + 0.5f) * py;
				CuboidFace.UVs texel = new CuboidFace.UVs(u, v, u, v);
				// Image rows count down from the top while model y counts up, so the top edge of
				// row y sits at 16 - y*py. With 32 rows, row 0's top is at 16 and row 31's bottom
				// is at 0. Checking the bounds first also keeps the neighbour lookups inside the
				// image.
				if (y == 0 || sprite.isTransparent(0, x, y - 1)) {
					forest$side(builder, interner, state, material, texel, Direction.UP,
							x * px, 16f - y * py, (x + 1) * px, 16f - y * py);
				}
				if (y == h - 1 || sprite.isTransparent(0, x, y + 1)) {
					forest$side(builder, interner, state, material, texel, Direction.DOWN,
							x * px, 16f - (y + 1) * py, (x + 1) * px, 16f - (y + 1) * py);
				}
				// For left and right edges both corners share one x, so the quad is flat in x and
				// spans only y and the 7.5 to 8.5 depth.
				if (x == 0 || sprite.isTransparent(0, x - 1, y)) {
					forest$side(builder, interner, state, material, texel, Direction.EAST,
							x * px, 16f - y * py, x * px, 16f - (y + 1) * py);
				}
				if (x == w - 1 || sprite.isTransparent(0, x + 1, y)) {
					forest$side(builder, interner, state, material, texel, Direction.WEST,
							(x + 1) * px, 16f - y * py, (x + 1) * px, 16f - (y + 1) * py);
				}
			}
		}
		// Cancelling skips the vanilla extrusion, so the same sprite is not baked twice.
		ci.cancel();
	}

	/**
	 * Bakes one quad between two corner points at the same 7.5 to 8.5 depth as the flat faces, so
	 * the sides meet the front and back exactly.
	 */
	@Unique
	private static void forest$side(QuadCollection.Builder builder, ModelBaker.Interner interner,
			ModelState state, BakedQuad.MaterialInfo material, CuboidFace.UVs texel,
			Direction facing, float x1, float y1, float x2, float y2) {
		builder.addUnculledFace(FaceBakery.bakeQuad(interner,
				new Vector3f(x1, y1, 7.5f), new Vector3f(x2, y2, 8.5f),
				texel, Quadrant.R0, material, facing, state, null));
	}

	// En los costados vanilla de esos mismos sprites, el UV se reduce al centro del texel.
	@ModifyArgs(method = "bakeSideFaces",
			at = @At(value = "INVOKE",
					target = "Lnet/minecraft/client/resources/model/cuboid/CuboidFace$UVs;"
							+ "<init>(FFFF)V"))
	private static void forest$solidEdgeTexel(Args args, QuadCollection.Builder builder,
			ModelBaker.Interner interner, ModelState state,
			BakedQuad.MaterialInfo material) {
		SpriteContents contents = material.sprite().contents();
		Identifier name = contents.name();
		if (contents.isAnimated() || !HdItemCutoutPolicy.applies(name.getNamespace(),
				name.getPath())) {
			return;
		}
		// Averages the U bounds and the V bounds passed to the UVs constructor. For example, U
		// from 2 to 3 becomes 2.5 for both, so the side samples a single point.
		float u = ((Float) args.get(0) + (Float) args.get(2)) * 0.5f;
		float v = ((Float) args.get(1) + (Float) args.get(3)) * 0.5f;
		args.set(0, u);
		args.set(2, u);
		args.set(1, v);
		args.set(3, v);
	}

}
