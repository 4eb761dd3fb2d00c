/*
 * Lets callers open or close an alchemy book panel and hit-test mouse coordinates against it.
 */
package dev.braritec.rpg.client.inventory;

public interface AlchemyRecipePanelAccess {
    void braritecRpg$setAlchemyBookOpen(boolean open);
    boolean braritecRpg$isInsideAlchemyPanel(double mouseX, double mouseY);
}
