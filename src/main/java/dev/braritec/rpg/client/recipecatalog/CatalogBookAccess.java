/*
 * Exposes the catalogue panel attached to a recipe book component.
 */
package dev.braritec.rpg.client.recipecatalog;

public interface CatalogBookAccess {
    CatalogPanel forest$catalogue();
}
