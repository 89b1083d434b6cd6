package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.mpos.MposClient;

import impl.PlugNPlay;

import pojo.Environment;

import service.IMPOS;

import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;
import wrapper.WrapperServices;

/**
 * The example host app: it loads the SDK with PlugNPlay.getInstance(this, this), runs the job named
 * in its intent ("job", "args", and "url", the gateway's custom URL) and keeps each callback as one
 * line. Jobs: discover; dongle-id; pay AMOUNT MID TID DATA; request STATE MID TID DATA; refund AMOUNT
 * MID TID DATA, which, as PlugNPlay has no refund, drives a wrapper of its own ("AMOUNT,refund") and
 * hands that wrapper the activity's pause, resume and destroy.
 */
public class ExampleActivity extends Activity implements IMPOS {

    final List<String> lines = new ArrayList<>();
    PlugNPlay plugNPlay;
    Wrapper wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        plugNPlay = PlugNPlay.getInstance(this, this);
        String job = getIntent().getStringExtra("job");
        String[] args = getIntent().getStringArrayExtra("args");
        String url = getIntent().getStringExtra("url");
        switch (job) {
            case "discover":
                plugNPlay.dongleDiscover();
                break;
            case "dongle-id":
                plugNPlay.getDongleId();
                break;
            case "pay":
                plugNPlay.doTransaction(args[3], args[1], args[2], 1001, Double.parseDouble(args[0]), Environment.ANYOTHER, url);
                break;
            case "request":
                plugNPlay.doTransaction(args[3], args[1], args[2], Integer.parseInt(args[0]), 0, Environment.ANYOTHER, url);
                break;
            case "refund":
                wrapper = new Wrapper(this, Dongle.NONE, new WrapperServices());
                DongleDiscovery.startDongleDiscovery(this, wrapper);
                MposClient client = MposClient.getInstance();
                client.setRequestData(args[3]);
                client.setMerchantId(args[1]);
                client.setTerminalId(args[2]);
                client.setState(1001);
                client.setEnvironment(Environment.ANYOTHER);
                client.setCustomUrl(url);
                client.setCallback(wrapper);
                wrapper.readCard(args[0] + ",refund");
                break;
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wrapper != null) {
            wrapper.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wrapper != null) {
            wrapper.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if (wrapper != null) {
            wrapper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onReturnDongleId(String dongleId) {
        lines.add("onReturnDongleId " + dongleId);
    }

    @Override
    public void onResponse(String message) {
        lines.add("onResponse " + message);
    }
}
