/*
 * Builds protobuf requests for the camera and sends them through RyloDevice, and runs large file
 * downloads as queued tasks. Each send method fills one request type, wraps it in the next message
 * builder from RyloDevice, and sends it with the caller's response handler. Downloads split a byte
 * range into GetBytes requests; each request may be answered by several responses. A task is
 * queued, runs one request at a time, and goes back to the queue after each request completes,
 * with at most three tasks in flight. All task bookkeeping happens on operationQueue.
 */
package com.obtenor.androidcommons.api;

import android.support.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.obtenor.androidcommons.error.RyloError;
import com.obtenor.androidcommons.proto.RyloMessage;
import com.obtenor.androidcommons.util.AssertUtils;
import com.obtenor.androidcommons.util.DispatchQueue;
import com.obtenor.androidcommons.util.Logger;
import com.obtenor.androidcommons.util.Time;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RyloAPI {
    private static final Logger logger = new Logger(RyloAPI.class);

    private static final int DO_NOT_CHARGE_MODE = 0;

    public static final long RYLO_MAX_CONCURRENT_REQUESTS = 3;
    public static final int RYLO_MAX_RESPONSES_PER_REQUEST = 4;
    /**
     * 4 × 256 × 1024 = 1,048,576 bytes; a response shorter than this is treated as the end of a
     * request.
     */
    public static final int RYLO_CAMERA_MAX_DATA_LENGTH = RYLO_MAX_RESPONSES_PER_REQUEST * 256 * 1024;

    public static final String FW_UPDATE_PATH = "e:\\FWUpdate.bin";
    public static final String SD_DELAY_PARAMS_PATH = "e:\\SdDelayParams.bin";

    public static void sendFileListRequest(final int startIndex, final int pageSize, final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.FileListRequest.Builder filelistRequest = RyloMessage.FileListRequest.newBuilder();
        filelistRequest.setStartIndex(startIndex);
        filelistRequest.setPageSize(pageSize);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setListRequest(filelistRequest.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static int sendGetBytesRequest(final String key, final long size, final long startIndex, final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.GetBytesRequest.Builder getBytesRequest = RyloMessage.GetBytesRequest.newBuilder();
        getBytesRequest.setKey(key);
        getBytesRequest.setSize(size);
        getBytesRequest.setStartIndex(startIndex);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setGetRequest(getBytesRequest.build());

        final RyloMessage.Message built = message.build();
        RyloDevice.sendMessageWithHandler(built, messageHandler);

        // The sequence id lets the caller match later responses to this request.
        return built.getSequenceId();
    }

    public static void sendDeleteRequest(final String path, final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.DeleteRequest.Builder getDeleteRequest = RyloMessage.DeleteRequest.newBuilder();
        getDeleteRequest.setKey(path);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setDeleteRequest(getDeleteRequest.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendPutDataRequest(final String path, final long offset, final byte[] data, final int size, final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.PutDataRequest.Builder pdr = RyloMessage.PutDataRequest.newBuilder();
        pdr.setPath(path)
                .setOffset(offset)
                .setData(ByteString.copyFrom(data, 0, size));

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setPutDataRequest(pdr.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendFirmwareUpdateRequest(final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.FirmwareUpdateRequest.Builder firmwareUpdateRequest = RyloMessage.FirmwareUpdateRequest.newBuilder();
        // The SoC update points the camera at FW_UPDATE_PATH; the BLE variant below sets no path.
        firmwareUpdateRequest.setPath(FW_UPDATE_PATH)
                .setFirmwareType(RyloMessage.FirmwareUpdateRequest.FirmwareType.SOC);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setFwUpdateRequest(firmwareUpdateRequest.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendBLEFirmwareUpdateRequest(final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.FirmwareUpdateRequest.Builder firmwareUpdateRequest = RyloMessage.FirmwareUpdateRequest.newBuilder();
        firmwareUpdateRequest.setFirmwareType(RyloMessage.FirmwareUpdateRequest.FirmwareType.BLE);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setFwUpdateRequest(firmwareUpdateRequest.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendSDDelayParamsUpdateRequest(final int crc, final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.SdDelayParamsCommitRequest.Builder fileCommitRequest = RyloMessage.SdDelayParamsCommitRequest.newBuilder();
        fileCommitRequest.setCrc(crc)
                .setFilename(SD_DELAY_PARAMS_PATH);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setCommitSdParams(fileCommitRequest.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendFormatCameraRequest(final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.FormatCardRequest.Builder formatCard = RyloMessage.FormatCardRequest.newBuilder();

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setFormatCardRequest(formatCard.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendDeviceInfoRequest(final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.DeviceInfoRequest.Builder infoRequest = RyloMessage.DeviceInfoRequest.newBuilder();

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setDeviceInfoRequest(infoRequest.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendDoNotChargeRyloMessage() {
        final RyloMessage.SetChargeRequest.Builder setChargeRequest = RyloMessage.SetChargeRequest.newBuilder();
        setChargeRequest.setMode(DO_NOT_CHARGE_MODE);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setSetChargeRequest(setChargeRequest.build());

        // No handler is passed, so any response is not delivered to a caller.
        RyloDevice.sendMessageWithHandler(message.build(), null);
    }

    public static void sendQualitySettingRequest(final RyloMessage.QualitySetting targetQuality, final int targetBitrate, final RyloDevice.MessageHandler messageHandler) {
        RyloMessage.AdvancedSettingsRequest.Builder advancedSettingsRequest = RyloMessage.AdvancedSettingsRequest.newBuilder();
        advancedSettingsRequest.setQualitySetting(targetQuality);
        advancedSettingsRequest.setBitrate(targetBitrate);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setAdvancedSettingsRequest(advancedSettingsRequest.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendVibeSettingRequest(final RyloMessage.SetVibeState.VibeState vibeSetting, final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.SetVibeState.Builder builder = RyloMessage.SetVibeState.newBuilder();
        builder.setState(vibeSetting);

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setSetVibeState(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendPhotoDelayRequest(final Time photoDelay, final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.SetPhotoDelayRequest.Builder builder = RyloMessage.SetPhotoDelayRequest.newBuilder();
        // Fractional seconds are dropped by the cast.
        builder.setRequestedDelaySeconds((int) photoDelay.seconds());

        RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setSetPhotoDelayRequest(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendBuzzerSettingRequest(final RyloMessage.SetBuzzerState.BuzzerState buzzerSetting, final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.SetBuzzerState.Builder builder = RyloMessage.SetBuzzerState.newBuilder();
        builder.setState(buzzerSetting);

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setSetBuzzerState(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendCrashListRequest(final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.CrashListRequest.Builder builder = RyloMessage.CrashListRequest.newBuilder();

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setCrashListRequest(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendCrashDetailRequest(final RyloMessage.CrashEntry crashId, final boolean clearCrash, final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.CrashDetailRequest.Builder builder = RyloMessage.CrashDetailRequest.newBuilder();
        builder.setCrashId(crashId.getId())
                .setDeleteReport(clearCrash ? 1 : 0);

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setCrashDetailRequest(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendShutterActionRequest(final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.ShutterActionRequest.Builder builder = RyloMessage.ShutterActionRequest.newBuilder();

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setShutterActionRequest(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendSetCaptureModeRequest(final RyloMessage.CaptureMode mode, final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.SetModeRequest.Builder builder = RyloMessage.SetModeRequest.newBuilder();
        // The mode is sent as its numeric protobuf value.
        builder.setModeValue(mode.getNumber());

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setSetModeRequest(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendGetAllCaptureModesRequest(final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.GetAllCaptureModesRequest.Builder builder = RyloMessage.GetAllCaptureModesRequest.newBuilder();

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setAllCaptureModesRequest(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendSetCaptureModeEnabledRequest(final RyloMessage.CaptureMode mode, final boolean state, final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.CaptureModeState modeState = RyloMessage.CaptureModeState.newBuilder()
                .setMode(mode)
                .setIsEnabled(state)
                .build();

        final RyloMessage.SetCaptureModeEnabled.Builder builder = RyloMessage.SetCaptureModeEnabled.newBuilder();
        builder.setMode(modeState).build();

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setSetCaptureModeEnabled(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendIsDevicePairedRequest(final String deviceUuid, final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.IsDevicePairedRequest.Builder builder = RyloMessage.IsDevicePairedRequest.newBuilder();
        builder.setUuid(deviceUuid);

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setIsDevicePairedRequest(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    public static void sendStoreCredentialRequestWithUuid(final String deviceUuid, final RyloDevice.MessageHandler messageHandler) {
        final RyloMessage.StoreCredentialRequest.Builder builder = RyloMessage.StoreCredentialRequest.newBuilder();
        builder.setUuid(deviceUuid);
        builder.setToken("");
        builder.setType(RyloMessage.CredentialType.ACCOUNT_FULL_CREDENTIAL);

        final RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
        message.setStoreCredentialRequest(builder.build());

        RyloDevice.sendMessageWithHandler(message.build(), messageHandler);
    }

    /****************** multi message handling ********************/
    private static class RyloMultipartMessage {
        /**
         * The request message; its GetBytes size is the total this message expects across its
         * responses.
         */
        protected RyloMessage.Message message;
        /**
         * Running total of data bytes received so far for this one request, summed over its
         * responses.
         */
        protected long receivedByteCount;

    }

    private interface MessageHandler {
        /**
         * Returns the next request to send, or null once the task's range is used up.
         */
        RyloMultipartMessage getNextMessage();

        //returns true if message is completed, else false for multipart messages that resume
        boolean messageCompleted(RyloMultipartMessage msg, RyloMessage.Message response, RyloError error);
    }

    private static class Task {
        /**
         * Builds each request and interprets each response for this task.
         */
        protected MessageHandler handler;
        /**
         * Start offset of the next request; it advances by each request's size.
         */
        protected long location = 0;
        /**
         * Bytes not yet requested; it reaches 0 when the last request has been built.
         */
        protected long length = 0;
        /**
         * Total received across all requests; it is compared with the range length to detect the
         * end.
         */
        protected long bytesReceived = 0;
        protected TaskHandle taskHandle = new TaskHandle();
    }

    /**
     * Serializes access to executingTasks and taskQueue, which are plain, unsynchronized
     * collections.
     */
    private static DispatchQueue operationQueue = new DispatchQueue("api.downloads");
    /**
     * Tasks with a request in flight; processTasks keeps this below RYLO_MAX_CONCURRENT_REQUESTS.
     */
    private static Set<Task> executingTasks = new HashSet<>();
    /**
     * Tasks waiting to send their next request, taken first-in first-out.
     */
    private static List<Task> taskQueue = new ArrayList<>();

    public static class TaskHandle {
        /**
         * volatile because cancelTask may be called from any thread, while the flag is read on
         * operationQueue.
         */
        private volatile boolean didCancel;

        public boolean didCancel() {
            return didCancel;
        }

        public void cancelTask() {
            didCancel = true;
        }
    }

    public static class Range {
        public long location;
        public long length;

        public Range(long location, long length) {
            this.location = location;
            this.length = length;
        }

        @Override
        public String toString() {
            return "Location: " + location + " Length: " + length;
        }
    }

    public interface GetBytesHandler {
        void onDataReceived(@NonNull byte[] data, boolean isFinished);

        void onError(RyloError error);
    }

    // starts a request to get the bytes of the file within the given range
    // caller MUST check if TaskHandle is non-null
    // if TaskHandle is null, then the error that was sent to the handler is "invalid request"
    public static TaskHandle getBytesInRange(final RyloMessage.FileInfo source, final Range fileRange, final GetBytesHandler handler) {
        return getBytesInRange(source, fileRange, RYLO_MAX_RESPONSES_PER_REQUEST, handler);
    }

    /**
     * The caller's Range is adjusted in place. With a 1000-byte file: location 200 and length 0
     * gives length 800; location 900 and length 500 is clipped to 100; location 1200 gives -200
     * and an error.
     */
    public static TaskHandle getBytesInRange(final RyloMessage.FileInfo source, final Range fileRange, final int rangesPerChunk, final GetBytesHandler handler) {
        final Range range = fileRange;

        if (range.length == 0) {
            range.length = source.getSize() - range.location;
        }
        if (range.location + range.length > source.getSize()) {
            range.length = source.getSize() - range.location;
        }

        // When location is at or past the file size, the error is posted asynchronously on
        // operationQueue and null is returned.
        if (range.length <= 0) {
            operationQueue.dispatchAsync(new Runnable() {
                @Override
                public void run() {
                    handler.onError(RyloError.invalidRequestError());
                }
            });

            return null;
        }


        final Task task = new Task();
        final TaskHandle handle = task.taskHandle;

        task.location = range.location;
        task.length = range.length;
        task.bytesReceived = 0;

        final Task finalTask = task;

        // The handler splits the range into requests of at most rangesPerChunk × 1,048,576 bytes.
        // With the default of 4 that is 4,194,304 bytes, so a 10,000,000-byte range becomes
        // requests of 4,194,304, 4,194,304 and 1,611,392 bytes.
        task.handler = new MessageHandler() {
            @Override
            public RyloMultipartMessage getNextMessage() {
                if (finalTask.length == 0) {
                    return null;
                }

                long messageLength = finalTask.length;
                if (messageLength > (rangesPerChunk * RYLO_CAMERA_MAX_DATA_LENGTH)) {
                    messageLength = rangesPerChunk * RYLO_CAMERA_MAX_DATA_LENGTH;
                }

                RyloMessage.GetBytesRequest.Builder getBytesRequest = RyloMessage.GetBytesRequest.newBuilder();
                getBytesRequest.setKey(source.getKey());
                getBytesRequest.setStartIndex(finalTask.location);
                getBytesRequest.setSize(messageLength);

                RyloMessage.Message.Builder message = RyloDevice.getNextMessageBuilder();
                message.setGetRequest(getBytesRequest.build());

                RyloMultipartMessage msg = new RyloMultipartMessage();
                msg.message = message.build();

                // The range advances as soon as a request is built, before any of its data
                // arrives.
                finalTask.location += messageLength;
                finalTask.length -= messageLength;

                return msg;
            }

            @Override
            public boolean messageCompleted(RyloMultipartMessage msg, RyloMessage.Message response, RyloError error) {
                // Errors cancel the handle so the task is dropped the next time it is dequeued;
                // onError reaches the caller once at most, and not at all when the caller
                // cancelled first.
                if (error != null) {
                    if (!handle.didCancel) {
                        handle.cancelTask();

                        if (handler != null) {
                            handler.onError(error);
                        }
                    }

                    logger.v("error received for task " + finalTask + " err: " + error.errorMessage);

                    // Returning true lets processTasks put the task back in the queue, where the
                    // cancelled handle causes it to be discarded.
                    return true;
                } else {
                    final byte[] data = response.getGetResponse().getData().toByteArray();
                    final long receivedDataCount = data.length;
                    msg.receivedByteCount += receivedDataCount;
                    finalTask.bytesReceived += receivedDataCount;

                    final long requestSize = msg.message.getGetRequest().getSize();

                    // A response shorter than 1,048,576 bytes is taken to mean the camera has no
                    // more data for this request. For example, a 300,000-byte reply ends both the
                    // request and the download.
                    final boolean nextChunkIsTooSmall = receivedDataCount < RYLO_CAMERA_MAX_DATA_LENGTH;
                    // If neither condition holds, the request still expects more responses; for
                    // example, after the second of four full 1 MiB responses to a 4 MiB request.
                    final boolean isFinalChunkOfRequest = msg.receivedByteCount == requestSize || nextChunkIsTooSmall;

                    AssertUtils.assertTrue("Received more data than requested???", msg.receivedByteCount <= requestSize);
                    logger.v("data received for task " + finalTask + " len: " + data.length + " finished: "
                            + (finalTask.bytesReceived == range.length));
                    // isFinished is true once every byte of the range has arrived or a short
                    // response was received.
                    handler.onDataReceived(
                            data,
                            (finalTask.bytesReceived == range.length) || nextChunkIsTooSmall
                    );

                    // false keeps the task in executingTasks so that the next response to the same
                    // request reaches this handler.
                    return isFinalChunkOfRequest;
                }
            }
        };

        addTask(task);

        return handle;
    }

    /****************** UTILS *********************/
    private static void processTasks() {
        // Must run on operationQueue, because it reads and changes the shared task collections.
        AssertUtils.assertTrue(operationQueue.isCurrentContext());

        // Starts tasks until three are in flight or the queue is empty; a task that sends nothing
        // is not re-added and is therefore finished.
        while (executingTasks.size() < RYLO_MAX_CONCURRENT_REQUESTS && taskQueue.size() > 0) {
            final Task task = taskQueue.remove(0);
            if (task.taskHandle.didCancel) {
                executingTasks.remove(task);
                // Reports cancellation to the task's handler; the task is not re-added, so it is
                // dropped.
                task.handler.messageCompleted(null, null, RyloError.requestCancelledError());
            } else {
                // null means the range is fully requested, so the task is discarded here.
                final RyloMultipartMessage message = task.handler.getNextMessage();

                if (message != null) {
                    // Downloads run only over USB. On any other connection the task gets a
                    // device-offline error, which cancels its handle, and the task is not queued
                    // again.
                    if (RyloDevice.getCurrentDeviceType() != RyloAccessory.AccessoryType.USB) {
                        task.handler.messageCompleted(message, null, RyloError.deviceOfflineError());
                        continue;
                    }

                    AssertUtils.assertTrue("Task already executing. NG.", !executingTasks.contains(task));
                    executingTasks.add(task);

                    RyloDevice.sendMessageWithHandler(message.message, new RyloDevice.MessageHandler() {
                        @Override
                        public void onMessageResponse(RyloMessage.Message response, RyloError error) {
                            // Responses arrive on another thread and are moved onto operationQueue
                            // before the task state is touched.
                            operationQueue.dispatchAsync(new Runnable() {
                                @Override
                                public void run() {
                                    // A cancelled task leaves the executing set, its message is
                                    // reported complete to RyloDevice, and it is not queued again.
                                    if (task.taskHandle.didCancel) {
                                        executingTasks.remove(task);
                                        RyloDevice.messageCompleted(message.message);
                                        task.handler.messageCompleted(null, null, RyloError.requestCancelledError());
                                    } else if (task.handler.messageCompleted(message, response, error)) {
                                        executingTasks.remove(task);

                                        AssertUtils.assertTrue("Task already in queue. Bad.", !taskQueue.contains(task));
                                        taskQueue.add(task);

                                        RyloDevice.messageCompleted(message.message);
                                    }

                                    // Runs after every response, because a slot may have opened or
                                    // the task may have been requeued.
                                    processTasks();
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    private static void addTask(final Task task) {
        // Queued on operationQueue so that the collections are changed only there; this also lets
        // callers on any thread start a download.
        operationQueue.dispatchAsync(new Runnable() {
            @Override
            public void run() {
                logger.v("task added: " + task + " total  ");
                taskQueue.add(task);
                processTasks();
            }
        });
    }
}
