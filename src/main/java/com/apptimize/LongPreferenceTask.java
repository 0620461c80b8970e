/*
 * Reads one long value from the store's preferences for a context and publishes it through an
 * AtomicReference, so another thread can pick up the result once this task has run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class LongPreferenceTask implements Runnable
{
  final AtomicReference value;
  final Context appContext;
  final String key;
  final long defValue;
  final SettingsStore store;

  LongPreferenceTask(SettingsStore paramSettingsStore, AtomicReference paramAtomicReference, Context paramContext, String paramString, long paramLong)
  {
    this.store = paramSettingsStore;
    this.value = paramAtomicReference;
    this.appContext = paramContext;
    this.key = paramString;
    this.defValue = paramLong;
  }

  @Override
  public void run()
  {
    // Stores the result as a boxed Long; the reference keeps its earlier content until run
    // completes.
    this.value.set(Long.valueOf(this.store.getPreferences(this.appContext).getLong(this.key, this.defValue)));
  }
}
