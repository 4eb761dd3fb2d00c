/*
 * Saves troop orders for the whole server, one per mob UUID. The data comes from the server's data
 * storage rather than from each level, so each Order records its own dimension. Callers write with
 * set and remove, which mark the data dirty. They read through active, which returns an order only
 * when it applies to the mob right now.
 */
package dev.braritec.rpg.industry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.pets.PetService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class TroopOrders extends SavedData {
    public record Order(UUID mob, UUID owner, String dimension, BlockPos home, BlockPos post,
                        int command, boolean cease, Optional<UUID> target, int formation) {
        /**
         * On load, the codec rejects a command outside 0..10 or a formation outside 0..7. target
         * may be absent.
         */
        static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("mob").forGetter(Order::mob),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Order::owner),
                Codec.STRING.fieldOf("dimension").forGetter(Order::dimension),
                BlockPos.CODEC.fieldOf("home").forGetter(Order::home),
                BlockPos.CODEC.fieldOf("post").forGetter(Order::post),
                Codec.intRange(0, 10).fieldOf("command").forGetter(Order::command),
                Codec.BOOL.fieldOf("cease").forGetter(Order::cease),
                UUIDUtil.CODEC.optionalFieldOf("target").forGetter(Order::target),
                Codec.intRange(0, 7).fieldOf("formation").forGetter(Order::formation)
        ).apply(i, Order::new));
    }

    private final Map<UUID, Order> orders = new HashMap<>();
    /**
     * Orders are saved as a flat list and rebuilt into a map keyed by mob UUID.
     */
    private static final Codec<TroopOrders> CODEC = Order.CODEC.listOf()
            .fieldOf("orders").codec().xmap(TroopOrders::new,
                    s -> List.copyOf(s.orders.values()));
    private static final SavedDataType<TroopOrders> TYPE = new SavedDataType<>(
            IndustryCatalog.id("troop_orders"), TroopOrders::new, CODEC, DataFixTypes.LEVEL);

    public TroopOrders() {}
    /**
     * If two entries share a mob UUID, the later one wins.
     */
    private TroopOrders(List<Order> list) { for (Order order : list) orders.put(order.mob, order); }
    public static TroopOrders get(ServerLevel level) {
        return level.getServer().getDataStorage().computeIfAbsent(TYPE);
    }
    public Order order(UUID mob) { return orders.get(mob); }
    public boolean set(Order value) {
        // Allows at most 65536 orders. Replacing an existing mob's order still works at the cap; a
        // new mob is refused with false.
        if (orders.size() >= 65536 && !orders.containsKey(value.mob)) return false;
        orders.put(value.mob, value);
        setDirty();
        return true;
    }
    public void remove(UUID mob) {
        if (orders.remove(mob) != null) setDirty();
    }

    public static Order active(PathfinderMob mob) {
        // Returns null for pets, on the client side, and when no platform is installed.
        if (PetService.enabled(mob) || !(mob.level() instanceof ServerLevel l)
                || TroopPlatform.get() == null) return null;
        var o = get(l).order(mob.getUUID());
        // An order applies only in its recorded dimension and while the mob is inside the owner's
        // area around home. Outside that, it is set aside but not deleted.
        return o != null && o.dimension.equals(l.dimension().identifier().toString())
                && TroopPlatform.get().inside(l, o.owner, o.home, mob.blockPosition()) ? o : null;
    }
}
