/*
 * Handles one device response on the UI thread, dispatching on category and then on request type,
 * and copies card, PIN, serial and EMV data into the wrapper before calling its completion
 * callbacks. Success responses for setup steps also drive a chain: clearing the AID list loads it,
 * loading it clears the public keys, clearing them loads them, loading them requests device info,
 * and device info returns the serial as the dongle id. Card branches write the static JP.last4Pan,
 * and serial branches write plugin.dongleSN.
 */
package ralnoro;

import android.util.Log;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.paypad.KpcProtocol;
import com.ralnoro.mpos.android.paypad.PayPadResponse;
import com.ralnoro.mpos.android.response.CancelResponse;
import com.ralnoro.mpos.android.response.DeviceInfoResponse;
import com.ralnoro.mpos.android.response.EMVIssuerScriptResult;
import com.ralnoro.mpos.android.response.FailureResponse;
import com.ralnoro.mpos.android.response.GenericDataResponse;
import com.ralnoro.mpos.android.response.InitializeResponse;
import com.ralnoro.mpos.android.response.MsrResponse;
import com.ralnoro.mpos.android.response.PinResponse;

import wrapper.Dongle;

final class ResponseUiRunnable implements Runnable {

	private final PayPadResponse response;
	private PaypadResponseListener listener;

	ResponseUiRunnable(PaypadResponseListener listener, PayPadResponse strPaypadResponse) {
		this.listener = listener;
		this.response = strPaypadResponse;
	}

