/*
 * A holder that cannot be instantiated, used to group callback interfaces. OnEchoResponse receives
 * a RyloMessage.EchoResponse.
 */
package com.obtenor.androidcommons;

import com.obtenor.androidcommons.proto.RyloMessage;

public final class MessageCallback {
    private MessageCallback() {
    }

    public interface OnEchoResponse {
        void onEchoResponse(RyloMessage.EchoResponse response);
    }

}
