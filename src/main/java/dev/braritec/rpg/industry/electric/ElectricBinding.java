/*
 * Exposes the UUID that binds an object to its electric identity.
 */
package dev.braritec.rpg.industry.electric;

import java.util.UUID;

public interface ElectricBinding { UUID electricId(); }