	@Override
	public final void run() {

		// The category is compared case-insensitively with the enum names; a response in neither
		// category is ignored.
		if(this.response.getCategory().equalsIgnoreCase(KpcProtocol.OutputType.SUCCESS_RESPONSE.toString())){
			
			if(this.response.getRequestType() == RequestType.MSR_CAPTURE){
				
				MsrResponse msrResponseObj = (MsrResponse) this.response.getResponseObj();
				// Keeps the last four characters, e.g. "************1234" gives "1234"; a masked
				// PAN shorter than four characters throws StringIndexOutOfBoundsException.
				JP.last4Pan = msrResponseObj.getMaskedPanData().substring(msrResponseObj.getMaskedPanData().length()-4, msrResponseObj.getMaskedPanData().length());
				listener.plugin.wrapper.setTrack2(msrResponseObj.getTrack2());
				listener.plugin.wrapper.setTrackksn(msrResponseObj.getKsn());
				listener.plugin.wrapper.setDongleName(Dongle.RI);
				listener.plugin.wrapper.setPosEntryMode("021");
				// completeCardRead runs last so the wrapper it receives already holds track, KSN,
				// dongle and entry mode.
				listener.plugin.wrapper.completeCardRead(listener.plugin.wrapper);
				return;
			}
			else if(this.response.getRequestType() == RequestType.INIT){
				InitializeResponse responseObj = (InitializeResponse)this.response.getResponseObj();
				Log.i("JP", "PosId: "+ responseObj.getPosId()+" Device Name: "+responseObj.getDeviceName());
				// INIT only records the POS id; the caller is not notified.
				listener.plugin.wrapper.dongleID = responseObj.getPosId(); 
				return;
			}
			else if(this.response.getRequestType() == RequestType.GET_DEVICEINFO){
				DeviceInfoResponse responseObj = (DeviceInfoResponse)this.response.getResponseObj();
				Log.i("JP", "Serial Number: "+responseObj.getSerialNum());
				// The serial becomes both the wrapper's dongle id and dongleSN, and is then
				// returned to the caller.
				listener.plugin.wrapper.dongleID = responseObj.getSerialNum();
				listener.plugin.dongleSN = listener.plugin.wrapper.dongleID;
				listener.plugin.wrapper.returnDongleID(listener.plugin.dongleSN);
				return;
			}
			else if(this.response.getRequestType() == RequestType.PIN_CAPTURE){
				PinResponse responseObj = (PinResponse)this.response.getResponseObj();
				listener.plugin.wrapper.setPin(responseObj.getPinBlock());
				listener.plugin.wrapper.setPinksn(responseObj.getPinKsn());
				// Hands the wrapper back only after both the PIN block and its KSN are set.
				listener.plugin.wrapper.returnPin(listener.plugin.wrapper);
				return;
			}
			else if(this.response.getRequestType() == RequestType.EMV_ISSUERSCRIPT){
				EMVIssuerScriptResult respObjData = (EMVIssuerScriptResult) this.response.getResponseObj();
				Log.i("riley","Reponse from Device Data :" + respObjData.getIssuerScriptResponse());
				// Only "40", compared case-insensitively, sets status true; any other result sets
				// false before completeConfirm runs.
				if(respObjData.getIssuerScriptResponse().equalsIgnoreCase("40")){
					listener.plugin.wrapper.setStatus(true);
				}else{
					listener.plugin.wrapper.setStatus(false);
				}
				listener.plugin.wrapper.completeConfirm(listener.plugin.wrapper);
				return;
			}
			else if(this.response.getRequestType()== RequestType.READ_ALL){
				GenericDataResponse responseObj = (GenericDataResponse)this.response.getResponseObj();
				// READ_ALL records the serial but, unlike GET_DEVICEINFO, does not return it.
				listener.plugin.wrapper.dongleID = responseObj.getSerialNumber();
				listener.plugin.dongleSN = listener.plugin.wrapper.dongleID;

					Log.i("getType", responseObj.getType());
					// The card type selects the branch: msr, nfc, icc or fallback; any other type
					// stores nothing and completes no read.
					if("msr".equalsIgnoreCase(responseObj.getType())) {
						JP.last4Pan = responseObj.getMsrPan().substring(responseObj.getMsrPan().length()-4, responseObj.getMsrPan().length());
						listener.plugin.wrapper.setTrack2(responseObj.getMsrTrackData());
						listener.plugin.wrapper.setTrackksn(responseObj.getMsrKsn());
						listener.plugin.wrapper.setDongleName(Dongle.RI);
						listener.plugin.wrapper.setPosEntryMode("021");
						listener.plugin.wrapper.completeCardRead(listener.plugin.wrapper);
					} else
					if("nfc".equalsIgnoreCase(responseObj.getType())) {
						JP.last4Pan = responseObj.getNfcPan().substring(responseObj.getNfcPan().length()-4, responseObj.getNfcPan().length());
						// Only the NFC branch also stores the full PAN, and it uses its own entry
						// mode.
						listener.plugin.wrapper.setPan(responseObj.getNfcPan());
						listener.plugin.wrapper.setTrack2(responseObj.getNfcData());
						listener.plugin.wrapper.setTrackksn(responseObj.getNfcKsn());
						listener.plugin.wrapper.setDongleName(Dongle.RI);
						listener.plugin.wrapper.setPosEntryMode("091");
						// only the last four digits of the card number are logged
						System.out.println("Pan ===>"+JP.last4Pan);


						listener.plugin.wrapper.completeCardRead(listener.plugin.wrapper);
					} else
					if("icc".equalsIgnoreCase(responseObj.getType())) {

						// Builds "tag|value" pairs joined by ", " for the listed EMV tags, with
						// some tags written with a "00" prefix, e.g. "0095|…"; a missing tag
						// concatenates as "null".
						StringBuilder emvTags= new StringBuilder();

						// emv tags
						emvTags.append(Utilitis.ApplicationCryptogram+ "|"+ responseObj.getKeyTagValue().get(Utilitis.ApplicationCryptogram)+", "+Utilitis.ApplicationTransactionCounter
								+"|"+responseObj.getKeyTagValue().get(Utilitis.ApplicationTransactionCounter)+", "+Utilitis.CryptogramInformationData+"|"+responseObj.getKeyTagValue().get(Utilitis.CryptogramInformationData)+
								", "+Utilitis.UnpredictableNumber+"|"+responseObj.getKeyTagValue().get(Utilitis.UnpredictableNumber)+", "+  Utilitis.IssuerApplicationData+"|"+responseObj.getKeyTagValue().get(Utilitis.IssuerApplicationData)
								+", 00"+Utilitis.TerminalVerificationResults+"|"+responseObj.getKeyTagValue().get(Utilitis.TerminalVerificationResults)+
								", 00"+Utilitis.TransactionDate+"|"+responseObj.getKeyTagValue().get(Utilitis.TransactionDate)+
								", 00"+Utilitis.TransactionType+"|"+responseObj.getKeyTagValue().get(Utilitis.TransactionType)+", "+ Utilitis.AmountAuthorizedNumeric+"|"+responseObj.getKeyTagValue().get(Utilitis.AmountAuthorizedNumeric)+
								", "+ Utilitis.AmountOtherNumeric+"|"+responseObj.getKeyTagValue().get(Utilitis.AmountOtherNumeric)+", "+ Utilitis.TransactionCurrencyCode+"|"+responseObj.getKeyTagValue().get(Utilitis.TransactionCurrencyCode)+
								", "+ Utilitis.TerminalCountryCode+"|"+responseObj.getKeyTagValue().get(Utilitis.TerminalCountryCode)+", 00"+Utilitis.ApplicationInterchangeProfile+"|"+responseObj.getKeyTagValue().get(Utilitis.ApplicationInterchangeProfile)+
								", "+ Utilitis.CardholderVerificationMethodResult+"|"+responseObj.getKeyTagValue().get(Utilitis.CardholderVerificationMethodResult)+", "+Utilitis.TerminalCapabilities+"|"+responseObj.getKeyTagValue().get(Utilitis.TerminalCapabilities)+
								", "+Utilitis.TerminalType+"|"+responseObj.getKeyTagValue().get(Utilitis.TerminalType)+", "+Utilitis.InterfaceDeviceSerialNumber+"|"+responseObj.getKeyTagValue().get(Utilitis.InterfaceDeviceSerialNumber)+
								", "+Utilitis.TerminalApplicationVersionNumber+"|"+responseObj.getKeyTagValue().get(Utilitis.TerminalApplicationVersionNumber)+", 00"+Utilitis.ApplicationIdentifier+"|"+responseObj.getKeyTagValue().get(Utilitis.ApplicationIdentifier)+
								", 00"+Utilitis.DedicatedFileName+"|"+responseObj.getKeyTagValue().get(Utilitis.DedicatedFileName));


						// The PAN sequence number is left empty when it is missing or equal to
						// "00".
						if(responseObj.getKeyTagValue().get(Utilitis.PANSequenceNumber) != null && !responseObj.getKeyTagValue().get(Utilitis.PANSequenceNumber).equals("00")){
							emvTags.append(", "+ Utilitis.PANSequenceNumber +"|"+responseObj.getKeyTagValue().get(Utilitis.PANSequenceNumber).toString().trim());
						}else{
							emvTags.append(", "+ Utilitis.PANSequenceNumber +"|");
						}

						if(responseObj.getKeyTagValue().get(Utilitis.ApplicationLabel) != null){
							// The label arrives as hex and is turned into text through hexToASCII.
							emvTags.append(", 00"+ Utilitis.ApplicationLabel +"|"+Utilitis.hexToASCII(responseObj.getKeyTagValue().get(Utilitis.ApplicationLabel).toString().trim()));
						}
						else{
							emvTags.append(", 00"+ Utilitis.ApplicationLabel +"|");
						}

						if(responseObj.getKeyTagValue().get(Utilitis.CardHolderName) != null){
							// Slashes are removed from the hex value before conversion.
							emvTags.append(", "+ Utilitis.CardHolderName +"|"+Utilitis.hexToASCII(responseObj.getKeyTagValue().get(Utilitis.CardHolderName).toString().replace("/","").trim()));
						}else{
							emvTags.append(", "+ Utilitis.CardHolderName +"|");
						}

						if(responseObj.getKeyTagValue().get(Utilitis.KSN) != null){
							emvTags.append(", "+Utilitis.KSN+"|"+responseObj.getKeyTagValue().get(Utilitis.KSN).toString().trim()+", "+Utilitis.EncryptedTrack+"|"+responseObj.getKeyTagValue().get(Utilitis.EncryptedTrack));
						}else{
							emvTags.append(", "+Utilitis.KSN+"|, "+Utilitis.EncryptedTrack+"|");
						}

						// Without a non-empty PIN block both PIN fields are empty, except that the
						// block reads "null".
						if(responseObj.getKeyTagValue().get(Utilitis.OnlinePINBlock) != null && !responseObj.getKeyTagValue().get(Utilitis.OnlinePINBlock).toString().equals("")){
							emvTags.append(", "+Utilitis.OnlinePINSMID+"|"+responseObj.getKeyTagValue().get(Utilitis.OnlinePINSMID)+", "+Utilitis.OnlinePINBlock+"|"+responseObj.getKeyTagValue().get(Utilitis.OnlinePINBlock));
						}else{
							emvTags.append(", "+Utilitis.OnlinePINSMID+"|, "+Utilitis.OnlinePINBlock+"|null");
						}

						// Removes "null" directly before a comma, so "9F03|null, 5F2A|…" becomes
						// "9F03|, 5F2A|…"; a "null" at the very end, such as "00C7|null", has no
						// comma and stays.
						listener.plugin.wrapper.setTlv(emvTags.toString().replaceAll("null,", ","));

						listener.plugin.wrapper.setPosEntryMode("051");
						listener.plugin.wrapper.setDongleName(Dongle.RI);
						listener.plugin.wrapper.completeCardRead(listener.plugin.wrapper);
						// The toast is shown after the read has been completed on the wrapper.
						listener.plugin.wrapper.toaster("Card Read Successfully");
					} else
					if("fallback".equalsIgnoreCase(responseObj.getType())) {
						// fallback is signalled before the swiped track data is stored and the
						// read completed.
						listener.plugin.wrapper.fallback();
						JP.last4Pan = responseObj.getMsrPan().substring(responseObj.getMsrPan().length()-4, responseObj.getMsrPan().length());
						listener.plugin.wrapper.setTrack2(responseObj.getMsrTrackData());
						listener.plugin.wrapper.setTrackksn(responseObj.getMsrKsn());
						listener.plugin.wrapper.setDongleName(Dongle.RI);
						listener.plugin.wrapper.setPosEntryMode("021");
						listener.plugin.wrapper.completeCardRead(listener.plugin.wrapper);
					}
				return;
			}
			else if(this.response.getRequestType() == RequestType.MSR_CANCEL || this.response.getRequestType() == RequestType.NFC_CANCEL ||
						this.response.getRequestType() == RequestType.FPR_CANCEL || this.response.getRequestType() == RequestType.CANCEL_ALL ) {
				// Cancel responses are only logged.
				CancelResponse respData = (CancelResponse)this.response.getResponseObj();
				Log.i("Morgan","Cancel data :" +respData.getData());
				return;
			}
			else if(this.response.getRequestType() == RequestType.CLEAR_AIDLIST){
				System.out.println("AID List cleared successfully");
				// Next setup step after the AID list is cleared.
				listener.plugin.loadAidList();
			}
			else if(this.response.getRequestType() == RequestType.CLEAR_PUBLICKEYS){
				System.out.println("Public key cleared successfully");
				// Next setup step after the public keys are cleared.
				listener.plugin.loadPublicKeys();
			}
			else if(this.response.getRequestType() == RequestType.LOAD_AIDLIST){
				System.out.println("AID List loaded successfully");
				// Loading the AID list leads on to clearing the public keys.
				listener.plugin.clearPublicKeys();
			}
			else if(this.response.getRequestType() == RequestType.LOAD_PUBLICKEYS){
				System.out.println("public List loaded successfully");
				listener.plugin.wrapper.toaster("Public Keys Were Loaded Successfully");
				// Final setup step; the GET_DEVICEINFO success branch then returns the serial.
				listener.plugin.ralnoRo.procesRequest(RequestType.GET_DEVICEINFO, null);
			}



		}
		else if(this.response.getCategory().equalsIgnoreCase(KpcProtocol.OutputType.FAILURE_RESPONSE.toString())){
			FailureResponse failureResp = (FailureResponse) this.response.getResponseObj();
			Log.i("morgan","fpr response FAILURE_RESPONSE:" +failureResp.getFailureCode());
			// Only failure code 8 shows the "Transaction Cancelled" toast; other failure codes are
			// only logged.
			if(failureResp.getFailureCode() == 8){
				listener.plugin.wrapper.toaster("Transaction Cancelled");
			}
		}

	}
}
