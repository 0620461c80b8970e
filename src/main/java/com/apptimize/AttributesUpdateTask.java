/*
 * Defers applying a refresh result to an engine and then runs a completion callback, so both steps
 * happen in that order on whichever thread runs the task.
 */
package com.apptimize;

class AttributesUpdateTask
  implements Runnable
{
  final boolean needAttributesUpdateEntry;
  final RefreshResult refreshResult;
  final Runnable completionCallback;
  final ExperimentEngine owner;

  AttributesUpdateTask(ExperimentEngine owner, boolean needAttributesUpdateEntry, RefreshResult refreshResult, Runnable completionCallback)
  {
    this.owner = owner;
    this.needAttributesUpdateEntry = needAttributesUpdateEntry;
    this.refreshResult = refreshResult;
    this.completionCallback = completionCallback;
  }

  @Override
  public void run()
  {
    this.owner.applyRefreshResult(this.needAttributesUpdateEntry, this.refreshResult);
    // The callback runs only after applyRefreshResult returns normally; if that call throws, the
    // callback is skipped.
    this.completionCallback.run();
  }
}
