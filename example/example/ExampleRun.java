package example;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.landicorp.emv.comm.api.AudioJackManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import stubs.AudioTrackStandIn;
import stubs.GatewayStandIn;
import stubs.KtPaypadStandIn;
import stubs.Rp750xAudioJackStandIn;
import stubs.Rp750xReader;
import stubs.Rp750xReaderStandIn;
import stubs.RadioStandIn;
import stubs.SquareDecodeStandIn;

import wrapper.DongleDiscovery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host app under Robolectric (the ./run command): JOB ARGS... with the options
 * --devices=NAME,NAME (the devices the radio stand-in finds; the only device, or the one picked, is
 * backed by a stand-in: a "KT" name by a paypad whose 15-character serial it is, e.g.
 * KT0101000012345, a name with "RP7" by an RP750x reader; AudioJack plugs an RP750x reader into
 * the audio jack, which the radio does not announce), --card=KIND (the card presented: msr,
 * icc, nfc or fallback on a paypad; chip, stripe or chip_two_applications on a reader),
 * --track2=PAN=YYMMSSS... (the paypad card's track 2), --pick=NAME (the list dialog item to tap),
 * --no-gateway (the gateway's URL answers nothing) and --seconds=N (the time limit, 30). It prints
 * each callback, toast and dialog on one line and fails when the awaited callback (onResponse for
 * pay, request and refund, an onReturnDongleId with an ID for dongle-id, the end of a discovery pass
 * for discover, which then prints the dongles found) has not come within the limit. For refund, the
 * activity then pauses, resumes and is destroyed, and a service its wrapper stopped, or the audio link
 * it closed, is printed. The SDK's own output goes to target/run.log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioStandIn.class, AudioTrackStandIn.class, SquareDecodeStandIn.class})
public class ExampleRun {

    @Test
    public void run() throws Exception {
        List<String> args = Files.readAllLines(Paths.get("target/run-args"));
        PrintStream out = System.out;
        PrintStream err = System.err;
        PrintStream log = new PrintStream(new FileOutputStream("target/run.log"), true);
        System.setOut(log);
        System.setErr(log);
        try {
            assertTrue("the awaited callback did not come within the time limit", start(args, out::println));
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    /** Runs one job of the example with the stand-ins; true when the awaited callback came. */
    public static boolean start(List<String> arguments, Consumer<String> print) throws Exception {
        List<String> args = new ArrayList<>();
        List<String> devices = new ArrayList<>();
        String pick = null;
        String card = null;
        String track2 = null;
        boolean gatewayAnswers = true;
        long seconds = 30;
        for (String arg : arguments) {
            if (arg.startsWith("--devices=")) {
                devices = Arrays.asList(arg.substring(10).split(","));
            } else if (arg.startsWith("--card=")) {
                card = arg.substring(7);
            } else if (arg.startsWith("--track2=")) {
                track2 = arg.substring(9);
            } else if (arg.startsWith("--pick=")) {
                pick = arg.substring(7);
            } else if (arg.equals("--no-gateway")) {
                gatewayAnswers = false;
            } else if (arg.startsWith("--seconds=")) {
                seconds = Long.parseLong(arg.substring(10));
            } else {
                args.add(arg);
            }
        }
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        KtPaypadStandIn paypad = null;
        boolean audioJack = false;
        List<BluetoothDevice> found = new ArrayList<>();
        for (String name : devices) {
            boolean backed = devices.size() == 1 || name.equals(pick);
            if (name.equals("AudioJack")) {
                Rp750xReader firmware = new Rp750xReader();
                if (card != null) {
                    firmware.setCard(Rp750xReader.Card.valueOf(card.toUpperCase()));
                }
                new Rp750xAudioJackStandIn().setApplication(firmware::reply);
                audioJack = true;
            } else if (name.startsWith("KT") && backed) {
                paypad = new KtPaypadStandIn();
                paypad.setSerial(name);
                if (card != null) {
                    paypad.setCard(card);
                }
                if (track2 != null) {
                    paypad.setTrack2(track2);
                }
                found.add(paypad.device());
            } else if (name.contains("RP7") && backed) {
                Rp750xReaderStandIn reader = new Rp750xReaderStandIn();
                Rp750xReader firmware = new Rp750xReader();
                if (card != null) {
                    firmware.setCard(Rp750xReader.Card.valueOf(card.toUpperCase()));
                }
                reader.setApplication(firmware::reply);
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Rp750xReaderStandIn.MAC);
                shadowOf(device).setName(name);
                found.add(device);
            } else {
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", found.size()));
                shadowOf(device).setName(name);
                found.add(device);
            }
        }
        RadioStandIn.announce(found);
        GatewayStandIn gateway = GatewayStandIn.start();
        if (!gatewayAnswers) {
            gateway.stop();
        }
        String job = args.get(0);
        Intent intent = new Intent(application, ExampleActivity.class)
                .putExtra("job", job)
                .putExtra("args", args.subList(1, args.size()).toArray(new String[0]))
                .putExtra("url", gateway.url());
        try {
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            ExampleActivity activity = controller.get();
            int lines = 0, toasts = 0, dialogs = 0;
            long end = System.currentTimeMillis() + seconds * 1000;
            long clock = System.currentTimeMillis();
            while (System.currentTimeMillis() < end) {
                // The main looper's clock follows real time, so the SDK's time limits last as long as on a device.
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
                clock = now;
                if (paypad != null && shadowOf(application).peekNextStartedService() != null) {
                    paypad.startRequestedService();
                }
                List<Toast> shownToasts = shadowOf(application).getShownToasts();
                for (; toasts < shownToasts.size(); toasts++) {
                    print.accept("toast " + ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text"));
                }
                List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
                for (; dialogs < shownDialogs.size(); dialogs++) {
                    Dialog dialog = shownDialogs.get(dialogs);
                    ListView list = findList(dialog.getWindow().getDecorView());
                    List<String> items = new ArrayList<>();
                    for (int i = 0; list != null && i < list.getCount(); i++) {
                        items.add(String.valueOf(list.getItemAtPosition(i)));
                    }
                    print.accept("dialog " + shadowOf(dialog).getTitle() + " " + items);
                    if (items.contains(pick)) {
                        int position = items.indexOf(pick);
                        print.accept("picked " + pick);
                        list.performItemClick(list, position, list.getItemIdAtPosition(position));
                    }
                }
                boolean done = false;
                for (; lines < activity.lines.size(); lines++) {
                    String line = activity.lines.get(lines);
                    print.accept(line);
                    done |= job.equals("dongle-id") ? line.startsWith("onReturnDongleId") && !line.endsWith(" null")
                            : line.startsWith("onResponse");
                }
                if (job.equals("discover") && RadioStandIn.finishedPasses() > 0) {
                    List<String> names = new ArrayList<>();
                    for (Object device : DongleDiscovery.dongleMap.keySet()) {
                        names.add(((com.valnetia.roamreaderunifiedapi.data.Device) device).getName());
                    }
                    for (Object device : DongleDiscovery.bluetoothDeviceMap.keySet()) {
                        names.add(((BluetoothDevice) device).getName());
                    }
                    print.accept("dongles " + names);
                    done = true;
                }
                if (done && activity.wrapper != null) {
                    controller.pause().resume().destroy();
                    print.accept("activity paused, resumed and destroyed");
                    Intent stopped = shadowOf(application).getNextStoppedService();
                    if (stopped != null && paypad != null) {
                        paypad.stopRequestedService();
                        print.accept("service stopped " + stopped.getComponent().getClassName());
                    }
                    // the audio link closes on a thread of its own; isConnected waits while it closes
                    AudioJackManager link = audioJack ? AudioJackManager.getInstance() : null;
                    while (link != null && link.isConnected() && System.currentTimeMillis() < end) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                        Thread.sleep(10);
                    }
                    if (link != null && !link.isConnected()) {
                        print.accept("audio link closed");
                    }
                }
                if (done) {
                    return true;
                }
                Thread.sleep(10);
            }
            print.accept("no answer within " + seconds + " s");
            return false;
        } finally {
            if (gatewayAnswers) {
                gateway.stop();
            }
            if (paypad != null) {
                paypad.stop();
            }
        }
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
