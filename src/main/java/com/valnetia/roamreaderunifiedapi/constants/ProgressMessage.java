/*
 * Named steps of a running command, from card entry and application selection through PIN entry to
 * card removal; the constants carry no data.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Intermediate states reported through DeviceResponseHandler.onProgress.
 */
public enum ProgressMessage {
    /**
     * The constants are in alphabetical order, so adding one renumbers the ordinals of every
     * constant after it.
     */
    ApplicationSelectionCompleted,
    ApplicationSelectionStarted,
    CardHolderPressedCancelKey,
    CardInserted,
    CommandSent,
    ContactlessTransactionRevertedToContact,
    DeviceBusy,
    ErrorReadingContactlessCard,
    FirstPinEntryPrompt,
    ICCErrorSwipeCard,
    LasttPinEntryPrompt,
    MultipleContactlessCardsDetected,
    PinEntryFailed,
    PinEntryInProgress,
    PinEntrySuccessful,
    PleaseInsertCard,
    PleaseRemoveCard,
    RetrytPinEntryPrompt,
    SwipeDetected,
    SwipeErrorReswipeMagStripe,
    TapDetected,
    Unknown,
    UpdatingFirmware,
    WaitingforCardSwipe
}
