/*
 * Handles messages on the handler's thread: a message with what equal to 1 carries a bundle whose
 * "country" string is written to the error log, and any other message is ignored.
 */
package com.rf.otg.location;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class GeocoderHandler extends Handler {
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                Bundle bundle = message.getData();
                String countryName;
                countryName = bundle.getString("country");
                Log.e("Geocoder",countryName);
                break;
            default:
                break;
        }
    }
}
