/*
 * Dispatches the dashboard's view commands to the tracker's parts: state updates and clears go to
 * the state tracker, start and reset to startTracking, and config to the config provider. Deferred
 * messages are posted and queued messages enqueued on the manager, each wrapped in a task that
 * holds this handler and the JSON.
 */
package com.apptimize;

import org.json.JSONObject;

class ViewCommandHandler implements CommandHandler
{
  final ActivityViewTracker tracker;

  ViewCommandHandler(ActivityViewTracker tracker)
  {
    this.tracker = tracker;
  }

  @Override
  public void onStateUpdate(JSONObject paramJSONObject)
  {
    this.tracker.stateTracker.update(paramJSONObject);
  }

  @Override
  public void onStateClear(JSONObject paramJSONObject)
  {
    this.tracker.stateTracker.clear();
  }

  @Override
  public void onDeferredMessage(JSONObject paramJSONObject)
  {
    this.tracker.manager.post(new JsonMessageRunnable(this, paramJSONObject));
  }

  @Override
  public void onStart(JSONObject paramJSONObject)
  {
    this.tracker.startTracking();
  }

  @Override
  public void onQueuedMessage(JSONObject paramJSONObject)
  {
    this.tracker.manager.enqueue(new PendingPreviewTask(this, paramJSONObject));
  }

  @Override
  public void onConfig(JSONObject paramJSONObject)
  {
    this.tracker.configProvider.handleResponse(paramJSONObject);
  }

  @Override
  public void onReset()
  {
    // Reset restarts tracking before resuming the state tracker.
    this.tracker.startTracking();
    this.tracker.stateTracker.resume();
  }
}
