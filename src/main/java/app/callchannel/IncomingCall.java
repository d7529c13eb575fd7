package app.callchannel;

import app.format.ToStringHelper;
import app.text.DataClassSupport;

import kotlin.jvm.internal.Intrinsics;

public final class IncomingCall {
    public final String callId;
    public final String conversationId;
    public final String kind;
    public final String sessionId;
    public final String title;

    public IncomingCall(String sessionId, String conversationId, String callId, String title, String kind) {
        this.sessionId = sessionId;
        this.conversationId = conversationId;
        this.callId = callId;
        this.title = title;
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object obj) {
        IncomingCall other;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IncomingCall)) {
            return false;
        }
        other = (IncomingCall) obj;
        if (!Intrinsics.areEqual(this.sessionId, other.sessionId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.conversationId, other.conversationId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.callId, other.callId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.kind, other.kind)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = this.sessionId.hashCode() * 31;
        String callId = this.callId;
        return this.kind.hashCode() + DataClassSupport.mixHash(this.title, (DataClassSupport.mixHash(this.conversationId, hash, 31) + (callId != null ? callId.hashCode() : 0)) * 31, 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = DataClassSupport.begin("IncomingCall(sessionId=", this.sessionId, ", conversationId=", this.conversationId, ", callId=");
        ToStringHelper.appendFields(builder, this.callId, ", title=", this.title, ", kind=");
        return DataClassSupport.finish(builder, this.kind, ")");
    }
}
