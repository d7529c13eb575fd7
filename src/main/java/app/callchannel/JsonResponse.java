package app.callchannel;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class JsonResponse {
    public final JSONObject body;
    public final int statusCode;

    public JsonResponse(int statusCode, JSONObject body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    @Override
    public final boolean equals(Object obj) {
        JsonResponse response;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof JsonResponse)) {
            return false;
        }
        response = (JsonResponse) obj;
        if (this.statusCode != response.statusCode) {
            return false;
        }
        if (!Intrinsics.areEqual(this.body, response.body)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Integer.hashCode(this.statusCode) * 31;
        JSONObject body = this.body;
        return hash + (body == null ? 0 : body.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("JsonResponse(statusCode=");
        sb.append(this.statusCode);
        sb.append(", body=");
        sb.append(this.body);
        sb.append(")");
        return sb.toString();
    }
}
