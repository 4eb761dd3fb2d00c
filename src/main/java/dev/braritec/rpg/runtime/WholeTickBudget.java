/*
 * Both counts must reach the minimum, the whole-tick one only when that measurement is on; e.g.
 * 600 and 450 against 500 fails, but passes with whole-tick measurement off.
 */
package dev.braritec.rpg.runtime;

/** Checks whether enough steady samples were collected to judge the tick budget. */
public final class WholeTickBudget {
  private WholeTickBudget() {
  }

  public static boolean sufficient(
      long coordinatorSamples,
      boolean wholeTickMeasurement,
      long wholeTickSteadySamples,
      int minimumSteadySamples) {
    if (minimumSteadySamples < 1) throw new IllegalArgumentException("Positive sample minimum required");
    return coordinatorSamples >= minimumSteadySamples
        && (!wholeTickMeasurement || wholeTickSteadySamples >= minimumSteadySamples);
  }
}
