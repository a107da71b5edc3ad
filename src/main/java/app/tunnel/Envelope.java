/*
 * Holds a message type string and a JSON payload as an immutable pair with value equality. Two
 * envelopes are equal when both fields compare equal through their own equals, and the hash and
 * text form use the same two fields.
 */
package app.tunnel;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class Envelope {
    public final String type;

    public final JSONObject payload;

    public Envelope(String type, JSONObject payload) {
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Envelope)) {
            return false;
        }
        Envelope other = (Envelope) obj;
        if (!Intrinsics.areEqual(this.type, other.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.payload, other.payload)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computed as type hash times 31 plus payload hash; for example, type hash 2 and payload
        // hash 5 give 67. Unlike equals, this reads both fields directly, so a null field throws
        // NullPointerException.
        return this.payload.hashCode() + (this.type.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Envelope(type=" + this.type + ", payload=" + this.payload + ")";
    }
}
