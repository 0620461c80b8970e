package com.apptimize;

/**
 * Why a caller waited for metadata, told when it wasn't there in time.
 */
enum InitState {
    DEFAULT("Setup returned before metadata was available"),
    TEST_INFO("Test info was read before metadata was available");

    private final String message;

    InitState(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }
}
