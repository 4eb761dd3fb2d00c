/*
 * Keeps the server's saved list of RPG teams, keyed by team id, and applies every team change as a
 * checked operation that returns a status. Each mutating method finds the caller's team with
 * membership, checks its rules in a fixed order and returns the first failure. On success it
 * builds a new immutable RpgTeam through copy or the full constructor and stores it with replace,
 * which also marks the data dirty so it is saved. Invitation methods that take a time compare it
 * against each invitation's expiry and drop stale entries as they go.
 */
package dev.braritec.rpg.team;

import com.mojang.serialization.Codec;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-saved database of all RPG teams. Each team has exactly one owner and each player
 * belongs to at most one team. Invitations are scoped to the exact target and can only be
 * accepted while their inviter is still a member of the selected team.
 */
public final class RpgTeamState extends SavedData {

    /**
     * Invitation lifetime is 10 × 60 × 1000 = 600000 ms (ten minutes), and the per-inviter
     * cooldown is 15 × 1000 = 15000 ms.
     */
    public static final long DEFAULT_INVITATION_TTL_MILLIS = 10L * 60L * 1_000L;
    public static final long DEFAULT_INVITATION_COOLDOWN_MILLIS = 15L * 1_000L;
    public static final int DEFAULT_MAX_PENDING_INVITATIONS = 8;

    /**
     * Matched against the normalized name, so input is checked after trimming and lowercasing; "
     * Red_Wolves " becomes "red_wolves" and passes, while "ab" or a name with spaces fails.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[a-z0-9_-]{3,16}");

    /**
     * Serializes the teams as one list under the "teams" field; decoding goes through the private
     * list constructor and encoding writes the map values in their stored order.
     */
    static final Codec<RpgTeamState> CODEC = RpgTeam.CODEC.listOf().fieldOf("teams").codec().xmap(
        RpgTeamState::new,
        state -> List.copyOf(state.teams.values()));

