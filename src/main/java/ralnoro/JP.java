/*
 * Connects to a card-reader dongle over Bluetooth through the RalnoRo SDK and turns the wrapper's
 * calls into SDK requests. startDevice starts BluetoothService with the selected device's MAC
 * address, registers this object for connection callbacks and initializes RalnoRo with the paypad
 * listener. BluetoothService then reports the link state to processBleconnection. On connect, that
 * method either builds the EMV configuration lists and fetches the dongle ID, or starts a card
 * read for the amount held in Utilitis. readCard, confirmTransaction and pinPrompt each build a
 * request object and pass it to procesRequest. The connected flag, dongleSN and last4Pan carry
 * state between these calls, and a disconnect clears the wrapper's dongle selection and the
 * discovery maps.
 */
package ralnoro;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.ralnoro.mpos.android.BluetoothService;
import com.ralnoro.mpos.android.RalnoRo;
import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IBleConnection;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.request.AIDParameters;
import com.ralnoro.mpos.android.request.CAPublicKey;
import com.ralnoro.mpos.android.request.EMVIssuerScript;
import com.ralnoro.mpos.android.request.GenericDataRequest;
import com.ralnoro.mpos.android.request.LoadAIDList;
import com.ralnoro.mpos.android.request.LoadPublicKeys;
import com.ralnoro.mpos.android.request.PinRequest;
import com.ralnoro.mpos.android.request.StopTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import wrapper.CommonInterface;
import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;

import wrapperutils.CalculateAmount;

