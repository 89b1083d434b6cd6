package wrapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.valnetia.roamreaderunifiedapi.data.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ralnoro.JP;
import ralnoro.Utilitis;

import zenberel.QPOS;

import galritro.RI;

import wrapperutils.CalculateAmount;

/**
 * @category Wrapper class contains all the necessary components for interacting with the external device
 *
 */
public class Wrapper extends Activity {

	/** Default logger */
	private static final Logger logger = Logger.getLogger(Wrapper.class.getName());

	/** Context of the android application */
	private Context context;

    
    /** Index of the selected dongle */
    int selectedIndex = 0;
	
    /** flag for transaction processed scucessfully or not */
    private boolean status = false;

	/** Device field which is responsible for setting the value of the selected dongle */
    private Dongle dongle;

    /**
	 * Reference of the external SDK interface used by the wrapper for interacting with the Dongle
	 */
	private CommonInterface qposInterface, riInterface, jpInterface;
	
	/** Flag indicating whether the card is a signature card */
	private boolean signatureCard;
	
	/** Flag indication whether the activation is requested or not*/
	private boolean dongleActivation;

	/** Flag indication whether an Read Card request is pending or not */
	private boolean readCardPending;

	/** Flag indication whether a Dongle ID request is pending or not */
	private boolean dongleIdPending;
	
	/** Flag indicating pending discovery process */
	private boolean discoveryPending;

	/** Wrapper listener used for having the call back methods */
	private WrapperListener listener;

	/** Name field which is responsible for setting the name value associated with the read card process */
	private String name;

	/** It represent the dongle ID */
	public String dongleID;

	/** Pan field which is responsible for setting the pan associated with the read card process*/
	private String pan;

	/** Expiry date field which is responsible for setting the expdate associated with the read card process*/
	private String expdate;

	/** Track2 field which is responsible for setting the track2 data associated with the read card process*/
	private String track2;

	/** EMV data associated with the read card process*/
	private String tlv;

	/** Transction certificate data associated with the read card process*/
	private String transactionCertificate;

	/** Complete transaction TLV map associated with the read card process*/
	private String completeTransactionTlvMap;

	/** Card KSN associated with the read card process*/
	private String trackksn;

	/**This variable is used to store amount*/
	private String amount;

	/** Pin information associated with the transaction*/
	private String pin;

	/** PIN KSN associated with the transaction*/
	private String pinksn;

	/** Service code field which is responsible for setting the service code associated with the read card process*/
	private String serviceCode;

	/** It represent the status of pos entry mode*/
	private String posEntryMode;

	/** SDK type associated with the wrapper: 0 = none, 1 = QPOS, 2 = RI, 3 = JP */
	private int sdk;

    /** Bluetooth device object for storing the Bluetooth device */
	private BluetoothDevice bluetoothDevice;

	/**Indication whether it is a card refund or not*/
	private boolean refund = false;

