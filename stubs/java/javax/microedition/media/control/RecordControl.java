package javax.microedition.media.control;

import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/** Stand-in for MMAPI (JSR-135) RecordControl, the microphone's recorder: stubs.MicrophonePlayer has it. */
public interface RecordControl extends Control {
    void setRecordLocation(String locator) throws IOException, MediaException;

    void startRecord();

    void commit() throws IOException;
}
