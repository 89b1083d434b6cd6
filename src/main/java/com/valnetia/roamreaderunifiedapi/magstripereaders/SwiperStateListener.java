/*
 * Turns callbacks from the swiper controller into response maps for the pending KSN or swipe
 * handler stored on the SwiperDeviceManager, and reports connection changes to its device status
 * handler. Every callback works on fields of that shared manager: lastCommand, ksnHandler,
 * magStripeHandler, deviceStatusHandler, commandRunning and commandQueue. Callbacks that end a
 * command deliver one response and null the handler, so a later callback cannot answer it again.
 * They then clear commandRunning and call processNextCommand to start the next queued command.
 * Unplugging instead clears the flag and empties the queue without starting anything.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;
import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperController.SwiperControllerState;
import com.bbpos.swiper.SwiperController.SwiperStateChangedListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the responses from the Swiper API.
 * As soon as a command is complete the command running
 * flag is cleared (see {@link SwiperDeviceManager#processNextCommand()}).
 */
final class SwiperStateListener implements SwiperStateChangedListener {

    /**
     * The manager whose state every callback reads and changes; each callback dereferences it, so
     * it must be non-null.
     */
    private SwiperDeviceManager handler;

    SwiperStateListener(SwiperDeviceManager handler) {
        this.handler = handler;
    }

    /**
     * Only reports progress. The command stays running until a decode, error, interrupt or timeout
     * callback ends it.
     */
    @Override
    public final void onCardSwipeDetected() {
        LogUtils.write(handler.logTag, "onCardSwipeDetected");
        if (handler.magStripeHandler != null) {
            handler.magStripeHandler.onProgress(ProgressMessage.SwipeDetected, "Swipe detected...");
        }
    }

    /**
     * Maps each known DecodeResult to a log message and error code, and any other value to the
     * unknown error. The flag is cleared and the queue resumed even when no swipe handler is
     * waiting.
     */
    @Override
    public final void onDecodeError(final DecodeResult decodeResult) {
        if (handler.magStripeHandler!=null) {
            String message;
            ErrorCode errorCode;

            if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
                message = "Swipe fail";
                errorCode = ErrorCode.G4X_DECODE_SWIPE_FAIL;
            } else if (decodeResult == DecodeResult.DECODE_TAP_FAIL) {
                message = "Tap fail";
                errorCode = ErrorCode.G4X_DECODE_TAP_FAIL;
            } else if (decodeResult == DecodeResult.DECODE_CRC_ERROR) {
                message = "CRC error";
                errorCode = ErrorCode.G4X_DECODE_CRC_ERROR;
            } else if (decodeResult == DecodeResult.DECODE_COMM_ERROR) {
                message = "Communication error";
                errorCode = ErrorCode.G4X_DECODE_COMM_ERROR;
            } else if (decodeResult == DecodeResult.DECODE_CARD_NOT_SUPPORTED) {
                message = "Card not supported";
                errorCode = ErrorCode.G4X_DECODE_CARD_NOT_SUPPORTED;
            } else {
                message = "Unknown decode error";
                errorCode = ErrorCode.G4x_DECODE_UNKNOWN_ERROR;
            }

            LogUtils.write(handler.logTag, message);
            LogUtils.write(handler.logTag, "Swiper state = " + handler.swiper.getSwiperControllerState());

            Map<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, errorCode);
            errorResponse.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
            handler.magStripeHandler.onResponse(errorResponse);

