package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import impl.PlugNPlay;

import pojo.Environment;

import service.IMPOS;

/**
 * The example host app: it loads the SDK with PlugNPlay.getInstance(this, this), runs the job named
 * in its intent ("job", "args", and "url", the gateway's custom URL) and keeps each callback as one
 * line. Jobs: discover; dongle-id; pay AMOUNT MID TID DATA; request STATE MID TID DATA.
 */
public class ExampleActivity extends Activity implements IMPOS {

    final List<String> lines = new ArrayList<>();
    PlugNPlay plugNPlay;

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
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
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
