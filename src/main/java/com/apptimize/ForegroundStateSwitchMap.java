package com.apptimize;

// Maps ResultType ordinals to switch case indexes.
class ForegroundStateSwitchMap
{
   static final int[] ordinalIndexes = new int[ResultType.values().length];

   static {
      try {
         ordinalIndexes[ResultType.FIRST.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalIndexes[ResultType.SECOND.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         ordinalIndexes[ResultType.THIRD.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

   }
}
