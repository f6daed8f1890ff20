// Stand-in for the Facebook SDK's CallbackManagerImpl (the SDK is not served for this build).
package com.facebook.internal;

public class CallbackManagerImpl {

    public enum RequestCodeOffset {
        Login(0);

        private static final int OFFSET = 64206;
        private final int offset;

        RequestCodeOffset(int offset) {
            this.offset = offset;
        }

        public int toRequestCode() {
            return OFFSET + offset;
        }
    }
}
