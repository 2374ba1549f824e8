// Stand-in for the old Facebook Android SDK (not served by any registry): a sign-in dialog that
// failed. Only what FacebookRequest uses.
package com.facebook.android;

public class DialogError extends Throwable {

    public DialogError(String message) {
        super(message);
    }
}
