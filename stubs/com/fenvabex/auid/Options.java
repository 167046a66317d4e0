package com.fenvabex.auid;

/**
 * Stand-in for the device-id SDK's options: which ids it may collect.
 */
public class Options {
    private final boolean oaid, imei, androidId;

    private Options(Builder builder) {
        oaid = builder.oaid;
        imei = builder.imei;
        androidId = builder.androidId;
    }

    @Override
    public String toString() {
        return "oaid=" + oaid + " imei=" + imei + " androidId=" + androidId;
    }

    public static class Builder {
        private boolean oaid, imei, androidId;

        public Builder enableOAID(boolean enable) {
            oaid = enable;
            return this;
        }

        public Builder enableIMEI(boolean enable) {
            imei = enable;
            return this;
        }

        public Builder enableAndroidID(boolean enable) {
            androidId = enable;
            return this;
        }

        public Options build() {
            return new Options(this);
        }
    }
}
