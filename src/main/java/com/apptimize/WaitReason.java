package com.apptimize;

/**
 * Why a caller waited for metadata, told when it wasn't there in time.
 */
enum WaitReason {
    DEFAULT("Setup returned before metadata was available"),
    TEST_INFO("Test info was read before metadata was available");

    private final String message;

    WaitReason(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }
}
