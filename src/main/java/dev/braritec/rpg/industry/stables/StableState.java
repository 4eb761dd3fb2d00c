/*
 * Keeps per-player stable records in world saved data: remembered animal cards, a caravan of
 * animal ids, a route of posts, the index of the next post, a bitmask of visited posts and a
 * travelling flag. Every mutator reads the player's current Entry, falling back to the shared
 * empty one, builds a new immutable Entry and hands it to set, which stores it and marks the data
 * dirty only when something changed. The whole map is saved and loaded through one codec whose
 * list and number bounds match the limits the mutators enforce.
 */
package dev.braritec.rpg.industry.stables;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class StableState extends SavedData {
    /**
     * One remembered animal; the animal UUID is its identity, so card replaces and forget removes
     * by that id alone.
     */
    public record Card(UUID animal, String name, String species, GlobalPos seen) {
        static final Codec<Card> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("animal").forGetter(Card::animal), Codec.STRING.fieldOf("name").forGetter(Card::name),
            Codec.STRING.fieldOf("species").forGetter(Card::species), GlobalPos.CODEC.fieldOf("seen").forGetter(Card::seen)
        ).apply(i, Card::new));
    }
    /**
     * next is the route index to head for and visited holds one bit per route index; with a
     * three-post route and next 2, arrived sets next to 0 and ORs 4 into visited.
     */
    public record Entry(List<Card> cards, List<UUID> caravan, List<GlobalPos> route, int next, int visited, boolean travelling) {
        public static final Entry EMPTY = new Entry(List.of(), List.of(), List.of(), 0, 0, false);
        /**
         * Copying every list keeps an Entry immutable after construction, and List.copyOf also
         * rejects null elements.
         */
        public Entry {
            cards = List.copyOf(cards);
            caravan = List.copyOf(caravan);
            route = List.copyOf(route);
        }
        /**
         * The 32-card and 8-post bounds match the caps in card and addPost, and with at most 8
         * posts the visited bits fit in 0 to 255; stored data outside these bounds fails to
         * decode.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Card.CODEC.listOf(0, 32).fieldOf("cards").forGetter(Entry::cards),
            UUIDUtil.CODEC.listOf(0, 6).fieldOf("caravan").forGetter(Entry::caravan),
            GlobalPos.CODEC.listOf(0, 8).fieldOf("route").forGetter(Entry::route),
            Codec.intRange(0, 7).fieldOf("next").forGetter(Entry::next), Codec.intRange(0, 255).fieldOf("visited").forGetter(Entry::visited),
            Codec.BOOL.fieldOf("travelling").forGetter(Entry::travelling)).apply(i, Entry::new));
        /**
         * Returns null when there is no route; otherwise the modulo wraps next into the current
         * route size.
         */
        public GlobalPos destination() {
            return route.isEmpty() ? null : route.get(next % route.size());
        }
    }
    /**
     * Keyed by the player's UUID string, which is the form the codec writes.
     */
    private final Map<String, Entry> entries = new HashMap<>();
    private static final Codec<StableState> CODEC = Codec.unboundedMap(Codec.STRING, Entry.CODEC).xmap(m -> { var s = new StableState(); s.entries.putAll(m); return s; }, s -> s.entries);
    private static final SavedDataType<StableState> TYPE = new SavedDataType<>(IndustryCatalog.id("stable_expeditions"), StableState::new, CODEC, DataFixTypes.LEVEL);
    public static StableState get(MinecraftServer s) { return s.getDataStorage().computeIfAbsent(TYPE); }
    /**
     * A player with nothing stored gets the shared EMPTY entry, which is not put into the map.
     */
    public Entry entry(UUID p) { return entries.getOrDefault(p.toString(), Entry.EMPTY); }
    /**
     * Records compare by content, so a no-op update neither rewrites the map nor marks the save
     * dirty.
     */
    public void set(UUID p, Entry e) { if (!e.equals(entry(p))) { entries.put(p.toString(), e); setDirty(); } }
    /**
     * Returns false only when the animal is new and 32 cards are already held; a known animal's
     * card is replaced in place.
     */
    public boolean card(UUID p, Card c) {
        Entry e = entry(p);
        List<Card> list = new ArrayList<>(e.cards());
        int index = -1;
        // The loop does not break, so if one animal appeared twice the last match would be
        // replaced.
        for (int n = 0; n < list.size(); n++) if (list.get(n).animal().equals(c.animal())) index = n;
        if (index < 0) { if (list.size() >= 32) return false; list.add(c); } else list.set(index, c);
        set(p, new Entry(list, e.caravan(), e.route(), e.next(), e.visited(), e.travelling()));
        return true;
    }
    /**
     * Setting a new caravan always stops travel.
     */
    public void group(UUID p, List<UUID> group) { Entry e = entry(p); set(p, new Entry(e.cards(), group, e.route(), e.next(), e.visited(), false)); }
    public void travel(UUID p, boolean value) { Entry e = entry(p); set(p, new Entry(e.cards(), e.caravan(), e.route(), e.next(), e.visited(), value)); }
    /**
     * Duplicates and posts beyond the eighth are silently ignored; adding a post also stops
     * travel.
     */
    public void addPost(UUID p, GlobalPos post) {
        Entry e = entry(p); if (e.route().size() >= 8 || e.route().contains(post)) return;
        List<GlobalPos> list = new ArrayList<>(e.route()); list.add(post);
        set(p, new Entry(e.cards(), e.caravan(), list, e.next(), e.visited(), false));
    }
    /**
     * Marks the current post visited and advances next with wrap-around, then stops travel; an
     * empty route is left untouched.
     */
    public void arrived(UUID p) {
        Entry e = entry(p); if (e.route().isEmpty()) return;
        set(p, new Entry(e.cards(), e.caravan(), e.route(), (e.next() + 1) % e.route().size(), e.visited() | (1 << e.next()), false));
    }
    /**
     * Resetting next and visited along with the route keeps destination from pointing at an old
     * index.
     */
    public void clearRoute(UUID p) { Entry e = entry(p); set(p, new Entry(e.cards(), e.caravan(), List.of(), 0, 0, false)); }
    /**
     * Drops the animal from both the cards and the caravan and stops any travel in progress.
     */
    public void forget(UUID p, UUID animal) {
        Entry e = entry(p);
        set(p, new Entry(e.cards().stream().filter(c -> !c.animal().equals(animal)).toList(), e.caravan().stream().filter(id -> !id.equals(animal)).toList(), e.route(), e.next(), e.visited(), false));
    }
}
