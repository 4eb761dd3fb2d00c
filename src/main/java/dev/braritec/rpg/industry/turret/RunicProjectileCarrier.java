/*
 * Accessors through which a projectile carries a turret shot and an invalid flag.
 */
package dev.braritec.rpg.industry.turret;

public interface RunicProjectileCarrier {
   TurretShot forest$runicShot();

   void forest$runicShot(TurretShot shot);

   boolean forest$runicInvalid();
}
