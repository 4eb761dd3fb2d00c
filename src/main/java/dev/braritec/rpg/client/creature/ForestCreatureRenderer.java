/*
 * Draws every forest creature kind through one renderer that takes a CreatureKind. mesh(kind)
 * builds that kind's parts, and the Model constructor then looks those parts up by name, so the
 * two must agree. On each frame extractRenderState copies the entity's pose byte, night flag and
 * carried item into State. The texture choice, the tint, setupAnim and the held-item layer then
 * read only that State. setupAnim first sets the basic walk and look motion, then applies pose-
 * and kind-specific overrides, so blocks that come later overwrite earlier ones.
 */
package dev.braritec.rpg.client.creature;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.ForestCreature;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

public final class ForestCreatureRenderer
		extends MobRenderer<ForestCreature, ForestCreatureRenderer.State, ForestCreatureRenderer.Model> {
	/**
	 * Replaces the kind's own texture only for a troll whose pose byte is 3.
	 */
	private static final Identifier STONE = Identifier.withDefaultNamespace("textures/block/stone.png");
	private final CreatureKind kind;
	private final Identifier texture;
	/**
	 * Taken from the provider context and used on every frame to fill the carried item's render
	 * state.
	 */
	private final ItemModelResolver items;

	public ForestCreatureRenderer(EntityRendererProvider.Context context, CreatureKind kind) {
		// Bakes the mesh for this kind, so mesh() throws for any kind it has no case for. The
		// shadow radius is width × 0.4, so a width of 1.0 gives 0.4.
		super(context, new Model(ForestCreatureRenderer.mesh(kind).bakeRoot(), kind), kind.width * 0.4F);
		this.kind = kind;
		this.texture = material(kind);
		this.items = context.getItemModelResolver();
		// Draws the carried item attached to the model's head, so the item follows the head
		// rotation that setupAnim sets.
		addLayer(new RenderLayer<>(this) {
			@Override
			public void submit(PoseStack pose, SubmitNodeCollector submitNodeCollector, int packedLight, State state,
					float yRot, float xRot) {
				// Returning before pushPose means that an empty hand leaves the pose stack
				// untouched.
				if (state.carried.isEmpty())
					return;
				pose.pushPose();
				// Applies the head's offset, rotation and any scale set on the part first, so the
				// offset and half scale that follow are in head space.
				getParentModel().head.translateAndRotate(pose);
				pose.translate(0.0, 0.2, -0.45);
				pose.scale(0.5F, 0.5F, 0.5F);
				state.carried.submit(pose, submitNodeCollector, packedLight, OverlayTexture.NO_OVERLAY, 0);
				// Pops the matrix pushed above, so later layers start from the unchanged pose.
				pose.popPose();
			}
		});
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(ForestCreature entity, State state, float partialTick) {
		// The super call fills yRot, xRot, the walk fields and ageInTicks, which setupAnim relies
		// on.
		super.extractRenderState(entity, state, partialTick);
		state.creaturePose = entity.pose();
		state.night = entity.isNightForm();
		// Resolves the item with the FIXED display context into the reused carried state.
		this.items.updateForLiving(state.carried, entity.carried(), ItemDisplayContext.FIXED, entity);
	}

	@Override
	public Identifier getTextureLocation(State state) {
		// The kind's texture is resolved once in the constructor, so only this troll check can
		// change the texture between frames.
		return kind == CreatureKind.TROLL && state.creaturePose == 3 ? STONE : texture;
	}

	private static Identifier material(CreatureKind kind) {
		// The kind's id becomes the file name, so an id of "troll" maps to
		// braritec_rpg:textures/entity/forest/troll.png.
		return Identifier.fromNamespaceAndPath("braritec_rpg", "textures/entity/forest/" + kind.id + ".png");
	}

	@Override
	protected int getModelTint(State state) {
		// A werewolf at night gets a constant ARGB tint, and every other case keeps the default
		// tint from the parent renderer.
		return kind == CreatureKind.WEREWOLF && state.night ? 0xFFE1E6EF : super.getModelTint(state);
	}

	public static final class State extends LivingEntityRenderState {
		/**
		 * A pose byte that setupAnim compares against 0, 1, 2, 3, 5, 6 and 7, each with its own
		 * animation branch.
		 */
		public byte creaturePose;
		public boolean night;
		public final ItemStackRenderState carried = new ItemStackRenderState();
	}

	public static final class Model extends EntityModel<State> {
		/**
		 * row is the pair index, side is -1 or +1, and count is the total number of rows, which is
		 * used to centre the resting fan of legs.
		 */
		private record Leg(ModelPart part, int row, int side, int count) {
		}

		private final CreatureKind kind;
		private final ModelPart body;
		private final ModelPart head;
		private final ModelPart left;
		private final ModelPart right;
		private final ModelPart tail;
		private final ModelPart attackLeft;
		private final ModelPart attackRight;
		private final ModelPart secondLeft;
		private final ModelPart secondRight;
		private final List<Leg> legs;

		Model(ModelPart root, CreatureKind kind) {
			super(root);
			this.kind = kind;
			this.body = root.getChild("body");
			this.head = root.getChild("head");
			this.left = root.getChild("left");
			this.right = root.getChild("right");
			this.tail = root.getChild("tail");
			// Kinds without arms alias the attack parts to left and right, so attack poses move
			// those parts instead. The identity check in setupAnim depends on this aliasing.
			boolean hasArms = kind == CreatureKind.GOBLIN || kind == CreatureKind.WEREWOLF;
			this.attackLeft = hasArms ? root.getChild("arm_l") : left;
			this.attackRight = hasArms ? root.getChild("arm_r") : right;
			// Only TROLL and BEAVER get a second pair. For the other kinds both fields are null,
			// and setupAnim checks only secondLeft, so both fields must be set together.
			this.secondLeft = kind == CreatureKind.TROLL ? root.getChild("leg_l")
					: kind == CreatureKind.BEAVER ? root.getChild("hind_l") : null;
			this.secondRight = kind == CreatureKind.TROLL ? root.getChild("leg_r")
					: kind == CreatureKind.BEAVER ? root.getChild("hind_r") : null;
			ArrayList<Leg> parsedLegs = new ArrayList<>();
			// The row count must match the leg_ parts that mesh() builds: 4 for WEAVER and CRAB, 3
			// for COMPOST_BEETLE. Otherwise getChild fails for a missing name.
			int rows = kind == CreatureKind.WEAVER || kind == CreatureKind.CRAB ? 4
					: kind == CreatureKind.COMPOST_BEETLE ? 3 : 0;
			for (int row = 0; row < rows; row++) {
				for (int side : new int[] { -1, 1 }) {
					parsedLegs.add(new Leg(root.getChild("leg_" + row + "_" + side), row, side, rows));
				}
			}
			this.legs = List.copyOf(parsedLegs);
		}

		@Override
		public void setupAnim(State state) {
			super.setupAnim(state);
			// The super call resets the parts to their baked pose, so pose 3 leaves the model
			// fully at rest. The same reset is what makes the later += adjustments start from
			// fresh values on each frame.
			if (state.creaturePose == 3)
				return;
			// A MIMIC's head never follows the look direction. It is posed only by the
			// mimic-specific branches below.
			if (kind != CreatureKind.MIMIC) {
				head.yRot = state.yRot * Mth.DEG_TO_RAD;
				head.xRot = state.xRot * Mth.DEG_TO_RAD;
			}
			// The swing is cos(pos × 0.65) × speed. At pos 0 and speed 1 it is 1.0 rad, with left
			// moving forward and right moving back.
			float walk = Mth.cos(state.walkAnimationPos * 0.65F) * state.walkAnimationSpeed;
			left.xRot = walk;
			right.xRot = -walk;
			if (secondLeft != null) {
				// A troll's second pair swings with walk, and its left and right swap to an
				// opposite swing of 0.7. A beaver's hind pair moves opposite to its front legs.
				secondLeft.xRot = kind == CreatureKind.TROLL ? walk : -walk;
				secondRight.xRot = -secondLeft.xRot;
				if (kind == CreatureKind.TROLL) {
					left.xRot = -walk * 0.7F;
					right.xRot = walk * 0.7F;
				}
			}
			// True only for GOBLIN and WEREWOLF, whose arms are separate parts.
			if (attackLeft != left) {
				attackLeft.xRot = -walk * 0.7F;
				attackRight.xRot = walk * 0.7F;
			}
			for (Leg leg : legs) {
				// Each row adds π and the left side adds another π. Row 0 right gets 0, row 0 left
				// gets π, row 1 right gets π and row 1 left gets 2π ≡ 0, so diagonal legs move
				// together.
				float phase = state.walkAnimationPos * 0.9F + leg.row * (float) Math.PI
						+ (leg.side < 0 ? (float) Math.PI : 0F);
				float speed = Math.min(1.0F, state.walkAnimationSpeed);
				// The resting fan is -(row - (count-1)/2) × 0.30. For 4 rows this gives +0.45,
				// +0.15, -0.15 and -0.45, mirrored by side, plus a swing of up to 0.32 with the
				// speed capped at 1.
				leg.part.yRot = leg.side * (-(leg.row - (leg.count - 1) * 0.5F) * 0.30F
						+ Mth.sin(phase) * speed * 0.32F);
				// The lift uses only the positive half of cos, on top of a fixed splay of 0.08, so
				// legs rise but never dip below their resting tilt.
				leg.part.zRot = leg.side * (0.08F + Math.max(0.0F, Mth.cos(phase)) * speed * 0.24F);
			}
			// Sways from ageInTicks, so it moves even when the creature is standing still.
			// PARROTFISH gets an amplitude of 0.40, and all others get 0.08.
			tail.yRot = Mth.sin(state.ageInTicks * 0.18F) * (kind == CreatureKind.PARROTFISH ? 0.40F : 0.08F);
			// Poses 1 and 7 first raise both attack parts to -1.7 and then let each kind override
			// that, replacing the walk rotation set above.
			if (state.creaturePose == 1 || state.creaturePose == 7) {
				attackLeft.xRot = -1.7F;
				attackRight.xRot = -1.7F;
				if (kind == CreatureKind.MIMIC)
					head.xRot = -0.65F;
				if (kind == CreatureKind.TROLL) {
					attackLeft.xRot = -0.55F;
					attackLeft.zRot = -0.12F;
					attackRight.xRot = -2.35F;
					attackRight.zRot = 0.30F;
				} else if (kind == CreatureKind.GOBLIN) {
					attackLeft.xRot = -0.65F;
					attackRight.xRot = -2.05F;
					attackRight.zRot = 0.20F;
				} else if (kind == CreatureKind.WEREWOLF) {
					if (state.creaturePose == 7) {
						body.xRot = 0.40F;
						head.xRot = -0.25F;
					}
					attackLeft.xRot = -1.1F;
					attackLeft.zRot = -0.4F;
					attackRight.xRot = -1.1F;
					attackRight.zRot = 0.4F;
				} else if (kind == CreatureKind.CRAB) {
					attackLeft.xRot = -0.30F;
					attackLeft.zRot = -0.65F;
					attackRight.xRot = -1.65F;
					attackRight.yRot = -0.35F;
					attackRight.zRot = 0.25F;
				} else if (kind == CreatureKind.WEAVER) {
					// Only the front row of legs rises to strike, and the outward zRot is mirrored
					// by side.
					for (Leg leg : legs)
						if (leg.row == 0) {
							leg.part.xRot = -0.65F;
							leg.part.zRot = leg.side * 0.85F;
						}
				}
			}
			// Pose 2 tips the mimic's head far back. Pose 0 keeps it almost closed, with a wobble
			// of 0.012 around -0.018.
			if (kind == CreatureKind.MIMIC) {
				if (state.creaturePose == 2)
					head.xRot = -1.05F;
				else if (state.creaturePose == 0) {
					head.xRot = -0.018F - 0.012F * Mth.sin(state.ageInTicks * 0.055F);
					head.zRot = 0.012F;
				}
			}
			if (kind == CreatureKind.BEAVER && state.creaturePose == 5) {
				// Adds to the look pitch set earlier in this frame and damps the tail sway to 40
				// %.
				head.xRot += 0.10F + Mth.sin(state.ageInTicks * 0.5F) * 0.05F;
				tail.yRot *= 0.4F;
			}
			if (kind == CreatureKind.WEAVER && (state.creaturePose == 5 || state.creaturePose == 6)) {
				for (Leg leg : legs)
					if (leg.row == 0) {
						// Adding the side value (±1) to the sine argument puts the two front legs
						// out of step.
						leg.part.xRot = -0.4F + Mth.sin(state.ageInTicks * 0.3F + leg.side) * 0.12F;
						leg.part.zRot = leg.side * 0.45F;
					}
			}
			// The beetle's left and right turn about Y instead of swinging. Setting xRot to 0
			// cancels the walk rotation, and the opening grows with |walk|, so |walk| = 1 gives
			// 0.20, while pose 1 fixes it at 0.40.
			if (kind == CreatureKind.COMPOST_BEETLE) {
				left.xRot = 0.0F;
				right.xRot = 0.0F;
				float opening = state.creaturePose == 1 ? 0.40F
						: 0.08F + Math.abs(walk) * 0.12F;
				left.yRot = opening;
				right.yRot = -opening;
			}
			// Runs last, so the night hunch stacks on top of any attack or look pitch.
			if (kind == CreatureKind.WEREWOLF && state.night) {
				head.xRot += 0.20F;
				left.zRot = -0.15F;
				right.zRot = 0.15F;
			}
		}
	}

	/**
	 * Adds a plain cube whose corner and size are in model units, with its pivot at (ox, oy, oz)
	 * and its UVs starting at (u, v).
	 */
	private static void box(PartDefinition root, String name, int u, int v, float x, float y, float z, float w, float h,
			float d, float ox, float oy, float oz) {
		root.addOrReplaceChild(
				name, CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, w, h, d), PartPose.offset(ox, oy, oz));
	}

	/**
	 * Builds the box at its native texture size and scales the part so it ends up
	 * with the requested dimensions.
	 */
	private static void atlasBox(PartDefinition root, String name, int u, int v, float x, float y, float z, float w,
			float h, float d, float ox, float oy, float oz, float nativeW, float nativeH, float nativeD) {
		// A native size of zero falls back to a scale of 1. For the goblin body, w 6 over native 8
		// gives sx 0.75, and x -3 / 0.75 = -4, so once scaled the box again starts at -3.
		float sx = nativeW == 0.0F ? 1.0F : w / nativeW;
		float sy = nativeH == 0.0F ? 1.0F : h / nativeH;
		float sz = nativeD == 0.0F ? 1.0F : d / nativeD;
		root.addOrReplaceChild(name,
				CubeListBuilder.create().texOffs(u, v).addBox(x / sx, y / sy, z / sz, nativeW, nativeH, nativeD),
				new PartPose(ox, oy, oz, 0.0F, 0.0F, 0.0F, sx, sy, sz));
	}

	/**
	 * Adds empty head, left, right and tail parts first, so the Model's getChild calls succeed for
	 * kinds that never define them, such as the crab's missing tail.
	 */
	public static LayerDefinition mesh(CreatureKind kind) {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		for (String part : new String[] { "head", "left", "right", "tail" }) {
			root.addOrReplaceChild(part, CubeListBuilder.create(), PartPose.ZERO);
		}
		switch (kind) {
			case GOBLIN -> {
				atlasBox(root, "body", 16, 16, -3, 0, -2, 6, 7, 4, 0, 9, 0, 8, 12, 4);
				// Replacing head creates a fresh part, so the ears must be added to it afterwards.
				atlasBox(root, "head", 0, 0, -4, -6, -4, 8, 6, 7, 0, 9, 0, 8, 8, 8);
				atlasBox(root.getChild("head"), "ear_l", 0, 8, 0, -2, -1, 4, 2, 2, 4, -4, 0, 2, 2, 2);
				atlasBox(root.getChild("head"), "ear_r", 0, 8, -4, -2, -1, 4, 2, 2, -4, -4, 0, 2, 2, 2);
				atlasBox(root, "left", 0, 16, -2, 0, -2, 3, 8, 4, -2, 16, 0, 4, 12, 4);
				atlasBox(root, "right", 0, 16, -1, 0, -2, 3, 8, 4, 2, 16, 0, 4, 12, 4);
				atlasBox(root, "arm_l", 40, 16, 0, 0, -1, 2, 8, 3, 3, 9, 0, 4, 12, 4);
				atlasBox(root, "arm_r", 40, 16, -2, 0, -1, 2, 8, 3, -3, 9, 0, 4, 12, 4);
				// Each layer's texture size matches the UV offsets used for that kind.
				return LayerDefinition.create(mesh, 64, 64);
			}
			case TROLL -> {
				atlasBox(root, "body", 0, 40, -9, 0, -5, 18, 23, 10, 0, -11, 0, 18, 12, 11);
				atlasBox(root, "head", 0, 0, -5, -10, -5, 10, 10, 10, 0, -11, -1, 8, 10, 8);
				atlasBox(root.getChild("head"), "nose", 24, 0, -1.6F, -2, -3.2F, 3.2F, 5, 3.2F, 0, -4, -4, 2, 4, 2);
				atlasBox(root, "left", 60, 21, -3, 0, -3, 6, 25, 6, -12, -11, 0, 4, 30, 6);
				atlasBox(root, "right", 60, 58, -3, 0, -3, 6, 25, 6, 12, -11, 0, 4, 30, 6);
				atlasBox(root, "leg_l", 37, 0, -3, 0, -3, 6, 12, 6, -5, 12, 0, 6, 16, 5);
				atlasBox(root, "leg_r", 60, 0, -3, 0, -3, 6, 12, 6, 5, 12, 0, 6, 16, 5);
				return LayerDefinition.create(mesh, 128, 128);
			}
			case MIMIC -> {
				box(root, "body", 0, 19, -7, 0, -7, 14, 10, 14, 0, 14, 0);
				box(root, "head", 0, 0, -7, -4, -14, 14, 4, 14, 0, 14, 7);
				box(root, "tooth_a", 0, 0, -1, 0, -1, 2, 3, 2, -4, 12, -7);
				box(root, "tooth_b", 0, 0, -1, 0, -1, 2, 3, 2, 4, 12, -7);
				return LayerDefinition.create(mesh, 64, 64);
			}
			case WEREWOLF -> {
				atlasBox(root, "body", 21, 0, -4, 0, -3, 8, 11, 6, 0, 2, 0, 8, 6, 7);
				box(root, "head", 0, 0, -3, -6, -2, 6, 6, 4, 0, 2, 0);
				atlasBox(root.getChild("head"), "muzzle", 0, 10, -2, 0, -4, 4, 3, 4, 0, -3, -2, 3, 3, 4);
				atlasBox(root.getChild("head"), "ears", 16, 14, -3, -3, 0, 2, 3, 1, 0, -6, 0, 2, 2, 1);
				atlasBox(root.getChild("head"), "ears_b", 16, 14, 1, -3, 0, 2, 3, 1, 0, -6, 0, 2, 2, 1);
				atlasBox(root, "left", 0, 18, -2, 0, -2, 4, 11, 4, -3, 13, 0, 2, 8, 2);
				atlasBox(root, "right", 0, 18, -2, 0, -2, 4, 11, 4, 3, 13, 0, 2, 8, 2);
				atlasBox(root, "arm_l", 0, 18, -2, 0, -2, 3, 11, 4, -5, 3, 0, 2, 8, 2);
				atlasBox(root, "arm_r", 0, 18, -1, 0, -2, 3, 11, 4, 5, 3, 0, 2, 8, 2);
				atlasBox(root, "tail", 9, 18, -1, 0, 0, 2, 2, 7, 0, 10, 3, 2, 8, 2);
				return LayerDefinition.create(mesh, 64, 32);
			}
			case CRAB, COMPOST_BEETLE -> {
				boolean crab = kind == CreatureKind.CRAB;
				box(root, "body", 0, 0, -5, -3, -4, 10, 4, 8, 0, 21, 0);
				box(root, "head", 0, 0, -2, -2, -2, 4, 3, 3, 0, 20, -4);
				// The loop count of 4 or 3 must stay in step with the row count in the Model
				// constructor.
				for (int i = 0; i < (crab ? 4 : 3); i++)
					for (int sign : new int[] { -1, 1})
						box(root, "leg_" + i + "_" + sign, 0, 0, sign < 0 ? -4 : 0, 0, -.5F, 4, 1, 1, sign * 4, 22,
								i * 2 - 3);
				if (crab) {
					box(root, "left", 0, 0, -3, -1, -5, 3, 2, 5, -5, 20, -3);
					box(root, "right", 0, 0, 0, -1, -5, 3, 2, 5, 5, 20, -3);
				} else {
					// The beetle's left and right parts use a native size of 3×2×5 scaled down, so
					// a width of 1.5 gives sx 0.5.
					atlasBox(root, "left", 0, 0, -1.5F, -.5F, -2, 1.5F, 1, 2, -1, 21, -5, 3, 2, 5);
					atlasBox(root, "right", 0, 0, 0, -.5F, -2, 1.5F, 1, 2, 1, 21, -5, 3, 2, 5);
				}
				if (crab)
					for (int sign : new int[] { -1, 1}) {
						// The claws are children of left and right, so they follow those parts'
						// attack rotation.
						box(root.getChild(sign < 0 ? "left" : "right"), "claw_" + sign, 0, 0, -2, -1, -3, 4, 2, 3, sign,
								-1, -4);
						box(root, "eye_" + sign, 48, 0, -.5F, -2, -.5F, 1, 2, 1, sign * 2, 19, -4);
					}
				if (!crab)
					for (int sign : new int[] { -1, 1}) {
						box(root.getChild("head"), "eye_" + sign, 48, 0, -.5F, -1, -.5F, 1, 1, 1, sign * 1.5F, -1, -2);
					}
				return LayerDefinition.create(mesh, 64, 64);
			}
			case PARROTFISH -> {
				atlasBox(root, "body", 0, 20, -1.5F, -3, -4, 3, 6, 8, 0, 20, 0, 2, 6, 6);
				// A box with zero width, which gives a flat fin plane.
				box(root, "tail", 21, 16, 0, -3, 0, 0, 6, 5, 0, 20, 4);
				box(root, "left", 2, 16, -2, 0, 0, 2, 2, 0, -1.5F, 20, 0);
				box(root, "right", 2, 12, 0, 0, 0, 2, 2, 0, 1.5F, 20, 0);
				box(root, "top_fin", 20, 11, 0, -4, 0, 0, 4, 6, 0, 17, -3);
				box(root, "bottom_fin", 20, 21, 0, 0, 0, 0, 4, 6, 0, 23, -3);
				return LayerDefinition.create(mesh, 32, 32);
			}
			case BEAVER -> {
				atlasBox(root, "body", 21, 0, -4, -3, -5, 8, 6, 10, 0, 19, 1, 8, 6, 7);
				atlasBox(root, "head", 0, 0, -3, -3, -4, 6, 5, 5, 0, 18, -5, 6, 6, 4);
				atlasBox(root, "tail", 9, 18, -3, 0, 0, 6, 1, 8, 0, 22, 6, 2, 8, 2);
				atlasBox(root, "left", 0, 18, -1, 0, -2, 2, 3, 4, -3, 21, -2, 2, 8, 2);
				atlasBox(root, "right", 0, 18, -1, 0, -2, 2, 3, 4, 3, 21, -2, 2, 8, 2);
				atlasBox(root, "hind_l", 0, 18, -1, 0, -2, 2, 3, 4, -3, 21, 5, 2, 8, 2);
				atlasBox(root, "hind_r", 0, 18, -1, 0, -2, 2, 3, 4, 3, 21, 5, 2, 8, 2);
				atlasBox(root.getChild("head"), "tooth_l", 0, 10, -.9F, 0, -1, .8F, 1.6F, 1, 0, 1.6F, -3.2F, 3, 3, 4);
				atlasBox(root.getChild("head"), "tooth_r", 0, 10, .1F, 0, -1, .8F, 1.6F, 1, 0, 1.6F, -3.2F, 3, 3, 4);
				return LayerDefinition.create(mesh, 64, 32);
			}
			case WEAVER -> {
				atlasBox(root, "body", 0, 12, -4, -3, -4, 8, 6, 8, 0, 20, 3, 8, 8, 12);
				atlasBox(root, "head", 32, 4, -3, -2, -3, 6, 4, 6, 0, 20, -4, 8, 8, 8);
				for (int i = 0; i < 4; i++)
					for (int sign : new int[] { -1, 1})
						atlasBox(root, "leg_" + i + "_" + sign, 18, 0, sign < 0 ? -6 : 0, 0, -.5F, 6, 1, 1, sign * 3,
								21, i * 2 - 4, 16, 2, 2);
				return LayerDefinition.create(mesh, 64, 32);
			}
			// Any kind without a case here cannot have a renderer built for it.
			default -> throw new IllegalArgumentException(kind.name());
		}
	}
}
