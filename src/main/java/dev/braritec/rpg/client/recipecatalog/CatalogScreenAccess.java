/*
 * Lets callers fetch a screen's catalogue panel, or null while its book is hidden.
 */
package dev.braritec.rpg.client.recipecatalog;

public interface CatalogScreenAccess {
    CatalogPanel forest$visibleCatalogue();
}
