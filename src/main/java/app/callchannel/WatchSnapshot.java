package app.callchannel;

import kotlin.jvm.internal.Intrinsics;

public final class WatchSnapshot {
    public final IncomingCall incomingCall;
    public final DirectMessage directMessage;
    public final int unreadCount;
    public final String unreadTitle;

    public WatchSnapshot(IncomingCall incomingCall, int unreadCount, String unreadTitle, DirectMessage directMessage) {
        this.incomingCall = incomingCall;
        this.unreadCount = unreadCount;
        this.unreadTitle = unreadTitle;
        this.directMessage = directMessage;
    }

    @Override
    public final boolean equals(Object obj) {
        WatchSnapshot other;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WatchSnapshot)) {
            return false;
        }
        other = (WatchSnapshot) obj;
        if (!Intrinsics.areEqual(this.incomingCall, other.incomingCall)) {
            return false;
        }
        if (this.unreadCount != other.unreadCount) {
            return false;
        }
        if (!Intrinsics.areEqual(this.unreadTitle, other.unreadTitle)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.directMessage, other.directMessage)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        IncomingCall incomingCall = this.incomingCall;
        int callHash = (incomingCall == null ? 0 : incomingCall.hashCode()) * 31;
        int countHash = Integer.hashCode(this.unreadCount);
        String unreadTitle = this.unreadTitle;
        int titleHash = (((countHash + callHash) * 31) + (unreadTitle == null ? 0 : unreadTitle.hashCode())) * 31;
        DirectMessage directMessage = this.directMessage;
        return titleHash + (directMessage != null ? directMessage.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "WatchSnapshot(incomingCall=" + this.incomingCall + ", unreadCount=" + this.unreadCount + ", unreadTitle=" + this.unreadTitle + ", directMessage=" + this.directMessage + ")";
    }
}
