package app.callchannel;

import java.util.Arrays;

import io.flutter.plugin.common.MethodChannel;

import app.text.DataClassSupport;

public final class PendingSaveRequest {
    public final byte[] bytes;
    public final String contentType;
    public final String fileName;
    public final MethodChannel.Result result;

    public PendingSaveRequest(String fileName, String contentType, byte[] bytes, MethodChannel.Result result) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.bytes = bytes;
        this.result = result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PendingSaveRequest) {
                PendingSaveRequest pendingSaveRequest = (PendingSaveRequest) obj;
                // the byte array is compared by reference
                if (this.fileName.equals(pendingSaveRequest.fileName) && this.contentType.equals(pendingSaveRequest.contentType) && this.bytes.equals(pendingSaveRequest.bytes) && this.result.equals(pendingSaveRequest.result)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.result.hashCode() + ((Arrays.hashCode(this.bytes) + DataClassSupport.mixHash(this.contentType, this.fileName.hashCode() * 31, 31)) * 31);
    }

    @Override
    public final String toString() {
        return "PendingSaveRequest(fileName=" + this.fileName + ", contentType=" + this.contentType + ", bytes=" + Arrays.toString(this.bytes) + ", result=" + this.result + ")";
    }
}
