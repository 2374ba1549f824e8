// Stand-in for the old Facebook Android SDK (not served by any registry): an error the Graph
// stand-in reported. Only what FacebookRequest uses.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
