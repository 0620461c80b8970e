package com.apptimize;

class AttributesUpdateTask
  implements Runnable
{
  final boolean needAttributesUpdateEntry;
  final RefreshResult resultsV3;
  final Runnable completionCallback;
  final LifecycleSource owner;

  AttributesUpdateTask(LifecycleSource paramLifecycleSource, boolean paramBoolean, RefreshResult paramRefreshResult, Runnable paramRunnable)
  {
    this.owner = paramLifecycleSource;
    this.needAttributesUpdateEntry = paramBoolean;
    this.resultsV3 = paramRefreshResult;
    this.completionCallback = paramRunnable;
  }

  @Override
  public void run()
  {
    this.owner.applyRefreshResult(this.needAttributesUpdateEntry, this.resultsV3);
    this.completionCallback.run();
  }
}
