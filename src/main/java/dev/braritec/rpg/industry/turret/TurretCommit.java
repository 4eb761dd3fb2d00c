/*
 * Turns a turret shot into a crash-safe, multi-step commit. launch writes a compressed receipt to
 * disk before anything is taken from the station, and tick then moves each receipt through phases,
 * saving each step before the next one starts. The phases are: debit the station and spawn the
 * projectile, checkpoint the ledger and the entity chunk, mark the shot ready, then delete the
 * receipt. impact defers a hit until the ledger save records it. Per-server maps hold the queues
 * and the position locks, and start rebuilds them from the receipt files after a restart.
 */
package dev.braritec.rpg.industry.turret;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.siege.BallistaCommit;
import dev.braritec.rpg.industry.siege.catapult.CatapultCommit;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.mixin.ColonyEntityLevelAccess;
import dev.braritec.rpg.settlement.mixin.ColonyEntityManagerAccess;
import dev.braritec.rpg.settlement.mixin.ColonyEntityStorageAccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TurretCommit
{
	/**
	 * Everything needed to replay or refund one shot: the ammunition stack and rune before the
	 * debit, the reserve before the debit, the energy cost, and the wait in ticks after firing.
	 */
	private record Launch(TurretShot shot, UUID target, int slot, ItemStack before, ItemStack rune, long reserve, int cost, int recovery)
	{
		static final Codec<Launch> CODEC = RecordCodecBuilder.create(i -> i.group(
			TurretShot.CODEC.fieldOf("shot").forGetter(Launch::shot),
			UUIDUtil.CODEC.fieldOf("target").forGetter(Launch::target),
			Codec.INT.fieldOf("slot").forGetter(Launch::slot),
			ItemStack.CODEC.fieldOf("before").forGetter(Launch::before),
			ItemStack.CODEC.fieldOf("rune").forGetter(Launch::rune),
			Codec.LONG.fieldOf("reserve").forGetter(Launch::reserve),
			Codec.INT.fieldOf("cost").forGetter(Launch::cost),
			Codec.INT.fieldOf("recovery").forGetter(Launch::recovery)).apply(i, Launch::new));

		/**
		 * Rejects receipts outside fixed bounds, whether built fresh or decoded from disk. Slot
		 * must be 1..8 because slot 0 holds the rune, and reserve must cover cost. For example,
		 * reserve 500 with cost 25 passes, while reserve 20 with cost 25 throws.
		 */
		Launch
		{
			if (shot == null || target == null || slot < 1 || slot > 8 || before == null || !TurretAmmunition.accepts(before)
				|| !ItemStack.isSameItemSameComponents(before, shot.ammunition()) || rune == null || TurretRune.of(rune) == null
				|| reserve < cost || reserve > 1_000_000_000L || cost < 1 || cost > 10_000 || recovery < 80 || recovery > 400)
				throw new IllegalArgumentException("Runic launch bounds");
			// The stacks are copied so later changes to the station inventory cannot change the
			// receipt.
			before = before.copy();
			rune = rune.copy();
		}

		/**
		 * The expected slot contents after one round is taken, worked out from before. A stack of
		 * 3 gives 2, and a stack of 1 gives an empty stack.
		 */
		ItemStack after()
		{
			ItemStack result = before.copy();
			result.shrink(1);
			return result;
		}
	}

	/**
	 * Tracks one receipt and the async step it is waiting on, keyed by turret id.
	 */
	private static final class Pending
	{
		final Launch launch;
		final Path path;
		final byte[] bytes;
		/**
		 * True for receipts loaded by start. Such a receipt never spawns a fresh projectile that
		 * was never debited; it is dropped instead.
		 */
		final boolean recovered;
		CompletableFuture<?> future;
		// 0 receipt being written, 1 launch checkpoint, 2 readiness saved, 3 receipt removal, 4 refund saved
		int phase;
		/**
		 * Counts failed attempts of the current async step. After the fourth failure the entry gets
		 * the checkpoint_failed fault and stops advancing.
		 */
		int retries;
		long retryAt;
		boolean retry;
		/**
		 * A non-empty fault freezes the entry until the next start reloads it from its file.
		 */
		String fault = "";

		Pending(Launch launch, Path path, byte[] bytes, CompletableFuture<?> future, boolean recovered)
		{
			this.launch = launch;
			this.path = path;
			this.bytes = bytes;
			this.future = future;
			this.recovered = recovered;
		}
	}

	/**
	 * A hit held back until the ledger save that records hit_sequence has completed.
	 */
	private static final class Impact
	{
		final ThrownSplashPotion entity;
		final TurretShot shot;
		final HitResult hit;
		CompletableFuture<?> future;
		int retries;
		long retryAt;
		/**
		 * False until the first save has been issued from tick.
		 */
		boolean saving;

		Impact(ThrownSplashPotion entity, TurretShot shot, HitResult hit, CompletableFuture<?> future)
		{
			this.entity = entity;
			this.shot = shot;
			this.hit = hit;
			this.future = future;
		}
	}

	/**
	 * The maps are weakly keyed by server, and stop also clears them. Insertion order is used as a
	 * rotating queue by tick.
	 */
	private static final Map<MinecraftServer, LinkedHashMap<UUID, Pending>> PENDING = new WeakHashMap<>();
	private static final Map<MinecraftServer, LinkedHashMap<UUID, Impact>> IMPACTS = new WeakHashMap<>();
	/**
	 * Locked origins, stored per dimension string as packed BlockPos longs. blocks checks them.
	 */
	private static final Map<MinecraftServer, Map<String, Set<Long>>> LOCKS = new WeakHashMap<>();
	/**
	 * One single thread per server, so receipt writes and deletes run in the order they were
	 * submitted.
	 */
	private static final Map<MinecraftServer, ExecutorService> WRITERS = new WeakHashMap<>();
	/**
	 * Servers whose recovery failed. launch and tick do nothing for them until the next start.
	 */
	private static final Set<MinecraftServer> INVALID = Collections.newSetFromMap(new WeakHashMap<>());
	private static final Logger LOG = LoggerFactory.getLogger("ForestRunicDefence");

	private static Path directory(MinecraftServer server)
	{
		return server.getWorldPath(LevelResource.ROOT).resolve("runic-defence/pending");
	}

	private static ExecutorService writer(MinecraftServer server)
	{
		return WRITERS.computeIfAbsent(server, ignored -> Executors.newSingleThreadExecutor(task ->
		{
			Thread thread = new Thread(task, "Forest-runic-checkpoint");
			thread.setDaemon(true);
			return thread;
		}));
	}

	private static LinkedHashMap<UUID, Pending> pending(MinecraftServer server)
	{
		return PENDING.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
	}

	private static LinkedHashMap<UUID, Impact> impacts(MinecraftServer server)
	{
		return IMPACTS.computeIfAbsent(server, ignored -> new LinkedHashMap<>());
	}

	/**
	 * Locks the turret origin so other systems treat the block as busy while a shot is in flight.
	 */
	private static void lock(MinecraftServer server, TurretShot shot)
	{
		LOCKS.computeIfAbsent(server, ignored -> new HashMap<>())
			.computeIfAbsent(shot.dimension(), ignored -> new HashSet<>())
			.add(shot.origin().asLong());
	}

	/**
	 * Runs a check of the shot's own turret with the shot's lock lifted for that check alone: the
	 * lock keeps other systems off the turret, not the shot off its own turret and power.
	 */
	static boolean own(ServerLevel level, TurretShot shot, BooleanSupplier check)
	{
		Set<Long> locked = LOCKS.computeIfAbsent(level.getServer(), ignored -> new HashMap<>())
			.computeIfAbsent(shot.dimension(), ignored -> new HashSet<>());
		boolean held = locked.remove(shot.origin().asLong());
		try
		{
			return check.getAsBoolean();
		}
		finally
		{
			if (held) locked.add(shot.origin().asLong());
		}
	}

	/**
	 * Keeps the lock while any pending receipt or queued impact still refers to this turret. Only
	 * the last one to finish frees it.
	 */
	private static void unlock(MinecraftServer server, TurretShot shot)
	{
		if (pending(server).containsKey(shot.turret())
			|| impacts(server).values().stream().anyMatch(entry -> entry.shot.turret().equals(shot.turret()))) return;
		Map<String, Set<Long>> levels = LOCKS.get(server);
		if (levels != null)
		{
			Set<Long> positions = levels.get(shot.dimension());
			if (positions != null) positions.remove(shot.origin().asLong());
		}
	}

	/**
	 * Becomes true only after start has created the pending map without a recovery error. It
	 * becomes false again after stop.
	 */
	public static boolean ready(MinecraftServer server)
	{
		return !INVALID.contains(server) && PENDING.containsKey(server);
	}

	/**
	 * A position is blocked if any of the siege, ram, ballista or inventory journals claims it, or
	 * if a runic shot from it is unfinished.
	 */
	public static boolean blocks(ServerLevel level, BlockPos pos)
	{
		if (CatapultCommit.blocks(level, pos) || RamRuntime.blocks(level, pos)
			|| BallistaCommit.blocks(level, pos)
			|| TurretInventoryJournal.blocks(level, pos)) return true;
		Map<String, Set<Long>> levels = LOCKS.get(level.getServer());
		return levels != null
			&& levels.getOrDefault(level.dimension().identifier().toString(), Set.of()).contains(pos.asLong());
	}

	/**
	 * Reports whether a runic projectile must stay still: its receipt exists and is not yet being
	 * deleted, or its hit is queued. The && binds before ||.
	 */
	public static boolean frozen(Entity entity)
	{
		if (!(entity.level() instanceof ServerLevel level) || !(entity instanceof RunicProjectileCarrier carrier)
			|| carrier.forest$runicShot() == null) return false;
		TurretShot shot = carrier.forest$runicShot();
		Pending pending = pending(level.getServer()).get(shot.turret());
		return pending != null && pending.phase != 3 || impacts(level.getServer()).containsKey(shot.shot());
	}

	private static ServerLevel level(MinecraftServer server, TurretShot shot)
	{
		return server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(shot.dimension())));
	}

	/**
	 * Returns the ledger node only while it still matches the shot: owner, dimension, origin, rune
	 * turret kind, not retired, chunk loaded, and the same id on the block entity. Callers read
	 * null as "wait" or "cancel".
	 */
	private static ElectricNode node(ServerLevel level, TurretShot shot)
	{
		ElectricState ledger = ElectricService.ledger();
		ElectricNode node = ledger == null ? null : ledger.node(shot.turret());
		return node != null && !node.retired && node.owner.equals(shot.owner())
			&& node.dimension.equals(shot.dimension()) && node.pos.equals(shot.origin())
			&& node.kind.equals("braritec_rpg:electric_rune_turret") && level.hasChunkAt(node.pos)
			&& level.getBlockEntity(node.pos) instanceof ElectricBlockEntity block
			&& block.electricId().equals(node.id) ? node : null;
	}

	/**
	 * Encodes with registry-aware NBT and stamps schema 1 for start to check.
	 */
	private static byte[] bytes(MinecraftServer server, Launch launch) throws IOException
	{
		CompoundTag tag = (CompoundTag) Launch.CODEC.encodeStart(
			server.registryAccess().createSerializationContext(NbtOps.INSTANCE), launch).getOrThrow();
		tag.putInt("schema", 1);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		NbtIo.writeCompressed(tag, bytes);
		// The 32768-byte cap matches the file-size check in start, so every receipt written here
		// can be read back.
		if (bytes.size() > 32768) throw new IOException("Runic receipt too large");
		return bytes.toByteArray();
	}

	/**
	 * The IOException is wrapped so the future completes exceptionally, and tick counts that as a
	 * failed step.
	 */
	private static CompletableFuture<?> write(MinecraftServer server, Path path, byte[] bytes)
	{
		return CompletableFuture.runAsync(() ->
		{
			try
			{
				ArenaFiles.atomic(path, bytes);
			}
			catch (IOException failed)
			{
				throw new CompletionException(failed);
			}
		}, writer(server));
	}

	private static CompletableFuture<?> remove(MinecraftServer server, Path path)
	{
		return CompletableFuture.runAsync(() ->
		{
			try
			{
				Files.deleteIfExists(path);
			}
			catch (IOException failed)
			{
				throw new CompletionException(failed);
			}
		}, writer(server));
	}

	/**
	 * Marks the electric ledger dirty so the scheduled data save includes the node changes.
	 */
	private static CompletableFuture<?> saveAuthority(MinecraftServer server)
	{
		ElectricService.ledger().setDirty();
		return server.getDataStorage().scheduleSave();
	}

	/**
	 * Resets this server's state, then rebuilds the pending queue from receipt files. Recovered
	 * entries start in phase 0 with a completed future, so the next tick runs apply on them.
	 */
	public static void start(MinecraftServer server)
	{
		pending(server).clear();
		impacts(server).clear();
		LOCKS.remove(server);
		INVALID.remove(server);
		try
		{
			Files.createDirectories(directory(server));
			try (Stream<Path> files = Files.list(directory(server)))
			{
				for (Path path : files.filter(path -> path.getFileName().toString().endsWith(".nbt")).toList())
				{
					// Stops at 64 receipts, the same limit launch uses. Symlinks and oversized
					// files are refused.
					if (pending(server).size() >= 64
						|| Files.isSymbolicLink(path) || Files.size(path) > 32768L)
						throw new IOException("Runic recovery bounds");
					// The accounter caps how much decoded NBT may be read, separately from the
					// compressed file size.
					CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.create(2097152L));
					if (tag.getIntOr("schema", 0) != 1) throw new IOException("Runic recovery schema");
					Launch launch = Launch.CODEC.parse(server.registryAccess()
						.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
					// The file name must equal the turret id inside it. This stops one receipt
					// from covering another turret and stops duplicates.
					if (!path.getFileName().toString().equals(launch.shot().turret() + ".nbt")
						|| pending(server).containsKey(launch.shot().turret()))
						throw new IOException("Runic recovery identity");
					Pending pending = new Pending(launch, path, Files.readAllBytes(path),
						CompletableFuture.completedFuture(null), true);
					pending(server).put(launch.shot().turret(), pending);
					lock(server, launch.shot());
				}
			}
		}
		catch (Exception invalid)
		{
			INVALID.add(server);
			LOG.error("Runic defence paused; recovery originals retained ({})", invalid.getClass().getSimpleName());
		}
	}

	/**
	 * Only queues a receipt write. Goods and energy stay on the node until apply runs after the
	 * file is on disk. Returning true means the receipt was queued.
	 */
	public static boolean launch(ServerLevel level, ElectricNode node, ServerPlayer player, int slot, TurretShot shot)
	{
		MinecraftServer server = level.getServer();
		int cost = ElectricService.config().turretShot();
		// Shots must come in order: the node's shot_sequence plus one must equal the shot's
		// sequence. For example, shot_sequence 6 accepts only sequence 7.
		if (!server.isSameThread() || EconomyJournal.checkpoint(server.getDataStorage()) != null
			|| !ready(server) || pending(server).size() >= 64
			|| blocks(level, node.pos) || ColonyCommit.blocks(level, node.pos) || node.number("shot_sequence") + 1 != shot.sequence()
			|| node.number("reserve") < cost || slot < 1 || slot > 8
			|| !TurretAmmunition.accepts(node.items.get(slot))
			|| !TurretRuntime.firePermitted(level, node, player, shot)) return false;
		try
		{
			// The constructor validates the launch again, and any IllegalArgumentException falls
			// through to the catch below.
			Launch data = new Launch(shot, player.getUUID(), slot, node.items.get(slot), node.items.get(0),
				node.number("reserve"), cost, ElectricService.config().turretRecovery());
			byte[] encoded = bytes(server, data);
			Path path = directory(server).resolve(node.id + ".nbt");
			// An existing file means an earlier receipt for this turret has not been deleted yet.
			if (Files.exists(path)) return false;
			Pending pending = new Pending(data, path, encoded, write(server, path, encoded), false);
			pending(server).put(node.id, pending);
			lock(server, shot);
			return true;
		}
		catch (Exception invalid)
		{
			LOG.error("Runic preparation rejected without consuming goods ({})", invalid.getClass().getSimpleName());
			return false;
		}
	}

	/**
	 * Shifting the block coordinates by 4 gives the chunk coordinates for the entity manager
	 * lookup.
	 */
	private static boolean entitiesReady(ServerLevel level, BlockPos pos)
	{
		return ((ColonyEntityLevelAccess) level).forest$colonyEntityManager()
			.areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
	}

	/**
	 * Stores the projectile's entity chunk and then synchronizes the region storage. The returned
	 * future fails if either step is impossible.
	 */
	private static CompletableFuture<?> entityCheckpoint(ServerLevel level, Entity entity)
	{
		PersistentEntitySectionManager<Entity> manager = ((ColonyEntityLevelAccess) level).forest$colonyEntityManager();
		ColonyEntityManagerAccess access = (ColonyEntityManagerAccess) manager;
		BlockPos pos = entity.blockPosition();
		if (!access.forest$colonyStoreEntityChunk(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), candidate -> { }))
			return CompletableFuture.failedFuture(new IOException("Runic entity section not ready"));
		if (access.forest$colonyEntityStorage() instanceof ColonyEntityStorageAccess storage)
			return storage.forest$colonyRegionStorage().synchronize(true);
		return CompletableFuture.failedFuture(new IOException("Runic entity checkpoint unavailable"));
	}

	/**
	 * Completes once both the ledger save and the entity chunk save have finished. Throws if the
	 * projectile is not loaded, and tick catches that as a conflict.
	 */
	private static CompletableFuture<?> checkpoint(ServerLevel level, Pending pending)
	{
		Entity entity = level.getEntity(pending.launch.shot().shot());
		if (entity == null) throw new IllegalStateException("Fenced paid projectile missing");
		return CompletableFuture.allOf(saveAuthority(level.getServer()), entityCheckpoint(level, entity));
	}

	/**
	 * Phase 3: the receipt file is deleted on the writer thread, after any writes queued before
	 * it.
	 */
	private static void delete(MinecraftServer server, Pending pending)
	{
		pending.phase = 3;
		pending.future = remove(server, pending.path);
	}

	/**
	 * Refunds a debited shot that can no longer be fired. The shot_cancelled guard makes this run
	 * once, so a repeated call only discards the entity and saves again.
	 */
	private static void cancelUnthrown(ServerLevel level, Pending pending)
	{
		Launch data = pending.launch;
		TurretShot shot = data.shot();
		ElectricNode node = node(level, shot);
		if (node == null) throw new IllegalStateException("Runic cancellation lost its station");
		// The refund requires the node to show exactly the post-debit state: for example, reserve
		// 475 after cost 25 from 500. Anything else means something changed while the turret was
		// locked.
		if (node.number("shot_cancelled") < shot.sequence())
		{
			if (node.number("shot_sequence") != shot.sequence() || !ItemStack.matches(node.items.get(data.slot()), data.after())
				|| node.number("reserve") != data.reserve() - data.cost())
				throw new IllegalStateException("Runic cancellation stock changed inside its fence");
			node.items.set(data.slot(), data.before().copy());
			node.number("reserve", data.reserve());
			node.number("shot_cancelled", shot.sequence());
			// Raising hit_sequence makes impact refuse any later hit from this shot.
			node.number("hit_sequence", Math.max(node.number("hit_sequence"), shot.sequence()));
			node.number("shot_until", 0);
			node.number("turret_wait", level.getGameTime() + 100);
			node.string("turret_status", "preparation_refunded");
		}
		Entity entity = level.getEntity(shot.shot());
		if (entity != null) entity.discard();
		pending.phase = 4;
		pending.future = saveAuthority(level.getServer());
	}

	/**
	 * Runs once the receipt is durable. Returns true only when it moved the entry to phase 1. A
	 * false result either leaves phase 0 to try again next tick or has already started deleting
	 * the receipt.
	 */
	private static boolean apply(ServerLevel level, Pending pending)
	{
		Launch data = pending.launch;
		TurretShot shot = data.shot();
		ElectricNode node = node(level, shot);
		// A recorded cancellation wins over everything else: the projectile is discarded and the
		// receipt dropped.
		if (node != null && node.number("shot_cancelled") >= shot.sequence())
		{
			Entity old = level.getEntity(shot.shot());
			if (old != null) old.discard();
			delete(level.getServer(), pending);
			return false;
		}
		// A station that is missing or no longer matches keeps the receipt in phase 0 until node
		// matches again.
		if (node == null) return false;
		Entity entity = level.getEntity(shot.shot());
		// shot_ready at or past this sequence means the commit already finished before a restart,
		// so only the receipt is left to clean up.
		if (node.number("shot_ready") >= shot.sequence())
		{
			delete(level.getServer(), pending);
			return false;
		}
		// Spawning or checking the projectile needs its chunk and that chunk's entities loaded.
		if (!level.hasChunkAt(BlockPos.containing(shot.at()))
			|| !entitiesReady(level, BlockPos.containing(shot.at()))) return false;
		// An entity already holding the shot UUID must be this turret's splash potion with the
		// same sequence.
		if (entity != null && (!(entity instanceof ThrownSplashPotion)
			|| !(entity instanceof RunicProjectileCarrier carrier) || carrier.forest$runicShot() == null
			|| !carrier.forest$runicShot().turret().equals(shot.turret())
			|| carrier.forest$runicShot().sequence() != shot.sequence()))
			throw new IllegalStateException("Conflicting runic entity identity");
		// shot_sequence one behind means not yet debited. Equal means a debit was already saved,
		// for example before a crash, so only the projectile may need restoring.
		if (node.number("shot_sequence") == shot.sequence() - 1)
		{
			if (!ItemStack.matches(node.items.get(data.slot()), data.before())
				|| !ItemStack.matches(node.items.get(0), data.rune()) || node.number("reserve") != data.reserve())
				throw new IllegalStateException("Fenced runic inventory changed");
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(data.target());
			// With no projectile yet, a recovered receipt, an offline target, an expired window or
			// a lost permission abandons the shot before any debit.
			if (entity == null && (pending.recovered || player == null || level.getGameTime() >= shot.expires()
				|| !own(level, shot, () -> TurretRuntime.firePermitted(level, node, player, shot))))
			{
				delete(level.getServer(), pending);
				return false;
			}
			// This is the only place goods and energy are taken.
			node.items.set(data.slot(), data.after());
			node.number("reserve", data.reserve() - data.cost());
			node.number("requested_reserve", 0);
			node.number("shot_sequence", shot.sequence());
			node.number("shot_until", shot.expires());
			node.number("turret_wait", level.getGameTime() + data.recovery());
			node.string("shot_id", shot.shot().toString());
			ElectricService.ledger().setDirty();
		}
		else if (node.number("shot_sequence") != shot.sequence() || !ItemStack.matches(node.items.get(data.slot()), data.after())
			|| node.number("reserve") != data.reserve() - data.cost())
			throw new IllegalStateException("Runic receipt conflicts with its authority");
		// The projectile gets the fixed shot UUID, so a repeated apply finds it instead of
		// spawning a second one.
		if (entity == null)
		{
			Vec3 at = shot.at();
			ThrownSplashPotion projectile = new ThrownSplashPotion(level, at.x, at.y, at.z, shot.ammunition());
			projectile.setUUID(shot.shot());
			ServerPlayer owner = level.getServer().getPlayerList().getPlayer(shot.owner());
			if (owner != null) projectile.setOwner(owner);
			((RunicProjectileCarrier) projectile).forest$runicShot(shot);
			projectile.setDeltaMovement(shot.velocity());
			if (!level.addFreshEntity(projectile))
				throw new IllegalStateException("Native runic projectile rejected");
		}
		// Phase 1 waits for both the ledger save and the entity save before the shot is marked
		// ready.
		pending.phase = 1;
		pending.future = checkpoint(level, pending);
		return true;
	}

	/**
	 * Advances receipts and then queued impacts, each limited to four per tick. Nothing runs while
	 * the economy journal has an unfinished checkpoint.
	 */
	public static void tick(MinecraftServer server)
	{
		if (!ready(server) || EconomyJournal.checkpoint(server.getDataStorage()) != null) return;
		int budget = 4;
		LinkedHashMap<UUID, Pending> pending = pending(server);
		for (UUID turret : List.copyOf(pending.keySet()))
		{
			if (budget == 0) break;
			Pending entry = pending.get(turret);
			// Faulted entries, entries with an async step still running and entries waiting out a
			// retry delay are skipped without using budget.
			if (entry == null || !entry.fault.isEmpty() || !entry.future.isDone()) continue;
			ServerLevel level = level(server, entry.launch.shot());
			if (level == null || !level.hasChunkAt(entry.launch.shot().origin())
				|| level.getGameTime() < entry.retryAt) continue;
			budget--;
			// Moving the entry to the end rotates the queue. With six ready entries A to F, one
			// tick serves A to D and the next serves E, F, A, B.
			pending.remove(turret);
			pending.put(turret, entry);
			try
			{
				// A retry re-issues the operation for the current phase and then waits for it on a
				// later tick. Phase 0 rewrites the same stored bytes.
				if (entry.retry)
				{
					entry.retry = false;
					entry.future = switch (entry.phase)
					{
						case 0 -> write(server, entry.path, entry.bytes);
						case 1 -> checkpoint(level, entry);
						case 2, 4 -> saveAuthority(server);
						default -> remove(server, entry.path);
					};
					continue;
				}
				// The first three failures each wait 100 ticks and then retry. The fourth sets the
				// fault.
				if (entry.future.isCompletedExceptionally())
				{
					if (++entry.retries > 3)
					{
						entry.fault = "checkpoint_failed";
					}
					else
					{
						entry.retry = true;
						entry.retryAt = level.getGameTime() + 100L;
					}
					continue;
				}
				// join cannot throw here, because failed futures were handled above.
				entry.future.join();
				entry.retries = 0;
				if (entry.phase == 0)
				{
					apply(level, entry);
					continue;
				}
				// Before the shot is released, the firing window, target and permission are
				// checked again. If any is lost, the debited shot is refunded.
				if (entry.phase == 1 || entry.phase == 2)
				{
					TurretShot shot = entry.launch.shot();
					ServerPlayer player = server.getPlayerList().getPlayer(entry.launch.target());
					ElectricNode node = node(level, shot);
					if (level.getGameTime() >= shot.expires() || player == null || node == null
						|| !own(level, shot, () -> TurretRuntime.firePermitted(level, node, player, shot)))
					{
						cancelUnthrown(level, entry);
						continue;
					}
				}
				if (entry.phase == 1)
				{
					ElectricNode node = node(level, entry.launch.shot());
					if (node == null) continue;
					// Math.max keeps shot_ready from going down if a later shot already set it.
					node.number("shot_ready", Math.max(node.number("shot_ready"), entry.launch.shot().sequence()));
					entry.phase = 2;
					entry.future = saveAuthority(server);
				}
				else if (entry.phase == 2 || entry.phase == 4)
				{
					delete(server, entry);
				}
				else
				{
					pending.remove(turret);
					unlock(server, entry.launch.shot());
				}
			}
			catch (Exception invalid)
			{
				entry.fault = "recovery_conflict";
				LOG.error("Runic station fenced; original receipt retained for {} ({})", turret,
					invalid.getClass().getSimpleName());
			}
		}
		LinkedHashMap<UUID, Impact> impacts = impacts(server);
		budget = 4;
		for (UUID shot : List.copyOf(impacts.keySet()))
		{
			if (budget == 0) break;
			Impact impact = impacts.get(shot);
			if (impact == null || !impact.future.isDone()) continue;
			ServerLevel level = level(server, impact.shot);
			if (level == null || level.getGameTime() < impact.retryAt) continue;
			budget--;
			impacts.remove(shot);
			impacts.put(shot, impact);
			// The first visit saves the hit_sequence mark before any effect is applied, so a crash
			// cannot apply the hit twice.
			if (!impact.saving)
			{
				impact.saving = true;
				impact.future = saveAuthority(server);
				continue;
			}
			if (impact.future.isCompletedExceptionally())
			{
				// Up to three re-saves, each 100 ticks apart. After that no more saves are issued
				// and the entry stays in the map.
				if (impact.retries++ < 3)
				{
					impact.retryAt = level.getGameTime() + 100L;
					impact.future = saveAuthority(server);
				}
				continue;
			}
			impacts.remove(shot);
			try
			{
				// The effect applies only if the queued entity is still alive and is still the
				// loaded entity for that UUID.
				if (impact.entity.isAlive() && level.getEntity(shot) == impact.entity)
					TurretProjectiles.applyImpact(level, impact.entity, impact.shot, impact.hit);
			}
			finally
			{
				// The projectile is always discarded and the lock released, even if applying the
				// effect throws.
				if (impact.entity.isAlive()) impact.entity.discard();
				unlock(server, impact.shot);
			}
		}
	}

	/**
	 * Queues a hit instead of applying it. True means the hit was accepted for deferred handling.
	 * A projectile that does not match its shot is discarded and false returned.
	 */
	public static boolean impact(ServerLevel level, ThrownSplashPotion entity, TurretShot shot, HitResult hit)
	{
		MinecraftServer server = level.getServer();
		if (!shot.shot().equals(entity.getUUID()))
		{
			entity.discard();
			return false;
		}
		// When not ready, or when this hit is already queued, the entity is left alone and false
		// is returned.
		if (!ready(server) || impacts(server).containsKey(shot.shot())) return false;
		ElectricNode node = node(level, shot);
		// A hit counts only after the shot was marked ready, matches the current sequence, and was
		// not hit or cancelled before.
		if (node == null || node.number("shot_ready") < shot.sequence()
			|| node.number("shot_sequence") != shot.sequence()
			|| node.number("hit_sequence") >= shot.sequence())
		{
			entity.discard();
			return false;
		}
		// The projectile is held at the hit point while the save is pending.
		entity.setPos(hit.getLocation());
		entity.setDeltaMovement(Vec3.ZERO);
		node.number("hit_sequence", shot.sequence());
		lock(server, shot);
		impacts(server).put(shot.shot(), new Impact(entity, shot, hit, CompletableFuture.completedFuture(null)));
		return true;
	}

	/**
	 * An empty string means no receipt. "checkpoint" means a receipt is in progress, and any other
	 * value is the fault that fenced it.
	 */
	public static String fault(ServerLevel level, UUID turret)
	{
		Pending pending = pending(level.getServer()).get(turret);
		return pending == null ? "" : pending.fault.isEmpty() ? "checkpoint" : pending.fault;
	}

	/**
	 * Waits up to ten seconds for queued receipt writes and deletes, then drops all state for the
	 * server. Receipt files stay on disk for the next start.
	 */
	public static void stop(MinecraftServer server)
	{
		ExecutorService executor = WRITERS.remove(server);
		if (executor != null)
		{
			executor.shutdown();
			try
			{
				if (!executor.awaitTermination(10L, TimeUnit.SECONDS))
					LOG.warn("Runic writer still closing; recovery originals retained");
			}
			catch (InterruptedException interrupted)
			{
				Thread.currentThread().interrupt();
			}
		}
		PENDING.remove(server);
		IMPACTS.remove(server);
		LOCKS.remove(server);
		INVALID.remove(server);
	}

	private TurretCommit()
	{
	}
}
