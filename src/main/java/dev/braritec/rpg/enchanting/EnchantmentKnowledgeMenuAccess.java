/*
 * Gives access to an enchanting menu's knowledge mode flag, current page and page count.
 */
package dev.braritec.rpg.enchanting;

public interface EnchantmentKnowledgeMenuAccess {
    boolean braritecRpg$knowledgeActive();

    int braritecRpg$knowledgePage();

    int braritecRpg$knowledgePages();
}
