package app.callchannel;

import android.telecom.Connection;
import android.view.inputmethod.EditorInfo;

public abstract class InputConnectionHelper {
    public static void setVoipProperties(NativeCallConnection connection) {
        connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
    }

    public static void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
        info.contentMimeTypes = contentMimeTypes;
    }
}
