package com.apptimize;

public class SessionProvider
  implements SnapshotSource
{
  final LifecycleSource owner;

  public SessionProvider(LifecycleSource paramLifecycleSource)
  {
    this.owner = paramLifecycleSource;
  }

  @Override
  public ExperimentSnapshot getSession()
  {
    return this.owner.createSnapshot();
  }
}
