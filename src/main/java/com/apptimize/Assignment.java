/*
 * AssignmentEntry reads getConditions() and splits it into conditions that hold on this device and
 * ones that fail.
 */
package com.apptimize;

import java.util.List;

/**
 * A test of a config that the dashboard asks this device to check: its id and the targeting conditions that decide
 * whether the device takes part.
 */
interface Assignment {
    Long getId();

    List<Condition> getConditions();
}
