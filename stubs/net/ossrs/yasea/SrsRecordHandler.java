// Replacement for yasea's SrsRecordHandler (not served by any registry): the app implements its listener but never
// creates a handler, so only the listener interface is needed.
package net.ossrs.yasea;

import java.io.IOException;

/**
 * Holds only the listener, whereas yasea's SrsRecordHandler is a Handler posting these events.
 */
public class SrsRecordHandler {

    public interface SrsRecordListener {

        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}
