/*
 * Holds four lookup tables, one each for the OpenDeviceResult, Parameter, ResponseType and Command
 * enums. Each table is indexed by a constant's ordinal and holds a small case label starting at 1.
 * Constants that are not listed keep the array default of 0, which matches no label. The static
 * block fills every table once, when the class is first used. Each store sits in its own try, so a
 * constant that no longer exists in the enum at run time costs only its own entry and not the
 * whole class.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;

/**
 * Ordinal lookup tables used by switch statements over enum values.
 */
final class CommandSwitchMap {
    /**
     * Allocated in the static block with one slot per Command constant; 36 constants get labels 1
     * to 36 in listing order, and any other Command reads 0.
     */
    static final int[] $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command;
    /**
     * Five ResponseType constants, the contact and contactless DOL responses and magnetic card
     * data, get labels 1 to 5; the rest read 0.
     */
    static final int[] $SwitchMap$com$roam$roamreaderunifiedapi$constants$ResponseType;
    /**
     * Only PANSequenceNumber gets a label (1), so a lookup of any other Parameter yields 0.
     */
    static final int[] $SwitchMap$com$roam$roamreaderunifiedapi$constants$Parameter;
    /**
     * Unlike the other three, this table is allocated at its declaration. It is sized from
     * values(), so it has a slot for every OpenDeviceResult ordinal present at load time, and
     * seven results get labels 1 to 7.
     */
    static final int[] $SwitchMap$com$roam$roamreaderunifiedapi$emvreaders$OpenDeviceResult = new int[OpenDeviceResult.values().length];

    static {
        // Referencing a missing enum constant throws NoSuchFieldError; catching it here leaves
        // that slot at 0 and lets the remaining entries and tables still be filled.
        try {
            // The label goes in the slot given by the ordinal, not at index 1: if this constant
            // had ordinal 4, slot 4 would hold 1.
            $SwitchMap$com$roam$roamreaderunifiedapi$emvreaders$OpenDeviceResult[OpenDeviceResult.OPEN_DEVICE_AUDIO_RECORDFAILED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$emvreaders$OpenDeviceResult[OpenDeviceResult.OPEN_DEVICE_AUDIO_TRACK_FAILED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            // The three plain open failures get consecutive labels 3, 4 and 5, so each can be told
            // apart even though they share a prefix.
            $SwitchMap$com$roam$roamreaderunifiedapi$emvreaders$OpenDeviceResult[OpenDeviceResult.OPEN_DEVICE_FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$emvreaders$OpenDeviceResult[OpenDeviceResult.OPEN_DEVICE_FAILED_2.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$emvreaders$OpenDeviceResult[OpenDeviceResult.OPEN_DEVICE_FAILED_3.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$emvreaders$OpenDeviceResult[OpenDeviceResult.OPEN_DEVICE_SHAKE_FAILED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            // Success is listed last with label 7; a zero from this table means the result is none
            // of the seven listed.
            $SwitchMap$com$roam$roamreaderunifiedapi$emvreaders$OpenDeviceResult[OpenDeviceResult.OPEN_DEVICE_SUCCESS.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        // The tables are filled in a different order from the field declarations; that does no
        // harm because each table depends only on its own enum.
        $SwitchMap$com$roam$roamreaderunifiedapi$constants$Parameter = new int[Parameter.values().length];
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Parameter[Parameter.PANSequenceNumber.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        // Allocation must come before the stores below, otherwise they would throw
        // NullPointerException, which the catches do not handle.
        $SwitchMap$com$roam$roamreaderunifiedapi$constants$ResponseType = new int[ResponseType.values().length];
        try {
            // Contactless online DOL gets 1 and contactless response DOL gets 2, with the contact
            // variants following at 3 and 4, so a lookup separates all four DOL responses even
            // though their names differ by a single word.
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$ResponseType[ResponseType.CONTACTLESS_ONLINE_DOL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$ResponseType[ResponseType.CONTACTLESS_RESPONSE_DOL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$ResponseType[ResponseType.CONTACT_ONLINE_DOL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$ResponseType[ResponseType.CONTACT_RESPONSE_DOL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$ResponseType[ResponseType.MAGNETIC_CARD_DATA.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        // Labels follow listing order, not enum order, so reordering the Command enum changes
        // ordinals but not these labels; a constant added to the enum gets a slot holding 0.
        $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command = new int[Command.values().length];
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EMVStartTransaction.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EMVTransactionData.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EMVCompleteTransaction.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EMVTransactionStop.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EMVFinalApplicationSelection.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.WaitForMagneticCardSwipe.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.RawCommand.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ReadVersion.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EncryptedDataStatus.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ReadCapabilities.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.RetrieveKSN.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.KeyPadControl.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.BatteryInfo.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            // Labels are unique within this table, but the same numbers recur in the other three
            // tables, so a label only has meaning together with its table.
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.DeviceStatistics.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.SubmitContactlessAIDsList.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.DisplayControl.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.DisplayText.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.GenerateBeep.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ClearAIDsList.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ClearPublicKeys.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.SubmitAIDsList.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.SubmitPublicKey.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ConfigureUserInterfaceOptions.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ConfigureAmountDOLData.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ConfigureResponseDOLData.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ConfigureOnlineDOLData.ordinal()] = 26;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ConfigureContactlessOnlineDOLData.ordinal()] = 27;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ConfigureContactlessResponseDOLData.ordinal()] = 28;
        } catch (NoSuchFieldError e) {}
        try {
            // UpdateFirmware, ResetDevice and the mode-switch commands that follow take labels 29
            // to 36.
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.UpdateFirmware.ordinal()] = 29;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ResetDevice.ordinal()] = 30;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.LoadSessionKey.ordinal()] = 31;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EnableContactless.ordinal()] = 32;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.DisableContactless.ordinal()] = 33;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EnableFirmwareUpdateMode.ordinal()] = 34;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.EnergySaverModeTime.ordinal()] = 35;
        } catch (NoSuchFieldError e) {}
        try {
            // ShutDownModeTime takes the last label, 36, which equals the number of Command
            // constants listed.
            $SwitchMap$com$roam$roamreaderunifiedapi$constants$Command[Command.ShutDownModeTime.ordinal()] = 36;
        } catch (NoSuchFieldError e) {}
    }
}
