/*
 * Builds box-model mesh layers for a fixed set of creature kinds: mesh checks supports, then
 * assembles a tree of named parts under the mesh root and wraps it in a 64x64 texture layer. Every
 * visible box comes from part, which pairs an unscaled pivot with a scaled surface cube. head,
 * hooves and person build shared sub-assemblies that several kinds reuse. Some cases first build a
 * shared body, then look parts up by name (head, arm_0, arm_1, leg_i) to attach extras or replace
 * them, so those names must stay exactly as the helpers create them.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.creature.bestiary.BestiaryKind;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Hand-built meshes for selected original creatures. */
final class MateriaLegacyMeshes {
	private MateriaLegacyMeshes() {}

	/**
	 * Must list exactly the kinds that mesh's switch handles. A kind listed here but missing from
	 * the switch reaches its default and throws, and a kind handled there but absent here is
	 * rejected before the switch runs.
	 */
	static boolean supports(final BestiaryKind k) {
		return switch (k) {
			case MOOBLOOM, PENGUIN, ICEOLOGER, ENCHANTER, GEOMANCER, WIND_CALLER, NECROMANCER,
					WRAITH, WHISPERER, LEAPLEAF, REDSTONE_GOLEM, FIRST_STONE, FIRST_DIORITE,
					SQUALL_GOLEM, COBBLESTONE_GOLEM, PLANK_GOLEM, MOSSY_GOLEM, GRINDSTONE_GOLEM,
					REGAL_TIGER, BIG_BEAK, BRILLIANT_BEETLE, SNARELING, CLANGER -> true;
			default -> false;
		};
	}

	// Adds an empty pivot holding a 3x3x3 box scaled to w x h x d; the material index picks a
	// 16-pixel tile on a 4-wide texture grid.
	private static PartDefinition part(final PartDefinition p, final String n, final int t,
			final float x, final float y, final float z, final float w, final float h,
			final float d) {
		// The pivot carries only the offset and is what gets returned, so children hang off the
		// unscaled node and their offsets and sizes are plain model units, not multiplied by this
		// part's scale. Because addOrReplaceChild is used, reusing a name under the same parent
		// swaps the old part out.
		final PartDefinition node = p.addOrReplaceChild(n, CubeListBuilder.create(),
				PartPose.offset(x, y, z));
		// The box spans -1.5..1.5 in x and z but 0..3 in y, so after scaling it is centred in x
		// and z and hangs down from the pivot by h. For t=6, u=6%4*16+2=34 and v=6/4*16+2=18. The
		// 2-pixel inset keeps the 12x6-pixel unwrap of a 3x3x3 box inside its tile, and indices
		// 0..15 fill the 64x64 grid.
		node.addOrReplaceChild(n + "_surface", CubeListBuilder.create()
						.texOffs(t % 4 * 16 + 2, t / 4 * 16 + 2)
						.addBox(-1.5f, 0, -1.5f, 3, 3, 3),
				new PartPose(0, 0, 0, 0, 0, 0, w / 3f, h / 3f, d / 3f));
		return node;
	}

	/**
	 * Creates a part named head, which later cases fetch with getChild("head"), and adds a
	 * mirrored eye and brow for side -1 and 1. Eyes sit at side*w*0.23 across and just in front of
	 * the face, which spans z -d/2..d/2. With w=7.6 and d=7, eye_1 lands at x about 1.75 and z
	 * -3.66. Brows reuse the head material; only the eyes take the eye index.
	 */
	private static PartDefinition head(final PartDefinition r, final int material, final float x,
			final float y, final float z, final float w, final float h, final float d,
			final int eye) {
		final PartDefinition node = part(r, "head", material, x, y, z, w, h, d);
		for (final int side : new int[]{-1, 1}) {
			part(node, "eye_" + side, eye, side * w * 0.23f, h * 0.32f, -d / 2f - 0.16f,
					1.15f, 1.1f, 0.25f);
			part(node, "brow_" + side, material, side * w * 0.23f, h * 0.25f,
					-d / 2f - 0.18f, 1.8f, 0.45f, 0.4f);
		}
		return node;
	}

