/*
 * Lazily created singleton that forwards result strings and dongle ids to the single IMPOS
 * listener set through setListener, plus static helpers for building error replies and detecting
 * blank input. setListener must be called before sendResponse or sendDongleId, since both
 * dereference the listener field.
 */
package impl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.IMPOS;

public class PosResponder {

    private static PosResponder instance = null;
    private IMPOS listener;

    public static PosResponder getInstance() {
        if (instance == null) {
            instance = new PosResponder();
        }
        return instance;
    }

    public final void setListener(IMPOS in) {
        this.listener = in;
    }

    public final void sendResponse(String str) {    //send results
        this.listener.onResponse(str);
    }

    public final void sendDongleId(String str) {
        this.listener.onReturnDongleId(str);
    }

    /**
     * Produces {"StatusCode":"0","StatusMessage":"success message
     * 0","result":[{"message":msg,"responseCode":code}]}, so the error sits inside the result
     * array while the top-level status stays "0". A JSONException is only logged, and the object
     * built so far is still returned.
     */
    public static JSONObject buildErrorResponse(String code, String msg) {
        JSONObject resObj = new JSONObject(); // parent object
        JSONObject resultObj = new JSONObject();
        JSONArray resultArray = new JSONArray();
        try {
            resultObj.put("message", msg);
            resultObj.put("responseCode", code);
            resultArray.put(resultObj);

            resObj.put("StatusCode", "0");
            resObj.put("StatusMessage", "success message 0");
            resObj.put("result", resultArray);

        } catch (JSONException je) {
            System.out.println("invalidRequest JSONException ===>" + je.getMessage());
            je.printStackTrace();
        }
        System.out.println(resObj.toString());
        return resObj;
    }

    /**
     * Returns true for null, empty or whitespace-only text and for the literal "null" in any case,
     * e.g. " ", "Null" and "NULL".
     */
    public static boolean isBlank(String str) {
        if (str != null && !"null".equalsIgnoreCase(str) && str.trim().length() > 0) {
            return false;
        } else {
            return true;
        }
    }
}
