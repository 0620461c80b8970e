package com.apptimize;

public abstract class AbstractCampaignConfigBuilder<T extends AbstractCampaignConfigBuilder<T>> extends AbstractBuilder<T, CampaignConfig> {

    @Override
    public CampaignConfig build() {
        return new CampaignConfig(this);
    }

}
