// Stand-in for the QPOS card terminal at the far end of the Bluetooth serial link, under Robolectric.
// It reads the phone's command frames from a ShadowBluetoothSocket (0x4D, two length bytes, head,
// command, sub-command, timeout, two data length bytes, data, XOR of all bytes before it) and answers
// the POS ID command (0x10 0x00) with a 0x24 frame whose data are its PSAM ID, POS ID, merchant ID and
// vendor code, each after its length byte. Other commands get no answer.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class QposTerminalStandIn extends Thread {

    private final InputStream commands;
    private final OutputStream answers;
    private final byte[][] posIdFields;

    public QposTerminalStandIn(BluetoothSocket socket, byte[] psamId, byte[] posId, String merchantId, String vendorCode) {
        commands = shadowOf(socket).getOutputStreamSink();
        answers = shadowOf(socket).getInputStreamFeeder();
        posIdFields = new byte[][] {psamId, posId, merchantId.getBytes(), vendorCode.getBytes()};
    }

    @Override
    public void run() {
        try {
            while (true) {
                byte[] frame = readFrame();
                if (frame[4] == 0x10 && frame[5] == 0x00) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    for (byte[] field : posIdFields) {
                        data.write(field.length);
                        data.write(field);
                    }
                    answer(frame, data.toByteArray());
                }
            }
        } catch (IOException e) {
            // the phone closed the link
        }
    }

    private byte[] readFrame() throws IOException {
        int first;
        while ((first = commands.read()) != 0x4D) {
            if (first < 0) throw new IOException("closed");
        }
        int length = (commands.read() << 8) | commands.read();
        byte[] frame = new byte[length + 4];
        frame[0] = 0x4D;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        for (int i = 3; i < frame.length; i++) {
            int b = commands.read();
            if (b < 0) throw new IOException("closed");
            frame[i] = (byte) b;
        }
        return frame;
    }

    private void answer(byte[] command, byte[] data) throws IOException {
        int length = 6 + data.length;
        byte[] frame = new byte[length + 4];
        frame[0] = 0x4D;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = 0x24;
        frame[4] = command[4];
        frame[5] = command[5];
        frame[6] = 0x00;
        frame[7] = (byte) (data.length >> 8);
        frame[8] = (byte) data.length;
        System.arraycopy(data, 0, frame, 9, data.length);
        byte sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum ^= frame[i];
        frame[frame.length - 1] = sum;
        answers.write(frame);
        answers.flush();
    }
}
