/*
 * Receives clan table snapshots pushed to an open view, as the settings screen does.
 */
package dev.braritec.rpg.client.team;

import dev.braritec.rpg.team.ClanTableSnapshot;

public interface ClanTableView {
    void accept(ClanTableSnapshot snapshot);
}
