// Stand-in for yayandroid LocationManager 2.x (com.yayandroid.locationmanager), served here only as 1.0.4:
// written from this app's calls.
package com.yayandroid.locationmanager.configuration;

/**
 * How the GPS and network providers are asked for fixes: the interval between them, in milliseconds.
 */
public class DefaultProviderConfiguration {
    private final long requiredTimeInterval;

    private DefaultProviderConfiguration(Builder builder) {
        requiredTimeInterval = builder.requiredTimeInterval;
    }

    public long requiredTimeInterval() {
        return requiredTimeInterval;
    }

    public static class Builder {
        private long requiredTimeInterval;

        public Builder requiredTimeInterval(long requiredTimeInterval) {
            this.requiredTimeInterval = requiredTimeInterval;
            return this;
        }

        public DefaultProviderConfiguration build() {
            return new DefaultProviderConfiguration(this);
        }
    }
}
