/*
 * SnapshotSource that asks its engine for a fresh snapshot on every call.
 */
package com.apptimize;

public class EngineSnapshotSource
  implements SnapshotSource
{
  final ExperimentEngine owner;

  public EngineSnapshotSource(ExperimentEngine owner)
  {
    this.owner = owner;
  }

  @Override
  public ExperimentSnapshot getSnapshot()
  {
    return this.owner.createSnapshot();
  }
}
