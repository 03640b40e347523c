// Stand-in for yayandroid LocationManager 2.x (com.yayandroid.locationmanager), served here only as 1.0.4:
// written from this app's calls.
package com.yayandroid.locationmanager.configuration;

/**
 * What a LocationBaseFragment asks for: the providers' configuration, and whether to keep tracking
 * after the first fix.
 */
public class LocationConfiguration {
    private final DefaultProviderConfiguration defaultProviderConfiguration;
    private final boolean keepTracking;

    private LocationConfiguration(Builder builder) {
        defaultProviderConfiguration = builder.defaultProviderConfiguration;
        keepTracking = builder.keepTracking;
    }

    public DefaultProviderConfiguration defaultProviderConfiguration() {
        return defaultProviderConfiguration;
    }

    public boolean keepTracking() {
        return keepTracking;
    }

    public static class Builder {
        private DefaultProviderConfiguration defaultProviderConfiguration;
        private boolean keepTracking;

        public Builder useDefaultProviders(DefaultProviderConfiguration defaultProviderConfiguration) {
            this.defaultProviderConfiguration = defaultProviderConfiguration;
            return this;
        }

        public Builder keepTracking(boolean keepTracking) {
            this.keepTracking = keepTracking;
            return this;
        }

        public LocationConfiguration build() {
            return new LocationConfiguration(this);
        }
    }
}
