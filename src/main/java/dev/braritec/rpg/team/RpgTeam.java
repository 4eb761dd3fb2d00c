/*
 * Persistent form of a clan: its identity, names, vanilla color id, two team rules, owner, members
 * and pending invitations. It is serialized with a map codec. The constructors enforce the team's
 * invariants, so every decoded or built instance is checked the same way. Member and Invitation
 * are nested value records with their own codecs.
 */
package dev.braritec.rpg.team;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record RpgTeam(
        UUID teamId,
        String displayName,
        String normalizedName,
        String colorName,
        boolean friendlyFire,
        boolean seeFriendlyInvisibles,
        UUID ownerId,
        List<Member> members,
        List<Invitation> invitations
) {
    /**
     * Color, both rules and the invitation list are optional when decoding. A missing color
     * becomes the white id, a missing rule becomes true and missing invitations become an empty
     * list. Ids, both names and the member list are required.
     */
    public static final Codec<RpgTeam> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("team_id").forGetter(RpgTeam::teamId),
            Codec.STRING.fieldOf("display_name").forGetter(RpgTeam::displayName),
            Codec.STRING.fieldOf("normalized_name").forGetter(RpgTeam::normalizedName),
            Codec.STRING.optionalFieldOf("color", RpgTeamColor.WHITE.id()).forGetter(RpgTeam::colorName),
            Codec.BOOL.optionalFieldOf("friendly_fire", true).forGetter(RpgTeam::friendlyFire),
            Codec.BOOL.optionalFieldOf("see_friendly_invisibles", true).forGetter(RpgTeam::seeFriendlyInvisibles),
            UUIDUtil.CODEC.fieldOf("owner_id").forGetter(RpgTeam::ownerId),
            Member.CODEC.listOf().fieldOf("members").forGetter(RpgTeam::members),
            Invitation.CODEC.listOf().optionalFieldOf("invitations", List.of()).forGetter(RpgTeam::invitations)
    ).apply(instance, RpgTeam::new));

    public RpgTeam {
        // List.copyOf makes both lists immutable and throws on a null list or a null element, so
        // these checks run before the IllegalArgumentException checks below.
        members = List.copyOf(members);
        invitations = List.copyOf(invitations);
        // A null display or normalized name fails here with a NullPointerException from isBlank.
        // fromId ignores case, so "RED" is accepted and stored exactly as it was given.
        if (teamId == null || ownerId == null || displayName.isBlank() || normalizedName.isBlank()
                || RpgTeamColor.fromId(colorName).isEmpty()) throw new IllegalArgumentException("Invalid RPG team");
        // The owner must appear in members, so a valid team always has at least one member.
        if (members.stream().noneMatch(member -> member.playerId().equals(ownerId))) {
            throw new IllegalArgumentException("Team owner must be a member");
        }
    }

    /**
     * With its dashes removed a UUID has 32 hex digits. Keeping the first 12 gives a 15-character
     * name, "mr_" plus 12 digits, and that name is the key for the vanilla scoreboard team.
     */
    public String scoreboardName() { return "mr_" + teamId.toString().replace("-", "").substring(0, 12); }
    public boolean contains(UUID playerId) {
        return members.stream().anyMatch(member -> member.playerId().equals(playerId));
    }

    public record Member(
            UUID playerId,
            String lastKnownName
    ) {
        public static final Codec<Member> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("player_id").forGetter(Member::playerId),
                Codec.STRING.fieldOf("last_known_name").forGetter(Member::lastKnownName)
        ).apply(instance, Member::new));
    }

    public record Invitation(
            UUID inviterId,
            UUID targetId,
            String targetName,
            long createdAtMillis,
            long expiresAtMillis
    ) {
        public static final Codec<Invitation> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                UUIDUtil.CODEC.fieldOf("inviter_id").forGetter(Invitation::inviterId),
                UUIDUtil.CODEC.fieldOf("target_id").forGetter(Invitation::targetId),
                Codec.STRING.fieldOf("target_name").forGetter(Invitation::targetName),
                Codec.LONG.optionalFieldOf("created_at_millis", 0L).forGetter(Invitation::createdAtMillis),
                Codec.LONG.optionalFieldOf("expires_at_millis", Long.MAX_VALUE).forGetter(Invitation::expiresAtMillis)
        ).apply(instance, Invitation::new));

        /**
         * An expiry equal to the creation time is allowed. Such an invitation already counts as
         * expired at the moment it is created, because expiredAt uses >=.
         */
        public Invitation {
            if (inviterId == null || targetId == null || targetName == null || createdAtMillis < 0
                    || expiresAtMillis < createdAtMillis)
                throw new IllegalArgumentException("Invalid RPG team invitation");
        }

        /**
         * Zero creation time and Long.MAX_VALUE expiry are the same defaults the codec uses for
         * missing fields. The result is an invitation that does not expire in practice.
         */
        public Invitation(UUID inviterId, UUID targetId, String targetName) {
            this(inviterId, targetId, targetName, 0L, Long.MAX_VALUE);
        }

        /**
         * The boundary is inclusive. With expiresAtMillis 1000, the invitation is still valid at
         * 999 and expired at 1000.
         */
        public boolean expiredAt(long nowMillis) { return nowMillis >= expiresAtMillis; }
    }
}
