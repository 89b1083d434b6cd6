/*
 * Holds the connection and download state for a device link, and sends a file or a multi-file
 * package to it. download checks the connection and the 16-byte type header, then runs up to three
 * exchanges in order: a 0x70 frame carrying a CRC16, the file data through downloadData, and the
 * endFrame bytes. Each control frame goes out through downloadSendData and is followed by a wait
 * of up to 10 seconds on downloadCondition. The method never sets DOWNLOAD_SEND_OK itself, so that
 * state and the opening of downloadCondition must come from code running while it waits. Every
 * exit clears sendBuffer and resets downloading, awaitingSend, ackCount, idle and downloadState.
 */
package com.landicorp.emv.comm.api;

import android.os.ConditionVariable;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.util.Util;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

public class BluetoothManager extends CommunicationManagerBase {

    private static String version = "1.5.24.0107";

    private boolean abroadVersion = true;

    /**
     * download refuses to start unless this is true, and reports the refusal by starting
     * DownloadErrorMinus6Thread.
     */
    boolean connected2 = false;               //连接成功的消息
    /**
     * The well-known Serial Port Profile UUID, used for a serial-style RFCOMM link.
     */
    static final  UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                            //欲连接的蓝牙设备的UUID
    int bondAttempts = 0;
    boolean scanning = false;
    private Timer scanTimeoutTimer = null;
    Set bondedDevices = null;

    ReceiveState receiveState = ReceiveState.STX;

    ArrayList sendQueue = new ArrayList();
    CommFrame currentFrame = null;
    byte frameIndex = 0;
    Object frameLock = new Object();                        //对象锁

    /**
     * download sets this false while it runs and back to true on every exit, whether it succeeds
     * or fails.
     */
    private boolean idle = true;            //标识线程忙(正在等待问答数据)、闲状态

    /**
     * Mode 0 reads the 16-byte type header. Mode 1 skips the header and uses file type 0x32, which
     * always takes the single-file path. Any other value leaves the type at -1, which also takes
     * the single-file path.
     */
    private int downloadMode = 0;           //下载模式 0-file, 1-block
    /**
     * Reused for every control frame. It is cleared, filled with the frame bytes and passed to
     * downloadSendData, then cleared again on every exit.
     */
    private List sendBuffer = new ArrayList();              //发送的文件缓冲区
    /**
     * After each control frame, download calls block(10000) and then close(). close re-arms the
     * condition, so the next block waits for a fresh open instead of returning at once.
     */
    ConditionVariable downloadCondition = null;             //处理多线程的conditionVariable对象
    /**
     * Zeroed at the start of each download. It is not otherwise touched by download.
     */
    byte[] downloadBuffer = new byte[512];
    /**
     * Reset to 0 when a download starts and on every exit. download does not otherwise change it.
     */
    int ackCount = 0;
    /**
     * Set true after the connection check and false on every exit.
     */
    boolean downloading = false;            //下载正在进行的标志
    /**
     * Set true just before each downloadSendData call and false on every exit.
     */
    boolean awaitingSend = false;           //等待发送的标志
    /**
     * Receives the caller's callback only after the connection check passes, while
     * downloadCallback2 is stored even when the device is not open.
     */
    DownloadCallback downloadCallback = null;
    DownloadCallback downloadCallback2 = null;
    /**
     * Total number of 4096-byte frames for the whole download. It is computed before any file data
     * is sent.
     */
    int downloadProgress = 0;
    /**
     * Running count of frames in package files already accepted by downloadData. The single-file
     * path resets it to 0.
     */
    private int downloadFileType = 0;
    private boolean downloadSuspended = false;

    /**
     * Five bytes sent as the final exchange, after all files have been accepted.
     */
    private byte[] endFrame = {96, 85, 85, 85, 85 };
    /**
     * Read after each wait on downloadCondition. DOWNLOAD_SEND_OK lets the download continue;
     * DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR and any other value end it.
     */
    DownloadState downloadState = DownloadState.DOWNLOAD_START;
    private int downloadBlockCount = 0;

