/*
 * Holds the state of one expedition: run and host ids, slot, portal, up to four members, phase,
 * route, elapsed ticks, generator string, boon level and a Budget of tuning limits. The compact
 * constructor rejects any value outside the allowed sets and ranges. change, depart and join all
 * build a new record through that constructor, so every transition is checked the same way and
 * callers swap in the returned record. CODEC persists the record, and the budget field may be
 * absent, falling back to Budget.DEFAULT.
 */
package dev.braritec.rpg.industry.spirit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;

/** Shared, bounded expedition record. */
public record SpiritRun(
                UUID id,
                int slot,
                UUID host,
                GlobalPos portal,
                List<UUID> members,
                String phase,
                String route,
                int ticks,
                String generator,
                int boon,
                Budget budget
) {
        /**
         * XP rewards, timing and pulse damage fixed for a run. The constructor and CODEC share the
         * integer ranges, but only the constructor checks that pulseTicks is a multiple of 20 and
         * that pulseDamage is finite and between 0.5 and 3.0. Decoding pulse_ticks 70 or
         * pulse_damage 5.0 passes the codec and then throws in Budget::new.
         */
        public record Budget(
                        int baseXp,
                        int riskXp,
                        int activeTicks,
                        int cooldownTicks,
                        int pulseTicks,
                        float pulseDamage
        ) {
                /**
                 * Built from SpiritConfig.DEFAULT during class initialization, so those defaults
                 * must satisfy the constructor's bounds or initializing Budget fails.
                 */
                public static final Budget DEFAULT = of(SpiritConfig.DEFAULT);

                public static final Codec<Budget> CODEC = RecordCodecBuilder.create(i -> i
                                .group(Codec.intRange(
                                                0,
                                                400
                                ).fieldOf("base_xp").forGetter(Budget::baseXp), Codec.intRange(
                                                0,
                                                120
                                ).fieldOf("risk_xp").forGetter(Budget::riskXp), Codec.intRange(
                                                2400,
                                                36000
                                ).fieldOf("active_ticks").forGetter(Budget::activeTicks), Codec.intRange(
                                                1200,
                                                72000
                                ).fieldOf("cooldown_ticks").forGetter(Budget::cooldownTicks), Codec.intRange(
                                                60,
                                                200
                                ).fieldOf("pulse_ticks").forGetter(Budget::pulseTicks), Codec.FLOAT.fieldOf(
                                                "pulse_damage"
                                ).forGetter(Budget::pulseDamage))
                                .apply(i, Budget::new));

                public Budget {
                        if (baseXp < 0 || baseXp > 400 || riskXp < 0 || riskXp > 120 || activeTicks < 2400 || activeTicks > 36000 || cooldownTicks < 1200 || cooldownTicks > 72000 || pulseTicks < 60 || pulseTicks > 200 || pulseTicks % 20 != 0 || !Float.isFinite(pulseDamage) || pulseDamage < 0.5F || pulseDamage > 3.0F)
                                throw new IllegalArgumentException("Spirit run budget bounds");
                }

                /**
                 * Copies the six tuning values from a config; out-of-range values throw here
                 * rather than at use.
                 */
                public static Budget of(SpiritConfig c) {
                        return new Budget(
                                        c.baseXp(),
                                        c.riskXp(),
                                        c.activeTicks(),
                                        c.cooldownTicks(),
                                        c.pulseTicks(),
                                        c.pulseDamage()
                        );
                }
        }

        /**
         * Every phase string the constructor accepts. Phases are plain strings checked only by
         * membership, so a misspelled phase throws at construction; finished() treats the last
         * three as terminal.
         */
        public static final Set<String> PHASES = Set.of(
                        "BUILDING",
                        "READY",
                        "FIRST",
                        "CHOICE",
                        "SECOND",
                        "FINAL",
                        "COMPLETE",
                        "CANCELLED",
                        "RECOVERY"
        );

        /**
         * Only slot gets a range here (0..7, matching the constructor); the other strings and ints
         * decode freely and are validated when SpiritRun::new runs.
         */
        public static final Codec<SpiritRun> CODEC = RecordCodecBuilder.create(i -> i
                        .group(UUIDUtil.CODEC
                                        .fieldOf("id")
                                        .forGetter(SpiritRun::id), Codec.intRange(
                                                        0,
                                                        7
                                        )
                                        .fieldOf("slot")
                                        .forGetter(SpiritRun::slot), UUIDUtil.CODEC
                                        .fieldOf("host")
                                        .forGetter(SpiritRun::host), GlobalPos.CODEC
                                        .fieldOf("portal")
                                        .forGetter(SpiritRun::portal), UUIDUtil.CODEC
                                        .listOf()
                                        .fieldOf("members")
                                        .forGetter(SpiritRun::members), Codec.STRING
                                        .fieldOf("phase")
                                        .forGetter(SpiritRun::phase), Codec.STRING
                                        .fieldOf("route")
                                        .forGetter(SpiritRun::route), Codec.INT
                                        .fieldOf("ticks")
                                        .forGetter(SpiritRun::ticks), Codec.STRING
                                        .fieldOf("generator")
                                        .forGetter(SpiritRun::generator), Codec.INT
                                        .fieldOf("boon")
                                        .forGetter(SpiritRun::boon), Budget.CODEC
                                        .optionalFieldOf(
                                                        "budget",
                                                        Budget.DEFAULT
                                        )
                                        .forGetter(SpiritRun::budget))
                        .apply(
                                        i,
                                        SpiritRun::new
                        ));

        public SpiritRun {
                // A missing budget in saved data is filled by the codec's default, not here; a
                // null passed directly is rejected.
                budget = Objects.requireNonNull(budget);
                // The copy keeps the record unchanged if the caller later edits the list it passed
                // in.
                members = List.copyOf(members);
                // Members [A, A] fail because the set has one entry. generator must be empty or
                // exactly 64 lowercase hex digits, and route must be empty, "safe" or "risk".
                // ticks is capped at 36000, the largest value activeTicks allows.
                if (slot < 0 || slot >= 8 || members.size() > 4 || new HashSet<>(members).size() != members.size() || !PHASES.contains(phase) || !Set.of(
                                "",
                                "safe",
                                "risk"
                ).contains(route) || ticks < 0 || ticks > 36000 || boon < 0 || boon > 2 || !(generator.isEmpty() || generator.matches(
                                "[0-9a-f]{64}"
                )))
                        throw new IllegalArgumentException("Spirit expedition state");
        }

        /**
         * The id depends only on slot, so runs that reuse a slot name the same structure.
         */
        public String structure() {
                return "braritec_rpg:spirit_halls/slot/" + slot;
        }

        /**
         * depart relies on this to leave these phases untouched when the last member leaves.
         */
        public boolean finished() {
                return Set.of(
                                "COMPLETE",
                                "CANCELLED",
                                "RECOVERY"
                ).contains(phase);
        }

        /**
         * Replaces phase, route, ticks, generator and boon in one step while keeping id, slot,
         * host, portal, members and budget. The new values pass the same constructor checks, so a
         * phase of "DONE" throws.
         */
        public SpiritRun change(
                        String next,
                        String path,
                        int spent,
                        String identity,
                        int blessing
        ) {
                return new SpiritRun(
                                id,
                                slot,
                                host,
                                portal,
                                members,
                                next,
                                path,
                                spent,
                                identity,
                                blessing,
                                budget
                );
        }

        /**
         * Departure without holdEarned, so the last member leaving an unfinished run cancels it.
         */
        public SpiritRun depart(UUID player) {
                return depart(
                                player,
                                false
                );
        }

        public SpiritRun depart(
                        UUID player,
                        boolean holdEarned
        ) {
                // A non-member changes nothing and gets the same instance back.
                if (!members.contains(player)) return this;
                List<UUID> ids = members.stream()
                                .filter(id -> !id.equals(player))
                                .toList();
                // The host changes only when the host leaves: members [A, B, C] with host A, and A
                // departs, gives [B, C] with host B. If no one remains, the old host id is kept.
                UUID nextHost = ids.isEmpty() ? host : ids.contains(host) ? host : ids.getFirst();
                // The phase becomes CANCELLED only when nobody is left, the run is not already
                // finished and holdEarned is false. Otherwise it stays as it was.
                return new SpiritRun(
                                id,
                                slot,
                                nextHost,
                                portal,
                                ids,
                                ids.isEmpty() && !finished() && !holdEarned ? "CANCELLED" : phase,
                                route,
                                ticks,
                                generator,
                                boon,
                                budget
                );
        }

        /**
         * Joining twice returns this instance; otherwise only BUILDING or READY runs accept new
         * members.
         */
        public SpiritRun join(UUID player) {
                if (members.contains(player)) return this;
                if (!phase.equals("BUILDING") && !phase.equals("READY"))
                        throw new IllegalStateException("Expedition already started");
                // A fifth member is rejected by the constructor's size check with
                // IllegalArgumentException rather than IllegalStateException.
                ArrayList<UUID> ids = new ArrayList<>(members);
                ids.add(player);
                return new SpiritRun(
                                id,
                                slot,
                                host,
                                portal,
                                ids,
                                phase,
                                route,
                                ticks,
                                generator,
                                boon,
                                budget
                );
        }
}