public class JP extends Activity implements IBleConnection,
															CommonInterface {
	/**
	 * SDK singleton fetched in the constructor and used for every request. readCard fetches and
	 * initializes it again if it is null.
	 */
	RalnoRo ralnoRo;

	/**
	 * Context passed in by the caller, not this Activity itself. It starts and stops
	 * BluetoothService and is the argument to RalnoRo.getInstance.
	 */
	private Context context;

	/**
	 * Caller-side object: it supplies the selected Bluetooth device and receives toasts, dongle
	 * status, activation flags and the dongle ID.
	 */
	Wrapper wrapper;

	/**
	 * Set by startDevice. processBleconnection nulls it after stopping the service on disconnect.
	 * destroy checks it but leaves it set.
	 */
	private Intent serviceIntent;

	/**
	 * Written from processBleconnection's flag and from isPayPadConnected in getDongleID. It
	 * decides which branch of getDongleID runs.
	 */
	private boolean connected = false;

	public static boolean btstatus;

	/**
	 * Built with this instance and handed to ralnoRo.initialize in startDevice and in readCard's
	 * fallback branch.
	 */
	private IPaypadListener paypadListener = new PaypadResponseListener(this);

	/**
	 * pinPrompt sends a PIN request only when this is non-empty. Nothing in this class assigns it.
	 */
	static String last4Pan;

	/**
	 * Singleton; startDevice registers this object on it as the IBleConnection callback.
	 */
	private BluetoothService bluetoothService;

	/**
	 * Only ever raised from 0 to 1, in getDongleID's connected branch. This class does not read it
	 * anywhere else.
	 */
	private int dongleIdRequests = 0;

	/**
	 * Returned to the wrapper by getDongleID once connected. No code in this class assigns it, so
	 * it stays null unless set from outside.
	 */
	public String dongleSN = null;

	/**
	 * Raw lists filled by setPublicKeyList. loadPublicKeys and loadAidList send them as they
	 * stand, so they are null until setPublicKeyList has run.
	 */
	ArrayList publicKeys, aidList;

	public JP(final Context context, final Wrapper wrapper) {
		new Stack();
		// Both singletons are captured up front. No connection is attempted until startDevice is
		// called.
		this.bluetoothService = BluetoothService.getInstance();
		this.context = context;
		this.ralnoRo = RalnoRo.getInstance(context);
		this.wrapper = wrapper;
	}

	/**
	 * Starts the BluetoothService for the selected device's MAC address and
	 * initializes RalnoRo with the paypad listener.
	 */
	@Override
	public void startDevice() {
		System.out.println(this.wrapper.getBluetoothDevice());
		// With no device selected on the wrapper, startDevice does nothing and reports nothing.
		if (this.wrapper.getBluetoothDevice() != null) {
			try {
				this.wrapper.toaster("Please Wait, Connecting To Device");

				final BluetoothDevice bluetoothDevice = this.wrapper
						.getBluetoothDevice();

				// Registering before startService means this object is already the callback target
				// when the service can first report a connection.
				bluetoothService.registerCallbackResponse(this);

				serviceIntent = new Intent(context, BluetoothService.class);

				System.out.println("startDevice MAC Address :"
						+ bluetoothDevice.getAddress());

				// "MAC" is the extra key under which the address is handed to BluetoothService.
				serviceIntent.putExtra("MAC", bluetoothDevice.getAddress());

				// Any failure here is only printed. The caller gets no status, and ralnoRo may be
				// left uninitialized.
				context.startService(serviceIntent);

				// Runs right after startService returns, without waiting for processBleconnection
				// to report the link.
				ralnoRo.initialize(this.paypadListener);

			} catch (Exception ex) {
				System.out.println("Exception --------------> " + ex);
			}
		}
	}

	@Override
	public void initializeDongle() {
		// This only reports; it never creates or reconnects ralnoRo.
		if (ralnoRo == null) {
			wrapper.toaster("Device Disconnected.Please Ensure that Device Is ON & Click On Tap To Activate To Connect");
		}
	}

	/**
	 * Requests the device info when not yet connected; otherwise returns the
	 * known serial number of the dongle.
	 */
	@Override
	public void getDongleID() {
		// The first call while not connected only asks RalnoRo whether the paypad is connected. It
		// sends GET_DEVICEINFO when it is, and returns nothing to the wrapper on that pass.
		if (null != ralnoRo) {
			// The not-connected branch gives the wrapper no ID; a later call, made once connected
			// is true, returns it.
			if (!this.connected) {
				this.wrapper.setDongleActivation(true);
				// The SDK's answer replaces the flag. The next call takes the else branch only if
				// this returned true or processBleconnection has since set it.
				connected = ralnoRo.isPayPadConnected();
				if (this.connected) {
					ralnoRo.procesRequest(RequestType.GET_DEVICEINFO, null);
				}
			} else {

				System.out.println("ELSE");
				// Also stored in wrapper.dongleID, which readCard checks to decide whether to send
				// GET_DEVICEINFO before READ_ALL.
				this.wrapper.dongleID = this.dongleSN;
				wrapper.returnDongleID(this.dongleSN);

				if (this.dongleIdRequests == 0) {
					this.dongleIdRequests++;
				}

			}

		}
	}

	/**
	 * It Starts the Transaction.User has to pass the amount as a parameter in
	 * the form of String.
	 * 
	 * @input:Amount in Smallest Denomination (e.g. 1000 for Rs. 10 / $10 )
	 */
	@Override
	public void readCard(final String amount1) {

		System.out.println("amount :" + amount1);

		if (ralnoRo != null) {

			// A null or empty amount sends nothing and tells the wrapper nothing.
			if (amount1 != null && !amount1.equals("")) {

				// Converts smallest units to a decimal string. For example, "1000" becomes
				// 1000f/100 = 10.0 and is sent as "10.0", and "1050" becomes "10.5". Non-numeric
				// text makes parseFloat throw NumberFormatException, which is not caught here.
				final String amount = String.valueOf(Float
						.parseFloat(amount1) / 100);
				this.wrapper.setDongleActivation(true);
				GenericDataRequest request = new GenericDataRequest();

				System.out.println("readCard dongle id ===>"
						+ this.wrapper.dongleID);

				// Without a known dongle ID, device info is requested first. The one-second sleep
				// lets that request go out ahead of READ_ALL on the same RalnoRo instance.
				if (this.wrapper.dongleID == null
						|| "".equals(this.wrapper.dongleID)) {
					System.out.println("readCard inside dongle id block");
					ralnoRo.procesRequest(RequestType.GET_DEVICEINFO, null);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Timeout and amount are both passed to the SDK as strings.
				request.setTimeOut("60");
				request.setAmount(amount);
				ralnoRo.procesRequest(RequestType.READ_ALL, request);
			}

		} else {
			// Fallback when ralnoRo is null. It fetches and initializes RalnoRo here, does not
			// start BluetoothService, and sends READ_ALL without the dongle-ID check of the first
			// branch.
			ralnoRo = RalnoRo.getInstance(context);
			this.ralnoRo.initialize(paypadListener);
			if (amount1 != null && !amount1.equals("")) {

				final String amount = String.valueOf(Float
						.parseFloat(amount1) / 100);
				this.wrapper.setDongleActivation(true);
				GenericDataRequest request = new GenericDataRequest();
				request.setTimeOut("60");
				request.setAmount(amount);
				ralnoRo.procesRequest(RequestType.READ_ALL, request);
			}
		}
	}

	/**
	 * Splits the issuer data on "NN" into issuer authentication data,
	 * authorization response code and the issuer scripts (71/72) and sends
	 * them as an EMV issuer script. Without issuer data the transaction is
	 * stopped with "11".
	 */
	@Override
	public void confirmTransaction(String responsecode, String authCode,
			String issuerData) {
		System.out.println("Sample issuer data response code " + responsecode);
		System.out.println("Sample issuer data auth code " + authCode);
		System.out.println("Sample issuer issuerdata " + issuerData);

		// These defaults are the literal text "null", not Java null, so the SDK receives "null"
		// for any part the split does not supply.
		String issuerAuthenticationData = "null";
		String authorizationResponseCode = "null";
		String issuerScript1 = "null";
		String issuerScript2 = "null";
		// A null issuerData, or the text "null", means there is no issuer response, so the else
		// branch stops the transaction instead.
		if (issuerData != null && !issuerData.equals("null")) {
			// The segment count picks the case. For example, "AANNBB" splits to ["AA","BB"] (case
			// 2), and "AANNBBNN71xx" has 3 parts (case 3). split drops trailing empty strings, so
			// "AANNBBNN" also counts as 2. With 1 part or more than 4, no field is filled and the
			// request is still sent with every field "null".
			switch (issuerData.split("NN").length) {
			case 2:
				issuerAuthenticationData = issuerData.split("NN")[0];
				authorizationResponseCode = issuerData.split("NN")[1];
				break;
			case 3:
				issuerAuthenticationData = issuerData.split("NN")[0];
				authorizationResponseCode = issuerData.split("NN")[1];
				// A lone script is routed by its first two characters: "71…" goes to script71 and
				// "72…" to script72. Any other prefix leaves both as "null".
				if (issuerData.split("NN")[2].substring(0, 2).equals("71")) {
					issuerScript1 = issuerData.split("NN")[2];
				} else if (issuerData.split("NN")[2].substring(0, 2).equals(
						"72")) {
					issuerScript2 = issuerData.split("NN")[2];
				}
				System.out.println("reached issuer script1........................");
				System.out.println("issuer script1 is........................"
						+ issuerScript1);
				break;
			case 4:
				issuerAuthenticationData = issuerData.split("NN")[0];
				authorizationResponseCode = issuerData.split("NN")[1];
				// With four parts the order is fixed and the prefixes are not checked: the third
				// part is sent as script71 and the fourth as script72.
				issuerScript1 = issuerData.split("NN")[2];
				issuerScript2 = issuerData.split("NN")[3];
				System.out.println("reached issuer script2........................");
				System.out.println("reached issuer script2........................"
						+ issuerScript2);
				break;

			}
			EMVIssuerScript emvIssuerScript = new EMVIssuerScript();
			emvIssuerScript.setIssuerScript71(issuerScript1);
			emvIssuerScript.setIssuerScript72(issuerScript2);

			emvIssuerScript.setIssuerAuthenticationData(issuerAuthenticationData);

			emvIssuerScript
					.setAuthorizationResponseCode(authorizationResponseCode);
			// authCode is passed through unchanged. It is the only field here that does not come
			// from issuerData.
			emvIssuerScript.setAuthorizationCode(authCode);

			ralnoRo.procesRequest(RequestType.EMV_ISSUERSCRIPT, emvIssuerScript);
		} else {
			StopTransaction stopTransction = new StopTransaction();
			stopTransction.setStopTransaction("11");
			ralnoRo.procesRequest(RequestType.EMV_STOP_TRANSACTION,
					stopTransction);
		}
	}

	/**
	 * Like pause, resume, emvApplication and dongleWakeUp below, this takes no action for this
	 * device.
	 */
	@Override
	public void fallback(String type) {

	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void destroy() {
		// The service is stopped only if startDevice created the intent. serviceIntent is not
		// cleared here, so a repeated destroy calls stopService again.
		if (this.serviceIntent != null) {
			this.context.stopService(serviceIntent);
		}

	}

	@Override
	public void emvApplication(int position) {

	}

	@Override
	public void pinPrompt(final String pin) {
		// The pin argument is only checked for being empty. The request built below carries
		// last4Pan and the format "0", not the pin text.
		if (pin.equals("")) {
			this.wrapper.toaster("Input Invalid");
			return;
		}

		if (this.ralnoRo != null) {

			// When last4Pan is empty, no request is sent and the wrapper is not told.
			if (!last4Pan.equals("")) {
				final PinRequest pinRequest = new PinRequest();

				pinRequest.setLast4DegitPan(last4Pan);
				pinRequest.setPinFormart("0");
				this.ralnoRo.procesRequest(RequestType.PIN_CAPTURE, pinRequest);
			}

		}
	}

	@Override
	public void dongleWakeUp() {

	}

	/**
	 * Handles the bluetooth connection state: on connect either loads the EMV
	 * key/AID configuration (when mapping) or starts reading the card; on
	 * disconnect resets the dongle state and stops the BluetoothService.
	 */
	@Override
	public void processBleconnection(final Boolean bluetooth,
			final String message) {

		System.out.println("bluetooth===" + bluetooth + " & arg1 ===" + message);

		// The flag is updated before any sleeping, so a getDongleID call made meanwhile already
		// sees the new state.
		this.connected = bluetooth;

		try {
			if (bluetooth) {
				// These sleeps block whichever thread delivers the callback: about four seconds
				// before branching, and six on the mapping path before getDongleID runs.
				Thread.sleep(2000);
				this.wrapper.returnDongleStatus(true);
				Thread.sleep(2000);
				System.out.println("isMapping===" + Utilitis.isMapping);
				// While Utilitis.isMapping is true, a connection is used for configuration instead
				// of a sale. It is reset below, so the next connection reads a card.
				if (Utilitis.isMapping) {

					// setPublicKeyList only fills publicKeys and aidList in memory. The requests
					// that send them are loadPublicKeys and loadAidList, and only CLEAR_AIDLIST is
					// sent on this path.
					setPublicKeyList();
					ralnoRo.procesRequest(RequestType.CLEAR_AIDLIST, null);

					Utilitis.isMapping = false;
					Thread.sleep(2000);
					// connected is true at this point, so getDongleID takes its else branch and
					// returns dongleSN to the wrapper.
					this.getDongleID();

				} else {
					// readCard divides by 100, so the value from CalculateAmount.finalAmount is
					// treated as smallest units.
					this.readCard(CalculateAmount.finalAmount(Utilitis.firstAmount));
				}
			} else {
				System.out.println("KANHA DISCONNECTED");
				// Already false from the assignment above; the wrapper state below is then reset
				// to no selected device, no dongle and SDK 0.
				this.connected = false;
				this.wrapper.setSelectedDevice(null);
				this.wrapper.setDongleName(Dongle.NONE);
				this.wrapper.setSdk(0);
				// Both static discovery maps are replaced with empty ones, so earlier discovery
				// results are dropped.
				DongleDiscovery.dongleMap = new HashMap<>();
				DongleDiscovery.bluetoothDeviceMap = new HashMap<>();
				this.wrapper.returnDongleStatus(false);
				if (this.serviceIntent != null) {
					// stopService matches the service by component, so this new Intent stops the
					// service started in startDevice. Nulling the field afterwards keeps destroy
					// from stopping it again.
					this.serviceIntent = new Intent(context,
							BluetoothService.class);
					context.stopService(this.serviceIntent);
					this.serviceIntent = null;
				}
			}
		} catch (Exception e) {
			// Exceptions here, including InterruptedException from the sleeps, are printed and
			// swallowed. If one is thrown before isMapping is reset, the flag stays true for the
			// next connection.
			e.printStackTrace();
		}
	}

	void clearPublicKeys() {
		// Sends the clear request with no payload; it does not touch the in-memory publicKeys
		// list.
		ralnoRo.procesRequest(RequestType.CLEAR_PUBLICKEYS, null);
	}

	void loadAidList() {
		LoadAIDList loadAidList = new LoadAIDList();
		// aidList is sent as it stands, including null if setPublicKeyList has not run.
		loadAidList.setList(aidList);
		ralnoRo.procesRequest(RequestType.LOAD_AIDLIST, loadAidList);
	}

	void loadPublicKeys() {
		LoadPublicKeys loadPublicKeys = new LoadPublicKeys();
		// Same as loadAidList, for publicKeys.
		loadPublicKeys.setList(publicKeys);
		ralnoRo.procesRequest(RequestType.LOAD_PUBLICKEYS, loadPublicKeys);
	}

	// Builds the CA public key list and the AID list that are loaded into the dongle.
	private void setPublicKeyList() {
		// Each call replaces the list with a new one. Every entry is four hex strings: a five-byte
		// value shared by its group of entries, a one-byte value that is distinct within the
		// group, a long hex value, and "03" for every entry.
		publicKeys = new ArrayList();
		publicKeys.add(new CAPublicKey("A000000003", "07",
				"A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F",
				"03"));
		publicKeys.add(new CAPublicKey("A000000003", "08",
				"D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B",
				"03"));
		publicKeys.add(new CAPublicKey("A000000003", "09",
				"9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41",
				"03"));
		publicKeys.add(new CAPublicKey("A000000004", "04",
				"A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5",
				"03"));
		publicKeys.add(new CAPublicKey("A000000004", "05",
				"B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597",
				"03"));
		publicKeys.add(new CAPublicKey("A000000004", "06",
				"CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747F",
				"03"));
		publicKeys.add(new CAPublicKey("A000000025", "0E",
				"AA94A8C6DAD24F9BA56A27C09B01020819568B81A026BE9FD0A3416CA9A71166ED5084ED91CED47DD457DB7E6CBCD53E560BC5DF48ABC380993B6D549F5196CFA77DFB20A0296188E969A2772E8C4141665F8BB2516BA2C7B5FC91F8DA04E8D512EB0F6411516FB86FC021CE7E969DA94D33937909A53A57F907C40C22009DA7532CB3BE509AE173B39AD6A01BA5BB85",
				"03"));
		publicKeys.add(new CAPublicKey("A000000025", "0F",
				"C8D5AC27A5E1FB89978C7C6479AF993AB3800EB243996FBB2AE26B67B23AC482C4B746005A51AFA7D2D83E894F591A2357B30F85B85627FF15DA12290F70F05766552BA11AD34B7109FA49DE29DCB0109670875A17EA95549E92347B948AA1F045756DE56B707E3863E59A6CBE99C1272EF65FB66CBB4CFF070F36029DD76218B21242645B51CA752AF37E70BE1A84FF31079DC0048E928883EC4FADD497A719385C2BBBEBC5A66AA5E5655D18034EC5",
				"03"));
		publicKeys.add(new CAPublicKey("A000000025", "10",
				"CF98DFEDB3D3727965EE7797723355E0751C81D2D3DF4D18EBAB9FB9D49F38C8C4A826B99DC9DEA3F01043D4BF22AC3550E2962A59639B1332156422F788B9C16D40135EFD1BA94147750575E636B6EBC618734C91C1D1BF3EDC2A46A43901668E0FFC136774080E888044F6A1E65DC9AAA8928DACBEB0DB55EA3514686C6A732CEF55EE27CF877F110652694A0E3484C855D882AE191674E25C296205BBB599455176FDD7BBC549F27BA5FE35336F7E29E68D783973199436633C67EE5A680F05160ED12D1665EC83D1997F10FD05BBDBF9433E8F797AEE3E9F02A34228ACE927ABE62B8B9281AD08D3DF5C7379685045D7BA5FCDE58637",
				"03"));
		publicKeys.add(new CAPublicKey("A000000025", "03",
				"B0C2C6E2A6386933CD17C239496BF48C57E389164F2A96BFF133439AE8A77B20498BD4DC6959AB0C2D05D0723AF3668901937B674E5A2FA92DDD5E78EA9D75D79620173CC269B35F463B3D4AAFF2794F92E6C7A3FB95325D8AB95960C3066BE548087BCB6CE12688144A8B4A66228AE4659C634C99E36011584C095082A3A3E3",
				"03"));
		publicKeys.add(new CAPublicKey("A000000025", "02",
				"AF4B8D230FDFCB1538E975795A1DB40C396A5359FAA31AE095CB522A5C82E7FFFB252860EC2833EC3D4A665F133DD934EE1148D81E2B7E03F92995DDF7EB7C90A75AB98E69C92EC91A533B21E1C4918B43AFED5780DE13A32BBD37EBC384FA3DD1A453E327C56024DACAEA74AA052C4D",
				"03"));
		publicKeys.add(new CAPublicKey("A000000025", "04",
				"D0F543F03F2517133EF2BA4A1104486758630DCFE3A883C77B4E4844E39A9BD6360D23E6644E1E071F196DDF2E4A68B4A3D93D14268D7240F6A14F0D714C17827D279D192E88931AF7300727AE9DA80A3F0E366AEBA61778171737989E1EE309",
				"03"));
		publicKeys.add(new CAPublicKey("A000000025", "65",
				"E53EB41F839DDFB474F272CD0CBE373D5468EB3F50F39C95BDF4D39FA82B98DABC9476B6EA350C0DCE1CD92075D8C44D1E57283190F96B3537D9E632C461815EBD2BAF36891DF6BFB1D30FA0B752C43DCA0257D35DFF4CCFC98F84198D5152EC61D7B5F74BD09383BD0E2AA42298FFB02F0D79ADB70D72243EE537F75536A8A8DF962582E9E6812F3A0BE02A4365400D",
				"03"));
		publicKeys.add(new CAPublicKey("A000000524", "01",
				"ED2CBDC0E377CFE24640B819AAA606EF9B177F50A4C55917A53266CFB90DCA7C39D0C429207BFC29786945F912D59AA67508C62FA5B19E187D9FAEFB718084E14E7ADDBCC69211D4418CDE26FD10FCE8BFFFC46877768FED780615E74AA162EC823CF548FFEE5B263A9FE56FF42DE215A7112F9A1878DF81178AD1D69F0D47F5",
				"03"));
		publicKeys.add(new CAPublicKey("A000000524", "02",
				"B628CAB46EC37E24B0EFE78FD651BADC2545958B4D088FE8DA8CF7F04CF1916EF894386376608814C2F6F1662D964D0F7CA34C29E2FFEBF4AB4AB8E35BACCCF6D653EBB06AA1FCA3A877A6644B54894B9E1FAFBA7206F40BB4AF2EE7F9964F8259CE8A82DB00460B5820FA4CDF0D213E3710F5CA40838D57FC956B134760A0B1",
				"03"));
		publicKeys.add(new CAPublicKey("A000000524", "03",
				"E703A908FFAE3730F82E550869A294C1FF1DA25F2B53D2C8BB18F770DAD505135D03D5EC8EE3926550051C3D4857F6FEDB882C2889E0B25F389F78741F2931A92D45D3A47E62810D3253653AB0AB3570C35DFD08D3167B6DB42ED28F765186F4287CDAF9D9BAD20BCE2C4ECFECDD218E50F1FCC718878882F3934A6FEB502CFCAD615A2B2E279A0868DDA9489DFA9CD9",
				"03"));
		publicKeys.add(new CAPublicKey("A000000524", "04",
				"AC0019624FC0A72270C6885CC0B3C9140C351FCFE6F8145881A27750393453D3265F69E7658132D8D253EDF8991E2BA32B782D39ADE1FF1FC8F211F5DF51A0007C761AD9882587BD6A36AECD3ABBF944307AC97A2D905FAB489C3E1CCD76DE9EB93ECFAB2BB84F34E770119E356DC6372D8685DA8EB92FCAC7B53C0167100E4CDFB9830D1C45E787E44C9F6A42EC131A6A4CD66BBE4F93CA91FDF157C7B22FC7221A6348F0EDA6151302A80EF77D6CA5",
				"03"));
		publicKeys.add(new CAPublicKey("A000000524", "05",
				"C04E80180369898AAEF6EE7741EDED25239D765301614B5B41A008CA3009358D626D828BC5F1B1E04A2DC1367101266905D262003BE747FD231C9B0011F2F2B21BA8E4C0F4CA5E93ED9DBB2E92ABC450576A4EB59AD00DCA59C8BF3230E4B19D43452871C6215D837663310DF43CAEA1B9B08C1F500AF1B550F62E18D70EEE9E9475321BCD1799AB193E0BC849DACE892A0E6A1F42FE0786DB30345AE1A0E7E4C4B71640E03BFD2832C491A7D83F3B4EF4D388CDDBB748C2FD1D9D4A9BF52FC856CBA088D4B274846002C23CDA722C5CFF3B1F8218A1843B0426474BDC92F2F5E31FBF321CC17480AD069DF55381F2E601D5CBA7B871253F",
				"03"));
		publicKeys.add(new CAPublicKey("A000000524", "6B",
				"C9DFDB625ADA4B5E86049F85A0237627B59524F52BD499B4C5482C1EE012D61A1446E9383CC0B7EE2922D323A5ECDA12941EA8177CFA512DA6B5B7663A89B793B10D314CBB776EB96D0B1734EDE7E1591713915E9991B7B4E8A017A6901279AEBDD6136C9FE7E0C6CBF94C77FA606B629D00B1F890473905EB4DAD1AD93B29C2C1829A82F880B08986B9387611EE409D0103",
				"03"));
		publicKeys.add(new CAPublicKey("A000000065", "10",
				"99B63464EE0B4957E4FD23BF923D12B61469B8FFF8814346B2ED6A780F8988EA9CF0433BC1E655F05EFA66D0C98098F25B659D7A25B8478A36E489760D071F54CDF7416948ED733D816349DA2AADDA227EE45936203CBF628CD033AABA5E5A6E4AE37FBACB4611B4113ED427529C636F6C3304F8ABDD6D9AD660516AE87F7F2DDF1D2FA44C164727E56BBC9BA23C0285",
				"03"));
		publicKeys.add(new CAPublicKey("A000000065", "12",
				"ADF05CD4C5B490B087C3467B0F3043750438848461288BFEFD6198DD576DC3AD7A7CFA07DBA128C247A8EAB30DC3A30B02FCD7F1C8167965463626FEFF8AB1AA61A4B9AEF09EE12B009842A1ABA01ADB4A2B170668781EC92B60F605FD12B2B2A6F1FE734BE510F60DC5D189E401451B62B4E06851EC20EBFF4522AACC2E9CDC89BC5D8CDE5D633CFD77220FF6BBD4A9B441473CC3C6FEFC8D13E57C3DE97E1269FA19F655215B23563ED1D1860D8681",
				"03"));
		publicKeys.add(new CAPublicKey("A000000065", "14",
				"AEED55B9EE00E1ECEB045F61D2DA9A66AB637B43FB5CDBDB22A2FBB25BE061E937E38244EE5132F530144A3F268907D8FD648863F5A96FED7E42089E93457ADC0E1BC89C58A0DB72675FBC47FEE9FF33C16ADE6D341936B06B6A6F5EF6F66A4EDD981DF75DA8399C3053F430ECA342437C23AF423A211AC9F58EAF09B0F837DE9D86C7109DB1646561AA5AF0289AF5514AC64BC2D9D36A179BB8A7971E2BFA03A9E4B847FD3D63524D43A0E8003547B94A8A75E519DF3177D0A60BC0B4BAB1EA59A2CBB4D2D62354E926E9C7D3BE4181E81BA60F8285A896D17DA8C3242481B6C405769A39D547C74ED9FF95A70A796046B5EFF36682DC29",
				"03"));
		publicKeys.add(new CAPublicKey("A000000065", "09",
				"B72A8FEF5B27F2B550398FDCC256F714BAD497FF56094B7408328CB626AA6F0E6A9DF8388EB9887BC930170BCC1213E90FC070D52C8DCD0FF9E10FAD36801FE93FC998A721705091F18BC7C98241CADC15A2B9DA7FB963142C0AB640D5D0135E77EBAE95AF1B4FEFADCF9C012366BDDA0455C1564A68810D7127676D493890BD",
				"03"));
		publicKeys.add(new CAPublicKey("A000000152", "01",
				"8D1727AB9DC852453193EA0810B110F2A3FD304BE258338AC2650FA2A040FA10301EA53DF18FD9F40F55C44FE0EE7C7223BC649B8F9328925707776CB86F3AC37D1B22300D0083B49350E09ABB4B62A96363B01E4180E158EADDD6878E85A6C9D56509BF68F0400AFFBC441DDCCDAF9163C4AACEB2C3E1EC13699D23CDA9D3AD",
				"03"));
		publicKeys.add(new CAPublicKey("A000000152", "03",
				"BF321241BDBF3585FFF2ACB89772EBD18F2C872159EAA4BC179FB03A1B850A1A758FA2C6849F48D4C4FF47E02A575FC13E8EB77AC37135030C5600369B5567D3A7AAF02015115E987E6BE566B4B4CC03A4E2B16CD9051667C2CD0EEF4D76D27A6F745E8BBEB45498ED8C30E2616DB4DBDA4BAF8D71990CDC22A8A387ACB21DD88E2CC27962B31FBD786BBB55F9E0B041",
				"03"));
		publicKeys.add(new CAPublicKey("A000000152", "04",
				"8EEEC0D6D3857FD558285E49B623B109E6774E06E9476FE1B2FB273685B5A235E955810ADDB5CDCC2CB6E1A97A07089D7FDE0A548BDC622145CA2DE3C73D6B14F284B3DC1FA056FC0FB2818BCD7C852F0C97963169F01483CE1A63F0BF899D412AB67C5BBDC8B4F6FB9ABB57E95125363DBD8F5EBAA9B74ADB93202050341833DEE8E38D28BD175C83A6EA720C262682BEABEA8E955FE67BD9C2EFF7CB9A9F45DD5BDA4A1EEFB148BC44FFF68D9329FD",
				"03"));
		publicKeys.add(new CAPublicKey("A000000152", "05",
				"E1200E9F4428EB71A526D6BB44C957F18F27B20BACE978061CCEF23532DBEBFAF654A149701C14E6A2A7C2ECAC4C92135BE3E9258331DDB0967C3D1D375B996F25B77811CCCC06A153B4CE6990A51A0258EA8437EDBEB701CB1F335993E3F48458BC1194BAD29BF683D5F3ECB984E31B7B9D2F6D947B39DEDE0279EE45B47F2F3D4EEEF93F9261F8F5A571AFBFB569C150370A78F6683D687CB677777B2E7ABEFCFC8F5F93501736997E8310EE0FD87AFAC5DA772BA277F88B44459FCA563555017CD0D66771437F8B6608AA1A665F88D846403E4C41AFEEDB9729C2B2511CFE228B50C1B152B2A60BBF61D8913E086210023A3AA499E423",
				"03"));
		publicKeys.add(new CAPublicKey("A000000152", "5A",
				"EDD8252468A705614B4D07DE3211B30031AEDB6D33A4315F2CFF7C97DB918993C2DC02E79E2FF8A2683D5BBD0F614BC9AB360A448283EF8B9CF6731D71D6BE939B7C5D0B0452D660CF24C21C47CAC8E26948C8EED8E3D00C016828D642816E658DC2CFC61E7E7D7740633BEFE34107C1FB55DEA7FAAEA2B25E85BED948893D07",
				"03"));
		publicKeys.add(new CAPublicKey("A000000152", "5B",
				"D3F45D065D4D900F68B2129AFA38F549AB9AE4619E5545814E468F382049A0B9776620DA60D62537F0705A2C926DBEAD4CA7CB43F0F0DD809584E9F7EFBDA3778747BC9E25C5606526FAB5E491646D4DD28278691C25956C8FED5E452F2442E25EDC6B0C1AA4B2E9EC4AD9B25A1B836295B823EDDC5EB6E1E0A3F41B28DB8C3B7E3E9B5979CD7E079EF024095A1D19DD",
				"03"));
		publicKeys.add(new CAPublicKey("A000000152", "5C",
				"833F275FCF5CA4CB6F1BF880E54DCFEB721A316692CAFEB28B698CAECAFA2B2D2AD8517B1EFB59DDEFC39F9C3B33DDEE40E7A63C03E90A4DD261BC0F28B42EA6E7A1F307178E2D63FA1649155C3A5F926B4C7D7C258BCA98EF90C7F4117C205E8E32C45D10E3D494059D2F2933891B979CE4A831B301B0550CDAE9B67064B31D8B481B85A5B046BE8FFA7BDB58DC0D7032525297F26FF619AF7F15BCEC0C92BCDCBC4FB207D115AA65CD04C1CF982191",
				"03"));
		publicKeys.add(new CAPublicKey("A000000152", "5D",
				"AD938EA9888E5155F8CD272749172B3A8C504C17460EFA0BED7CBC5FD32C4A80FD810312281B5A35562800CDC325358A9639C501A537B7AE43DF263E6D232B811ACDB6DDE979D55D6C911173483993A423A0A5B1E1A70237885A241B8EEBB5571E2D32B41F9CC5514DF83F0D69270E109AF1422F985A52CCE04F3DF269B795155A68AD2D6B660DDCD759F0A5DA7B64104D22C2771ECE7A5FFD40C774E441379D1132FAF04CDF55B9504C6DCE9F61776D81C7C45F19B9EFB3749AC7D486A5AD2E781FA9D082FB2677665B99FA5F1553135A1FD2A2A9FBF625CA84A7D736521431178F13100A2516F9A43CE095B032B886C7A6AB126E203BE7",
				"03"));

		// Every first argument here also appears as a group value in publicKeys. The last three
		// arguments are the same for all eight entries.
		aidList = new ArrayList();
		aidList.add(new AIDParameters("A000000004","1010","0002","3031","00","01"));
		aidList.add(new AIDParameters("A000000004","3060","0002","3031","00","01"));
		aidList.add(new AIDParameters("A000000003","1010","008C","3031","00","01"));
		aidList.add(new AIDParameters("A000000003","2010","008C","3031","00","01"));
		aidList.add(new AIDParameters("A000000003","3010","008C","3031","00","01"));
		aidList.add(new AIDParameters("A000000524","1010","0064","3031","00","01"));
		aidList.add(new AIDParameters("A000000152","3010","0001","3031","00","01"));
		aidList.add(new AIDParameters("A000000065","1010","0200","3031","00","01"));

	}
}
