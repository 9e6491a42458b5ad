package com.google.android.gms.ads;

/** Stand-in for the ad SDK's ad request (the ad service is not part of this project). */
public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            // The device id is ignored here, while the real builder records it.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
