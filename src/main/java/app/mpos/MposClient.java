/*
 * Builds form-encoded request bodies for the MPOS gateway, posts them through HttpPostTask, and
 * runs a two-step reply flow driven by the state field. sendSdkRequest posts the transaction.
 * HttpPostTask.onPostExecute then calls handleResponse on the singleton. While state is 1001, the
 * reply decides whether to prompt for a PIN, ask the caller to confirm, submit a charge slip or
 * forward the reply as it is. After a charge slip is posted, state -1001 makes handleResponse
 * merge newToken and printData from the stored first reply into the second one. Set the
 * environment before sending, because getEnvironmentUrl dereferences it.
 */
package app.mpos;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.HttpPostTask;

import impl.PosResponder;

import pojo.Environment;

import wrapper.Wrapper;

public final class MposClient {

	/**
	 * Holds the body of the current request; sendSdkRequest swaps in a new buffer, while
	 * submitChargeSlip clears and refills the existing one.
	 */
	private StringBuffer queryBuffer = null;

	private String requestData = null;

	private String merchantId = null;

	private String terminalId = null;

	private Environment environment = null;

	private String customUrl = null;

	private Wrapper card = null;

	/**
	 * 1001 means a transaction reply is expected and -1001 means a charge-slip reply is expected;
	 * any other value makes handleResponse forward replies untouched.
	 */
	private int state;

	/**
	 * Static; holds the transaction reply saved by handleResponse, which submitChargeSlip and the
	 * -1001 branch read later.
	 */
	private static String lastResponse = null;

	private static HttpPostTask httpTask = null;

	private Wrapper callback = null;

	private static MposClient instance;
	/**
	 * Lazily built table from Environment ordinal to the case numbers in getEnvironmentUrl.
	 */
	private static int[] environmentOrdinals;

	public MposClient() {
		queryBuffer = new StringBuffer();
	}

	/**
	 * Created on first call. Responses are always delivered to this instance, because bindHttpTask
	 * registers it as the callback, even when another object made the post.
	 */
	public static MposClient getInstance() {
		if (instance == null) {
			instance = new MposClient();
		}
		return instance;
	}

	/**
	 * HttpPostTask.getInstance builds a new task on every call, so each post gets a fresh
	 * AsyncTask, which can only be executed once.
	 */
	private static void bindHttpTask() {
		httpTask = HttpPostTask.getInstance();
		httpTask.setCallback(instance);
	}

	/**
	 * Method is used to post transaction to MPOS server.
	 */
	public final void sendSdkRequest() {

		// clear earlier buffered data if any
		clearBuffer();

		// Parameters are joined as key=value pairs separated by "&", for example
		// method=requestFromMPOSSDK&data=...&mid=...&tid=...
		StringBuffer sBuffer = new StringBuffer();

		sBuffer.append("method".concat(
				"=").concat(
				"requestFromMPOSSDK"));
		sBuffer.append("&".concat(
				"data").concat("=").concat(
				Uri.encode(this.requestData)));
		sBuffer.append("&"
				.concat("mid").concat("=")
				.concat(Uri.encode(this.merchantId)));
		sBuffer.append("&"
				.concat("tid").concat("=")
				.concat(Uri.encode(this.terminalId)));
		
		// Card fields are sent only when a card is set. cardData carries track2 if present,
		// otherwise TLV, and is left out when both are null while the other card fields are still
		// appended.
		if (this.card != null) {

			// based on call from device then append track2
			if (this.card.getTrack2() != null) {
				sBuffer.append("&".concat(
						"cardData").concat(
						"=").concat(
						Uri.encode(this.card.getTrack2())));
			} else if (this.card.getTlv() != null) {
				sBuffer.append("&".concat(
						"cardData").concat(
						"=").concat(
						Uri.encode(this.card.getTlv())));
			}

			// Serial number of connected reader
			sBuffer.append(
					"&"
							.concat("dongleSerialNo")
							.concat("=")
							.concat(Uri.encode(this.card.dongleID)));
			
			// for SDK customers
			sBuffer.append(
					"&"
							.concat("customField5")
							.concat("=")
							.concat(card.getTrackksn() == null ? "" : Uri.encode(card.getTrackksn())));
			
			// A null KSN or PIN is sent as an empty value rather than being left out.
			sBuffer.append(
					"&"
							.concat("customField6")
							.concat("=")
							.concat(card.getPinksn() == null ? "" : Uri.encode(card.getPinksn())));
			
			sBuffer.append(
					"&"
							.concat("customField7")
							.concat("=")
							.concat(card.getPin() == null ? "" : Uri.encode(card.getPin())));
			
			sBuffer.append(
					"&"
							.concat("cardType")
							.concat("=")
							.concat(Uri.encode(this.card.getPosEntryMode())));
			
			sBuffer.append(
					"&"
							.concat("cardDataType")
							.concat("=")
							.concat(this.card.getDongleName().name()));
			sBuffer.append(
					"&"
							.concat("fallback")
							.concat("=")
							.concat("false"));
			
		}

		// Replacing the buffer means the clearBuffer call above only emptied the previous one.
		this.queryBuffer = sBuffer;

		bindHttpTask();

		// Only case 5 (custom URL) can produce a null or empty URL. In that case error 8002 goes
		// straight to PosResponder and no network call is made.
		String url = this.getEnvironmentUrl();
		if (url != null && url.length() > 0) {
			// doInBackground reads index 0 as the POST body and index 1 as the URL, so this order
			// must be kept.
			httpTask.execute(new String[] { this.queryBuffer.toString(), url });
		} else {
			JSONObject finalResponse = PosResponder.buildErrorResponse(
					"8002",
					"Input is missing required parameters");
			PosResponder.getInstance()
			.sendResponse(finalResponse.toString());
		}

	}

