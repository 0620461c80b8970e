/*
 * A single mode, DEFAULT, for scheduling builders on an event queue.
 */
package com.apptimize;

/**
 * How an event queue runs a registered builder: DEFAULT builds the event after the builder's delay and again
 * every period when the builder has one.
 */
enum DispatchMode {
    DEFAULT
}
