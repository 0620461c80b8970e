package com.apptimize;

public class SessionProvider
  implements SnapshotSource
{
  final LifecycleSource owner;

  public SessionProvider(LifecycleSource owner)
  {
    this.owner = owner;
  }

  @Override
  public ExperimentSnapshot getSession()
  {
    return this.owner.createSnapshot();
  }
}