	private String getEnvironmentUrl() {
		String url = null;

		// Switching on the mapped number rather than the raw ordinal keeps each URL bound to its
		// named constant. An unmapped constant reads 0 and falls to default.
		switch (getEnvironmentOrdinals()[this.environment.ordinal()]) { // Load url based on
													// environment
			case 1:
				url = "http://203.0.113.10:9090/webaxn/plugin?plugin=ipru&";
				break;
			case 2:
				url = "https://staging.gateway.example/webaxn/plugin?plugin=ipru&";
				break;
			case 3:
				url = "https://preprod.gateway.example/webaxn/plugin?plugin=ipru&";
				break;
			case 4:
				url = "https://prod.gateway.example/webaxn/plugin?plugin=ipru&";
				break;
			case 5:
				url = this.customUrl;
				break;
			default:
				url = "https://staging.gateway.example/webaxn/plugin?plugin=ipru&";
				break;
		}
		return url;
	}

	/**
	 * Builds a createChargeslip request from the first element of result in lastResponse. A
	 * JSONException or NullPointerException is only printed, so nothing is posted and no reply
	 * reaches PosResponder.
	 */
	public final void submitChargeSlip(String responseCode) {

		clearBuffer();

		try {

			JSONObject jsonResponse = new JSONObject(lastResponse);

			JSONArray jsonArray = jsonResponse
					.getJSONArray("result");
			JSONObject jsonObject = jsonArray.getJSONObject(0);

			queryBuffer.append("method".concat(
					"=").concat(
					"createChargeslip"));

			// txnId, imei, serialNo and pinBlock become empty when absent or null. AuthCode, MID
			// and TID use getString and throw if missing.
			queryBuffer
					.append("&"
							.concat("transactionId")
							.concat("=")
							.concat(jsonObject
									.isNull("txnId") ? ""
									: jsonObject
											.getString("txnId")));
			queryBuffer.append("&"
					.concat("responseCode")
					.concat("=").concat(responseCode));
			queryBuffer.append("&"
					.concat("AuthCode")
					.concat("=")
					.concat(
							jsonObject
									.getString("AuthCode")));
			queryBuffer.append("&"
					.concat("mid")
					.concat("=")
					.concat(
							Uri.encode(jsonObject.getString("MID"))));
			queryBuffer.append("&"
					.concat("tid")
					.concat("=")
					.concat(
							Uri.encode(jsonObject.getString("TID"))));
			queryBuffer.append("&"
					.concat("imei")
					.concat("=")
					.concat(
							jsonObject.isNull("imei") ? ""
									: jsonObject.getString("imei")));
			queryBuffer
					.append("&"
							.concat("serialNo")
							.concat("=")
							.concat(jsonObject
									.isNull("serialNo") ? ""
									: jsonObject
											.getString("serialNo")));

			queryBuffer.append("&".concat(
					"signId").concat(
					"=").concat("?"));

			queryBuffer.append("&".concat(
					"tipAmount").concat(
					"=").concat("0"));

			queryBuffer.append("&".concat(
					"rating").concat("=")
					.concat("-1"));

			queryBuffer.append("&".concat(
					"pan").concat("=")
					.concat(""));

			queryBuffer
					.append("&"
							.concat("pinBlock")
							.concat("=")
							.concat(jsonObject
									.isNull("pinBlock") ? ""
									: jsonObject
											.getString("pinBlock")));

			bindHttpTask();

			String url = this.getEnvironmentUrl();
			if (url != null && url.length() > 0) {
				httpTask.execute(new String[] { this.queryBuffer.toString(),
						url });
			} else {
				JSONObject finalResponse = PosResponder.buildErrorResponse(
						"8002",
						"Input is missing required parameters");
				PosResponder.getInstance()
				.sendResponse(finalResponse.toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	public final void handleResponse(String response) {

		// 1001: awaiting the transaction result
		if (this.state == 1001) {

			try {

				// Stored before parsing so that submitChargeSlip and the later -1001 branch read
				// this exact reply.
				lastResponse = response;

				String responseCode = null;
				String signatureUrl = null;
				JSONObject JsonObj = new JSONObject(response);
				JSONArray jsonArray = JsonObj
						.getJSONArray("result");
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				responseCode = jsonObject
						.getString("responseCode");

				if (jsonObject.has("issuerData")) {
					signatureUrl = jsonObject
							.getString("issuerData");
				}

				// Codes 0001 and 0002 are checked first, so any signature URL is ignored for them.
				// The first two characters of txnId are dropped, so "AB12345" becomes "12345".
				// State stays 1001.
				if ("0001".equals(responseCode)
						|| "0002"
								.equals(responseCode)) {

					String txnId = jsonObject.getString("txnId");
					String txnIdTemp = txnId.substring(2, txnId.length());

					callback.pinPrompt(txnIdTemp);

				} else if (signatureUrl != null
						&& !"null".equals(signatureUrl)
						&& signatureUrl.length() > 0) {

					// The signature branch runs for any other code, including 0000, so no charge
					// slip is submitted here. The literal text "null" counts as no URL.
					this.state = -1001;

					String authCode = jsonObject
							.getString("AuthCode");

					callback.confirmTransaction(responseCode, authCode,
							signatureUrl);

				}

				else if ("0000"
						.equals(responseCode)) {

					// Set before submitChargeSlip so that the charge-slip reply takes the merge
					// branch.
					this.state = -1001;

					submitChargeSlip(responseCode);

				} else {
					// Other codes are forwarded unchanged and state stays 1001.
					PosResponder.getInstance()
							.sendResponse(response);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		// -1001: charge slip submitted, merge token and print data into the reply
		else if (this.state == -1001) {

			Gson gson = new Gson();

			JsonElement jelement1 = gson.fromJson(lastResponse,
					JsonElement.class);

			JsonObject jobject1 = jelement1.getAsJsonObject();

			JsonElement tokenElement = jobject1.get("newToken");
			// Gson's toString on a string primitive keeps the quotes, which the substring below
			// strips, so "\"abc\"" becomes abc.
			String newToken = tokenElement == null || tokenElement.isJsonNull() ? null
					: tokenElement.toString();

			if (newToken != null) {
				newToken = newToken.substring(1, newToken.length() - 1);
			} else {
				newToken = "";
			}


			JsonElement printElement = jobject1.get("result").getAsJsonArray()
					.get(0).getAsJsonObject().get("printData");
			String printData = printElement == null || printElement.isJsonNull() ? null
					: printElement.toString();
			if (printData != null) {
				printData = printData.substring(1, printData.length() - 1);
			} else {
				printData = "";
			}

			JsonElement jelement = gson.fromJson(response, JsonElement.class);

			JsonObject jobject = jelement.getAsJsonObject();
			// newToken is always added, as an empty string when the first reply had none.
			jobject.addProperty("newToken", newToken);
			
			// printData is never null at this point. Only the literal "null" is skipped, and an
			// empty value is still written.
			if (printData != null
					&& !("null".equalsIgnoreCase(printData))) {

				jobject.getAsJsonArray("result").get(0).getAsJsonObject()
						.addProperty("printData", printData);

			}

			response = jobject.toString();

			PosResponder.getInstance().sendResponse(response);
		} else {
			// Any state other than 1001 or -1001 passes the reply through unchanged.
			PosResponder.getInstance().sendResponse(response);
		}
	}

	/**
	 * Method is used to clear the string buffer
	 */
	private void clearBuffer() {
		queryBuffer.delete(0, queryBuffer.length());
	}

	/**
	 * @param requestData
	 *            the requestData to set
	 */
	public final void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	/**
	 * @param merchantId
	 *            the merchantId to set
	 */
	public final void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	/**
	 * @param terminalId
	 *            the terminalId to set
	 */
	public final void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	/**
	 * @param card
	 *            the card to set
	 */
	public final void setCard(Wrapper card) {
		this.card = card;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public final void setState(int state) {
		this.state = state;
	}

	/**
	 * @param environment
	 *            the environment to set
	 */
	public final void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	/**
	 * @param customUrl
	 *            the customUrl to set
	 */
	public final void setCustomUrl(String customUrl) {
		this.customUrl = customUrl;
	}

	/**
	 * @param caller
	 *            the callback to set
	 */
	public final void setCallback(Wrapper caller) {
		this.callback = caller;
	}

	// Maps each Environment constant to its switch index
	private static int[] getEnvironmentOrdinals() {
		// Built in a local variable and published at the end. Concurrent first calls may each
		// build a table, but the content is identical.
		int[] environmentOrdinals = MposClient.environmentOrdinals;
		if (environmentOrdinals != null) {
			return environmentOrdinals;
		}
		environmentOrdinals = new int[Environment.values().length];
		try {
			// Each entry has its own guard, so a constant missing from Environment at run time
			// leaves its slot at 0 without stopping the rest.
			environmentOrdinals[Environment.ANYOTHER.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			environmentOrdinals[Environment.DEVELOPMENT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			environmentOrdinals[Environment.PRE_PROD.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			environmentOrdinals[Environment.PROD.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			environmentOrdinals[Environment.TESTING.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		MposClient.environmentOrdinals = environmentOrdinals;
		return environmentOrdinals;
	}
}