	/**
	 * Leg i goes left for even i and right for odd i (x ±3.4), and to the front for i<2, otherwise
	 * to the back. Each hoof starts at length-1.5 and is 1.5 tall, so its bottom meets the leg's
	 * bottom. Hooves always use material 1.
	 */
	private static void hooves(final PartDefinition r, final int skin, final float y,
			final float front, final float back, final float length) {
		for (int i = 0; i < 4; i++) {
			final PartDefinition leg = part(r, "leg_" + i, skin, i % 2 == 0 ? -3.4f : 3.4f, y,
					i < 2 ? front : back, 2.8f, length, 3.2f);
			part(leg, "hoof_" + i, 1, 0, length - 1.5f, -0.2f, 3.2f, 1.5f, 3.7f);
		}
	}

	/**
	 * Shared humanoid for the caster kinds and CLANGER. It creates head, arm_0, arm_1, leg_0 and
	 * leg_1, which those cases look up afterwards. Parts stack down the y axis: head 1..9, body
	 * 9..18.8, legs 19..24, with boots on the last 1.5 units of each leg.
	 */
	private static void person(final PartDefinition r, final int cloth, final int skin) {
		part(r, "body", cloth, 0, 9, 0, 8, 9.8f, 5.1f);
		final PartDefinition h = head(r, skin, 0, 1, -0.7f, 7.6f, 8, 7, 1);
		part(h, "nose", skin, 0, 3.1f, -4.05f, 1.5f, 3, 2);
		part(r, "neck", skin, 0, 8, 0, 3.4f, 2, 3.2f);
		part(h, "hood_top", cloth, 0, -1.1f, 0.25f, 8.5f, 1.5f, 8.1f);
		part(h, "hood_back", cloth, 0, 0.2f, 3.5f, 8.4f, 7.8f, 0.8f);
		part(r, "mantle", cloth, 0, 8.1f, 0.7f, 9.5f, 2.1f, 5.9f);
		for (int i = 0; i < 2; i++) {
			final PartDefinition leg = part(r, "leg_" + i, cloth, i == 0 ? -2 : 2, 19, 0, 3, 5,
					3.4f);
			part(leg, "boot_" + i, 1, 0, 3.5f, -0.45f, 3.2f, 1.5f, 4.1f);
			final PartDefinition arm = part(r, "arm_" + i, cloth, i == 0 ? -5.5f : 5.5f, 9, 0,
					2.9f, 10.8f, 3.4f);
			part(arm, "hand_" + i, skin, 0, 9.2f, -0.1f, 2.8f, 1.8f, 3.4f);
		}
	}