	public boolean getStatus () {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public boolean isSignatureCard() {
		return signatureCard;
	}

	public void setSignatureCard(boolean signatureCard) {
		this.signatureCard = signatureCard;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getExpdate() {
		return expdate;
	}

	public void setExpdate(String expdate) {
		this.expdate = expdate;
	}

	public String getTrack2() {
		return track2;
	}

	public void setTrack2(String track2) {
		this.track2 = track2;
	}

	public String getTlv() {
		return tlv;
	}

	public void setTlv(String tlv) {
		this.tlv = tlv;
	}

	public String getTransactionCertificate() {
		return transactionCertificate;
	}

	public void setTransactionCertificate(String transactionCertificate) {
		this.transactionCertificate = transactionCertificate;
	}

	public String getCompleteTransactionTlvMap() {
		return completeTransactionTlvMap;
	}

	public void setCompleteTransactionTlvMap(String completeTransactionTlvMap) {
		this.completeTransactionTlvMap = completeTransactionTlvMap;
	}

	public String getTrackksn() {
		return trackksn;
	}

	public void setTrackksn(String trackksn) {
		this.trackksn = trackksn;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPinksn() {
		return pinksn;
	}

	public void setPinksn(String pinksn) {
		this.pinksn = pinksn;
	}

	public int getSdk() {
		return sdk;
	}

	public void setSdk(int sdk) {
		this.sdk = sdk;
	}

	public BluetoothDevice getBluetoothDevice() {
		return bluetoothDevice;
	}

	public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}

	public boolean isDongleActivation() {
		return dongleActivation;
	}

	public void setDongleActivation(boolean dongleActivation) {
		this.dongleActivation = dongleActivation;
	}

	public String getPosEntryMode() {
		return posEntryMode;
	}

	public void setPosEntryMode(String posEntryMode) {
		this.posEntryMode = posEntryMode;
	}

	private Device selectedDevice;

	public Device getSelectedDevice() {
		return selectedDevice;
	}

	public void setSelectedDevice(Device selectedDevice) {
		this.selectedDevice = selectedDevice;
	}

	/**
	 * Setter for Dongle type 
	 * 
	 * @param device Dongle
	 */	
	public void setDongleName(Dongle device){
		this.dongle = device;	
	}
	
	/**
	 * Getter for Dongle type
	 * 
	 * @return Dongle Dongle
	 */
	public Dongle getDongleName(){
		return dongle;
	}
	
	/**
	 * Returns true if the transaction is refund
	 * 
	 * @return boolean status
	 */
	public boolean isRefund() {
		return refund;
	}

	/**
	 * Method for setting card refund data
	 * 
	 * @param refund
	 *            
	 */	
	public void setRefund(boolean refund) {
		this.refund = refund;
	}

	/** Dialog used for display the list of applications or dongles */
	Dialog dialog;

	/** List of dongles */
	ArrayList dongleList;
	
	/** 
	 * Constructor for having the device, listener and android context
	 * 
	 * @param context Android context
	 * @param type Dongle type
	 * @param listener Listener used for having call back methods
	 */	
	public Wrapper(Context context, Dongle type, WrapperListener listener){
		this.context = context;
		dongle = type;
		this.listener = listener;
		// Context and dongle must be set first: initDongleType reads the dongle and, for JP,
		// builds the JP interface with this context.
		initDongleType();
	}

	/**
	 * Initialize the dongle
	 */
	public void initialize() {
		// Only QPOS (1) and RI (2) are set up here. The interfaces are created once, on first use,
		// and then reused by every later request.
		switch (sdk) {
		case 1:
			/* Initialize using the QPOS */
			if (qposInterface == null) {
				qposInterface = new QPOS(context, this);
			}
			qposInterface.initializeDongle();
			break;
		case 2:
			/* Initialize using the RI */
			if (riInterface == null) {
				riInterface = new RI(context, this);
			}
			riInterface.initializeDongle();
			break;
		default:
			alerter("Dongle Not Supported");
			break;
		}
	}

	/**
	 * Following method do the following
	 * 	- Get dongle ID
	 */
	public void getDongleID(){
		// Clears the old ID and marks an ID request as pending. When no dongle is chosen yet (sdk
		// 0), connectDongle resumes this request once a device has been picked. Only one request
		// type stays pending at a time.
		dongleID = null;
		dongleIdPending = true;
		readCardPending = false;
		switch(sdk){
			// No dongle is chosen yet, so start discovery or selection. The ID request runs again
			// from connectDongle.
			case 0:
				discoverDongles();
				break;
			case 1:
				/* Get ID using the qpos */
				if (qposInterface == null) {
					qposInterface = new QPOS(context, this);
				}
				qposInterface.getDongleID();
				break;
			case 2:
				/* Get ID using ri */
				if (riInterface == null) {
					riInterface = new RI(context, this);
				}
				// When RI.isSecond() is true, no ID request is sent and no callback follows.
				if(!RI.isSecond())
					riInterface.getDongleID();
				break;
			case 3:
				/* Get ID using jp */
				if (jpInterface == null) {
					jpInterface = new JP(context, this);
				}
				jpInterface.getDongleID();
				break;
			default:
				alerter("Dongle Not Supported");
				break;
		}
	}
	
	/**
	 * This method is responsible for invoking the readCard() method of SDK used for reading the dongle
	 * 
	 * @param amount amount of the transaction.
	 */	
	public synchronized void readCard(String amount){

		// Clears the card and PIN data of any earlier read, so a read that stops early never
		// carries values left over from the one before.
		setTlv(null);
		setTrack2(null);
		setPan(null);
		setName(null);
		setPin(null);
		setPinksn(null);
		setTrackksn(null);
		setServiceCode(null);
		setExpdate(null);
		setPosEntryMode(null);
		/* default status for a signature card is false */
		setSignatureCard(false);
		/* default status for dongle activation is false */
		setDongleActivation(false);
		// Stores the raw input, including any ",refund" suffix, so a read resumed after discovery
		// gets the same string.
		setAmount(amount);
		// Lets connectDongle retry this read with the stored amount once a dongle is selected. Any
		// pending ID request is dropped.
		readCardPending = true;
		dongleIdPending = false;
		
		String str = null;
		// amount must not be null, because this split runs outside the try. For example,
		// "100,refund" sets the refund flag and passes "100" on. The flag stays set until
		// completeCardRead.
		String[] amountRefund = amount.split(",");
		
		if(amountRefund.length > 1 && "refund".equals(amountRefund[1])){
			amount = amountRefund[0];
			setRefund(true);
		}
		// A paypad connected on the way reads this amount once its link is up.
		Utilitis.firstAmount = amount;
		 
		try{

		System.out.println("sdk======" + sdk);
		switch (sdk) {
		case 0:
			discoverDongles();
			break;
			
		case 1:
			if (qposInterface == null)
				qposInterface = new QPOS(context, this);
			
			// When the stored input is exactly "true", it is passed through without conversion.
			// Otherwise the amount, with any suffix removed, goes through
			// CalculateAmount.finalAmount.
			if(!"true".equals(this.amount))
				setAmount(CalculateAmount.finalAmount(amount));
		
			// A result containing "invTip" carries the allowed percentage after "@". For example,
			// "invTip@15" shows "Tip amount cannot be more than 15% of the amount", and no read is
			// started.
			if(getAmount().contains("invTip")){
				str = "Tip amount cannot be more than " + getAmount().split("@")[1] + "% of the amount";
				toaster(str);
			}
			else if(!getAmount().contains("-")) {
				qposInterface.readCard(getAmount());
			}
			else
				toaster("Input Invalid");
			break;
		case 2:
			if (riInterface == null)
				riInterface = new RI(context, this);
			
			if(!"true".equals(this.amount))
	            setAmount(CalculateAmount.finalAmount(amount));
				
			if(getAmount().contains("invTip")){
				str = "Tip amount cannot be more than " + getAmount().split("@")[1] + "% of the amount";
				toaster(str);
			}
			else if(!getAmount().contains("-")) {
				// RI reads are skipped while RI.isSecond() is true.
				if(!RI.isSecond())
					riInterface.readCard(getAmount());
			}
			else
				toaster("Input Invalid");
			break;
		case 3:
			if (jpInterface == null)
				jpInterface = new JP(context, this);
			if (jpInterface != null) {				
				// JP gets the converted amount directly, without the tip or "-" checks used for
				// QPOS and RI.
				jpInterface.readCard(CalculateAmount.finalAmount(amount));
			} else {
				toaster("Input Invalid");
			}
			break;
		default:
			alerter("Dongle Not Supported");
			break;
		}

	} catch (NumberFormatException e) {
		// Every failure inside the try, including ones thrown by the SDK calls, ends in the same
		// "Invalid Amount" toast.
		logger.log(Level.SEVERE, "Error while calculating the amount", e);
		toaster("Invalid Amount");
	} catch (ArithmeticException e) {
		logger.log(Level.SEVERE, "Error while calculating the amount", e);
		toaster("Invalid Amount");
	} catch (NullPointerException e) {
		logger.log(Level.SEVERE, "Error while calculating the amount", e);
		toaster("Invalid Amount");
	} catch (Exception e) {
		logger.log(Level.SEVERE, "Error while calculating the amount", e);
		toaster("Invalid Amount");
	}
	}
	
	/**
	 * This method is responsible for invoking the confirmTransaction() method of SDK used for reading the dongle
	 * 
	 * @param emvData EMV data of the transaction
	 * @param confirmTransaction confirmation data of the transaction
	 * @param emvDataTag EMV data tag of the transaction
	 */	
	public void confirmTransaction(String emvData, String confirmTransaction, String emvDataTag){

		// A confirm needs an interface created by an earlier request on the same sdk; otherwise
		// only "Invalid Request" is shown.
		switch(sdk){
		case 1:
			if(qposInterface == null)
				toaster("Invalid Request");
			else
			{
				// status is reset before every confirm, so the callback reports false unless the
				// SDK sets it to true.
				status = false;
				qposInterface.confirmTransaction(emvData,confirmTransaction,emvDataTag);
			}	
			break;
		case 2:
			if (riInterface == null)
				toaster("Invalid Request");
			else
			{
				status = false;
				riInterface.confirmTransaction(emvData, confirmTransaction, emvDataTag);
			}
			break;
		case 3:
			if (jpInterface == null)				
				toaster("Invalid Request");
			else {
				status = false;
				jpInterface.confirmTransaction(emvData, confirmTransaction, emvDataTag);
			}
			break;
		default:
			alerter("Dongle Not Supported");
			break;
		}
	}

	/**
	 * Following method selects the Emv Application as per the emv selected
	 *	   	 	 
	 * @param position application type selected by the user
	 */	
	public void emvApplication(int position) {
		
		// position is the index picked in the selectApplication list. The interface must already
		// exist, because there is no null check here.
		switch(sdk){
		case 1:
			status = false;
			qposInterface.emvApplication(position);
			break;
		case 2:
			status = false;
			riInterface.emvApplication(position);
			break;
			
		default:
			alerter("Dongle Not Supported");
			break;
		}
	}

	/**
	 * This method is responsible for invoking the pinPrompt() method of SDK used for reading the dongle
	 * 
	 * @param status value passed to the pinPrompt() method of the SDK
	 */
	public void pinPrompt(String status){

		// PIN data is cleared before prompting, so a new prompt never returns the PIN of an
		// earlier one.
		pin = null;
		pinksn = null;
		switch(sdk){
		case 1:
			if(qposInterface == null)
				toaster("Invalid Request");
			else
				qposInterface.pinPrompt(status);
			break;
		case 2:
			if(riInterface == null)
				toaster("Invalid Request");
			else
				riInterface.pinPrompt(status);
			break;
		case 3:
			if(jpInterface == null)
				toaster("Invalid Request");
			else
				jpInterface.pinPrompt(status);
			break;
		default:
			alerter("Dongle Not Supported");
			break;
		}
		
	}

	/**
	 * Following method handles the event when then activity goes to the paused state.
	 */	
	public void pause() {
		
		// Pause and resume apply only to QPOS and RI.
		switch(sdk){
		case 1:
			if(qposInterface != null)
				qposInterface.pause();
			break;
		case 2:
			if(riInterface != null)
				riInterface.pause();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Following method handles the event when then activity is resumed.
	 */	     
	public void resume() {
		switch(sdk){
		case 1:
			if(qposInterface != null)
				qposInterface.resume();
			break;
		case 2:
			if(riInterface != null)
				riInterface.resume();
			break;
			
		default:
			break;
		}
	}

	/**
	 * This method will disconnect the Device
	 */
	public void destroy(){
		
		//Destry the device discovery process
		DongleDiscovery.destroy();
		
		// Discovery is stopped for every sdk, then every interface that was created is destroyed.
		// No alert is raised here.
		if(qposInterface != null)
			qposInterface.destroy();
		if(riInterface != null)
			riInterface.destroy();
		if(jpInterface != null)
			jpInterface.destroy();
	}

	/**
	 * Initialization for sdk
	 */
	private void initDongleType(){
		
		// sdk codes are 0 NONE, 1 QPOS, 2 RI and 3 JP. dongle must not be null. An unmatched value
		// leaves sdk unchanged. This runs again after each selection in connectDongle.
		if(dongle.equals(Dongle.QPOS)){
			sdk = 1;			
		}else if(dongle.equals(Dongle.RI)){
			sdk = 2;
		}else if(dongle.equals(Dongle.NONE)){
			sdk = 0;			
		} else if (dongle.equals(Dongle.JP)) {
			sdk = 3;
			System.out.println("context test" + context);
			// JP is created and started as soon as its type is set, destroying and replacing any
			// earlier JP interface.
			if (jpInterface != null) {
				jpInterface.destroy();
			}
			jpInterface = new JP(context, this);
			jpInterface.startDevice();
		}		
	}
		
	/**
	 * Shows a short toast.
	 * 
	 * @param msg message to be displayed in the toast
	 */		
	public void toaster(String msg){
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}		

	/**
	 * Shows a long toast.
	 * 
	 * @param msg message to be displayed in the toast
	 */		
	public void largeToaster(String msg){
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Builds and shows an error alert with the given message.
	 *  
	 * @param msg message of the alert
	 */	
	public void alerter(String msg){
		AlertDialog.Builder alert = new AlertDialog.Builder(context); 
		alert.setTitle("Error"); 
		alert.setMessage(msg); 
		alert.show();
	}

	/**
	 * This method calls the call back methods of the listener object
	 * 
	 * @param obj wrapper object
	 */			
	public void completeCardRead(Wrapper obj){
		
		// The refund flag set by readCard lasts only until a read completes, so it is already
		// false when the listener runs.
		setRefund(false);
		
		Thread t = Thread.currentThread();
		System.out.println("Current thread name ===>" + t.getName());
		
		listener.onCompleteReadCard(obj);
	}

	/**
	 * This method calls the call back methods of the listener object
	 * 
	 * @param obj wrapper object
	 */			
	public void completeConfirm(Wrapper obj){
		
		listener.onCompleteConfirm(obj);
	}

	/**
	 * This method calls the call back methods of the listener object
	 */		
	public void fallback(){

		listener.onFallback();
	}

	/**
	 * This method shows dialog box for the select the application found on smart card which is
	 * to be processed for the transaction.
	 * 
	 * @param aidLists Array List of application found on card
	 */		
	public void selectApplication(ArrayList aidLists){
		
		/* Instantiate the dialog */
        dialog = new Dialog(context); 
 
        ListView modeList = new ListView(context);     
        // The adapter keeps the aidLists order, so the clicked position is the application index
        // passed to emvApplication.
        ArrayAdapter modeAdapter = new ArrayAdapter(context,android.R.layout.simple_list_item_1,aidLists);
        modeList.setAdapter(modeAdapter);

        
        dialog.setTitle("Please Select An Application"); 
        dialog.setContentView(modeList);	//Assign the list in the dialog box
        
          
        dialog.show();
 
        /* Adding setOnItemClickListener listener to the list items in the dialog box */
        modeList.setOnItemClickListener(new EmvApplicationSelectListener(this));      
		
	}
	
	/**
	 * Method is responsible for returning the pin data to the listener
	 * 
	 * @param obj object holding data
	 */
	public void returnPin(Wrapper obj){
		
		listener.onReturnPin(obj);
		
	}
		
	/**
	 * Method is responsible for sending the dongle ID the listener
	 * 
	 * @param id dongle Id
	 */
	public void returnDongleID(String id){
		listener.onReturnDongleID(id);
	}
	
	/**
	 * This method will be called by DongleDiscovery class when the discovery completed with devices
	 */
	protected void discoveryComplete() {
		
        // When nothing is found, the pending flag is cleared, so neither selection nor retry
        // follows and the caller must issue a new request.
        if (DongleDiscovery.dongleMap.isEmpty() && DongleDiscovery.bluetoothDeviceMap.isEmpty()) {
        	toaster("No Device Detected. Please Turn On The Device And Try Again");
        	discoveryPending = false;
        }
        
		//Verify the pending action
		if(discoveryPending){
			// Resumes the selection for the request that started discovery.
			dongleSelect();
		}
	}

	/**
	 * Method for displaying available dongles 
	 */
	public void dongleSelect(){

		/* List and map for storing the device Names*/
        ArrayList<String> dList = new ArrayList<String>();
		
        /* Collect the names of the discovered devices */
        for(Object item : DongleDiscovery.dongleMap.entrySet()) {
        	Map.Entry entry = (Map.Entry) item;
        	Device key = (Device) entry.getKey();
        	if(key!=null){
        		if(!dList.contains(key))
        	  	dList.add(key.getName());
        	}
        }
        
        for(Object item : DongleDiscovery.bluetoothDeviceMap.entrySet()) {
        	Map.Entry entry = (Map.Entry) item;
        	BluetoothDevice key = (BluetoothDevice) entry.getKey();
        	if(key!=null){
        		if(!dList.contains(key.getName()))
        			dList.add(key.getName());
        	}
        }
 
        /* Filter duplicates with Unique  */
        Set<String> unique = new HashSet<String>();
        // The HashSet drops duplicate names, and the list then takes the set's iteration order,
        // not discovery order.
        unique.addAll(dList);
        dList.clear();
        dList.addAll(unique);        
        // Kept in a field because DongleSelectListener maps the clicked position back to a name
        // through this list.
        dongleList = dList;       
        
        // An empty list restarts discovery with 3 retries and marks it pending, so
        // discoveryComplete calls back into this method.
        if(dongleList.isEmpty()){
        	toaster("Discovering Devices Please Wait");
        	discoveryPending = true;
        	DongleDiscovery.setRetryCount(3);
    		DongleDiscovery.startDongleDiscovery(context, this);
        }else {
        	// A single device is connected directly, without a dialog.
        	if(1 == dongleList.size()){
                connectDongle(dongleList.toArray()[0].toString());
        	}else{
				/* Instantiate the dialog */
				dialog = new Dialog(context);

				ListView modeList = new ListView(context);
				ArrayAdapter modeAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, dongleList);
				modeList.setAdapter(modeAdapter);


				dialog.setTitle("Please Select A Dongle");
				dialog.setContentView(modeList);    //Assign the list in the dialog box


				dialog.show();

				/* Adding setOnItemClickListener listener to the list items in the dialog box */
				modeList.setOnItemClickListener(new DongleSelectListener(this));
			}
        }
	}
	
	/**
	 * Method for connecting the dongle with the given name
	 */
	final void connectDongle(String deviceName) {
		
	       // Iterate over the whole entry set.
	       Iterator it = DongleDiscovery.dongleMap.entrySet().iterator();
	       Iterator btDevice = DongleDiscovery.bluetoothDeviceMap.entrySet().iterator();

			// Names starting with "KT" are looked up in bluetoothDeviceMap, where the receiver
			// stores them as JP. All other names are looked up in dongleMap. The first equal name
			// wins; with no match, the previous dongle type stays.
			if(deviceName.startsWith("KT")){
				// Iterate over the whole entry set.
				while (btDevice.hasNext()) {
					Map.Entry entry = (Map.Entry) btDevice.next();

					BluetoothDevice key = (BluetoothDevice) entry.getKey();

					if (key != null && key.getName().equals(deviceName)) {
						setBluetoothDevice(key);
						setDongleName((Dongle) entry.getValue());
						break;
					}
				}

				// For these devices only a pending ID request is resumed. A pending read stays
				// pending.
				initDongleType();
				
				
				if(dongleIdPending){
					// Cleared before the call, because getDongleID sets the flag again itself.
					dongleIdPending = false;
					getDongleID();
				}				
			}else {
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();

					Device key = (Device) entry.getKey();

					if (key != null && key.getName().equals(deviceName)) {

						setSelectedDevice(key);

						setDongleName((Dongle) entry.getValue());
						break;
					}
				}

				initDongleType();
				
				
				if (readCardPending) {
					// readCard sets its own pending flag again and reuses the stored amount,
					// suffix included. It is skipped while RI.isSecond() is true.
					readCardPending = false;
					if(!RI.isSecond())
						readCard(amount);	
				}else if(dongleIdPending){
					dongleIdPending = false;
					getDongleID();				
				}
			}
	}
	
	/**
	 * Method for discovering the dongles
	 */
	private void discoverDongles(){
		// After a completed discovery, selection runs at once, and dongleSelect restarts discovery
		// if no name is listed. With an empty map, discovery starts. Otherwise a scan is already
		// running, and its end resumes the request.
		if(DongleDiscovery.discoveryComplete) {
			dongleSelect();
		}else if(DongleDiscovery.discoveryComplete && DongleDiscovery.dongleMap.isEmpty()){
        	toaster("Discovering Devices Please Wait");
        	discoveryPending = true;
        	DongleDiscovery.setRetryCount(3);
    		DongleDiscovery.startDongleDiscovery(context, this);   			
    	}else if(!DongleDiscovery.discoveryComplete && DongleDiscovery.dongleMap.isEmpty()){
        	toaster("Discovering Devices Please Wait");
        	discoveryPending = true;
        	DongleDiscovery.setRetryCount(3);
    		DongleDiscovery.startDongleDiscovery(context, this);    		
    	}else{
        	toaster("Discovering Devices Please Wait");
        	discoveryPending = true;
    	}		
	}

	/**
	 * This method will call the dongle status returning call back method
	 */
	public void returnDongleStatus(boolean status) {
    	listener.onDongleConnected(status);
    	
	}

	/**
	 * Always goes through the RI interface, whatever the current sdk.
	 */
	public void dongleWakeUp(){
		if (riInterface == null) {
			riInterface = new RI(context, this);
		}
		riInterface.dongleWakeUp();
	}
}
