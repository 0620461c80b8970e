/*
 * Gives each ForegroundState ordinal the case number its switch uses: FIRST 1, SECOND 2, THIRD 3.
 * A slot never filled stays 0, which is the default case.
 */
package com.apptimize;

// Maps ForegroundState ordinals to switch case indexes.
class ForegroundStateSwitchMap
{
   static final int[] ordinalIndexes = new int[ForegroundState.values().length];

   static {
      // Catching NoSuchFieldError lets the class still load if a constant is absent at run time,
      // leaving that slot at 0.
      try {
         ordinalIndexes[ForegroundState.FIRST.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalIndexes[ForegroundState.SECOND.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalIndexes[ForegroundState.THIRD.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

   }
}
