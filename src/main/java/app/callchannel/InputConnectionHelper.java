package app.callchannel;

import android.view.inputmethod.EditorInfo;

public abstract class InputConnectionHelper {
    public static void setVoipProperties(NativeCallConnection connection) {
        connection.setConnectionProperties(128);
    }

    public static void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
        info.contentMimeTypes = contentMimeTypes;
    }
}
