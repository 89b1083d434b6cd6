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
 * flag is cleared (see {@link SwiperDeviceManager#finishCommand()}).
 */
final class SwiperStateListener implements SwiperStateChangedListener {

    /**
     * Never reassigned; every callback reads the manager's current listeners and command state
     * through it, so changes made there are seen here.
     */
    private SwiperDeviceManager handler;

    SwiperStateListener(SwiperDeviceManager handler) {
        this.handler = handler;
    }

    @Override
    public final void onCardSwipeDetected() {
        LogUtils.write(handler.tag, "onCardSwipeDetected");
        if (handler.swipeListener != null) {
            handler.swipeListener.onProgress(ProgressMessage.SwipeDetected, "Swipe detected...");
        }
    }

    /**
     * Decode failures report only against WaitForMagneticCardSwipe, and only to the swipe
     * listener. The running flag is cleared even when no swipe listener is set.
     */
    @Override
    public final void onDecodeError(final DecodeResult decodeResult) {
        if (handler.swipeListener!=null) {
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

            LogUtils.write(handler.tag, message);
            LogUtils.write(handler.tag, "Swiper state = " + handler.swiperController.getSwiperControllerState());

            Map<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, errorCode);
            errorResponse.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
            handler.swipeListener.onResponse(errorResponse);

            // The pending swipe is cleared only after the listener has had the error, so the
            // listener still sees the command as active.
            handler.clearSwipeCommand(null);
        }

        LogUtils.write(handler.tag, "decode error. clearing command running flag");

        handler.commandRunning.set(false);
        handler.finishCommand();
    }

    /**
     * Only RetrieveKSN and WaitForMagneticCardSwipe get a response; for any other current command
     * the error is only logged before the flag is cleared.
     */
    @Override
    public final void onError(String message) {
        LogUtils.write(handler.tag, "onError::" + message);
        final Map<Parameter, Object> errorResponse = new EnumMap<Parameter, Object>(Parameter.class);
        errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
        errorResponse.put(Parameter.Command, handler.currentCommand);
        errorResponse.put(Parameter.ErrorDetails, message);

        if (handler.currentCommand == Command.RetrieveKSN) {
            errorResponse.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
            if (handler.ksnListener != null) {
                handler.ksnListener.onResponse(errorResponse);
            }
        } else if (handler.currentCommand == Command.WaitForMagneticCardSwipe) {
            errorResponse.put(Parameter.ErrorCode, ErrorCode.ReaderGeneralError);
            if (handler.swipeListener != null) {
                handler.swipeListener.onResponse(errorResponse);
            }
        }


        LogUtils.write(handler.tag, "general device error. clearing command running flag");

        handler.commandRunning.set(false);
        handler.finishCommand();
    }

    @Override
    public final void onGetKsnCompleted(String ksn) {
        LogUtils.write(handler.tag, "onGetKsnCompleted::" + ksn);
        // A KSN that arrives while another command is current is logged and dropped. This path
        // never touches the running flag.
        if (handler.currentCommand == Command.RetrieveKSN) {

            Map<Parameter, Object> ksnResponse = new EnumMap<Parameter, Object>(Parameter.class);
            ksnResponse.put(Parameter.Command, Command.RetrieveKSN);

            // TextUtils.isEmpty treats null and "" alike, so both give ERROR_READING_KSN with no
            // KSN entry.
            if (!TextUtils.isEmpty(ksn)) {
                ksnResponse.put(Parameter.KSN, ksn);
                ksnResponse.put(Parameter.ResponseCode, ResponseCode.Success);
            } else {
                ksnResponse.put(Parameter.ResponseCode, ResponseCode.Error);
                ksnResponse.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_KSN);
            }
            if (handler.ksnListener != null) {
                handler.ksnListener.onResponse(ksnResponse);
            }

            handler.clearKsnCommand(null);
        }
    }

    /**
     * The KSN listener is checked first, so when both listeners are set only the KSN listener
     * hears of the interruption.
     */
    @Override
    public final void onInterrupted() {
        LogUtils.write(handler.tag, "onInterrupted");
        if (handler.ksnListener != null) {
            handler.notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderInterrupted, handler.ksnListener);
        } else if (handler.swipeListener != null) {
            handler.notifyHandlerOfError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderInterrupted, handler.swipeListener);
        }

        LogUtils.write(handler.tag, "interrupted. clearing command running flag");

        handler.commandRunning.set(false);
        handler.finishCommand();
    }

    @Override
    public final void onNoDeviceDetected() {
        LogUtils.write(handler.tag, "onNoDeviceDetected");
    }

    /**
     * Only the pending command is cleared here. The running flag and the queue are left as they
     * are, unlike the other terminal callbacks.
     */
    @Override
    public final void onTimeout() {
        LogUtils.write(handler.tag, "onTimeout");
        if (handler.ksnListener != null) {
            handler.notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderTimeout, handler.ksnListener);
            handler.clearKsnCommand(null);
        } else if (handler.swipeListener != null) {
            handler.notifyHandlerOfError(Command.WaitForMagneticCardSwipe, ErrorCode.ReaderTimeout, handler.swipeListener);
            handler.clearSwipeCommand(null);
        }
    }

    /**
     * The flag is cleared while the swipe is still pending. The final swipe result arrives later
     * through onDecodeCompleted or onDecodeError.
     */
    @Override
    public final void onWaitingForCardSwipe() {
        LogUtils.write(handler.tag, "onWaitingForCardSwipe");
        if (handler.swipeListener != null) {
            handler.swipeListener.onProgress(ProgressMessage.WaitingforCardSwipe, "Waiting for card swipe...");
        }

        LogUtils.write(handler.tag, "waiting for swipe. clearing command running flag");

        handler.commandRunning.set(false);
        handler.finishCommand();
    }

    @Override
    public final void onWaitingForDevice() {
        LogUtils.write(handler.tag, "onWaitingForDevice");
    }

    /**
     * A G2x counts as connected as soon as it is plugged in. A G4x is only asked isSwiperHere, and
     * the answer arrives in onSwiperHere.
     */
    @Override
    public final void onDevicePlugged() {
        LogUtils.write(handler.tag, "onDevicePlugged");

        try {
            if (handler.getType() == DeviceType.G2x) {
                if (handler.connectionListener != null) {
                    handler.connectionListener.onConnected();
                }
            } else if (handler.getType() == DeviceType.G4x) {
                if (handler.swiperController != null) {
                    // isSwiperHere is only called from the idle state; in any other state the
                    // probe is skipped.
                    if (handler.swiperController.getSwiperControllerState() == SwiperControllerState.STATE_IDLE) {
                        handler.swiperController.isSwiperHere();
                    }
                }
            }
        } catch (IllegalStateException exception) {
            LogUtils.write(handler.tag, "Invalid state");
            if (handler.connectionListener != null) {
                handler.connectionListener.onError("Swiper is in invalid state.");
            }
        }

        LogUtils.write(handler.tag, "device plugged in. clearing command running flag");

        handler.commandRunning.set(false);
        handler.finishCommand();
    }

    /**
     * On unplug the queue is dropped as well as the flag, so queued commands are never run on the
     * next device. finishCommand is not called.
     */
    @Override
    public final void onDeviceUnplugged() {
        LogUtils.write(handler.tag, "onDeviceUnplugged");
        if (handler.connectionListener != null) {
            handler.connectionListener.onDisconnected();
        } else {
            LogUtils.write(handler.tag, "Swiper is in Invalid state.");
        }

        LogUtils.write(handler.tag, "device disconnected. clearing command running flag and command queue");

        handler.commandRunning.set(false);
        handler.commandQueue.clear();
    }

    @Override
    public final void onSwiperHere(boolean b) {
        LogUtils.write(handler.tag, "onSwiperHere::" + b);
        // A G2x is reported connected whatever b says.
        if (handler.getType() == DeviceType.G2x) {
            if (handler.connectionListener != null) {
                handler.connectionListener.onConnected();
            }
        } else if (handler.getType() == DeviceType.G4x) {
            if (handler.connectionListener != null) {
                // For a G4x, false means a device answered but is not a G4x. The listener gets
                // onDisconnected and then onError, in that order.
                if (b) {
                    handler.connectionListener.onConnected();
                } else {
                    LogUtils.write(handler.tag, "Swiper is in Invalid state.");
                    handler.connectionListener.onDisconnected();
                    handler.connectionListener.onError("Connected Device is not G4x");
                }
            }
        }
    }

    @Override
    public final void onDecodeCompleted(final HashMap tlvDataMap) {
        LogUtils.write(handler.tag, "onDecodeCompleted");
        if (null != handler.swipeListener) {
            final Map<Parameter, Object> swipeResponse = new EnumMap<Parameter, Object>(Parameter.class);
            swipeResponse.put(Parameter.Command, Command.WaitForMagneticCardSwipe);
            // packEncTrackData receives the raw values, nulls included. The optional fields below
            // are added only when present, so the response never holds null values.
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
            swipeResponse.put(Parameter.ResponseCode, ResponseCode.Success);
            handler.swipeListener.onResponse(swipeResponse);

            handler.clearSwipeCommand(null);
        }

        LogUtils.write(handler.tag, "decode completed. clearing command running flag");

        handler.commandRunning.set(false);
        handler.finishCommand();
    }
}