    // Downloads a single file, or a UNS package holding several files, to the device.
    private void download(final byte[] rawFileData, DownloadCallback downloadCallback2) {
        // Stays -1 until a header token matches. fileTypePara (2) and fileTypeUns (3) are the
        // codes compared against it later.
        int fileType = -1;
        final int fileTypePara = 2;
        final int fileTypeUns = 3;
        // Stored before the connection check, so this field is set even when the download is
        // refused.
        this.downloadCallback2 = downloadCallback2;

        if (!connected2) {
            BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + " Device is not open");
            sendBuffer.clear();
            downloading = false;
            awaitingSend = false;
            ackCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            // The helper thread is started only after all state is reset, so it sees the manager
            // idle.
            new DownloadErrorMinus6Thread(this).start();
            return;
        }

        this.downloadCallback = downloadCallback2;
        downloading = true;
        downloadState = DownloadState.DOWNLOAD_START;
        idle = false;
        awaitingSend = false;
        ackCount = 0;
        // Clears any bytes left from a previous download.
        for (int i = 0; i < downloadBuffer.length; i++) {
            downloadBuffer[i] = 0x0;
        }

        int length = rawFileData.length;
        // Reused for every header read. It always holds the first 16 bytes of the file being
        // examined.
        final byte[] typeBytes = new byte[0x10];
        int fileNum =0;

