/*
 * Runs the emerald-priced supply market in its own dimension. prepare fills six category lists
 * from the item registry, places stalls and builds the floor once, enter teleports a player in,
 * use opens a barrel's trading screen, and tick enforces shop rules each server tick and sends
 * players back through the exit portal. All state is static and shared; clear resets it and bumps
 * generation so trading screens opened against an older catalogue fail stillValid.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

final class OfficialMarket {
    static final ResourceKey<Level> DIMENSION = ResourceKey.create(
            Registries.DIMENSION, Identifier.parse("braritec_rpg:official_market"));
    /**
     * Maps each barrel position to its category index, which is used for both CATALOG and TITLES.
     */
    private static final Map<BlockPos, Integer> STALLS = new LinkedHashMap<>();
    /**
     * One list per title, indexed by category; an entry whose category lies outside
     * 0..TITLES.length-1 makes CATALOG.get throw in prepare.
     */
    private static final List<List<MarketPriceCatalog.Entry>> CATALOG = new ArrayList<>();
    /**
     * Per player, the server tick count before which the exit portal will not trigger.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    private static long generation;
    /**
     * The length of this array decides how many catalogue lists and stalls prepare creates.
     */
    private static final String[] TITLES = {
            "Materiales y construcción", "Herramientas básicas",
            "Ropa y protección básica", "Comida y naturaleza",
            "Viajes y mecanismos", "Agua y suministros"
    };

    private OfficialMarket() {
    }
    static void clear() {
        STALLS.clear();
        CATALOG.clear();
        COOLDOWNS.clear();
        generation++;
    }
    static boolean inShop(ServerPlayer p) {
        return p.level().dimension().equals(DIMENSION);
    }
    /**
     * The 24, -8 column matches the spot where tick emits particles in the lobby (24.5, -7.5).
     */
    static boolean atLobbyPortal(ServerPlayer p) {
        return OfficialLobbyLayout.insidePortalAt(p.getX(), p.getY(), p.getZ(), 24, -8);
    }
    /**
     * Calls clear first so that repeated calls do not append duplicate entries or stalls, and
     * fails fast when the datapack lacks the market dimension.
     */
    static void prepare(MinecraftServer server) {
        clear();
        ServerLevel level = server.getLevel(DIMENSION);
        if (level == null) {
            throw new IllegalStateException("Missing official_market dimension in official modes datapack");
        }
        for (int i = 0; i < TITLES.length; i++) {
            CATALOG.add(new ArrayList<>());
        }

        // Items for which MarketPriceCatalog returns null are not sold.
        for (Item item : BuiltInRegistries.ITEM) {
            MarketPriceCatalog.Entry entry = MarketPriceCatalog.entry(item);
            if (entry != null) {
                CATALOG.get(entry.category()).add(entry);
            }
        }
        // Sorting by registry id string gives each stall the same offer order on every start.
        CATALOG.forEach(list -> list.sort(Comparator.comparing(
                e -> BuiltInRegistries.ITEM.getKey(e.item()).toString())));

        // Stalls sit 6 blocks apart along z 7 at x -15, -9, -3, 3, 9 and 15, with i as the
        // category.
        for (int i = 0; i < TITLES.length; i++) {
            STALLS.put(new BlockPos(-15 + i * 6, 65, 7), i);
        }
        // The emerald block at the centre marks an already built market floor
        if (!level.getBlockState(new BlockPos(0, 64, 0)).is(Blocks.EMERALD_BLOCK)) {
            // The floor covers x -22..22 and z -14..14 at y 64, with a wall ring on its edge at y
            // 65; placing the emerald at (0, 64, 0) here is what makes later calls skip this whole
            // block.
            for (int x = -22; x <= 22; x++) {
                for (int z = -14; z <= 14; z++) {
                    level.setBlockAndUpdate(new BlockPos(x, 64, z),
                            (x == 0 && z == 0 ? Blocks.EMERALD_BLOCK : Blocks.STONE_BRICKS).defaultBlockState());
                    if (Math.abs(x) == 22 || Math.abs(z) == 14) {
                        level.setBlockAndUpdate(new BlockPos(x, 65, z), Blocks.STONE_BRICK_WALL.defaultBlockState());
                    }
                }
            }

            for (Map.Entry<BlockPos, Integer> entry : STALLS.entrySet()) {
                BlockPos pos = entry.getKey();
                // Each stall is a barrel with fence posts at x-2 and x+2 three blocks high, a
                // five-wide slab roof three blocks up and a lantern two blocks above the barrel.
                level.setBlockAndUpdate(pos, Blocks.BARREL.defaultBlockState());
                for (int x = -2; x <= 2; x++) {
                    level.setBlockAndUpdate(pos.offset(x, 3, 0), Blocks.DARK_OAK_SLAB.defaultBlockState());
                }
                for (int x : new int[]{-2, 2}) {
                    for (int y = 0; y < 3; y++) {
                        level.setBlockAndUpdate(pos.offset(x, y, 0), Blocks.OAK_FENCE.defaultBlockState());
                    }
                }
                level.setBlockAndUpdate(pos.offset(0, 2, 0), Blocks.LANTERN.defaultBlockState());
            }
            // Exit portal on the back wall; tick treats standing within one block of (0.5, -8.5)
            // as walking through it.
            portal(level, 0, -9);
        }
        OfficialLobbyService.record("market_ready", java.util.Map.of(
                "items", CATALOG.stream().mapToInt(List::size).sum(),
                "currency", "emerald", "pricingVersion", 4));
    }
    /**
     * Builds a 3-wide frame from y 65 to 69: the middle column is air for y 65..68, everything
     * else is mossy cobblestone, and an emerald block sits under the opening.
     */
    private static void portal(ServerLevel level, int x, int z) {
        if (level == null) {
            return;
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int y = 65; y <= 69; y++) {
                level.setBlockAndUpdate(new BlockPos(x + dx, y, z),
                        (dx == 0 && y != 69 ? Blocks.AIR : Blocks.MOSSY_COBBLESTONE).defaultBlockState());
            }
        }
        level.setBlockAndUpdate(new BlockPos(x, 64, z), Blocks.EMERALD_BLOCK.defaultBlockState());
    }
    /**
     * Closes any open container before moving the player, and only sets the cooldown and sends the
     * greeting when the teleport succeeds.
     */
    static void enter(ServerPlayer p) {
        ServerLevel target = p.level().getServer().getLevel(DIMENSION);
        if (target == null) {
            return;
        }
        p.closeContainer();
        if (p.teleportTo(target, 0.5, 65, -4.5, java.util.Set.of(), 0, 0, false)) {
            // Gives 60 ticks of grace so that a player who arrives and moves straight back toward
            // the exit does not bounce out at once.
            COOLDOWNS.put(p.getUUID(), p.level().getServer().getTickCount() + 60L);
            p.sendSystemMessage(Component.literal(
                    "Mercado de suministros · paga con esmeraldas y usa los barriles. "
                            + "Los trofeos y objetos excepcionales se consiguen explorando, "
                            + "fabricando o comerciando con jugadores. El portal del fondo "
                            + "vuelve al lobby."
            ));
        }
    }
    /**
     * PASS outside the market leaves the click to other handlers; inside, every rejection returns
     * FAIL.
     */
    static InteractionResult use(ServerPlayer p, BlockPos pos) {
        if (!inShop(p)) {
            return InteractionResult.PASS;
        }
        if (!EconomyJournal.ready() || !EconomyRealm.player(p)) {
            return InteractionResult.FAIL;
        }
        Integer category = STALLS.get(pos);
        // The clicked block must be a registered stall barrel within 6 blocks of its centre
        // (squared distance 36) and the player must pass OfficialLobbyService.authorized.
        if (category == null || p.distanceToSqr(
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 36
                || !OfficialLobbyService.authorized(p)) {
            return InteractionResult.FAIL;
        }
        new Stall(p, pos, CATALOG.get(category))
                .openTradingScreen(p,
                        Component.literal(TITLES[category]), 1);
        return InteractionResult.SUCCESS_SERVER;
    }
    /**
     * Every 20 ticks, particles mark the market exit portal and the lobby portal at (24.5, 67,
     * -7.5).
     */
    static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 == 0) {
            ServerLevel market = server.getLevel(DIMENSION);
            if (market != null) {
                market.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        0.5, 67, -8.5, 8, 0.35, 1.5, 0.25, 0.01);
            }
            ServerLevel lobby = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    Identifier.parse("braritec_rpg:official_lobby")));
            if (lobby != null) {
                lobby.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                        24.5, 67, -7.5, 2, 0.35, 1.5, 0.25, 0.01);
            }
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!inShop(p)) {
                continue;
            }
            // Reapplied on every tick, so a game mode or invulnerability change made by anything
            // else lasts only until the next tick while inside.
            p.setGameMode(GameType.ADVENTURE);
            p.setPermanentlyInvulnerable(true);
            p.clearFire();
            p.resetFallDistance();
            // Walls stand at |x| = 22 and |z| = 14, so anyone past 21 or 13, below y 64 or above y
            // 73 is put back at the arrival point.
            if (Math.abs(p.getX()) > 21 || Math.abs(p.getZ()) > 13
                    || p.getY() < 64 || p.getY() > 73) {
                p.teleportTo(p.level(), 0.5, 65, -4.5, java.util.Set.of(), 0, 0, false);
            }
            // For example, a player who arrived at tick 1000 has cooldown 1060; standing in the
            // portal at tick 1050 does nothing, and at 1060 they are sent to the lobby and their
            // cooldown entry removed.
            if (Math.abs(p.getX() - 0.5) < 1
                    && Math.abs(p.getZ() + 8.5) < 1
                    && server.getTickCount() >= COOLDOWNS.getOrDefault(
                            p.getUUID(), 0L)) {
                OfficialLobbyService.requestLobby(p);
                COOLDOWNS.remove(p.getUUID());
            } else if (server.getTickCount() % 40 == 0) {
                for (Map.Entry<BlockPos, Integer> stall : STALLS.entrySet()) {
                    if (p.distanceToSqr(stall.getKey().getX() + 0.5, 65, 7.5) < 25) {
                        p.sendSystemMessage(Component.literal(
                                TITLES[stall.getValue()] + " · usa el barril"), true);
                    }
                }
            }
        }
    }
    /**
     * Merchant backing one open trading screen. Its offers are fixed when it is built from one
     * category list, and it records the generation current at that moment so stillValid can detect
     * a later clear.
     */
    private static final class Stall implements MarketStallMerchant {
        private Player customer;
        private final BlockPos pos;
        private final long catalogGeneration = generation;
        private final MerchantOffers offers = new MerchantOffers();

        Stall(ServerPlayer p, BlockPos pos, List<MarketPriceCatalog.Entry> entries) {
            this.customer = p;
            this.pos = pos;
            for (MarketPriceCatalog.Entry e : entries) {
                // Skips entries that MarketPriceCatalog.allows rejects, or whose result stack is a
                // different item or count than the entry declares.
                if (!MarketPriceCatalog.allows(e.result())
                        || !e.result().is(e.item())
                        || e.result().getCount() != e.count()) {
                    continue;
                }
                // Prices are paid in emerald blocks (9 emeralds each) plus loose emeralds
                int blocks = e.price() / 9;
                int rest = e.price() % 9;
                ItemCost first = new ItemCost(
                        blocks > 0 ? Items.EMERALD_BLOCK : Items.EMERALD,
                        blocks > 0 ? Math.min(64, blocks) : rest);
                // The first slot holds at most 64 blocks, so block counts above 64 put the
                // remaining blocks in the second slot.
                Optional<ItemCost> second = blocks > 64
                        ? Optional.of(new ItemCost(Items.EMERALD_BLOCK, blocks - 64))
                        : blocks > 0 && rest > 0
                        ? Optional.of(new ItemCost(Items.EMERALD, rest))
                        : Optional.empty();
                // The use limit of 999999 keeps offers available; zero xp and a zero price
                // multiplier keep the price as computed above.
                offers.add(new MerchantOffer(first, second,
                        e.result().copy(), 999999, 0, 0));
            }
        }

        @Override
        public void setTradingPlayer(Player p) {
            this.customer = p;
        }

        @Override
        public Player getTradingPlayer() {
            return this.customer;
        }

        @Override
        public MerchantOffers getOffers() {
            return this.offers;
        }

        /**
         * Left empty so the offer list built in the constructor stays unchanged.
         */
        @Override
        public void overrideOffers(MerchantOffers ignored) {
        }

        /**
         * Counts the use against the offer and records the purchase under the customer's UUID with
         * the item id and stack count.
         */
        @Override
        public void notifyTrade(MerchantOffer offer) {
            offer.increaseUses();
            OfficialLobbyService.record("market_purchase", java.util.Map.of(
                    "player", this.customer.getUUID(),
                    "item", BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()),
                    "count", offer.getResult().getCount()));
        }

        @Override
        public void notifyTradeUpdated(ItemStack stack) {
        }

        @Override
        public int getVillagerXp() {
            return 0;
        }

        @Override
        public void overrideXp(int xp) {
        }

        @Override
        public boolean showProgressBar() {
            return false;
        }

        @Override
        public SoundEvent getNotifyTradeSound() {
            return SoundEvents.VILLAGER_YES;
        }

        /**
         * Plays only when the customer is a server player; the sound is placed at the stall
         * barrel, and the null player argument excludes no listener.
         */
        @Override
        public void forest$playTradeSound() {
            if (this.customer instanceof ServerPlayer p) {
                p.level().playSound(null, this.pos, this.getNotifyTradeSound(),
                        SoundSource.NEUTRAL, 1.0F, 1.0F);
            }
        }

        @Override
        public boolean isClientSide() {
            return false;
        }

        /**
         * Closes the screen when the economy stops being ready, the player leaves the economy
         * realm, the catalogue has been rebuilt, another player is trading, the player leaves the
         * market or loses authorisation, or they move more than 6 blocks from the barrel.
         */
        @Override
        public boolean stillValid(Player p) {
            return EconomyJournal.ready()
                    && p instanceof ServerPlayer permitted
                    && EconomyRealm.player(permitted)
                    && this.catalogGeneration == generation
                    && this.customer == p
                    && p instanceof ServerPlayer sp
                    && inShop(sp)
                    && OfficialLobbyService.authorized(sp)
                    && p.distanceToSqr(this.pos.getX() + 0.5, this.pos.getY() + 0.5,
                    this.pos.getZ() + 0.5) <= 36;
        }
    }
}
