/*
 * Base of builders whose build step passes the builder itself to a new CampaignEvent.
 */
package com.apptimize;

public abstract class AbstractCampaignEventBuilder<T extends AbstractCampaignEventBuilder<T>> extends AbstractBuilder<T, CampaignEvent> {

    @Override
    public CampaignEvent build() {
        return new CampaignEvent(this);
    }

}
