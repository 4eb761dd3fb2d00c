/*
 * Lets an object hold a catapult shot and report whether it is invalid.
 */
package dev.braritec.rpg.industry.siege.catapult;

public interface CatapultCarrier {
    CatapultShot forest$catapultShot();
    boolean forest$catapultInvalid();
    void forest$catapultShot(CatapultShot value);
}
