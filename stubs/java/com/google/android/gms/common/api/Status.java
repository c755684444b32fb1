// Stand-in for Google Play services' Status: a status code, a message and, when the user can fix it, the screen to open.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status implements Result {
    private final int statusCode;
    private final String statusMessage;
    private final Intent resolution;

    public Status(int statusCode, String statusMessage, Intent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Opens the screen that fixes the problem; the answer comes back in onActivityResult
        if (resolution != null) {
            activity.startActivityForResult(resolution, requestCode);
        }
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