        if (downloadMode == 0) {
            // A file shorter than 16 bytes cannot hold the type header, so it is rejected before
            // any bytes are copied.
            if (length < typeBytes.length) {
                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"file too short, length="+length);
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus1AltThread(this).start();
                return;
            }
            for(int i=0; i<16; i++)
                typeBytes[i] = rawFileData[i];
            try {
                String typeStr;
                // contains matches a token anywhere in the 16 decoded bytes, and the first
                // matching test wins. For example, a header holding both "PAR" and "LANDI-UNS" is
                // treated as PARA, not as a package.
                typeStr = new String(typeBytes, new String("UTF-8"));
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"fileTypeString="+typeStr);
                if(typeStr.contains("CTRL")){
                    fileType = 0;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is CTRL file");
                }
                else if (typeStr.contains("USER")) {
                    fileType = 1;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is USER file");
                }
                else if (typeStr.contains("PAR")) {
                    fileType = 2;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is PARA file");
                }
                else if (typeStr.contains("LANDI-UNS")) {
                    fileType = 3;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is UNS file");
                }
                else if (typeStr.contains("FONT")) {
                    fileType = 4;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is FONT file");
                }
                else if (typeStr.contains("USCFG")) {
                    fileType = 5;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is USCFG file");
                }
                else if (typeStr.contains("DBCFG")) {
                    fileType = 6;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is DBCFG file");
                }
                else if (typeStr.contains("PMPT")) {
                    fileType = 7;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is PROMPT file");
                }
                else if (typeStr.contains("BTFW")) {
                    fileType = 8;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is BTFW file");
                }
                else if (typeStr.contains("GM")) {
                    fileType = 9;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is GM file");
                }
                else {
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"no surport type");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus1AltThread(this).start();
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"download:UnsupportedEncodingException");
            }
        }
        else if(downloadMode == 1)
            fileType = 0x32;
        int fileOffSet = 0;
        int BlockFileLen = 0;
        // number of files downloaded successfully
        int fileIndex = 0;

        // Package layout as read here: bytes 16-17 hold the stored CRC (low byte, then high byte),
        // bytes 18-19 hold the file count, and 32-byte entries start at byte 128, each with a
        // 4-byte offset and a 4-byte length.
        if(fileType == fileTypeUns){
            downloadSuspended = true;
            int fileNumLeft = 0;
            int fileNumHigh = 0;   //one hex is 16
            int uns_CRC16_low = 0;
            int uns_CRC16_hi = 0;
            int cac_uns_CRC16_low = 0;
            int cac_uns_CRC16_hi = 0;
            int cac_uns_CRC16 = 0;
            CRC16 crc_16 = null;
            int currentout = 0;

            // At least 20 bytes are needed to read the stored CRC and the file count.
            if (length < 20) {
                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"uns header too short, length="+length);
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus13Thread(this).start();
                return;
            }

            // Read as signed values. The computed CRC bytes are also narrowed to byte and widened
            // back to int, so both sides sign-extend the same way and compare equal when the bits
            // match.
            uns_CRC16_low = (int)rawFileData[16];
            uns_CRC16_hi = (int)rawFileData[17];

            // Little-endian count: byte 18 is the low byte and byte 19 the high byte. The masks
            // strip sign extension, so 0x02 and 0x01 give 0x0102 = 258.
            fileNumHigh = (int)(rawFileData[19] << 8)&(0xff<<8);
            fileNumLeft = (int)(rawFileData[18])&(0xff);
            fileNum = fileNumHigh + fileNumLeft;
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"rawFileData[16]="+ rawFileData[16]+",rawFileData[17]="+ rawFileData[17]+
                    ",rawFileData[18]="+ rawFileData[18]+",rawFileData[19]="+ rawFileData[19]);
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"((int)rawFileData[18])&0xff="+ (((int)rawFileData[18])&0xff));
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"fileNum="+ fileNum);

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"uns_CRC16_hi="+ uns_CRC16_hi+",uns_CRC16_low="+ uns_CRC16_low);

            // The CRC covers everything from byte 18 to the end of the input: the count, the entry
            // table and the file bodies, but not the header or the stored CRC.
            byte[] unsData = new byte[length - 18];
            for( currentout = 18;currentout < length; currentout++)
                unsData[currentout-18] = rawFileData[currentout];
            crc_16 = new CRC16();
            short cac_uns_CRC16_temp = crc_16.getCrc(unsData);
            cac_uns_CRC16 = cac_uns_CRC16_temp&0xffff;
            cac_uns_CRC16_low = (byte) cac_uns_CRC16_temp;
            cac_uns_CRC16_hi = (byte) (cac_uns_CRC16_temp >> 8);
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"cac_uns_CRC16_hi="+ (cac_uns_CRC16_hi&0xff)+",cac_uns_CRC16_low="
                    + (cac_uns_CRC16_low&0xff)+",cac_uns_CRC16="+cac_uns_CRC16);

            // A mismatch in either byte rejects the package before any frame is sent.
            if(cac_uns_CRC16_low != uns_CRC16_low || cac_uns_CRC16_hi != uns_CRC16_hi){
                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"uns CRC wrong");
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus13Thread(this).start();
                return;
            }
            // First pass over the entry table: it validates every entry and totals the frames
            // before anything is sent, so a bad entry stops the download with nothing transferred.
            downloadProgress = 0;
            downloadFileType = 0;
            int file_k = 0;
            for(file_k = 0; file_k < fileNum; file_k++){

                // Entry k spans bytes 128+32k to 135+32k. For k=2 that is bytes 192 to 199, so the
                // input must be at least 200 bytes long.
                if (135 + file_k*32 >= length) {
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",uns entry out of range");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus2Thread(this).start();
                    return;
                }
                // Four little-endian bytes, each masked to 8 bits before the sum. A set top bit in
                // the last byte makes the result negative, which the range check below catches.
                fileOffSet = (rawFileData[131+file_k*32] << 8 << 8 << 8&(0xff<<24))
                        + (rawFileData[130+file_k*32] << 8 << 8&(0xff<<16))
                        + (rawFileData[129+file_k*32] << 8&(0xff<<8))
                        + (rawFileData[128+file_k*32]&0xff);
                // The file length is assembled the same way from the next four bytes of the entry.
                BlockFileLen = (rawFileData[135+file_k*32] << 8 << 8 << 8&(0xff<<24))
                        + (rawFileData[134+file_k*32] << 8 << 8&(0xff<<16))
                        + (rawFileData[133+file_k*32] << 8&(0xff<<8))
                        + (rawFileData[132+file_k*32]&0xff);
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",fileOffSet="+fileOffSet+",fileLen="+BlockFileLen);
                // Rejects negative offsets, files too short for a 16-byte header, and files
                // running past the input. Writing the test as offset > length - len cannot
                // overflow, unlike offset + len.
                if (fileOffSet < 0 || BlockFileLen < typeBytes.length || fileOffSet > length - BlockFileLen) {
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file offset or length out of range");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus2Thread(this).start();
                    return;
                }
                // The nested file's own header starts at its offset.
                for(int i=0; i<16; i++){
                    typeBytes[i] = rawFileData[i + fileOffSet];
                }
                try {
                    String typeStr;
                    typeStr = new String(typeBytes, new String("UTF-8"));
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",fileTypeString="+typeStr);
                    // This list has no LANDI-UNS test, so a nested file whose header matches only
                    // that token falls to the else branch and is rejected.
                    if(typeStr.contains("CTRL")){
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is CTRL file");
                    }
                    else if (typeStr.contains("USER")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is USER file");
                    }
                    else if (typeStr.contains("PAR")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is PARA file");
                        // Only the first 8192 bytes of a PARA file are counted, which is at most 2
                        // frames.
                        if(BlockFileLen > 8192){
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",PARA file--fileLen=" + BlockFileLen+",set it to 8192");
                            BlockFileLen = 8192;
                        }
                        else
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",PARA file--fileLen=" + BlockFileLen);
                    }
                    else if (typeStr.contains("FONT")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is FONT file");
                    }
                    else if (typeStr.contains("USCFG")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is USCFG file");
                    }
                    else if (typeStr.contains("DBCFG")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is DBCFG file");
                    }
                    else if (typeStr.contains("PMPT")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is PROMPT file");
                    }
                    else if (typeStr.contains("BTFW")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is BTFW file");
                    }
                    else if (typeStr.contains("GM")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is GM file");
                    }
                    else {
                        BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",no surport type--0");
                        sendBuffer.clear();
                        downloading = false;
                        awaitingSend = false;
                        ackCount = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;
                        new DownloadErrorMinus2Thread(this).start();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"i=" + "0"+",UnsupportedEncodingException--11");
                }
                int fileFrame = 0;
                // Ceiling division into 4096-byte frames. 10000 bytes gives (10000+4095)/4096 = 3
                // frames, and 4096 bytes gives 1 frame.
                fileFrame = (BlockFileLen + 4096 - 1)/4096;
                downloadProgress = downloadProgress + fileFrame;
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",fileLen="+BlockFileLen+",singleFileTotalFrame="+ fileFrame);
            }
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"AllFileTotalFrame="+ downloadProgress);

            //fill with CRC
            sendBuffer.clear();
            // The package's CRC frame is 0x70, then the high byte, then the low byte, using the
            // stored CRC already checked against the computed one.
            sendBuffer.add((byte) 0x70);
            sendBuffer.add((byte) uns_CRC16_hi);
            sendBuffer.add((byte) uns_CRC16_low);

            awaitingSend = true;
            idle = false;
            // A negative return from downloadSendData fails the download before any wait.
            if((downloadSendData(sendBuffer, 1000)) < 0){
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downloadSendData failed");
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus3Thread5(this).start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition block");
            // Waits at most 10000 ms. If nothing opens the condition, downloadState keeps the
            // DOWNLOAD_START value set earlier and falls to the default branch.
            downloadCondition.block(10000);
            downloadCondition.close();
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownloadState=" + downloadState);
            switch (downloadState) {
                case DOWNLOAD_SEND_OK:
                    // Second pass over the same array. The first pass already checked every
                    // entry's bounds, so the offsets and lengths are used here without new checks.
                    for(fileIndex = 0; fileIndex < fileNum; fileIndex++){
                        fileOffSet = (rawFileData[131+fileIndex*32] << 8 << 8 << 8&(0xff<<24))
                                + (rawFileData[130+fileIndex*32] << 8 << 8&(0xff<<16))
                                + (rawFileData[129+fileIndex*32] << 8&(0xff<<8))
                                + (rawFileData[128+fileIndex*32]&0xff);
                        BlockFileLen = (rawFileData[135+fileIndex*32] << 8 << 8 << 8&(0xff<<24))
                                + (rawFileData[134+fileIndex*32] << 8 << 8&(0xff<<16))
                                + (rawFileData[133+fileIndex*32] << 8&(0xff<<8))
                                + (rawFileData[132+fileIndex*32]&0xff);
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",fileOffSet="+fileOffSet+",fileLen="+BlockFileLen);
                        // Copies the full file even for PARA. Truncation applies only to the bytes
                        // passed on to downloadData.
                        byte[] sendData2 = new byte[BlockFileLen];
                        for(int i = fileOffSet; i< fileOffSet+BlockFileLen; i++)
                            sendData2[i-fileOffSet] = rawFileData[i];
                        for(int i=0; i<16; i++)
                            typeBytes[i] = sendData2[i];
                        int fileTypeSend = -1;
                        try {
                            String typeStr;
                            typeStr = new String(typeBytes, new String("UTF-8"));
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",fileTypeString="+typeStr);
                            if(typeStr.contains("CTRL")){
                                fileTypeSend = 0;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is CTRL file");
                            }
                            else if (typeStr.contains("USER")) {
                                fileTypeSend = 1;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is USER file");
                            }
                            else if (typeStr.contains("PAR")) {
                                fileTypeSend = 2;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is PARA file");
                                if(BlockFileLen > 8192){
                                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",PARA file--fileLen=" + BlockFileLen+",set it to 8192");
                                    BlockFileLen = 8192;
                                }
                                else
                                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",PARA file--fileLen=" + BlockFileLen);
                            }
                            else if (typeStr.contains("FONT")) {
                                fileTypeSend = 4;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is FONT file");
                            }
                            else if (typeStr.contains("USCFG")) {
                                fileTypeSend = 5;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is USCFG file");
                            }
                            else if (typeStr.contains("DBCFG")) {
                                fileTypeSend = 6;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is DBCFG file");
                            }
                            else if (typeStr.contains("PMPT")) {
                                fileTypeSend = 7;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is PROMPT file");
                            }
                            else if (typeStr.contains("BTFW")) {
                                fileTypeSend = 8;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is BTFW file");
                            }
                            else if (typeStr.contains("GM")) {
                                fileTypeSend = 9;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is GM file");
                            }
                            else {
                                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",no surport type--0");
                                sendBuffer.clear();
                                downloading = false;
                                awaitingSend = false;
                                ackCount = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                new DownloadErrorMinus2AltThread(this).start();
                                return;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"i=" + fileIndex +",UnsupportedEncodingException--11");
                        }

                        int fileFrame = 0;
                        if(fileTypeSend == fileTypePara){
                            // For PARA, only the first BlockFileLen bytes (at most 8192) are
                            // copied and sent. Other types send the whole copy with its full
                            // length.
                            byte[] sendData3 = new byte[BlockFileLen];
                            for(int i = 0; i< BlockFileLen; i++)
                                sendData3[i] = sendData2[i];
                            // A nonzero return stops the loop with fileIndex still pointing at the
                            // failed file. fileIndex then stays below fileNum, and the failure
                            // branch runs at the end without sending the end frame.
                            if((downloadData(sendData3,fileTypeSend,BlockFileLen)) != 0)
                                break;
                        }
                        else {
                            if((downloadData(sendData2,fileTypeSend, BlockFileLen)) != 0)
                                break;
                        }
                        fileFrame = (BlockFileLen + 4096 - 1)/4096;
                        // Accumulates frames per accepted file. After files of 5000 and 3000 bytes
                        // it is 2 + 1 = 3.
                        downloadFileType = downloadFileType + fileFrame;
                    }
                    break;
                // Timeout and error after the CRC frame reset state and return without starting
                // any helper thread.
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"default--DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
            }

        }
        else{
            // Single-file and block mode: the CRC covers the whole input, including the 16-byte
            // header.
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+" not uns file");
            CRC16 crc_16 = null;
            crc_16 = new CRC16();
            short data_CRC16_temp = crc_16.getCrc(rawFileData);
            int data_CRC16 = data_CRC16_temp&0xffff;
            // Narrowing to byte when the frame is built keeps bits 0-7 for the low byte and bits
            // 8-15 for the high byte. A CRC of 0x1A2B therefore gives the frame 0x70, 0x1A, 0x2B.
            int data_CRC16_low = (int) data_CRC16_temp;
            int data_CRC16_hi = (int) (data_CRC16_temp >> 8);
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"0x70+crc-- data_CRC16 = "+ data_CRC16+",data_CRC16_hi="+ (data_CRC16_hi&0xff)+",data_CRC16_low="
                    + (data_CRC16_low&0xff));
            //fill with CRC
            sendBuffer.clear();
            sendBuffer.add((byte) 0x70);
            sendBuffer.add((byte) data_CRC16_hi);
            sendBuffer.add((byte) data_CRC16_low);

            awaitingSend = true;
            idle = false;
            // A negative return fails the download before any wait, and
            // DownloadErrorMinus3AltThread is started after the reset.
            if ((downloadSendData(sendBuffer, 1000)) < 0) {
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downloadSendData failed-");
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus3AltThread(this).start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition block");
            // Same bounded wait as in the package path. An unopened condition leaves
            // DOWNLOAD_START, which ends the download through the default branch.
            downloadCondition.block(10000);
            downloadCondition.close();
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownloadState=" + downloadState);
            switch (downloadState) {
                case DOWNLOAD_SEND_OK:
                    downloadFileType = 0;
                    // With fileNum set to 1, a single accepted downloadData call satisfies the
                    // final check.
                    fileNum = 1;
                    downloadSuspended = false;

                    if(fileType == fileTypePara){
                        // A PARA file is capped at its first 8192 bytes. A 9000-byte file is sent
                        // as 8192 bytes, which is 2 frames.
                        if((length > 8192)){
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"PARA file--size=" + length+",set it to 8192");
                            length = 8192;
                        }
                        else
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"PARA file--fileLen=" + length);
                    }
                    int fileFrame = 0;
                    fileFrame = (length + 4096 - 1)/4096;
                    downloadProgress = fileFrame;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"AllFileTotalFrame="+ downloadProgress);

                    if(fileType == fileTypePara) {
                        byte[] sendData2 = new byte[length];
                        for (int i = 0; i < length; i++)
                            sendData2[i] = rawFileData[i];

                        // Only a zero return counts the file as downloaded.
                        if ((downloadData(sendData2, fileType, length)) == 0)
                            fileIndex++;
                    }
                    else {
                        int ret = 0;
                        if((ret = downloadData(rawFileData, fileType, length)) == 0){
                            fileIndex++;
                        }
                    }
                    break;
                // As in the package path, these exits reset state and return without starting any
                // helper thread.
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"default--DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
            }

        }

        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"fileNum="+ fileNum+",i="+fileIndex);
        // The end frame is sent only when every file was accepted. A package with a count of 0
        // passes at once (0 == 0), so the end frame follows directly after the CRC exchange.
        if (fileIndex == fileNum) {
            sendBuffer.clear();

            // The end frame bytes are copied into the shared buffer one at a time.
            for (int j = 0; j < endFrame.length; j++)
                sendBuffer.add(endFrame[j]);
            awaitingSend = true;
            idle = false;

            // A negative return fails the download after all file data has already been sent.
            if((downloadSendData(sendBuffer, 1000)) < 0){
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downloadSendData failed");
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus100FallbackThread(this).start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition block");
            // Third and last bounded wait. Only DOWNLOAD_SEND_OK leads on to the success steps.
            downloadCondition.block(10000);
            downloadCondition.close();
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownloadState=" + downloadState);
            switch (downloadState) {
                case DOWNLOAD_SEND_OK:
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"default--DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    return;
            }
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"Download successful");
            // On success, state is reset before DownloadCompleteAltThread is started, and
            // closeResource is called after that start.
            sendBuffer.clear();
            //download end
            downloading = false;
            awaitingSend = false;
            ackCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new DownloadCompleteAltThread(this).start();
            closeResource();

        } else{
            // Reached when downloadData rejected a file. State is reset, but no helper thread is
            // started here.
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"Download failed--"+ fileIndex+" files downloaded");
            sendBuffer.clear();
            downloading = false;
            awaitingSend = false;
            ackCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
        }
    }
}
