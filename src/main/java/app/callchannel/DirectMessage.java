package app.callchannel;

import app.text.DataClassSupport;

import kotlin.jvm.internal.Intrinsics;

public final class DirectMessage {
    public final String body;
    public final String conversationId;
    public final String messageId;
    public final String title;

    public DirectMessage(String conversationId, String messageId, String title, String body) {
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.title = title;
        this.body = body;
    }

    @Override
    public final boolean equals(Object obj) {
        DirectMessage other;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DirectMessage)) {
            return false;
        }
        other = (DirectMessage) obj;
        if (!Intrinsics.areEqual(this.conversationId, other.conversationId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.messageId, other.messageId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, other.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.body, other.body)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = this.conversationId.hashCode() * 31;
        String messageId = this.messageId;
        return this.body.hashCode() + DataClassSupport.mixHash(this.title, DataClassSupport.mixHash(messageId, hash, 31), 31);
    }

    @Override
    public final String toString() {
        StringBuilder builder = DataClassSupport.begin("DirectMessage(conversationId=", this.conversationId, ", messageId=", this.messageId, ", title=");
        return builder.append(this.title).append(", body=").append(this.body).append(")").toString();
    }
}
