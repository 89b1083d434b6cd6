package app.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.mpos.MposClient;

import impl.PosResponder;

/**
 * Class runs in background in order to communicate with the MPOS server.
 *
 */
public final class HttpPostTask extends AsyncTask {

	private MposClient callback = null;
	private static HttpPostTask instance = null;

	/**
	 * Method returns the instance of HttpPostTask
	 * 
	 * @return instance instance of type HttpPostTask.
	 */
	public static HttpPostTask getInstance() {
		instance = new HttpPostTask();
		return instance;
	}

	/**
	 * Method sets the client that receives the server response
	 * 
	 * @param caller
	 *            caller object of type MposClient.
	 */
	public void setCallback(MposClient caller) {
		this.callback = caller;
	}

	/**
	 * Method posts the data to the required end point
	 * 
	 * @param data
	 *            data to be posted to the server.
	 * @param uRL
	 *            URL where posting of the data is required.
	 * @return response response from server which indicates the status of the
	 *         transaction.
	 */
	private static String postXml(String data, String uRL) {
		String response = "";

		HttpURLConnection conn = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			URL url;
			url = new URL(uRL);

			conn = (HttpURLConnection) url.openConnection();
			Log.d("hitting for httpsurl connection ","hitting for httpsurl connection ");
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			Log.d("hitting for setDoOutput ","hitting for setDoOutput ");
			conn.setRequestProperty("content-type", "text/plain");
			conn.setConnectTimeout(10 * 1000); // 10 seconds
			conn.setReadTimeout(30 * 1000); // 30 seconds
			conn.connect();

			Log.d("connect", "connected to MPOS gateway");

			writer = new BufferedWriter(new OutputStreamWriter(
					conn.getOutputStream()));

			writer.write(data);

			writer.flush();

			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				response += line;
			}
			Log.i("responseCode", String.valueOf(conn.getResponseCode()));

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Exception", "Exception in MPOS Connection");
		} finally {

			try {

				if (reader != null)
					reader.close();
				if (writer != null)
					writer.close();
				if (conn != null)
					conn.disconnect();
			} catch (IOException e) {
				Log.e("IOException", "IOException in MPOS Connection"
						+ e.getMessage());
			}
		}
		return response;
	}

	@Override
	protected final void onPostExecute(Object result) {
		super.onPostExecute(result);

		String strResult = (String) result;

		if (PosResponder.isBlank(strResult)) {
			JSONObject ObjResult = PosResponder
			        .buildErrorResponse(
					"9999",
					"TIMED OUT. Please try again later.");
			strResult = ObjResult.toString();
		}
		
		callback.handleResponse(strResult);
	}

	@Override
	protected final Object doInBackground(Object... params) {

		String[] inputs = (String[]) params;
		String postResult = HttpPostTask.postXml(inputs[0], inputs[1]);
		return postResult;
	}

}
