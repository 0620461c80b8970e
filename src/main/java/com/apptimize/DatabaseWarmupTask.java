/*
 * Runs the outer helper's getWritableDatabase with its warming flag raised for the duration, so it
 * can be submitted to a worker.
 */
package com.apptimize;

class DatabaseWarmupTask implements Runnable
{
    final BufferedDatabaseHandle helper;
    DatabaseWarmupTask(BufferedDatabaseHandle helper) { this.helper = helper; }
    @Override
    public void run() { 
        helper.outer.warming = true;
        helper.outer.getWritableDatabase();
        helper.outer.warming = false;
    }
}
