/*
 * A chained builder of setup settings: each setter stores one field and returns this, so calls can
 * be strung together, and each getter hands the field back unchanged. Nothing is checked, so a
 * null log level, timeout or device name is kept as given. Defaults come from the field
 * initializers: INFO logging, third-party event exporting and importing on, every other flag off,
 * and no timeout or device name.
 */
package com.apptimize;

/**
 * Options an app passes to the SDK's setup.
 */
public class ApptimizeOptions {
    public enum LogLevel { VERBOSE, DEBUG, INFO, WARNING, ERROR, OFF }

    private LogLevel logLevel = LogLevel.INFO;
    /**
     * Boxed so that it can stay null, its initial state, when no timeout has been set; passing
     * null to the setter returns it to that state.
     */
    private Long updateMetaDataTimeout;
    private String deviceName;
    private boolean developerModeDisabled;
    private boolean explicitEnablingRequired;
    private boolean multiprocessModeEnabled;
    /**
     * Unlike the other flags these two start true, so a caller must pass false to turn them off.
     */
    private boolean thirdPartyEventExportingEnabled = true;
    private boolean thirdPartyEventImportingEnabled = true;

    public ApptimizeOptions setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    public ApptimizeOptions setUpdateMetaDataTimeout(Long timeoutMs) {
        this.updateMetaDataTimeout = timeoutMs;
        return this;
    }

    public ApptimizeOptions setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public ApptimizeOptions setDeveloperModeDisabled(boolean disabled) {
        this.developerModeDisabled = disabled;
        return this;
    }

    public ApptimizeOptions setExplicitEnablingRequired(boolean required) {
        this.explicitEnablingRequired = required;
        return this;
    }

    public ApptimizeOptions setMultiprocessModeEnabled(boolean enabled) {
        this.multiprocessModeEnabled = enabled;
        return this;
    }

    public ApptimizeOptions setThirdPartyEventExportingEnabled(boolean enabled) {
        this.thirdPartyEventExportingEnabled = enabled;
        return this;
    }

    public ApptimizeOptions setThirdPartyEventImportingEnabled(boolean enabled) {
        this.thirdPartyEventImportingEnabled = enabled;
        return this;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessModeEnabled;
    }

    public boolean isThirdPartyEventExportingEnabled() {
        return thirdPartyEventExportingEnabled;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }
}
