/*
 * An immutable error value holding an integer code and a message. It is built either from a
 * protobuf ErrorResponse or by factory methods for three locally defined conditions and a link
 * reset. The constructor is private, so every instance comes from one of these factories.
 */
package com.obtenor.androidcommons.error;

import android.support.annotation.NonNull;

import com.obtenor.androidcommons.proto.RyloMessage;

public class RyloError {

    /**
     * Codes for errors raised on this side. They are compared by value, as in
     * isDeviceOfflineError.
     */
    public static final int DEVICE_OFFLINE = -0xffff;
    public static final int INVALID_REQUEST = -0xfffe;
    public static final int REQUEST_CANCELLED = -0xfffd;

    public final int errorCode;
    public final String errorMessage;

    @NonNull
    public static RyloError errorWithResponse(RyloMessage.ErrorResponse errorMessage) {
        return new RyloError(errorMessage.getErrorCodeValue(), errorMessage.getErrorMsg());
    }

    @NonNull
    public static RyloError deviceOfflineError() {
        return new RyloError(DEVICE_OFFLINE, "Device Offline");
    }

    @NonNull
    public static RyloError requestCancelledError() {
        return new RyloError(REQUEST_CANCELLED, "Request Cancelled");
    }

    @NonNull
    public static RyloError invalidRequestError() {
        return new RyloError(INVALID_REQUEST, "Invalid Request");
    }

    @NonNull
    public static RyloError linkResetError() {
        // Goes through an ErrorResponse so the code is the LINK_RESET enum's numeric value, taken
        // by the same path as errors received in responses.
        RyloMessage.ErrorResponse.Builder builder = RyloMessage.ErrorResponse.newBuilder();
        builder.setErrorCode(RyloMessage.ErrorCode.LINK_RESET);
        builder.setErrorMsg("Link Reset");
        return RyloError.errorWithResponse(builder.build());
    }

    private RyloError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Begins with Object's default class-and-hash text, then adds the code and message.
        return super.toString() + " error code:" + errorCode + " message:" + errorMessage;
    }

    public boolean isDeviceOfflineError() {
        return errorCode == DEVICE_OFFLINE;
    }
}
