/*
 * Keeps one saved 11 by 11 by 10 build with its author, theme and expiry, and shows it in the
 * lobby for 24 hours. capture fills the record from an arena plot and sets writing to 0. tick then
 * copies the stored states onto BASE in batches, clears the record once it expires, refreshes the
 * signs and opens the fair menu when a player steps into the portal. decorate rebuilds the hall
 * and restarts the copy, and click answers clicks on the portal and the lectern.
 */
package dev.braritec.rpg.classarena;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.season.SeasonLobby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

/** Galería de la feria en el lobby: expone durante 24 horas la última obra capturada (sin bloques con entidad). */
public final class FeriaGallery extends SavedData {
	public static final BlockPos PORTAL = new BlockPos(-16, 65, 49);
	public static final BlockPos BASE = new BlockPos(-5, 65, 57);
	public static final BlockPos DESK = new BlockPos(2, 65, 54);
	private List<BlockState> blocks = List.of();
	private String author = "", theme = "";
	private long expires;
	/**
	 * Index of the next block to place, or -1 when idle. It is not in the codec, so a loaded
	 * gallery stays idle until decorate or capture sets it to 0.
	 */
	private transient int writing = -1;
	/**
	 * Static and not saved: the players who stood at the portal on the previous tick, used to open
	 * the menu only when a player first enters.
	 */
	private static final Set<UUID> INSIDE = new HashSet<>();
	private static final Codec<FeriaGallery> CODEC = RecordCodecBuilder.create(i -> i.group(
		BlockState.CODEC.listOf().fieldOf("blocks").forGetter(s -> s.blocks),
		Codec.STRING.fieldOf("author").forGetter(s -> s.author),
		Codec.STRING.fieldOf("theme").forGetter(s -> s.theme),
		Codec.LONG.fieldOf("expires").forGetter(s -> s.expires)).apply(i, FeriaGallery::fromCodec));
	private static final SavedDataType<FeriaGallery> TYPE = new SavedDataType<>(
		IndustryCatalog.id("feria_gallery"), FeriaGallery::new, CODEC, null);
	private static FeriaGallery get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }

	static void capture(AdventureGames.Round r, int plot, String name, String topic) {
		FeriaGallery s = get(AdventureGames.level().getServer());
		BlockPos from = FeriaWorld.plot(r.slot, plot);
		ArrayList<BlockState> b = new ArrayList<>();
		// The loops run y outermost and x innermost, so the state at offset (x, y, z) is stored at
		// index x + 11z + 121y, the layout that tick decodes. Block states that carry a block
		// entity become air, because only the state would be kept and not the entity's data.
		for (int y = 0; y < 10; y++) for (int z = 0; z < 11; z++) for (int x = 0; x < 11; x++) {
			BlockState state = AdventureGames.level().getBlockState(from.offset(x, y, z));
			b.add(state.hasBlockEntity() ? Blocks.AIR.defaultBlockState() : state);
		}
		s.blocks = List.copyOf(b);
		s.author = name;
		s.theme = topic;
		s.expires = System.currentTimeMillis() + 24L * 60 * 60 * 1000;
		s.writing = 0;
		s.setDirty();
	}

	public static void decorate(ServerLevel l) {
		INSIDE.clear();
		for (BlockPos p : BlockPos.betweenClosed(-23, 64, 44, 23, 64, 73)) l.setBlock(p,
			Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
		for (BlockPos p : BlockPos.betweenClosed(-23, 65, 44, 23, 79, 73)) l.setBlock(p,
			Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
		for (int x : new int[]{-23, 23}) for (int z : new int[]{44, 73}) {
			for (int y = 65; y < 70; y++) l.setBlock(new BlockPos(x, y, z),
				Blocks.MOSSY_STONE_BRICK_WALL.defaultBlockState(), Block.UPDATE_CLIENTS);
			l.setBlock(new BlockPos(x, 70, z), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
		}
		for (int x : new int[]{-18, -14}) for (int y = 65; y <= 69; y++) l.setBlock(new BlockPos(x, y, 49),
			Blocks.CHISELED_TUFF_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
		for (int x = -18; x <= -14; x++) l.setBlock(new BlockPos(x, 70, 49),
			Blocks.AMETHYST_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
		// A quartz floor one block below BASE, 13 by 13, giving a one-block border around the 11
		// by 11 exhibit.
		for (BlockPos p : BlockPos.betweenClosed(BASE.offset(-1, -1, -1), BASE.offset(11, -1, 11)))
			l.setBlock(p, Blocks.SMOOTH_QUARTZ.defaultBlockState(), Block.UPDATE_CLIENTS);
		l.setBlock(DESK, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
		get(l.getServer()).writing = 0;
		sign(l);
	}

	private static void sign(ServerLevel l) {
		FeriaGallery s = get(l.getServer());
		label(l, PORTAL.offset(4, 1, 0), "FERIA DE FOREST", AdventureGames.publicFairMode().label,
			"Equipo temporal", "Entra o pulsa aquí");
		label(l, DESK.above(), "GALERÍA · 24 HORAS", s.expires > System.currentTimeMillis() ? s.author : "Próximo certamen",
			"Pulsa para ver tema", "Salas: /feria");
	}
	private static void label(ServerLevel l, BlockPos p, String... text) {
		l.setBlock(p, Blocks.OAK_SIGN.defaultBlockState(), Block.UPDATE_CLIENTS);
		// The same lines go into both the plain and the filtered text, and waxing stops players
		// from editing the sign.
		if (l.getBlockEntity(p) instanceof SignBlockEntity be) {
			List<Component> c = Arrays.stream(text).map(Component::literal).map(v -> (Component) v).toList();
			be.setText(new SignText(c, c, DyeColor.WHITE, true), SignTextSlot.FRONT);
			be.setWaxed(true);
			be.setChanged();
		}
	}

	public static void tick(MinecraftServer server) {
		ServerLevel l = server.getLevel(SeasonLobby.LEVEL);
		if (l == null) return;
		FeriaGallery s = get(server);
		// Expiry clears the stored blocks and restarts writing, so the next ticks overwrite the
		// exhibit with air. Setting expires to 0 marks the record empty, so this runs only once.
		if (s.expires != 0 && System.currentTimeMillis() >= s.expires) {
			s.blocks = List.of();
			s.expires = 0;
			s.writing = 0;
			s.setDirty();
		}
		if (s.writing >= 0) {
			// Rebuild the exhibit in batches of 256 blocks per tick
			int end = Math.min(11 * 11 * 10, s.writing + 256);
			for (int n = s.writing; n < end; n++) {
				// Air is written at any index once the exhibit has expired, or when the stored
				// list is shorter than 1210.
				BlockState state = s.expires > System.currentTimeMillis() && n < s.blocks.size() ? s.blocks.get(n) : Blocks.AIR.defaultBlockState();
				// Decodes n back into the capture layout. For example, n = 250 gives x = 250 % 11
				// = 8, y = 250 / 121 = 2 and z = (250 / 11) % 11 = 0.
				l.setBlock(BASE.offset(n % 11, n / 121, (n / 11) % 11), state, Block.UPDATE_CLIENTS);
			}
			// Batches end at 256, 512, 768, 1024 and 1210, so a full rewrite takes five ticks. The
			// last batch sets -1 and refreshes the signs.
			s.writing = end == 1210 ? -1 : end;
			if (s.writing < 0) sign(l);
		}
		// Signs are also rewritten every 200 server ticks, which updates the desk text after the
		// exhibit expires.
		if (server.getTickCount() % 200 == 0) sign(l);
		HashSet<UUID> current = new HashSet<>();
		// The menu opens only for players closer than a squared distance of 2.5 who were not in
		// INSIDE, that is, on the tick they arrive, and who are not activity-locked.
		for (ServerPlayer p : l.players()) if (p.distanceToSqr(Vec3.atBottomCenterOf(PORTAL)) < 2.5) {
			current.add(p.getUUID());
			if (!INSIDE.contains(p.getUUID()) && !ClassArena.activityLocked(p)) FeriaGame.menu(p);
		}
		// After these two calls INSIDE equals current, so players who walk away are forgotten and
		// get the menu again the next time they enter.
		INSIDE.retainAll(current);
		INSIDE.addAll(current);
		if (!l.players().isEmpty()) l.sendParticles(ParticleTypes.ENCHANT, -15.5, 67, 49.5, 10, 1, 1.5, 0.2, 0.05);
	}
	public static boolean click(ServerPlayer p, BlockPos q) {
		// A click counts only for a lobby player with no activity lock who is within interaction
		// range of the block.
		if (!ClassArena.lobby(p) || ClassArena.activityLocked(p) || !p.isWithinBlockInteractionRange(q, 0)) return false;
		if (q.distSqr(PORTAL) < 30) { FeriaGame.menu(p); return true; }
		if (q.distSqr(DESK) < 4) {
			FeriaGallery s = get(p.level().getServer());
			// Remaining hours are rounded down and kept at least 1. With 90 minutes left,
			// 5,400,000 / 3,600,000 = 1; with 10 minutes left the result is 0, which is shown as
			// 1.
			p.sendSystemMessage(Component.literal(s.expires > System.currentTimeMillis()
				? "Obra de " + s.author + " · " + s.theme + " · quedan " + Math.max(1,
					(s.expires - System.currentTimeMillis()) / 3_600_000) + " h. Votación anónima, sin premios económicos."
				: "Galería del certamen: la próxima obra ganadora se expondrá aquí durante 24 horas."));
			return true;
		}
		return false;
	}
	/**
	 * Restores a saved gallery and keeps at most the first 1210 states; writing stays at -1 here.
	 */
	private static FeriaGallery fromCodec(List blocks, String author, String theme, Long expires) {
		FeriaGallery s = new FeriaGallery();
		s.blocks = List.copyOf(blocks.subList(0, Math.min(1210, blocks.size())));
		s.author = author;
		s.theme = theme;
		s.expires = expires;
		return s;
	}
}