            // Nulling the handler makes sure no later callback sends a second response for the
            // same swipe.
            handler.magStripeHandler = null;
        }

        LogUtils.write(handler.logTag, "decode error. clearing command running flag");

        handler.commandRunning.set(false);
        handler.processNextCommand();
    }

    /**
     * The error code depends on which command was last sent. With RetrieveKSN the KSN handler gets
     * ERROR_READING_KSN plus the controller's message as ErrorDetails. With
     * WaitForMagneticCardSwipe the swipe handler gets ReaderGeneralError. For any other command no
     * handler receives the map.
     */
    @Override
    public final void onError(String message) {
        LogUtils.write(handler.logTag, "onError::" + message);
        final Map<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
        errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
        errorResponse.put(Parameter.Command, handler.lastCommand);
        errorResponse.put(Parameter.ErrorDetails, message);

        if (handler.lastCommand == Command.RetrieveKSN) {
            errorResponse.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
            if (handler.ksnHandler != null) {
                handler.ksnHandler.onResponse(errorResponse);
                handler.ksnHandler = null;
            }
        } else if (handler.lastCommand == Command.WaitForMagneticCardSwipe) {
            errorResponse.put(Parameter.ErrorCode, ErrorCode.ReaderGeneralError);
            if (handler.magStripeHandler != null) {
                handler.magStripeHandler.onResponse(errorResponse);
                handler.magStripeHandler = null;
            }
        }


        LogUtils.write(handler.logTag, "general device error. clearing command running flag");

        handler.commandRunning.set(false);
        handler.processNextCommand();
    }

    @Override
    public final void onGetKsnCompleted(String ksn) {
        LogUtils.write(handler.logTag, "onGetKsnCompleted::" + ksn);
        // A KSN that arrives while another command is current is logged and dropped. Only a KSN
        // for RetrieveKSN clears the running flag.
        if (handler.lastCommand == Command.RetrieveKSN) {

            Map<Parameter, Object> ksnResponse = new EnumMap<Parameter, Object>(Parameter.class);
            ksnResponse.put(Parameter.Command, Command.RetrieveKSN);

            // TextUtils.isEmpty treats null and "" alike, so either one yields an Error response
            // rather than a Success with an empty KSN.
            if (!TextUtils.isEmpty(ksn)) {
                ksnResponse.put(Parameter.KSN, ksn);
                ksnResponse.put(Parameter.ResponseCode, ResponseCode.Success);
            } else {
                ksnResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                ksnResponse.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
            }
            if (handler.ksnHandler != null) {
                handler.ksnHandler.onResponse(ksnResponse);
            }

            // Cleared even when it was already null, so each KSN request gets at most one answer.
            handler.ksnHandler = null;

            handler.commandRunning.set(false);
            handler.processNextCommand();
        }
    }

    /**
     * The KSN handler is checked first, so if both handlers are pending only the KSN request is
     * told it was interrupted.
     */
    @Override
    public final void onInterrupted() {
        LogUtils.write(handler.logTag, "onInterrupted");
        if (handler.ksnHandler != null) {
            handler.notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderInterrupted, handler.ksnHandler);
        } else if (handler.magStripeHandler != null) {
            handler.notifyHandlerOfError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderInterrupted, handler.magStripeHandler);
        }

        LogUtils.write(handler.logTag, "interrupted. clearing command running flag");

        handler.commandRunning.set(false);
        handler.processNextCommand();
    }

    /**
     * Log only. The running flag and the queue are left as they are.
     */
    @Override
    public final void onNoDeviceDetected() {
        LogUtils.write(handler.logTag, "onNoDeviceDetected");
    }

    /**
     * The pending command is cleared here, then the running flag, and the next queued command
     * is started, like the other terminal callbacks.
     */
    @Override
    public final void onTimeout() {
        // As in onInterrupted, a pending KSN request takes priority over a pending swipe; only one
        // of them gets ReaderTimeout.
        LogUtils.write(handler.logTag, "onTimeout");
        if (handler.ksnHandler != null) {
            handler.notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderTimeout, handler.ksnHandler);
            handler.ksnHandler = null;
        } else if (handler.magStripeHandler != null) {
            handler.notifyHandlerOfError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, handler.magStripeHandler);
            handler.magStripeHandler = null;
        }

        handler.commandRunning.set(false);
        handler.processNextCommand();
    }

    /**
     * The running flag is cleared here, before the card is swiped, so queued commands can start.
     * magStripeHandler stays set until a later decode callback answers it.
     */
    @Override
    public final void onWaitingForCardSwipe() {
        LogUtils.write(handler.logTag, "onWaitingForCardSwipe");
        if (handler.magStripeHandler != null) {
            handler.magStripeHandler.onProgress(ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");
        }

        LogUtils.write(handler.logTag, "waiting for swipe. clearing command running flag");

        handler.commandRunning.set(false);
        handler.processNextCommand();
    }

    /**
     * Log only. No command state changes.
     */
    @Override
    public final void onWaitingForDevice() {
        LogUtils.write(handler.logTag, "onWaitingForDevice");
    }

    /**
     * A G2x reader counts as connected as soon as it is plugged in. A G4x is only queried with
     * isSwiperHere while idle, and its connection is reported later through onSwiperHere. An
     * IllegalStateException from the controller becomes an onError on the status handler. Either
     * way the flag is cleared and the queue resumed.
     */
    @Override
    public final void onDevicePlugged() {
        LogUtils.write(handler.logTag, "onDevicePlugged");

        try {
            if (handler.getType() == DeviceType.G2x) {
                if (handler.deviceStatusHandler != null) {
                    handler.deviceStatusHandler.onConnected();
                }
            } else if (handler.getType() == DeviceType.G4x) {
                if (handler.swiper != null) {
                    if (handler.swiper.getSwiperControllerState() == SwiperControllerState.STATE_IDLE) {
                        handler.swiper.isSwiperHere();
                    }
                }
            }
        } catch (IllegalStateException exception) {
            LogUtils.write(handler.logTag, "Invalid state");
            if (handler.deviceStatusHandler != null) {
                handler.deviceStatusHandler.onError("Swiper is in invalid state.");
            }
        }

        LogUtils.write(handler.logTag, "device plugged in. clearing command running flag");

        handler.commandRunning.set(false);
        handler.processNextCommand();
    }

    /**
     * Pending KSN or swipe handlers are not told anything here. All queued commands are discarded
     * and processNextCommand is not called, so nothing runs until a new command is queued.
     */
    @Override
    public final void onDeviceUnplugged() {
        LogUtils.write(handler.logTag, "onDeviceUnplugged");
        if (handler.deviceStatusHandler != null) {
            handler.deviceStatusHandler.onDisconnected();
        } else {
            LogUtils.write(handler.logTag, "Swiper is in Invalid state.");
        }

        LogUtils.write(handler.logTag, "device disconnected. clearing command running flag and command queue");

        handler.commandRunning.set(false);
        handler.commandQueue.clear();
    }

    /**
     * For G2x the flag b is ignored and the reader is reported connected. For G4x, false is
     * reported as a disconnect followed by an error, in that order.
     */
    @Override
    public final void onSwiperHere(boolean b) {
        LogUtils.write(handler.logTag, "onSwiperHere::" + b);
        if (handler.getType() == DeviceType.G2x) {
            if (handler.deviceStatusHandler != null) {
                handler.deviceStatusHandler.onConnected();
            }
        } else if (handler.getType() == DeviceType.G4x) {
            if (handler.deviceStatusHandler != null) {
                if (b) {
                    handler.deviceStatusHandler.onConnected();
                } else {
                    LogUtils.write(handler.logTag, "Swiper is in Invalid state.");
                    handler.deviceStatusHandler.onDisconnected();
                    handler.deviceStatusHandler.onError("Connected Device is not G4x");
                }
            }
        }
    }

    /**
     * Copies the controller's fields into a response map, renaming keys, e.g. maskedPAN becomes
     * PAN and expiryDate becomes CardExpDate. tlvDataMap must be non-null when a swipe handler is
     * waiting, and formatID, encTrack and partialTrack must be Strings or the casts throw.
     */
    @Override
    public final void onDecodeCompleted(final HashMap tlvDataMap) {
        LogUtils.write(handler.logTag, "onDecodeCompleted");
        if (null != handler.magStripeHandler) {
            final Map<Parameter, Object> swipeResponse = new EnumMap<Parameter, Object>(Parameter.class);
            swipeResponse.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
            // The packed track is stored even when some of its three inputs are absent; each is
            // passed as null in that case.
            swipeResponse.put(Parameter.PackedEncryptedTrack, SwiperController.packEncTrackData((String) tlvDataMap.get("formatID"), (String) tlvDataMap.get("encTrack"), (String) tlvDataMap.get("partialTrack")));

            if (tlvDataMap.get("encTrack") != null) {
                swipeResponse.put(Parameter.EncryptedTrack, tlvDataMap.get("encTrack"));
            }
            if (tlvDataMap.get("formatID") != null) {
                swipeResponse.put(Parameter.FormatID, tlvDataMap.get("formatID"));
            }
            if (tlvDataMap.get("partialTrack") != null) {
                swipeResponse.put(Parameter.PartialTrackData, tlvDataMap.get("partialTrack"));
            }
            if (tlvDataMap.get("track1Status") != null) {
                swipeResponse.put(Parameter.Track1Status, tlvDataMap.get("track1Status"));
            }
            if (tlvDataMap.get("track2Status") != null) {
                swipeResponse.put(Parameter.Track2Status, tlvDataMap.get("track2Status"));
            }
            if (tlvDataMap.get("ksn") != null) {
                swipeResponse.put(Parameter.KSN, tlvDataMap.get("ksn"));
            }
            if (tlvDataMap.get("maskedPAN") != null) {
                swipeResponse.put(Parameter.PAN, tlvDataMap.get("maskedPAN"));
            }
            if (tlvDataMap.get("cardholderName") != null) {
                swipeResponse.put(Parameter.CardHolderName, tlvDataMap.get("cardholderName"));
            }
            if (tlvDataMap.get("expiryDate") != null) {
                swipeResponse.put(Parameter.CardExpDate, tlvDataMap.get("expiryDate"));
            }
            // Success is reported whatever fields were present. Optional fields missing from the
            // controller's map are simply left out of the response.
            swipeResponse.put(Parameter.ResponseCode, ResponseCode.Success);
            handler.magStripeHandler.onResponse(swipeResponse);

            handler.magStripeHandler = null;
        }

        LogUtils.write(handler.logTag, "decode completed. clearing command running flag");

        handler.commandRunning.set(false);
        handler.processNextCommand();
    }
}
