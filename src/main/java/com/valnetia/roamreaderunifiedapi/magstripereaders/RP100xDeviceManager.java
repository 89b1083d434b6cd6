/*
 * Drives an audio-jack card reader that reads magnetic stripes, built on the LandiReader base and
 * reached as a lazily created singleton through getInstance. initialize binds the application
 * context, sets up the audio-jack communication manager and a headset-plug/noisy-audio receiver,
 * and release closes the device and undoes that registration; both rely on flags kept in inherited
 * fields. Card data comes back through parseReadMagneticCardDataCommandResponse, which turns the
 * raw reply into a Parameter-keyed map with a masked card number. Many configuration and
 * transaction calls answer the handler at once with an Error response and NOT_SUPPORTED_BY_READER
 * instead of reaching the reader.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.rp150x.comm.api.AudioJackManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RP100xDeviceManager extends LandiReader implements ConfigurationManager, TransactionManager {
    private static final String logTag = RP100xDeviceManager.class.getSimpleName();

    private static DeviceManager instance;

    /**
     * The constructor only logs the Landi communication library version; it opens no connection.
     */
    private RP100xDeviceManager() {
        LogUtils.write(logTag, "RP100x API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * state set by initialize is shared by all callers.
     */
    public static DeviceManager getInstance() {
        if (instance == null)
            instance = new RP100xDeviceManager();
        return instance;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler) {
        // On a repeat initialize, the receiver registered by the previous call is removed from the
        // old context first, so it is not registered twice; the flag guards against unregistering
        // a receiver that was never registered, which Android rejects with an
        // IllegalArgumentException.
        if (this.context != null) {
            if(isRegisteredForHeadsetPlugStateUpdates)
                this.context.unregisterReceiver(mHeadsetPlugStateReceiver);
        }

        // The application context is kept instead of the caller's, so the stored context and the
        // receiver registration are not tied to an activity's lifetime.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = handler;

        LogUtils.write(logTag, "initialize");
        // Obtains the audio-jack communication manager for this context and stores it in an
        // inherited field before anything talks to the reader.
        mCommManager  = AudioJackManager.getInstance(this.context);

        raiseVolume();

        // The receiver hears headset plug and unplug broadcasts and ACTION_AUDIO_BECOMING_NOISY,
        // which Android sends when audio output is about to leave the headset, so pulling the
        // reader out can be noticed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.context.registerReceiver(mHeadsetPlugStateReceiver, filter);

        // Both flags are set only after registration completes; initialize always returns true, so
        // a failure here surfaces as an exception rather than a false result.
        isRegisteredForHeadsetPlugStateUpdates = true;
        isInitialized = true;

        return true;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP100x;
    }

    @Override
    public boolean release() {
        LogUtils.write(logTag, "release");
        try {
            // The close task is started with a null argument before unregistering; any exception
            // from these steps is logged and swallowed, and super.release() still runs, so its
            // result is what the caller sees even after a failure.
            startCloseDeviceTask(null);
            // Checking the flag first keeps a release without a prior initialize, or a second
            // release, from unregistering a receiver that is not registered.
            if(isRegisteredForHeadsetPlugStateUpdates)
                context.unregisterReceiver(mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
        } catch (Exception e) {
            LogUtils.write(logTag, e.getMessage());
        }
        return super.release();
    }

    @Override
    protected String getReadMagStripeCommand() {
        // Supplies this reader's read-magnetic-stripe command as one hex string; the two literals
        // are joined into 18 characters.
        return "FF030200030000"+"0000";
    }

    @Override
    public void searchDevices(Context context, SearchListener searchListener) {
        // Discovery performs no scan: it reports one fixed audio-jack device and completes at once
        // on the calling thread, without using the context argument.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "rp100x", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }

    @Override
    protected EnumMap parseReadMagneticCardDataCommandResponse(byte[] allCommandBytes) {
        // Keys are Parameter values; the raw EnumMap lets values of any type (String, Integer,
        // CardType, ResponseCode) go in unchecked.
        EnumMap magneticCardDataCommandResponse = new EnumMap(Parameter.class);
        try {
            int trackLength;
            byte[] responseBytes;

            // Reply layout as read here: bytes 0 to 2 are the three track statuses, byte 3 is the
            // cardholder-name length, then the name, a 4-byte expiry, the 4 leading and 4 trailing
            // card-number bytes, and the encrypted remainder.
            byte track1Status = allCommandBytes[0];
            byte track2Status = allCommandBytes[1];
            byte track3Status = allCommandBytes[2];

            int tlvParseIndex = 3;

            //Parsing Cardholder's name
            trackLength = allCommandBytes[tlvParseIndex];
            // The length byte is signed, so a value above 127 reads as negative and the allocation
            // throws into the catch below. Example: with a length of 5 at index 3, the index moves
            // to 4, the name fills bytes 4 to 8 and the index ends at 9.
            responseBytes = new byte[trackLength]; tlvParseIndex++;
            System.arraycopy(allCommandBytes, tlvParseIndex, responseBytes, 0, trackLength);
            tlvParseIndex += trackLength;
            magneticCardDataCommandResponse.put(Parameter.CardHolderName, new String(responseBytes));

            //Parsing Card Expiration Date
            trackLength = 4;
            // Expiry is a fixed 4 bytes; continuing the example it takes bytes 9 to 12 and leaves
            // the index at 13.
            responseBytes = new byte[trackLength];
            System.arraycopy(allCommandBytes, tlvParseIndex, responseBytes, 0, trackLength);
            tlvParseIndex += trackLength;
            magneticCardDataCommandResponse.put(Parameter.CardExpDate, new String(responseBytes));

            //Parsing number
            byte[] responseBytes1 = new byte[4];
            byte[] responseBytes2 = new byte[4];
            // Only the first and last four characters of the card number arrive, bytes 13 to 16
            // and 17 to 20 in the example, leaving the index at 21.
            System.arraycopy(allCommandBytes, tlvParseIndex, responseBytes1, 0, 4);
            tlvParseIndex += 4;
            System.arraycopy(allCommandBytes, tlvParseIndex, responseBytes2, 0, 4);
            tlvParseIndex += 4;
            // The two parts are joined around eight X characters; each part is already four
            // characters wide, so the width flags add no padding, e.g. "4111" and "1111" give
            // "4111XXXXXXXX1111".
            magneticCardDataCommandResponse.put(Parameter.PAN, String.format("%1sXXXXXXXX%2s",
                    new String(responseBytes1), new String(responseBytes2)));

            //Parsing the remaining encrypted data
            responseBytes = new byte[allCommandBytes.length - tlvParseIndex];
            // Everything from the index to the end is passed on whole; in the example a 40-byte
            // reply passes 19 bytes, and an index past the end makes the length negative and
            // throws.
            System.arraycopy(allCommandBytes, tlvParseIndex, responseBytes, 0, responseBytes.length);

            // Entries from parseEncryptedDataStatusCommandResponse are merged with putAll, so any
            // key it returns that matches an earlier entry replaces it.
            magneticCardDataCommandResponse.putAll(parseEncryptedDataStatusCommandResponse(responseBytes));

            //Track statuses
            magneticCardDataCommandResponse.put(Parameter.Track1Status, (int) track1Status);
            // Statuses are written last, as ints widened from signed bytes, so 0xFF reads as -1;
            // they also replace any same-keyed values from the merge above.
            magneticCardDataCommandResponse.put(Parameter.Track2Status, (int) track2Status);
            magneticCardDataCommandResponse.put(Parameter.Track3Status, (int) track3Status);
            // FormatID and CardType are the same fixed values for every reply that parses without
            // an exception.
            magneticCardDataCommandResponse.put(Parameter.FormatID, "99");
            magneticCardDataCommandResponse.put(Parameter.CardType, CardType.MagneticStripe);

        } catch (Exception ex) {
            // On any exception the map keeps whatever was put before the failure and gains
            // ResponseCode Error; track statuses are then absent because they are written last.
            LogUtils.write(logTag, ex);
            magneticCardDataCommandResponse.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return magneticCardDataCommandResponse;
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler rpDeviceMessage) {
        // Like the other not-supported calls below, this answers synchronously on the caller's
        // thread with Command set to the request type, ResponseCode Error and ErrorCode
        // NOT_SUPPORTED_BY_READER; no command reaches the reader.
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.BatteryInfo);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void generateBeep(DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.GenerateBeep);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.ReadCapabilities);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void resetDevice(DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.ResetDevice);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.ClearAIDsList);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.ClearPublicKeys);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void revokePublicKey(PublicKey rpPublicKey, DeviceResponseHandler rpDeviceMessage) {
        // The key argument is not read; the reply is the same not-supported map.
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.RevokePulicKey);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void submitPublicKey(PublicKey rpPublicKey, DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.SubmitPublicKey);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void setAmountDOL(List dolList, DeviceResponseHandler rpDeviceMessage) {
        // The DOL list is not read; only the not-supported reply is sent.
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.ConfigureAmountDOLData);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void setOnlineDOL(List dolList, DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.ConfigureOnlineDOLData);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void setResponseDOL(List dolList, DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.ConfigureResponseDOLData);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void submitAIDList(Set aidList, DeviceResponseHandler rpDeviceMessage) {
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.SubmitAIDsList);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public DisplayControl getDisplayControl() {
        // Returns null, so callers must check before using display functions.
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // Returns null, so callers must check before using keypad functions.
        return null;
    }

    @Override
    public void setCommandTimeout(Integer timeout)
    {
        // Stores the timeout as given, null included, with no range check.
        mTimeout = timeout;
    }

    /**
     * Call to register a DeviceStatusHandler
     *
     * @param deviceStatusHandler
     */
    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler deviceStatusHandler) {
        // Replaces any earlier handler, including the one passed to initialize.
        currentDeviceStatusHandler = deviceStatusHandler;
    }

    /**
     * Does nothing with the list and reports nothing back.
     */
    @Override
    public void setExpectedAmountDOL(List dolList) {
    }

    @Override
    public void setExpectedOnlineDOL(List dolList) {
    }

    @Override
    public void setExpectedResponseDOL(List dolList) {
    }

    @Override
    public void loadSessionKey(Integer keyType, String tpkKSNKeyIndex, String pinKcv, String macKcv, String macKSNKeyIndex, String samKPinKSN, DeviceResponseHandler rpDeviceMessage) {
        // None of the key arguments are read; the reply is the not-supported map.
        EnumMap parameters = new EnumMap(Parameter.class);
        parameters.put(Parameter.Command, Command.LoadSessionKey);
        parameters.put(Parameter.ResponseCode, ResponseCode.Error);
        parameters.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parameters);
    }

    @Override
    public void sendCommand(Map parameters, DeviceResponseHandler rpDeviceMessage) {
        EnumMap parametersMap = new EnumMap(Parameter.class);
        // Echoes the caller's Command entry; if the map lacks it, the reply carries a null
        // Command, which EnumMap accepts as a value.
        parametersMap.put(Parameter.Command, parameters.get(Parameter.Command));
        parametersMap.put(Parameter.ResponseCode, ResponseCode.Error);
        parametersMap.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        rpDeviceMessage.onResponse(parametersMap);
    }
}
