package com.apptimize;

import org.json.JSONObject;

/**
 * A campaign event; all it carries are the common fields.
 */
class CampaignConfig extends BaseEvent {

    CampaignConfig(AbstractCampaignConfigBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeFields(JSONObject json) {
    }

    @Override
    protected void readFields(JSONObject json) {
    }

    @Override
    protected String getEventName() {
        return "campaign";
    }

    @Override
    protected int getEventType() {
        return CAMPAIGN;
    }
}
