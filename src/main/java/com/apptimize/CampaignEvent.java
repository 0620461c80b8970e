/*
 * An event named "campaign" of type CAMPAIGN, with every field taken from the builder through
 * BaseEvent.
 */
package com.apptimize;

/**
 * A campaign event; all it carries are the common fields.
 */
class CampaignEvent extends BaseEvent {

    CampaignEvent(AbstractCampaignEventBuilder<?> builder) {
        super(builder);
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
