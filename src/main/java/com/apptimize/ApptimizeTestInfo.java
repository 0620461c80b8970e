/*
 * An immutable record of one enrollment: the package-private constructor sets every field once, so
 * only code in com.apptimize can create one, and each getter returns its field as stored.
 */
package com.apptimize;

import java.util.Date;

/**
 * What the app can learn about one test the user is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    /**
     * Ids are boxed Longs, so they can be null, and unboxing a null one throws
     * NullPointerException.
     */
    private final Long testId;
    private final String enrolledVariantName;
    private final Long enrolledVariantId;
    /**
     * The getters return these Date objects themselves, not copies, so a caller that changes one
     * changes what this record holds.
     */
    private final Date startDate;
    private final Date enrollDate;
    private final boolean participated;

    ApptimizeTestInfo(String testName, Long testId, String enrolledVariantName, Long enrolledVariantId,
                      Date startDate, Date enrollDate, boolean participated) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.startDate = startDate;
        this.enrollDate = enrollDate;
        this.participated = participated;
    }

    public String getTestName() {
        return testName;
    }

    public Long getTestId() {
        return testId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    /** @return when the test started, or null if unknown */
    public Date getStartDate() {
        return startDate;
    }

    /** @return when the test first became active for the user, or null if unknown */
    public Date getEnrollDate() {
        return enrollDate;
    }

    /** @return whether the user reached the tested code or variable */
    public boolean userHasParticipated() {
        return participated;
    }
}
