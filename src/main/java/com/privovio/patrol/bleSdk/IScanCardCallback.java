package com.privovio.patrol.bleSdk;

public interface IScanCardCallback {
    /**
     * cardId is the card id built from the device address, and isCommand carries
     * CardFrameParser.hasFlag.
     */
    void onScanCard(String cardId, boolean isCommand);
}
