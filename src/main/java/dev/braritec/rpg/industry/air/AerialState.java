/*
 * Saves every expedition plan as level data, one Plan per captain, keyed by the captain's UUID
 * string. Plan is immutable: its lists are copied on construction and each change method returns a
 * new Plan, which AerialService stores back through put. put marks the data dirty only when the
 * stored plan differs.
 */
package dev.braritec.rpg.industry.air;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class AerialState extends SavedData {
    public record Member(UUID id, String name) { static final Codec<Member> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("id").forGetter(Member::id), Codec.STRING.fieldOf("name").forGetter(Member::name)).apply(i, Member::new)); }
    public record Supply(String item, int count) { static final Codec<Supply> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.STRING.fieldOf("item").forGetter(Supply::item), Codec.intRange(1, 4096).fieldOf("count").forGetter(Supply::count)).apply(i, Supply::new)); }
    /**
     * phase is 0 for planning, 1 for departed and 2 for arrived. stops holds the meeting dock
     * first, then the destination.
     */
    public record Plan(UUID captain, UUID ghast, GlobalPos seen, List<GlobalPos> stops, List<Member> crew, List<UUID> ready,
        List<Supply> supplies, int project, int phase, boolean open) {
        public Plan { stops = List.copyOf(stops); crew = List.copyOf(crew); ready = List.copyOf(ready); supplies = List.copyOf(supplies); }
        public boolean member(UUID id) { return crew.stream().anyMatch(m -> m.id().equals(id)); }
        /**
         * Changing the route always clears ready marks and returns the plan to phase 0.
         */
        public Plan route(List<GlobalPos> route) { return new Plan(captain, ghast, seen, route, crew, List.of(), supplies, project, 0, open); }
        public Plan roster(List<Member> members, List<UUID> confirmed) { return new Plan(captain, ghast, seen, stops, members, confirmed, supplies, project, phase, open); }
        /**
         * A changed manifest clears ready marks so the crew must confirm again.
         */
        public Plan manifest(List<Supply> cargo) { return new Plan(captain, ghast, seen, stops, crew, List.of(), cargo, project, phase, open); }
        public Plan phase(int value) { return new Plan(captain, ghast, seen, stops, crew, ready, supplies, project, value, open); }
        /**
         * Loaded plans must fit the limits AerialService applies: 0-2 stops, 1-4 crew, up to 4
         * ready ids, up to 6 supplies, project 0-3 and phase 0-2.
         */
        static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(UUIDUtil.CODEC.fieldOf("captain").forGetter(Plan::captain),
            UUIDUtil.CODEC.fieldOf("ghast").forGetter(Plan::ghast), GlobalPos.CODEC.fieldOf("seen").forGetter(Plan::seen),
            GlobalPos.CODEC.listOf(0, 2).fieldOf("stops").forGetter(Plan::stops), Member.CODEC.listOf(1, 4).fieldOf("crew").forGetter(Plan::crew),
            UUIDUtil.CODEC.listOf(0, 4).fieldOf("ready").forGetter(Plan::ready), Supply.CODEC.listOf(0, 6).fieldOf("supplies").forGetter(Plan::supplies),
            Codec.intRange(0, 3).fieldOf("project").forGetter(Plan::project), Codec.intRange(0, 2).fieldOf("phase").forGetter(Plan::phase),
            Codec.BOOL.fieldOf("open").forGetter(Plan::open)).apply(i, Plan::new));
    }
    private final Map<String, Plan> plans = new HashMap<>();
    /**
     * Stored as a map from captain UUID string to plan.
     */
    private static final Codec<AerialState> CODEC = Codec.unboundedMap(Codec.STRING, Plan.CODEC).xmap(m -> { AerialState s = new AerialState(); s.plans.putAll(m); return s; }, s -> s.plans);
    private static final SavedDataType<AerialState> TYPE = new SavedDataType<>(IndustryCatalog.id("aerial_expeditions"), AerialState::new, CODEC, DataFixTypes.LEVEL);
    public static AerialState get(net.minecraft.server.MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
    public Plan captain(UUID id) { return plans.get(id.toString()); }
    /**
     * Scans all plans and returns the first whose crew holds the id; create and join keep a player
     * in at most one plan.
     */
    public Plan member(UUID id) { return plans.values().stream().filter(p -> p.member(id)).findFirst().orElse(null); }
    public Plan ghast(UUID id) { return plans.values().stream().filter(p -> p.ghast().equals(id)).findFirst().orElse(null); }
    /**
     * Record equality skips storing an unchanged plan, so the data is not marked dirty for
     * nothing.
     */
    public void put(Plan plan) { if (!plan.equals(captain(plan.captain()))) { plans.put(plan.captain().toString(), plan); setDirty(); } }
    public void remove(UUID id) { if (plans.remove(id.toString()) != null) setDirty(); }
}
