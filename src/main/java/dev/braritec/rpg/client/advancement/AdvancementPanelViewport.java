/*
 * Declares only getters, two for the window and two for the inner area, each an int size.
 */
package dev.braritec.rpg.client.advancement;

/** Window and inner viewing area sizes of the advancement panel. */
public interface AdvancementPanelViewport {
    int braritecRpg$windowWidth();
    int braritecRpg$windowHeight();
    int braritecRpg$insideWidth();
    int braritecRpg$insideHeight();
}
