/*
 * Decides whether redstone power may pass between two positions and gates power reads through that
 * decision. control compares base claims on both ends, or the ledger owner bound at each access
 * root when neither end is claimed. query applies control and keeps a per-thread scope for the
 * outermost read, so reads nested inside it must stay with the same owner and root. entityQuery
 * narrows query further to one acting owner.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.permissions.BasePlatform;

import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class ElectricTerritories {
    /**
     * Scope of a read in progress: its level, the owner the read is attributed to (possibly null),
     * and the receiver where the outermost read began.
     */
    private record Read(ServerLevel level, UUID owner, BlockPos root) {}

    /**
     * Holds the active scope per thread; query installs it and restores the previous value on
     * exit, so nested reads unwind correctly.
     */
    private static final ThreadLocal<Read> READING = new ThreadLocal<>();

    /**
     * A base claim's owner wins; only unclaimed positions fall back to the ledger binding.
     */
    private static UUID domain(ServerLevel level, BlockPos pos) {
        BasePlatform.View claim = BasePlatform.at(level, pos, false);
        if (claim != null) return claim.owner();
        return boundOwner(level, pos);
    }

    /**
     * Null when no ledger exists or the access root's chunk is not loaded, so an unloaded root
     * counts as unowned.
     */
    private static UUID boundOwner(ServerLevel level, BlockPos pos) {
        ElectricState ledger = ElectricService.ledger();
        if (ledger == null) return null;
        BlockPos root = ElectricGates.accessRoot(level, pos);
        return level.hasChunkAt(root) ? ledger.owner(level, root) : null;
    }

    public static int query(ServerLevel level, BlockPos source, BlockPos receiver,
            IntSupplier original) {
        if (!control(level, source, receiver)) return 0;
        if (!ElectricService.enforced(level)) return original.getAsInt();
        Read prior = READING.get();
        // Inside an outer read on the same level, both ends must also pass control against the
        // outer root, so a chain of reads can't reach past what the first receiver may see.
        if (prior != null && prior.level == level && (!control(level, source, prior.root)
                || !control(level, receiver, prior.root))) return 0;
        UUID from = domain(level, source), to = domain(level, receiver);
        // Each owned end must match the outer owner, and an end with no owner passes only when it
        // is not a redstone component.
        if (prior != null && prior.level == level && prior.owner != null
                && ((from != null && !prior.owner.equals(from))
                || (to != null && !prior.owner.equals(to))
                || (from == null && component(level, source))
                || (to == null && component(level, receiver)))) return 0;
        // Owner precedence is the outer scope owner, then the receiver's, then the source's; a
        // source bound to A feeding an unowned receiver yields A.
        UUID owner = prior != null && prior.level == level && prior.owner != null ? prior.owner
                : to != null ? to : from;
        READING.set(new Read(level, owner, prior != null && prior.level == level
                ? prior.root : receiver.immutable()));
        // The previous scope is restored even if the read throws, and the outermost call removes
        // the entry entirely.
        try { return original.getAsInt(); }
        finally {
            if (prior == null) READING.remove();
            else READING.set(prior);
        }
    }

    public static boolean control(ServerLevel level, BlockPos source, BlockPos receiver) {
        if (!level.hasChunkAt(source) || !level.hasChunkAt(receiver)
                || !CityProtection.crossing(level, source, receiver)) return false;
        if (!ElectricService.enforced(level)) return true;
        BasePlatform.View a = BasePlatform.at(level, source, false);
        BasePlatform.View b = BasePlatform.at(level, receiver, false);
        // With no claims, two bound owners must be equal, and a bound end facing an unbound
        // component is refused; an unbound non-component stays open.
        if (a == null && b == null) {
            var ledger = ElectricService.ledger();
            if (ledger == null) return false;
            UUID from = boundOwner(level, source), to = boundOwner(level, receiver);
            if (from != null && to != null) return from.equals(to);
            if ((from == null && to != null && component(level, source))
                    || (from != null && to == null && component(level, receiver))) return false;
            return true;
        }
        // If either end is claimed, both must share beacon and owner.
        return a != null && b != null && a.beacon().equals(b.beacon()) && a.owner().equals(b.owner());
    }

    public static int entityQuery(ServerLevel level, BlockPos source, BlockPos receiver,
            UUID owner, IntSupplier original) {
        if (!ElectricService.enforced(level)) return query(level, source, receiver, original);
        if (owner == null) return 0;
        BasePlatform.View claim = BasePlatform.at(level, source, false);
        // A zero permission mask refuses outright; otherwise the claim's owner replaces the given
        // owner.
        if (claim != null && claim.mask(owner) == 0) return 0;
        UUID effectiveOwner = claim == null ? owner : claim.owner();
        // The wrapped reader runs only when the scope installed by query is attributed to the
        // effective owner; any other attribution yields 0.
        return query(level, source, receiver, () -> {
            Read scope = READING.get();
            return scope != null && scope.level == level
                    && effectiveOwner.equals(scope.owner) ? original.getAsInt() : 0;
        });
    }

    private static boolean component(ServerLevel level, BlockPos pos) {
        var block = level.getBlockState(pos).getBlock();
        return ElectricTopology.conductor(block)
                || ElectricPolicies.logic(block) || ElectricPolicies.actuator(block);
    }

    private ElectricTerritories() {}
}
