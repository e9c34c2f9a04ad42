// Stand-in for the Facebook Android SDK 3: only the StatusCallback type, which the lifecycle
// helper's constructor takes (callers pass null).
package com.facebook;

public final class Session {

    private Session() {
    }

    public interface StatusCallback {
    }
}
