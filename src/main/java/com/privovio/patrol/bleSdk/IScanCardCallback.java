package com.privovio.patrol.bleSdk;

public interface IScanCardCallback {
    /**
     * data is the card id built from the device address, and isCommand carries
     * CardFrameParser.hasFlag.
     */
    void onScanCard(String data, boolean isCommand);
}