    /**
     * When no saved file exists, the no-argument constructor supplies an empty state.
     */
    private static final SavedDataType<RpgTeamState> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("braritec_rpg", "rpg_teams"),
        RpgTeamState::new,
        CODEC,
        DataFixTypes.LEVEL);

    /**
     * A LinkedHashMap keeps teams in creation order, which decides which team membership and
     * accept find first when scanning.
     */
    private final Map<UUID, RpgTeam> teams = new LinkedHashMap<>();

    public RpgTeamState() { }

    private RpgTeamState(List<RpgTeam> loaded) {
        // If the saved list has two teams with the same id, the later one overwrites the earlier.
        loaded.forEach(team -> this.teams.put(team.teamId(), team));
    }

    public static RpgTeamState get(MinecraftServer server) {
        // Returns the single shared instance from the server's data storage, creating and
        // registering it on first use.
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    public List<RpgTeam> teams() { return List.copyOf(this.teams.values()); }

    public RpgTeam membership(UUID playerId) {
        // Linear scan over all teams; returns the first team containing the player in creation
        // order, or null when the player has no team.
        return this.teams.values().stream().filter(team -> team.contains(playerId)).findFirst().orElse(null);
    }

    public boolean allied(UUID first, UUID second) {
        // A player always counts as allied with themselves, even without a team.
        if (first.equals(second)) return true;
        RpgTeam team = membership(first);
        return team != null && team.contains(second);
    }

    public Operation create(UUID ownerId, String ownerName, String requestedName) {
        String normalized = normalize(requestedName);
        // Name format is checked before membership, so a bad name reports INVALID_NAME even for a
        // player already in a team.
        if (!VALID_NAME.matcher(normalized).matches()) return Operation.failure(Status.INVALID_NAME);
        if (membership(ownerId) != null) return Operation.failure(Status.ALREADY_MEMBER);
        if (this.teams.values().stream().anyMatch(team -> team.normalizedName().equals(normalized)))
            return Operation.failure(Status.NAME_TAKEN);

        // The display name keeps the caller's raw text, while uniqueness and lookups use the
        // normalized form; new teams start white with friendly fire and friendly-invisible
        // visibility both on.
        RpgTeam created = new RpgTeam(UUID.randomUUID(), requestedName, normalized, RpgTeamColor.WHITE.id(), true,
            true, ownerId, List.of(new RpgTeam.Member(ownerId, ownerName)), List.of());
        this.teams.put(created.teamId(), created);
        setDirty();
        return Operation.success(created);
    }

    public Operation invite(UUID inviterId, UUID targetId, String targetName) {
        // Uses time 0, so a second invite by the same inviter while the first is still held gives
        // 0 - 0 = 0 < 15000 and fails with INVITATION_COOLDOWN.
        return invite(inviterId, targetId, targetName, 0L);
    }

    public Operation invite(UUID inviterId, UUID targetId, String targetName, long nowMillis) {
        if (nowMillis < 0L) return Operation.failure(Status.INVALID_TIME);
        RpgTeam team = membership(inviterId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        if (inviterId.equals(targetId)) return Operation.failure(Status.SELF_INVITE);
        if (membership(targetId) != null) return Operation.failure(Status.TARGET_ALREADY_MEMBER);
        // Only unexpired invitations count toward duplicate, limit and cooldown checks, and only
        // these are written back, so a successful invite also prunes expired ones.
        List<RpgTeam.Invitation> active = team.invitations().stream()
            .filter(invite -> !invite.expiredAt(nowMillis)).toList();
        if (active.stream().anyMatch(invite -> invite.targetId().equals(targetId)))
            return Operation.failure(Status.DUPLICATE_INVITE);
        // With 8 active invitations the ninth is refused; expired ones free their slots.
        if (active.size() >= DEFAULT_MAX_PENDING_INVITATIONS)
            return Operation.failure(Status.INVITATION_LIMIT);
        // Finds this inviter's most recent active invitation; Long.MIN_VALUE marks "none" so the
        // subtraction below is skipped rather than overflowing.
        long lastCreated = active.stream()
            .filter(invite -> invite.inviterId().equals(inviterId))
            .mapToLong(RpgTeam.Invitation::createdAtMillis)
            .max()
            .orElse(Long.MIN_VALUE);
        // Example: last invite at 100000, now 110000 gives 10000 < 15000, so it fails; at 115000
        // the gap is exactly 15000 and it passes.
        if (lastCreated != Long.MIN_VALUE && nowMillis - lastCreated < DEFAULT_INVITATION_COOLDOWN_MILLIS)
            return Operation.failure(Status.INVITATION_COOLDOWN);

        List<RpgTeam.Invitation> invitations = new ArrayList<>(active);
        invitations.add(new RpgTeam.Invitation(inviterId, targetId, targetName, nowMillis,
            saturatingAdd(nowMillis, DEFAULT_INVITATION_TTL_MILLIS)));
        RpgTeam updated = copy(team, team.members(), invitations);
        replace(updated);
        return Operation.success(updated);
    }

    public Operation accept(UUID targetId, String targetName, String requestedTeamName) {
        return accept(targetId, targetName, requestedTeamName, 0L);
    }

    public Operation accept(UUID targetId, String targetName, String requestedTeamName, long nowMillis) {
        if (nowMillis < 0L) return Operation.failure(Status.INVALID_TIME);
        if (membership(targetId) != null) return Operation.failure(Status.ALREADY_MEMBER);
        String normalized = normalize(requestedTeamName);
        // The team is picked by normalized name, so "Red_Wolves" and "red_wolves" both reach the
        // same team.
        RpgTeam team = this.teams.values().stream()
            .filter(candidate -> candidate.normalizedName().equals(normalized)).findFirst().orElse(null);
        if (team == null) return Operation.failure(Status.INVITE_NOT_FOUND);
        // Takes the first invitation aimed at this player within the chosen team.
        RpgTeam.Invitation invitation = team.invitations().stream()
            .filter(candidate -> candidate.targetId().equals(targetId)).findFirst().orElse(null);
        // An expired invitation is reported before the inviter check, and the team's other expired
        // invitations are removed and saved in the same step even though the call fails.
        if (invitation != null && invitation.expiredAt(nowMillis)) {
            replace(copy(team, team.members(), team.invitations().stream()
                .filter(candidate -> !candidate.expiredAt(nowMillis)).toList()));
            return Operation.failure(Status.INVITATION_EXPIRED);
        }
        // An invitation whose inviter has since left the team is treated as not existing.
        if (invitation == null || !team.contains(invitation.inviterId()))
            return Operation.failure(Status.INVITE_NOT_FOUND);

        List<RpgTeam.Member> members = new ArrayList<>(team.members());
        members.add(new RpgTeam.Member(targetId, targetName));
        // Removes every invitation to the new member from the joined team.
        List<RpgTeam.Invitation> invitations = team.invitations().stream()
            .filter(candidate -> !candidate.targetId().equals(targetId)).toList();
        RpgTeam updated = copy(team, members, invitations);
        replace(updated);
        // Iterates over a snapshot because replace writes into the map during the loop; only teams
        // that actually held an invitation for this player are rewritten and marked dirty.
        for (RpgTeam other : List.copyOf(this.teams.values())) {
            if (other.teamId().equals(updated.teamId())) continue;
            List<RpgTeam.Invitation> filtered = other.invitations().stream()
                .filter(candidate -> !candidate.targetId().equals(targetId)).toList();
            if (filtered.size() != other.invitations().size())
                replace(copy(other, other.members(), filtered));
        }
        return Operation.success(updated);
    }

    public Operation leave(UUID playerId) {
        RpgTeam team = membership(playerId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        // The owner can't leave, since that would leave the team without an owner; dissolve or
        // transferLeadership must come first.
        if (team.ownerId().equals(playerId)) return Operation.failure(Status.OWNER_MUST_DISSOLVE);
        List<RpgTeam.Member> members = team.members().stream()
            .filter(member -> !member.playerId().equals(playerId)).toList();
        // Invitations the leaver sent are withdrawn; the leaver, being a member, has no
        // invitations aimed at them.
        List<RpgTeam.Invitation> invitations = team.invitations().stream()
            .filter(invite -> !invite.inviterId().equals(playerId)).toList();
        RpgTeam updated = copy(team, members, invitations);
        replace(updated);
        return Operation.success(updated);
    }

    public Operation kick(UUID ownerId, UUID targetId) {
        RpgTeam team = membership(ownerId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        // Both the caller's team and the target must be checked; a non-owner gets OWNER_ONLY
        // before the target is examined.
        if (!team.ownerId().equals(ownerId)) return Operation.failure(Status.OWNER_ONLY);
        if (team.ownerId().equals(targetId)) return Operation.failure(Status.CANNOT_KICK_OWNER);
        if (!team.contains(targetId)) return Operation.failure(Status.TARGET_NOT_MEMBER);
        List<RpgTeam.Member> members = team.members().stream()
            .filter(member -> !member.playerId().equals(targetId)).toList();
        // Drops invitations the kicked player sent as well as any addressed to them.
        List<RpgTeam.Invitation> invitations = team.invitations().stream()
            .filter(invite -> !invite.inviterId().equals(targetId) && !invite.targetId().equals(targetId)).toList();
        RpgTeam updated = copy(team, members, invitations);
        replace(updated);
        return Operation.success(updated);
    }

    public Operation setColor(UUID ownerId, String requestedColor) {
        RpgTeam team = membership(ownerId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        if (!team.ownerId().equals(ownerId)) return Operation.failure(Status.OWNER_ONLY);
        // An unknown color id yields an empty Optional and so INVALID_COLOR; the stored value is
        // the color's canonical id, not the raw input.
        RpgTeamColor color = RpgTeamColor.fromId(requestedColor).orElse(null);
        if (color == null) return Operation.failure(Status.INVALID_COLOR);
        RpgTeam updated = new RpgTeam(team.teamId(), team.displayName(), team.normalizedName(), color.id(),
            team.friendlyFire(), team.seeFriendlyInvisibles(), team.ownerId(), team.members(), team.invitations());
        replace(updated);
        return Operation.success(updated);
    }

    public Operation setFriendlyFire(UUID ownerId, boolean enabled) {
        RpgTeam team = membership(ownerId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        if (!team.ownerId().equals(ownerId)) return Operation.failure(Status.OWNER_ONLY);
        RpgTeam updated = new RpgTeam(team.teamId(), team.displayName(), team.normalizedName(), team.colorName(),
            enabled, team.seeFriendlyInvisibles(), team.ownerId(), team.members(), team.invitations());
        replace(updated);
        return Operation.success(updated);
    }

    public Operation setSeeFriendlyInvisibles(UUID ownerId, boolean enabled) {
        RpgTeam team = membership(ownerId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        if (!team.ownerId().equals(ownerId)) return Operation.failure(Status.OWNER_ONLY);
        RpgTeam updated = new RpgTeam(team.teamId(), team.displayName(), team.normalizedName(), team.colorName(),
            team.friendlyFire(), enabled, team.ownerId(), team.members(), team.invitations());
        replace(updated);
        return Operation.success(updated);
    }

    public Operation transferLeadership(UUID ownerId, UUID targetId) {
        RpgTeam team = membership(ownerId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        if (!team.ownerId().equals(ownerId)) return Operation.failure(Status.OWNER_ONLY);
        if (ownerId.equals(targetId)) return Operation.failure(Status.ALREADY_OWNER);
        if (!team.contains(targetId)) return Operation.failure(Status.TARGET_NOT_MEMBER);
        // Only the owner id changes; the previous owner stays in the member list as an ordinary
        // member.
        RpgTeam updated = new RpgTeam(team.teamId(), team.displayName(), team.normalizedName(), team.colorName(),
            team.friendlyFire(), team.seeFriendlyInvisibles(), targetId, team.members(), team.invitations());
        replace(updated);
        return Operation.success(updated);
    }

    public Operation cancelInvitation(UUID requesterId, UUID targetId) {
        RpgTeam team = membership(requesterId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        // The team owner may cancel any invitation; other members only those they sent.
        RpgTeam.Invitation invitation = team.invitations().stream()
            .filter(candidate -> candidate.targetId().equals(targetId)).findFirst().orElse(null);
        if (invitation == null) return Operation.failure(Status.INVITE_NOT_FOUND);
        if (!team.ownerId().equals(requesterId) && !invitation.inviterId().equals(requesterId))
            return Operation.failure(Status.OWNER_OR_INVITER_ONLY);
        // Removes every invitation to the target in this team, not just the first one found.
        RpgTeam updated = copy(team, team.members(), team.invitations().stream()
            .filter(candidate -> !candidate.targetId().equals(targetId)).toList());
        replace(updated);
        return Operation.success(updated);
    }

    /**
     * Returns all teams holding a still-valid invitation for the selected player whose inviter
     * is still a member. Expiration is checked against the caller-provided time.
     */
    public List<RpgTeam> pendingInvitations(UUID targetId, long nowMillis) {
        // A negative time yields an empty list rather than a failure status, unlike the invite and
        // accept methods.
        if (nowMillis < 0L) return List.of();
        return this.teams.values().stream()
            .filter(team -> team.invitations().stream().anyMatch(invite ->
                invite.targetId().equals(targetId)
                    && !invite.expiredAt(nowMillis)
                    && team.contains(invite.inviterId())))
            .toList();
    }

    public Operation dissolve(UUID playerId) {
        RpgTeam team = membership(playerId);
        if (team == null) return Operation.failure(Status.NOT_MEMBER);
        if (!team.ownerId().equals(playerId)) return Operation.failure(Status.OWNER_ONLY);
        // Removing the team discards its pending invitations with it; the returned operation
        // carries the removed team.
        this.teams.remove(team.teamId());
        setDirty();
        return Operation.success(team);
    }

    public RpgTeam updateMemberName(UUID playerId, String currentName) {
        RpgTeam team = membership(playerId);
        // Returns null for a player without a team, and the unchanged team instance when the
        // stored name already matches, so no save is triggered.
        if (team == null) return null;
        boolean changed = team.members().stream()
            .anyMatch(member -> member.playerId().equals(playerId)
                && !member.lastKnownName().equals(currentName));
        if (!changed) return team;
        List<RpgTeam.Member> members = team.members().stream()
            .map(member -> member.playerId().equals(playerId)
                ? new RpgTeam.Member(playerId, currentName) : member)
            .toList();
        RpgTeam updated = copy(team, members, team.invitations());
        replace(updated);
        return updated;
    }

    static String normalize(String value) {
        // Trims, applies NFKC so compatibility forms such as full-width letters fold to their
        // plain equivalents, then lowercases with Locale.ROOT so the result doesn't depend on the
        // server's locale.
        return Normalizer.normalize(value.trim(), Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    private void replace(RpgTeam team) {
        // Putting an existing key keeps the team's position in the map's order.
        this.teams.put(team.teamId(), team);
        setDirty();
    }

    private static RpgTeam copy(RpgTeam team, List<RpgTeam.Member> members,
                                List<RpgTeam.Invitation> invitations) {
        // Keeps every setting of the given team and swaps in only the member and invitation lists.
        return new RpgTeam(team.teamId(), team.displayName(), team.normalizedName(), team.colorName(),
            team.friendlyFire(), team.seeFriendlyInvisibles(), team.ownerId(), members, invitations);
    }

    private static long saturatingAdd(long value, long increment) {
        // Compares before adding so the sum can't overflow; with value Long.MAX_VALUE - 1000 and
        // increment 600000 the result is Long.MAX_VALUE. The check assumes a non-negative
        // increment.
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    public enum Status {
        SUCCESS, INVALID_NAME, NAME_TAKEN, ALREADY_MEMBER, NOT_MEMBER, SELF_INVITE,
        TARGET_ALREADY_MEMBER, DUPLICATE_INVITE, INVITE_NOT_FOUND, INVITATION_EXPIRED,
        INVITATION_COOLDOWN, INVITATION_LIMIT, OWNER_MUST_DISSOLVE, OWNER_ONLY, INVALID_TIME,
        TARGET_NOT_MEMBER, CANNOT_KICK_OWNER, INVALID_COLOR, ALREADY_OWNER,
        OWNER_OR_INVITER_ONLY
    }

    /**
     * Failures always carry a null team; successes carry the team as stored after the change, or
     * the removed team for dissolve.
     */
    public record Operation(Status status, RpgTeam team) {
        static Operation success(RpgTeam team) { return new Operation(Status.SUCCESS, team); }
        static Operation failure(Status status) { return new Operation(status, null); }
        public boolean succeeded() { return this.status == Status.SUCCESS; }
    }
}