	/**
	 * Rejects unsupported kinds up front, builds the part tree for the kind, and returns a layer
	 * whose 64x64 texture size matches the 4x4 grid of 16-pixel tiles that part indexes into.
	 */
	static LayerDefinition mesh(final BestiaryKind k) {
		if (!supports(k)) throw new IllegalArgumentException("Not a selected original body: " + k);
		final MeshDefinition mesh = new MeshDefinition();
		final PartDefinition r = mesh.getRoot();
		switch (k) {
			case MOOBLOOM -> {
				part(r, "body", 0, 0, 8.4f, 2, 10, 8.6f, 15.7f);
				part(r, "flank", 2, 0, 12.5f, 2, 10.1f, 3.2f, 10.2f);
				final PartDefinition h = head(r, 0, 0, 5.4f, -8, 7.6f, 7.6f, 7.1f, 1);
				part(h, "muzzle", 2, 0, 4.6f, -4.1f, 6, 2.8f, 3.4f);
				for (final int side : new int[]{-1, 1}) {
					part(h, "horn_" + side, 2, side * 2.5f, -1.3f, 0.3f, 1.3f, 2.2f, 1.6f);
					part(h, "ear_" + side, 0, side * 4.2f, 2, 0.4f, 2.1f, 1.1f, 2.9f);
				}
				hooves(r, 0, 17, -3, 7, 7);
				// The flowers pivot sits at the origin with no box of its own, grouping stems,
				// petals and centres under one part.
				final PartDefinition flowers = r.addOrReplaceChild("flowers",
						CubeListBuilder.create(), PartPose.ZERO);
				for (int i = 0; i < 3; i++) {
					// Three flowers: x alternates -2, 2, -2 and z steps 0, 4, 8. Stems start at y
					// 4 and are 4.4 tall, so they end at 8.4, where the body's box begins.
					final float x = i % 2 == 0 ? -2 : 2, z = i * 4;
					part(flowers, "stem_" + i, 8, x, 4, z, 0.7f, 4.4f, 0.7f);
					// Two wide, thin petal boxes crossed at 90° with a centre on top.
					part(flowers, "petal_x_" + i, 0, x, 3.5f, z, 5.2f, 0.65f, 2.1f);
					part(flowers, "petal_z_" + i, 0, x, 3.5f, z, 2.1f, 0.65f, 5.2f);
					part(flowers, "flower_centre_" + i, 9, x, 3.1f, z, 1.9f, 0.8f, 1.9f);
				}
			}
			case PENGUIN -> {
				part(r, "body", 1, 0, 10, 0, 8.7f, 11.7f, 7);
				part(r, "breast", 2, 0, 11.1f, -3.6f, 5.8f, 9.8f, 0.65f);
				final PartDefinition h = head(r, 1, 0, 6.2f, -0.3f, 6.8f, 5.9f, 5.8f, 1);
				for (final int side : new int[]{-1, 1}) {
					part(h, "face_patch_" + side, 2, side * 1.6f, 1.1f, -3.1f, 2.4f, 3.2f, 0.45f);
					// Dark pupils over the white face patches.
					part(h, "pupil_" + side, 1, side * 1.5f, 1.65f, -3.4f, 0.7f, 0.8f, 0.22f);
				}
				// Upper and lower mandibles of a single beak.
				part(h, "beak_upper", 0, 0, 3, -3.5f, 2.3f, 0.85f, 3.0f);
				part(h, "beak_lower", 0, 0, 3.85f, -3.3f, 1.9f, 0.55f, 2.7f);
				for (int i = 0; i < 2; i++) {
					final PartDefinition wing = part(r, "arm_" + i, 1, i == 0 ? -4.9f : 4.9f, 11,
							0, 1.5f, 7.8f, 4.3f);
					part(wing, "wing_tip_" + i, 1, 0, 7, 0.35f, 1.2f, 1.8f, 3.2f);
					// Penguin legs are stubby blocks spanning y 22..24, shifted forward to z -1.
					part(r, "leg_" + i, 0, i == 0 ? -2.5f : 2.5f, 22, -1, 3, 2, 5);
				}
			}
			case ICEOLOGER, ENCHANTER, GEOMANCER, WIND_CALLER, NECROMANCER -> {
				// GEOMANCER takes cloth 9 and the others take 4. NECROMANCER gets skin 2 and the
				// others get 3.
				final int cloth = k == BestiaryKind.GEOMANCER ? 9 : 4;
				person(r, cloth, k == BestiaryKind.NECROMANCER ? 2 : 3);
				if (k == BestiaryKind.ICEOLOGER) {
					for (final int side : new int[]{-1, 1})
						part(r, "frost_collar_" + side, 2, side * 3, 8, -0.1f, 2.4f, 1.3f, 4.8f);
					part(r, "coat_hem", 4, 0, 17.5f, 0.2f, 8.7f, 2.6f, 5.7f);
				}
				if (k == BestiaryKind.GEOMANCER) {
					// Stone hat on the head and a stone clasp on the chest.
					final PartDefinition h = r.getChild("head");
					part(h, "stone_brim", 7, 0, -2.4f, 0.7f, 10, 1.5f, 10);
					part(h, "stone_cap", 7, 0, -3.4f, 0.7f, 7.7f, 1.5f, 7.7f);
					part(r, "stone_clasp", 7, 0, 10, -2.8f, 2.1f, 2.1f, 0.6f);
				}
				if (k == BestiaryKind.ENCHANTER) {
					// arm_0 is the arm at x -5.5. The book pivot sits near the arm's lower end,
					// and the pages and spine are placed relative to the book, not the arm.
					final PartDefinition hand = r.getChild("arm_0");
					final PartDefinition book = part(hand, "book", 4, 0, 5.8f, -2.8f, 4.6f, 5.2f,
							0.8f);
					part(book, "pages_left", 2, -1.05f, 0.4f, -0.5f, 1.8f, 4.4f, 0.3f);
					part(book, "pages_right", 2, 1.05f, 0.4f, -0.5f, 1.8f, 4.4f, 0.3f);
					part(book, "book_spine", 15, 0, 0.2f, -0.6f, 0.35f, 4.8f, 0.3f);
					part(r, "stole", 15, 0, 10, -2.8f, 1.7f, 7.1f, 0.35f);
				}
				if (k == BestiaryKind.WIND_CALLER) {
					final PartDefinition hand = r.getChild("arm_1");
					// The staff starts 7 units above the arm pivot and runs 20 down, spanning
					// -7..13. It therefore rises above the shoulder and ends below the hand.
					part(hand, "staff", 6, 0.5f, -7, -1, 1.1f, 20, 1.1f);
					part(hand, "staff_cross", 5, 0.5f, -6, -1, 4.3f, 1.1f, 1.7f);
					part(hand, "staff_collar", 13, 0.5f, -4.4f, -1, 1.8f, 1.1f, 1.8f);
				}
				if (k == BestiaryKind.NECROMANCER) {
					part(r, "funeral_sash", 1, 0, 10, -2.9f, 1.5f, 7.6f, 0.4f);
					part(r, "bone_clasp", 2, 0, 10.6f, -3.15f, 2.3f, 2.4f, 0.45f);
					final PartDefinition hand = r.getChild("arm_1");
					part(hand, "ossuary_staff", 6, 0.5f, -3, -1, 1.1f, 16, 1.1f);
				}
			}
			case WRAITH -> {
				final PartDefinition h = head(r, 2, 0, -2, 0, 6.8f, 6.8f, 5.9f, 1);
				// Hood, recess and eye slits all hang off the head pivot. The slits at z -3.45 sit
				// just in front of the recess at -3.15, so they show over it.
				part(h, "hood", 1, 0, -0.7f, 0.4f, 7.8f, 1.2f, 7);
				part(h, "recess", 1, 0, 1.2f, -3.15f, 5.5f, 4.4f, 0.4f);
				for (final int side : new int[]{-1, 1})
					part(h, "eye_slit_" + side, 2, side * 1.6f, 2.2f, -3.45f, 1.25f, 0.8f, 0.2f);
				part(r, "body", 4, 0, 5, 0, 8.7f, 10.5f, 5.9f);
				part(r, "mantle", 1, 0, 5.1f, 0.5f, 9.7f, 1.5f, 6.4f);
				// Four tatters at x -3, -1, 1 and 3 hang from y 15, inside the body's lower edge
				// at 15.5. Their heights alternate 7 and 8 through 7 + i % 2. The wraith has no
				// legs.
				for (int i = 0; i < 4; i++)
					part(r, "tatter_" + i, 4, -3 + i * 2, 15, 0, 1.4f, 7 + i % 2, 3.7f);
				for (int i = 0; i < 2; i++) {
					final PartDefinition a = part(r, "arm_" + i, 4, i == 0 ? -5.9f : 5.9f, 5, 0,
							2.8f, 10.7f, 3.1f);
					part(a, "sleeve_fold_" + i, 1, 0, 7, 0.2f, 3.2f, 1.2f, 3.5f);
				}
			}
			case WHISPERER, LEAPLEAF -> {
				// LEAPLEAF gets a wider, shorter body from y 7, with its head at 3 and fronds at
				// 0. WHISPERER is tall and narrow from y 2, with its head at -6 and fronds at -9.
				final boolean leap = k == BestiaryKind.LEAPLEAF;
				part(r, "body", 8, 0, leap ? 7 : 2, 0, leap ? 12.6f : 7.7f,
						leap ? 9.8f : 15.8f, 7.6f);
				final PartDefinition h = head(r, 8, 0, leap ? 3 : -6, -1, 7.7f, 7.8f, 6.8f, 2);
				part(h, "bark_jaw", 6, 0, 5.6f, -3.5f, 5.7f, 1.3f, 1);
				for (int i = 0; i < 4; i++) {
					// Fronds step 2.7 across from x -4, giving -4, -1.3, 1.4 and 4.1.
					final PartDefinition f = part(r, "frond_" + i, 8, -4 + i * 2.7f,
							leap ? 0 : -9, 0.4f, 1.9f, 6.5f, 2.7f);
					part(f, "frond_tip_" + i, 8, 0, -0.6f, -0.2f, 1.1f, 1.2f, 1.7f);
				}
				for (int i = 0; i < 2; i++) {
					final PartDefinition leg = part(r, "leg_" + i, 6, i == 0 ? -3 : 3, 18, 0, 2.9f,
							6, 3.3f);
					part(leg, "root_foot_" + i, 6, 0, 4.8f, -0.7f, 3.7f, 1.2f, 4.9f);
					final PartDefinition arm = part(r, "arm_" + i, 8,
							i == 0 ? -6.9f : 6.9f, leap ? 8 : 3, 0, 3.7f, 14.5f, 4);
					part(arm, "branch_wrist_" + i, 6, 0, 10.8f, -0.2f, 4.1f, 1.2f, 4.3f);
				}
				if (!leap) {
					part(r, "root_mantle", 6, 0, 3, 3.8f, 7, 12, 1.1f);
				} else {
					part(r, "leaf_breast", 8, 0, 9, -4, 8.6f, 4, 0.8f);
				}
			}
			case REDSTONE_GOLEM, FIRST_STONE, FIRST_DIORITE, SQUALL_GOLEM -> {
				// Material is 10 for FIRST_DIORITE, 9 for SQUALL_GOLEM and 7 otherwise. scale
				// changes only the body width (17.5 becomes 19.25 or 15.75); arms and legs keep
				// fixed sizes.
				final int t = k == BestiaryKind.FIRST_DIORITE ? 10
						: k == BestiaryKind.SQUALL_GOLEM ? 9 : 7;
				final float scale = k == BestiaryKind.SQUALL_GOLEM ? 0.9f : 1.1f;
				// These large bodies sit in negative y: body -7.7..14, head -17.7..-8, legs
				// 14..24. The model therefore rises far above the origin. Head eyes use material
				// 10 for REDSTONE_GOLEM and 2 otherwise.
				part(r, "body", t, 0, -7.7f, 0, 17.5f * scale, 21.7f, 10.7f);
				final PartDefinition h = head(r, t, 0, -17.7f, -1, 10.7f, 9.7f, 8.7f,
						k == BestiaryKind.REDSTONE_GOLEM ? 10 : 2);
				for (int i = 0; i < 2; i++) {
					final PartDefinition leg = part(r, "leg_" + i, t, i == 0 ? -5 : 5, 14, 0, 5.8f,
							10, 6.8f);
					part(leg, "knee_" + i, t, 0, 3.5f, -3.4f, 6.1f, 1.3f, 0.7f);
					part(leg, "foot_" + i, t, 0, 8.5f, -0.6f, 6.3f, 1.5f, 8);
					final PartDefinition a = part(r, "arm_" + i, t, i == 0 ? -13 : 13, -8, 0,
							6.7f, 26.7f, 7.7f);
					part(a, "wrist_" + i, t, 0, 20, -0.1f, 7, 1.4f, 8);
					// Three knuckles at x -2, 0 and 2 sit across the front of each fist, 24 units
					// down the 26.7-long arm.
					for (int n = 0; n < 3; n++)
						part(a, "knuckle_" + i + "_" + n, t, -2 + n * 2, 24, -4, 1.5f, 2.1f, 0.8f);
				}
				// The core is smaller than the socket and sits further forward (z -5.9), so it
				// shows inside the socket's frame. It uses material 11 for REDSTONE_GOLEM and 15
				// for the others.
				part(r, "chest_socket", 1, 0, -2, -5.55f, 6.7f, 6.7f, 0.5f);
				part(r, "chest_core", k == BestiaryKind.REDSTONE_GOLEM ? 11 : 15, 0, -1.6f, -5.9f,
						5.2f, 5.2f, 0.35f);
				if (k == BestiaryKind.REDSTONE_GOLEM)
					for (final int side : new int[]{-1, 1}) {
						part(h, "eye_socket_" + side, 10, side * 2.6f, 2.2f, -4.55f, 3, 2, 0.4f);
						part(h, "pupil_" + side, 11, side * 2.6f, 2.7f, -4.85f, 1.9f, 0.95f, 0.2f);
					}
				if (k == BestiaryKind.FIRST_DIORITE) {
					for (int i = 0; i < 4; i++) {
						part(r, "crest_" + i, 10, -6 + i * 4, -25.7f, 1, 2.6f, 8.7f, 4.6f);
						part(r, "crest_tip_" + i, 10, -6 + i * 4, -26, 1, 1.7f, 0.6f, 3.1f);
					}
				}
				if (k == BestiaryKind.SQUALL_GOLEM) {
					for (final int side : new int[]{-1, 1}) {
						part(r, "fin_" + side, 5, side * 11, -15, 3, 4.7f, 12.7f, 1.7f);
						part(r, "fin_spine_" + side, 9, side * 10.8f, -15.2f, 3.2f, 0.9f, 13, 2);
					}
				}
			}
			case COBBLESTONE_GOLEM, PLANK_GOLEM, MOSSY_GOLEM, GRINDSTONE_GOLEM -> {
				// Material is 6 for PLANK_GOLEM, 8 for MOSSY_GOLEM and 7 otherwise, which includes
				// GRINDSTONE_GOLEM.
				final int t = k == BestiaryKind.PLANK_GOLEM ? 6
						: k == BestiaryKind.MOSSY_GOLEM ? 8 : 7;
				part(r, "body", t, 0, 12, 0, 9.6f, 7.8f, 7.7f);
				final PartDefinition h = head(r, t, 0, 7.2f, -1, 8.7f, 5.8f, 6.7f, 2);
				for (int i = 0; i < 2; i++) {
					part(r, "leg_" + i, t, i == 0 ? -3 : 3, 20, 0, 3.8f, 4, 4.8f);
					final PartDefinition a = part(r, "arm_" + i, t, i == 0 ? -6.5f : 6.5f, 13, 0,
							3.7f, 7.8f, 4.7f);
					part(a, "hand_joint_" + i, 13, 0, 5.9f, -0.1f, 3.9f, 0.8f, 4.9f);
				}
				if (k == BestiaryKind.PLANK_GOLEM) {
					part(h, "barrel_mount", 13, 0, 3, -3.7f, 3.9f, 3.9f, 1);
					part(h, "barrel", 6, 0, 3.3f, -5.9f, 3.2f, 3.2f, 5);
					part(h, "bore", 1, 0, 3.9f, -8.45f, 2, 2, 0.2f);
					part(r, "plank_seam", 1, 0, 13, -3.95f, 0.35f, 5.6f, 0.25f);
				}
				if (k == BestiaryKind.MOSSY_GOLEM) {
					part(r, "water_rim", 7, 0, 13.8f, -4.15f, 5.8f, 4.7f, 0.6f);
					part(r, "water_core", 5, 0, 14.3f, -4.55f, 4.4f, 3.4f, 0.3f);
					for (int i = 0; i < 3; i++)
						part(h, "moss_tuft_" + i, 8, -2.6f + i * 2.6f, -1, 1, 1.8f, 1.4f, 2.5f);
				}
				if (k == BestiaryKind.GRINDSTONE_GOLEM) {
					// Replaces the body with a smaller one, hides the leg boxes and rolls on a
					// wheel held by an axle fork.
					part(r, "body", t, 0, 12, 0, 8.7f, 5.4f, 6);
					for (int i = 0; i < 2; i++) {
						final PartDefinition leg = r.getChild("leg_" + i);
						// Only the surface child is removed. The leg_i pivot itself stays, so the
						// part name still exists but has no visible box.
						leg.clearChild("leg_" + i + "_surface");
					}
					for (final int side : new int[]{-1, 1})
						part(r, "axle_fork_" + side, 13, side * 3.4f, 16.4f, 0, 1, 3.8f, 2.2f);
					// The wheel pivot sits at y 19.2. The hub and disk start half their height
					// above it, which centres them on the pivot.
					final PartDefinition wheel = r.addOrReplaceChild("wheel",
							CubeListBuilder.create(), PartPose.offset(0, 19.2f, 0));
					part(wheel, "wheel_hub", 15, 0, -1.1f, 0, 7, 2.2f, 2.2f);
					part(wheel, "wheel_disk", 7, 0, -3.5f, 0, 3.5f, 7, 7);
					for (int i = 0; i < 8; i++) {
						// Eight rim pivots at 45-degree steps on a circle of radius 3.7 in the y-z
						// plane, so the wheel turns about the x axis. For example, i=0 gives (0,
						// 3.7, 0), i=2 about (0, 0, 3.7) and i=4 about (0, -3.7, 0). The pivots
						// are offset but not rotated, so every rim stone keeps the same
						// orientation.
						final float a = (float) (i * Math.PI / 4.0);
						final PartDefinition spoke = wheel.addOrReplaceChild("rim_pivot_" + i,
								CubeListBuilder.create(), PartPose.offset(0,
										(float) Math.cos(a) * 3.7f, (float) Math.sin(a) * 3.7f));
						part(spoke, "rim_stone_" + i, 10, 0, -1.1f, 0, 5.8f, 2.2f, 2.2f);
					}
				}
			}
			case REGAL_TIGER -> {
				part(r, "body", 12, 0, 10, 1, 9.7f, 6.8f, 15.8f);
				final PartDefinition h = head(r, 12, 0, 6.3f, -8, 7.7f, 7.7f, 6.8f, 1);
				part(h, "muzzle", 2, 0, 4.7f, -4.3f, 5.7f, 2.8f, 3.4f);
				part(h, "nose", 1, 0, 4.8f, -6.15f, 1.7f, 1.1f, 0.4f);
				for (final int side : new int[]{-1, 1}) {
					part(h, "ear_" + side, 12, side * 2.6f, -1.2f, 0.6f, 2.1f, 2.5f, 1.7f);
					part(h, "inner_ear_" + side, 1, side * 2.6f, -0.8f, -0.35f, 1.1f, 1.2f, 0.25f);
				}
				// Even legs go left and odd legs right. The first two sit at z -3.5 and the last
				// two at 7.
				for (int i = 0; i < 4; i++) {
					final PartDefinition leg = part(r, "leg_" + i, 12, i % 2 == 0 ? -3.5f : 3.5f,
							17, i < 2 ? -3.5f : 7, 2.9f, 7, 3.3f);
					part(leg, "paw_" + i, 2, 0, 5.7f, -0.4f, 3.4f, 1.3f, 4.3f);
				}
				// The tail box is centred on z 12 and spans 7.75..16.25. The tip is centred 4.2
				// further back, so it overlaps the tail's end and reaches slightly past it.
				final PartDefinition tail = part(r, "tail", 12, 0, 12, 12, 1.8f, 1.8f, 8.5f);
				part(tail, "tail_tip", 1, 0, 0, 4.2f, 1.9f, 1.9f, 2.2f);
			}
			case BIG_BEAK -> {
				part(r, "body", 5, 0, 8, 1, 9.7f, 8.8f, 9.8f);
				final PartDefinition h = head(r, 5, 0, 0.3f, -2, 6.8f, 7.7f, 6.8f, 1);
				part(h, "beak_root", 0, 0, 3.4f, -4.3f, 5, 3.3f, 6.2f);
				part(h, "beak_tip", 0, 0, 4.1f, -7.4f, 3.5f, 2.2f, 1.8f);
				part(h, "beak_seam", 1, 0, 5.6f, -5.4f, 4.4f, 0.25f, 5.6f);
				for (int i = 0; i < 2; i++) {
					final PartDefinition wing = part(r, "arm_" + i, 1, i == 0 ? -6 : 6, 9, 1, 1.9f,
							10.6f, 8.7f);
					part(wing, "flight_edge_" + i, 5, 0, 7, 2, 2.1f, 3.6f, 5.1f);

					final PartDefinition leg = part(r, "leg_" + i, 0, i == 0 ? -2.5f : 2.5f, 17, 0,
							2.3f, 7, 2.8f);
					part(leg, "foot_" + i, 0, 0, 5.7f, -0.8f, 3, 1.3f, 4.8f);
				}
				part(r, "tail", 5, 0, 10, 7, 6.7f, 2.8f, 6.7f);
			}
			case BRILLIANT_BEETLE, SNARELING -> {
				// Material is 4 for SNARELING and 13 for BRILLIANT_BEETLE, used for the head, wing
				// cases and antenna tips. Body, legs and antennae always use 1.
				final int t = k == BestiaryKind.SNARELING ? 4 : 13;
				part(r, "body", 1, 0, 12, 1, 14.5f, 7.8f, 14.5f);
				final PartDefinition h = head(r, t, 0, 13.2f, -8, 7.7f, 4.8f, 6.7f, 2);
				for (int i = 0; i < 6; i++) {
					final float side = i % 2 == 0 ? -1 : 1;
					// i/2 is integer division, so each pair of legs shares z -4, 1 or 6. Each toe
					// is offset 2.1 further out on its leg's own side.
					final PartDefinition leg = part(r, "leg_" + i, 1, side * 9, 20.8f, i / 2 * 5 - 4,
							5.7f, 1.6f, 1.8f);
					part(leg, "toe_" + i, 1, side * 2.1f, 1.1f, -0.1f, 1.4f, 2.1f, 2.1f);
				}
				for (final int side : new int[]{-1, 1}) {
					// Each wing case is 7.1 wide and centred at x ±3.85, so the pair meets near
					// the centre line.
					part(r, "case_" + side, t, side * 3.85f, 9.1f, 2, 7.1f, 3.8f, 13.7f);
					part(r, "carapace_rim_" + side, 15, side * 7.1f, 12.2f, 2, 0.6f, 0.7f, 12.5f);

					part(h, "antenna_" + side, 1, side * 2.3f, -2.8f, -1, 0.8f, 4.8f, 0.9f);
					part(h, "antenna_tip_" + side, t, side * 2.3f, -3.3f, -1, 1.2f, 0.8f, 1.4f);
				}
				if (k == BestiaryKind.SNARELING) {
					part(h, "jaw_l", 2, -2, 3.8f, -3.8f, 1.1f, 1.1f, 2);
					part(h, "jaw_r", 2, 2, 3.8f, -3.8f, 1.1f, 1.1f, 2);
				}
			}
			case CLANGER -> {
				// Cloth and skin share material 14, so the whole person body uses one tile. The
				// head and both arms come from person.
				person(r, 14, 14);
				final PartDefinition h = r.getChild("head");
				part(h, "pig_snout", 14, 0, 4.3f, -4.4f, 5, 2.8f, 3.1f);
				for (final int side : new int[]{-1, 1}) {
					part(h, "ear_" + side, 14, side * 4.7f, 1.1f, 0.2f, 2.7f, 2.7f, 1.8f);
					part(h, "nostril_" + side, 1, side * 1.25f, 5, -6.05f, 0.6f, 0.6f, 0.2f);
				}
				// A cymbal with boss and rim in each hand.
				for (int i = 0; i < 2; i++) {
					// Each cymbal is a child of its arm pivot, offset 0.5 outward (the sign
					// follows the arm) and 3 forward.
					final PartDefinition c = part(r.getChild("arm_" + i), "cymbal_" + i, 15,
							i == 0 ? -0.5f : 0.5f, 7, -3, 6.8f, 6.8f, 0.65f);
					part(c, "cymbal_boss_" + i, 15, 0, 2.4f, -0.6f, 2.1f, 2.1f, 1.1f);
					part(c, "cymbal_rim_" + i, 15, 0, 0.2f, -0.15f, 7.2f, 0.55f, 0.9f);
				}
			}
			// Not reached while supports and this switch list the same kinds.
			default -> throw new IllegalArgumentException("Missing art anatomy: " + k);
		}
		return LayerDefinition.create(mesh, 64, 64);
	}
}
