/*
 * Fetches a signature bitmap from the device, saves it as a one-bit-per-pixel BMP under external
 * storage and returns the file's bytes through onReturnSignatureResult. receiveSignature reads
 * width, height and pixel bytes from the reply, and getOrCreateFile resolves the fixed path.
 * writeBmp prepends a 62-byte header, and readFile loads the finished file back. Each call
 * overwrites the same file.
 */
package com.gardazo.xpos;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Command sender for signature image functions.
 * 
 * Commands in this class:
 * - receiveSignature
 */
public class SignatureImage {

    private QPOSService posService;

    protected SignatureImage(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * The reply holds a width byte, a height byte masked to 0–255, and then the pixel bytes up to
     * the end of the payload.
     */
    protected void receiveSignature(CommunicationChannel uc) {

        CommandFrame cf = new CommandFrame(0x41, 0x40, 300);
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(300);
        if (!ResultChecker.isResultValid(uc2)) {
            return;
        }
        SdkLog.logDebug("sig==:" + ByteUtils.bytesToHex(uc2.readBytes(0, uc2.length())));

        int offset = 0;
        final int width = ByteUtils.bytesToInt(new byte[] { uc2.getByte(offset) });
        offset += 1;

        final int depth = uc2.getByte(offset) & 0xFF;
        offset += 1;
        final byte[] arr = uc2.readBytes(offset, uc2.length() - offset);

        File savePath = getOrCreateFile("/a13/", "a.bmp");
        byte[] arrs = new byte[0];
        // With no File, no image is written and an empty array is reported.
        if (savePath != null) {
            writeBmp(arr, savePath, width, depth);
            arrs = readFile(savePath);
            SdkLog.logDebug("arrs===" + ByteUtils.bytesToHex(arrs));
        }
        posService.onReturnSignatureResult(arrs);
    }

    /**
     * Reads the whole file into an array sized from File.length(). If opening fails, the empty
     * array is returned; if reading fails after allocation, the zero-filled array of that size is
     * returned.
     */
    private static byte[] readFile(File savePath) {

        byte[] bytes = new byte[0];
        try {
            FileInputStream input = new FileInputStream(savePath);
            bytes = new byte[(int) savePath.length()];
            input.read(bytes);
            input.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Multi-byte values go out little-endian through FileOutputStream.write(int), which keeps only
     * the low 8 bits, so each shift picks one byte. After "BM" come the file size 62 + arr.length,
     * four zero bytes, the pixel offset 62, the header size 40, width, height, one plane, 1 bit
     * per pixel, no compression and the image size, followed by four zero fields and the palette.
     */
    private static void writeBmp(byte[] arr, File savePath, int width, int depth) {
        try {

            // 62-byte header: file header, BITMAPINFOHEADER (1 bit per pixel) and a two-entry palette
            FileOutputStream fos = new FileOutputStream(savePath);
            fos.write(new String("BM").getBytes());
            fos.write(62 + arr.length);
            fos.write((62 + arr.length) >> 8);
            fos.write((62 + arr.length) >> 16);
            fos.write((62 + arr.length) >> 24);
            fos.write(0x00);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x3e);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x28);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            // Width is written as its low byte followed by three zero bytes.
            fos.write(width);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            // negative height
            fos.write(-depth);

            // -depth is written as the four little-endian bytes of its two's complement, so depth
            // 100 gives 9C FF FF FF. In BMP, a negative height marks the rows as stored top-down.
            fos.write(-depth >> 8);
            fos.write(-depth >> 16);
            fos.write(-depth >> 24);
            fos.write(0x01);

            fos.write(0x00);
            fos.write(0x01);
            fos.write(0x00);
            fos.write(0x00);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);

            fos.write(arr.length);
            fos.write(arr.length >> 8);
            fos.write(arr.length >> 16);
            fos.write(arr.length >> 24);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);

            // Palette entry 0 is white and entry 1 is black, each stored as blue, green, red and a
            // zero byte.
            fos.write(0xFF);
            fos.write(0xFF);
            fos.write(0xFF);
            fos.write(0x00);

            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);
            fos.write(0x00);

            fos.write(arr, 0, arr.length);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SdkLog.logDebug("FileNotFoundException");
        } catch (IOException e) {
            SdkLog.logDebug("IOException");
            e.printStackTrace();
        }
    }

    /**
     * Resolves path + fileName under the external storage root. The directories and an empty file
     * are created only when the parent folder is missing, and null is returned only if that
     * creation throws. When the parent exists, the File is returned as is, and the file itself is
     * created when writeBmp opens it.
     */
    protected static File getOrCreateFile(String path, String fileName) {

        File savePath = new File(Environment.getExternalStorageDirectory(), path + fileName);
        if (!savePath.getParentFile().exists() && !savePath.exists()) {
            savePath.getParentFile().mkdirs();
            try {
                savePath.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        return savePath;
    }

}
