/*
 * Names the queues that background tasks can run on; DEFAULT is the only one.
 */
package com.apptimize;

/**
 * Queues that background tasks run on.
 */
enum TaskQueue {
    DEFAULT
}
