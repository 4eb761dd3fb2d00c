/*
 * Accessors through which an entity carries a ballista shot, a target UUID with a remaining count,
 * and an anchor value.
 */
package dev.braritec.rpg.industry.siege;

import java.util.UUID;

public interface BallistaCarrier {
	BallistaShot forest$ballistaShot();
	void forest$ballistaShot(BallistaShot shot);
	boolean forest$ballistaInvalid();
	UUID forest$ballistaTarget();
	void forest$ballistaTarget(UUID target,long remaining);
	long forest$ballistaAnchorUntil();
}
