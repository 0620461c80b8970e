package com.apptimize;

class DatabaseWarmupTask implements Runnable
{
    final DatabaseHelper helper;
    DatabaseWarmupTask(DatabaseHelper helper) { this.helper = helper; }
    @Override
    public void run() { 
        helper.outer.warming = true;
        helper.outer.getWritableDatabase();
        helper.outer.warming = false;
    }
}
