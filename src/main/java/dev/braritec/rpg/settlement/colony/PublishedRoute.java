/*
 * Fingerprints a rail station and checks that a published route between two stations is still
 * valid. revision hashes desk, rail, sign, owner, name and destinations. current requires both
 * stations to exist, share the given owner, have distinct desks in one dimension, have the source
 * list the target desk, and have both hashes equal the stored revisions. Any edit to either
 * station therefore invalidates the route.
 */
package dev.braritec.rpg.settlement.colony;

import com.google.gson.JsonArray;

import dev.braritec.rpg.industry.rail.StationState;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.core.GlobalPos;

public final class PublishedRoute {
    private static JsonArray position(GlobalPos pos) {
        JsonArray value = new JsonArray();
        // Dimension id plus packed block position.
        value.add(pos.dimension().identifier().toString());
        value.add(pos.pos().asLong());
        return value;
    }

    public static String revision(StationState.Station station) {
        JsonArray value = new JsonArray();
        value.add(position(station.desk()));
        value.add(station.rail().asLong());
        value.add(station.sign().asLong());
        value.add(station.owner().toString());
        value.add(station.name());
        JsonArray stops = new JsonArray();
        // Destinations are hashed in list order, so reordering stops alone changes the revision.
        for (GlobalPos stop : station.destinations()) stops.add(position(stop));
        value.add(stops);
        try {
            // The "1/" prefix marks this revision format ahead of the hex SHA-256 digest.
            return "1/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException("Required SHA-256 unavailable", missing);
        }
    }

    public static boolean current(StationState.Station source, StationState.Station target, UUID owner,
                           String sourceRevision, String targetRevision) {
        return source != null && target != null && source.owner().equals(owner) && target.owner().equals(owner)
                && !source.desk().equals(target.desk())
                && source.desk().dimension().equals(target.desk().dimension())
                && source.destinations().contains(target.desk())
                && revision(source).equals(sourceRevision) && revision(target).equals(targetRevision);
    }

    private PublishedRoute() {
    }
}
