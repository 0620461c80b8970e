/*
 * Runnable that applies a refresh result through its RequestEngine and then signals completion. It
 * captures the payload, result, state, forced-variant set and snapshot at construction. When run,
 * it passes them unchanged to applyIfNewer and then runs the completion callback.
 */
package com.apptimize;

import java.util.Set;

class ResultsApplyTask implements Runnable
{
   final RequestEngine owner;
   final ConfigPayload metaData;
   final RefreshResult results;
   final ExperimentState metaMetaData;
   final Set variantsForced;
   final ExperimentSnapshot filterState;
   final Runnable completionCallback;
   private static final String logTag;

   ResultsApplyTask(RequestEngine owner, ConfigPayload metaData, RefreshResult results, ExperimentState metaMetaData, Set variantsForced, ExperimentSnapshot filterState, Runnable completionCallback) {
      this.owner = owner;
      this.metaData = metaData;
      this.results = results;
      this.metaMetaData = metaMetaData;
      this.variantsForced = variantsForced;
      this.filterState = filterState;
      this.completionCallback = completionCallback;
   }

   @Override
   public void run() {
      // Writes the decoded message under the engine's tag at error level each time the task runs.
      Logger.error(RequestEngine.TAG, logTag);
      this.owner.applyIfNewer(this.metaData, this.results, this.metaMetaData, this.variantsForced, this.filterState);
      // The callback runs only after applyIfNewer returns; if that call throws, the callback is
      // skipped.
      this.completionCallback.run();
   }

   // Strings are stored XOR-encoded with a five-value key.
   private static String decode(String encoded) {
      // Uses this class's own five keys; e.g. index 3 gives 3 % 5 = 3 and key 89.
      char[] chars = encoded.toCharArray();
      int index = 0;

      while(index < chars.length) {
         int key;
         switch(index % 5) {
         case 0:
            key = 1;
            break;
         case 1:
            key = 28;
            break;
         case 2:
            key = 61;
            break;
         case 3:
            key = 89;
            break;
         default:
            key = 27;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
      }

      return (new String(chars)).intern();
   }

   static {
      // Decoded once when the class loads and reused by every run.
      logTag = decode("");
   }
}
