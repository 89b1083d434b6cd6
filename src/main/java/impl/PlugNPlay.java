/*
 * Validates a payment request, then either starts a card read on a discovered dongle or hands the
 * request straight to the MposClient singleton. getInstance must run first: it stores the context
 * statically, builds a new WrapperServices to use as the wrapper listener, and registers the
 * caller's IMPOS with the PosResponder singleton, which receives every reply. dongleDiscover
 * creates the Wrapper and records its dongle; getDongleId and doTransaction call it lazily when
 * either is missing. Invalid input is reported through PosResponder as an error response, never
 * thrown.
 */
package impl;

import android.content.Context;

import ralnoro.Utilitis;

import app.mpos.MposClient;

import org.json.JSONObject;

import pojo.Environment;

import service.IMPOS;

import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;
import wrapper.WrapperListener;
import wrapper.WrapperServices;

public class PlugNPlay {

    /**
     * Both statics are replaced on every getInstance call, so only a Wrapper created afterwards
     * uses the newest listener; an existing wrapper keeps the one it was built with.
     */
    private static WrapperServices wrapperServices = null;
    private static WrapperListener wrapperListener = null;

    private Wrapper wrapper = null;
    private static PlugNPlay instance;

    private static Context context = null;
    private Dongle dongle = null;

    /**
     * The singleton is created once, but the context, the listener and the PosResponder target are
     * overwritten on each call, so the most recent caller receives the responses.
     */
    public static PlugNPlay getInstance(IMPOS impos, Context ctx) {
        context = ctx;
        wrapperServices = new WrapperServices();
        wrapperListener = wrapperServices;
        if(instance == null) {
            instance = new PlugNPlay();
        }
        PosResponder.getInstance().setListener(impos);
        return instance;
    }

    /**
     * Builds a new Wrapper with Dongle.NONE each time and reads the dongle name only after
     * discovery has been started on it.
     */
    public void dongleDiscover() {
        wrapper = new Wrapper(context, Dongle.NONE, wrapperListener);
        DongleDiscovery.startDongleDiscovery(context, wrapper);
        dongle = wrapper.getDongleName();
    }

    public void getDongleId() {
        if(wrapper == null || dongle == null) {
            dongleDiscover();
        }
        // Sets the shared Utilitis flag before asking for the id; nothing here clears it again.
        Utilitis.isMapping = true;
        wrapper.getDongleID();
    }

    /**
     * Checks data, mid and tid, then routes on state: 1001 starts a card read for the amount, and
     * any other state goes straight to MposClient.sendSdkRequest.
     */
    public void doTransaction(String data, String mid, String tid, int state,
                              double amount, Environment env, String customUrl) {

        // parameters are checked in order; later ones only when the earlier ones are present
        boolean isInvalid = PosResponder.isBlank(data);
        System.out.println("validateRequest data ===>"+ isInvalid);
        if(!isInvalid) {
            isInvalid = PosResponder.isBlank(mid);
            System.out.println("validateRequest mid ===>"+ isInvalid);
            if(!isInvalid) {
                isInvalid = PosResponder.isBlank(tid);
                System.out.println("validateRequest tid ===>"+ isInvalid);
            }
        }

        // Example: data "NULL" counts as blank, so error 8002 is sent and MposClient is never
        // touched.
        if (isInvalid) {
            JSONObject response = PosResponder.buildErrorResponse("8002", "Input is missing required parameters");
            PosResponder.getInstance().sendResponse(response.toString());
            return;
        }

        MposClient mposClient = MposClient.getInstance();
        switch (state) {
            case 1001: {
                // The amount is only checked on the card-read path; zero or a negative amount gets
                // the same 8002 response.
                if (amount <= 0d) {
                    JSONObject response = PosResponder.buildErrorResponse("8002", "Input is missing required parameters");
                    PosResponder.getInstance().sendResponse(response.toString());
                    return;
                }
                if (wrapper == null || dongle == null) {
                    dongleDiscover();
                }
                mposClient.setRequestData(data);
                mposClient.setMerchantId(mid);
                mposClient.setTerminalId(tid);
                mposClient.setState(state);
                mposClient.setEnvironment(env);
                mposClient.setCustomUrl(customUrl);
                // Only this path registers the wrapper as callback, so card results come back to
                // it before the request goes on.
                mposClient.setCallback(wrapper);
                // The amount is passed as String.valueOf(double): 12.5 becomes "12.5" and 10
                // becomes "10.0".
                wrapper.readCard(String.valueOf(amount));
                break;
            }
            default: {
                mposClient.setRequestData(data);
                mposClient.setMerchantId(mid);
                mposClient.setTerminalId(tid);
                mposClient.setState(state);
                mposClient.setEnvironment(env);
                mposClient.setCustomUrl(customUrl);
                mposClient.sendSdkRequest();
                break;
            }
        }
    }
}
