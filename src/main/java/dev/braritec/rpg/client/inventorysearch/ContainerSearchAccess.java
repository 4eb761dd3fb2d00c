/*
 * Lets code reach the search panel attached to a container screen.
 */
package dev.braritec.rpg.client.inventorysearch;

public interface ContainerSearchAccess {
    ContainerSearchPanel forest$containerSearch();
}
