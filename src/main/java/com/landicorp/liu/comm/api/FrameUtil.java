/*
 * Turns CommData messages into framed byte records and back, using a layout of a 0x02 start byte,
 * a type byte, a two-byte frame number, a two-byte length, the data, an XOR check byte (LRC) and
 * an end byte. PackFrame and UnPackFrame follow one of two schemes picked by the static
 * commProtocol. Scheme 0x00 sends one frame per message; scheme 0x01 uses numbered sub-frames that
 * are joined on receipt. PackBluetoothFrame builds one frame, and UnPackBluetoothFrame parses one
 * frame from an InputStream through bluetoothReadMsg. Frame2Bit and the two Bit2Frame methods map
 * bytes to and from 11-bit groups. All state is static and shared by every caller: init sets the
 * frame size, both frame counters and the scheme, and the pack and unpack calls then read and
 * advance the counters and the queue of partial frames.
 */
package com.landicorp.liu.comm.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * All members are static, so the counters, flag and queue below form a single state for the whole
 * process rather than one per connection.
 */
public class FrameUtil {
    public final static String DEBUG_TAG = "FRAMEUTIL";


    public static final int SUCCESS = 0;

    /**
     * Step added to the send counter for each new message: PackFrame (scheme 0x01) starts a
     * message at the counter plus this value, and PackBluetoothFrame advances the counter by the
     * same 8 after each frame.
     */
    public static final short FRAME_NUMBER_INCRESE_FACTOR = 8;

    /**
     * Result codes returned by UnPackFrame and stored in parse exceptions: 0 means a whole
     * message, negative values a rejected frame, and FRAME_NOT_OVER or FRAME_REPEAT a frame that
     * was accepted as part of a message or recognised as a repeat.
     */
    public static final int FRAME_STX_ERROR = -1;
    public static final int FRAME_LENGTH_ERROR = -2;
    public static final int FRAME_TYPE_ERROR = -3;
    public static final int FRAME_LRC_ERROR = -4;
    public static final int FRAME_ETX_ERROR = -5;
    /**
     * Returned in place of the other frame errors when the frame type is 0x4D, once the type byte
     * has been read.
     */
    public static final int FRAME_IGNORE_ERROR = -11;// Message
    public static final int FRAME_NUMBER_ERROR = -12;// frame num
    public static final int FRAME_PROTOCOL_ERROR = -13;// protocol
    public static final int FRAME_DATA_ERROR = -14;
    public static final int FRAME_NOT_OVER = 1;
    public static final int FRAME_REPEAT = 11;
    public static final int FRAME_SUB = 12;

    /**
     * Codes from Bit2Frame for bit groups that do not fit the 11-bit layout written by Frame2Bit.
     */
    public static final int BIT_LENGTH_ERROR = -6;
    public static final int BIT_INVAILEDCHAR_ERROR = -7;
    public static final int BIT_STX_ERROR = -8;
    public static final int BIT_LRC_ERROR = -9;
    public static final int BIT_ETX_ERROR = -10;
    public static final int BIT_INVALID_DATA = -11;

    /**
     * Largest data slice per sub-frame in PackFrame scheme 0x01; set by init.
     */
    private static int maxFrameSize = 0;
    /**
     * Both counters stay in 0..65535, because every write masks with 0xffff (setSendFrameNumber,
     * init and the updates in UnPackFrame).
     */
    private static int sendFrameNumber = 0;
    private static int recvFrameNumber = 0;
    /**
     * Chooses the branch of PackFrame and UnPackFrame; any value other than 0x00 or 0x01 makes
     * PackFrame return null and UnPackFrame return FRAME_PROTOCOL_ERROR.
     */
    private static byte commProtocol = 0;


    /**
     * Holds ten 0x05 bytes after init and is attached to every frame PackFrame builds, so all
     * those frames share this one list object; PackBluetoothFrame attaches none.
     */
    private static final List frameExtension = new ArrayList();


    /**
     * Sub-frames ended by 0x17 that UnPackFrame (scheme 0x01) accepted and holds until a frame
     * ended by 0x03 completes the message. It is cleared when that message is delivered, after a
     * misnumbered frame with a good LRC, and when PackFrame scheme 0x00 sends a type other than
     * 0x41 or 0x4e.
     */
    private static Queue frameQueue = new LinkedList();

    /**
     * While true, UnPackFrame accepts a 0x44 frame with any number and restarts the receive count
     * from it. The first such accepted frame sets it false and records its number in
     * firstDataFrameNumber. Only resetRecvDataFlag sets it back; init leaves it alone.
     */
    private static boolean recvDataFlag = true;
    private static int firstDataFrameNumber = 0;

    /**
     * Must run before packing: it sets the slice size, both counters and the scheme, and rebuilds
     * the extension list. The short counters are stored unsigned, so a recvNum of (short) -1
     * becomes 65535. The list is cleared first so repeated calls keep exactly ten bytes.
     * recvDataFlag and frameQueue are not touched.
     */
    public static void init(int framSize, short sendNum, short recvNum, byte protocol) {
        FrameUtil.setMaxFrameSize(framSize);
        FrameUtil.setSendFrameNumber(sendNum);
        FrameUtil.recvFrameNumber = recvNum & 0xffff;
        FrameUtil.setCommProtocol(protocol);
        frameExtension.clear();


        for (int i = 0; i < 10; i++) {
            frameExtension.add((byte) 0x05);
        }


    }


    public static void setCommProtocol(byte protocol) {
        commProtocol = protocol;
    }

    public static byte getCommProtocol() {
        return commProtocol;
    }

    public static void setMaxFrameSize(int maxFrameSize) {
        FrameUtil.maxFrameSize = maxFrameSize;
    }

    public static int getMaxFrameSize() {
        return maxFrameSize;
    }

    public static int getSendFrameNumber() {
        return sendFrameNumber;
    }

    /**
     * The mask stores the short as unsigned: (short) 0x8000, which is -32768, is kept as 32768.
     * This lets callers pass counter sums cast to short without reducing them first.
     */
    public static void setSendFrameNumber(short sendFrameNumber) {

        FrameUtil.sendFrameNumber = sendFrameNumber & 0xffff;
    }

    public static int getRecvFrameNumber() {
        return FrameUtil.recvFrameNumber;
    }

    /**
     * Makes the next 0x44 frame that UnPackFrame accepts restart the receive count, whatever its
     * number.
     */
    public static void resetRecvDataFlag() {
        recvDataFlag = true;
        firstDataFrameNumber = 0;
    }

    public static boolean getRecvDataFlag() {
        return recvDataFlag;
    }

    /**
     * Returns the CommFrame objects to send. It returns null in three cases: scheme 0x00 gets data
     * with a type that must be empty (0x53, 0x43, 0x41 or 0x4e); scheme 0x01 gets a type other
     * than 0x44, 0x53, 0x43, 0x41, 0x4e or 0x50; or the scheme is neither. Scheme 0x00 yields one
     * frame. Scheme 0x01 yields one frame per slice of at most maxFrameSize bytes, and a single
     * frame when there is no data.
     */
    public static List PackFrame(CommData commData) {
        List commFrameList = new ArrayList();
        List data = commData.getData();
        byte lrc = 0;
        short frameLength = 0;
        byte frameType = 0;

        // Scheme 0x00: one frame with a fixed frame number; no counter is read or changed.
        if (FrameUtil.getCommProtocol() == 0x00) {
            BluetoothLog.w("FrameUtil", "old protocol");
            frameType = commData.getType();
            if (frameType == 0x44) // DATA
            {
                if (commData.getData() != null) {
                    // The length is the data size cast to short and is carried in two header
                    // bytes.
                    frameLength = (short) commData.getData().size();

                }
                BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame Data Lenght="
                        + frameLength);
            } else if (frameType == 0x53) {
                frameLength = 0;
                BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame ShutDown");
                if (commData.getData() != null) {
                    BluetoothLog.e(FrameUtil.DEBUG_TAG,
                            "Data and type not match");
                    return null;
                }
            } else if (frameType == 0x43) {
                frameLength = 0;
                BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame Cancel");
                if (commData.getData() != null) {
                    BluetoothLog.e(FrameUtil.DEBUG_TAG,
                            "Data and type not match");
                    return null;
                }
            } else if (frameType == 0x41 || frameType == 0x4e) {
                frameLength = 0;
                BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame Command");
                if (commData.getData() != null) {
                    BluetoothLog.e(FrameUtil.DEBUG_TAG,
                            "Data and type not match");
                    return null;
                }
            } else if (frameType == 0x50) {
                if (commData.getData() != null) {
                    frameLength = (short) commData.getData().size();
                }
                BluetoothLog.w(FrameUtil.DEBUG_TAG,
                        "PackFrame Paramater Length=" + frameLength);
            }

            // Sending anything but 0x41 or 0x4e drops the sub-frames UnPackFrame is still holding,
            // so they are never joined with a later frame ended by 0x03.
            if (frameType != 0x41 && frameType != 0x4e)

            {
                BluetoothLog.e("LRC", "Clear Frame Queue");
                frameQueue.clear();
            }

            CommFrame commFrame = new CommFrame();
            commFrame.setSTX((byte) 0x02);
            commFrame.setFrameType(frameType);
            // The LRC is an XOR of the type, both frame number bytes, both length bytes and the
            // data. The two 0x5A number bytes cancel out, so the result depends only on type,
            // length and data. Example: type 0x44 with data {0x01, 0x02} gives 0x44 ^ 0x00 ^ 0x02
            // ^ 0x01 ^ 0x02 = 0x45.
            short calcLRC = (short) (lrc ^ frameType);
            commFrame.setFrameNumber((short) 0x5A5A);
            calcLRC = (byte) (calcLRC ^ 0x5A);
            calcLRC = (byte) (calcLRC ^ 0x5A);
            commFrame.setFrameLength((short) frameLength);
            calcLRC = (byte) (calcLRC ^ (byte) (frameLength >> 8));
            calcLRC = (byte) (calcLRC ^ (byte) (frameLength));

            commFrame.setFrameData(commData.getData());

            if (commData.getData() != null) {
                for (int i = 0; i < commData.getData().size(); i++) {
                    calcLRC = (byte) (calcLRC ^ (Byte) commData.getData().get(i));
                }
            }
            commFrame.setFrameLRC((byte) calcLRC);

            commFrame.setETX((byte) 0x03);
            commFrame.setFrameExtension(frameExtension);

            commFrameList.add(commFrame);
        } else if (FrameUtil.getCommProtocol() == 0x01) {
            BluetoothLog.w("FrameUtil", "new protocol");
            int newLength = 0;

            short tmp = 0;
            int firstFrameNum = 0;
            frameType = commData.getType();
            // The first frame number is the send counter plus 8. The counter is set to it here,
            // before the type is checked, so a rejected type and types 0x41 and 0x4e also use up
            // the step. Example: counter 0x0010 gives first frame 0x0018 and leaves the counter at
            // 0x0018; counter 0xFFF8 wraps to 0x0000 through the short cast.
            firstFrameNum = (short) (getSendFrameNumber() + FRAME_NUMBER_INCRESE_FACTOR);
            // tmp keeps the first number for the whole-message LRC after the loop, because
            // firstFrameNum is incremented for each frame.
            tmp = (short) firstFrameNum;
            setSendFrameNumber((short) firstFrameNum);
            BluetoothLog.e("LRC", "firstFrameNum = " + firstFrameNum);


            if (frameType == 0x44) // DATA
            {
                if (commData.getData() != null) {
                    frameLength = (short) commData.getData().size();
                }
                BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame DATA Length="
                        + frameLength);
            } else if (frameType == 0x53) {
                frameLength = 0;
                BluetoothLog.w("LRC", "++ sendFrameNum(S) = "
                        + getSendFrameNumber());

                BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame ShutDown");
            } else if (frameType == 0x43) {
                frameLength = 0;
                BluetoothLog.w("LRC", "++ sendFrameNum(C) = "
                        + getSendFrameNumber());

                BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame Cancel");
            } else if (frameType == 0x41 || frameType == 0x4e) {
                BluetoothLog.e("LRC", "=============ACK/NAK=============");
                frameLength = 0;

                // Types 0x41 and 0x4e take the receive counter as their number instead. After
                // UnPackFrame accepts 0x44 frame n, that counter is n + 1.
                tmp = (short) getRecvFrameNumber();
                firstFrameNum = (short) getRecvFrameNumber();
                BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame Command");
            } else if (frameType == 0x50) {
                if (commData.getData() != null) {
                    frameLength = (short) commData.getData().size();
                }
                BluetoothLog.w(FrameUtil.DEBUG_TAG,
                        "PackFrame Paramater Lenght=" + frameLength);
            } else {
                return null;
            }

            newLength = frameLength;

            int tmpLength = 0;
            BluetoothLog.w(FrameUtil.DEBUG_TAG,
                    "before pack data remainderLen:" + newLength);
            List tmpData = null;
            // Cuts the data into slices of maxFrameSize bytes, one frame each, numbered one after
            // another from firstFrameNum. Example: maxFrameSize 100 and 250 bytes give slices of
            // 100, 100 and 50 in frames n, n + 1 and n + 2. The do-while makes one frame with null
            // data when there is nothing to send. maxFrameSize must be positive when there is
            // data, or each slice is empty and newLength never drops.
            do {
                if (newLength > 0) {
                    if ((newLength - FrameUtil.getMaxFrameSize()) >= 0) {
                        // subList gives a view backed by the caller's list, so the caller's list
                        // must not change size before the frames are sent.
                        tmpData = data.subList(tmpLength, tmpLength
                                + FrameUtil.getMaxFrameSize());
                        tmpLength += tmpData.size();
                    } else {
                        tmpData = data.subList(tmpLength, tmpLength + newLength);
                        tmpLength += tmpData.size();
                    }
                    newLength -= tmpData.size();
                } else {
                    tmpData = null;
                }

                BluetoothLog.w(FrameUtil.DEBUG_TAG,
                        "remainder data length:" + newLength);

                CommFrame commFrame = new CommFrame();
                commFrame.setSTX((byte) 0x02);
                commFrame.setFrameType(frameType);
                commFrame.setFrameNumber(firstFrameNum);
                firstFrameNum++;
                if (tmpData != null)
                    commFrame.setFrameLength((short) tmpData.size());
                else
                    commFrame.setFrameLength((short) 0);
                commFrame.setFrameData(tmpData);
                // Every frame is first ended with 0x17. After the loop only the last one gets
                // 0x03, which makes UnPackFrame join it with the queued frames.
                commFrame.setETX((byte) 0x17);
                commFrame.setFrameExtension(frameExtension);

                // LRC of this sub frame alone
                BluetoothLog.w("LRC", "======SUB LRC=====");
                // Per-frame LRC over this frame's type, number bytes, length bytes and slice.
                // UnPackFrame checks this value on each frame ended by 0x17.
                lrc = (byte) (0 ^ commFrame.getFrameType());
                BluetoothLog.w("LRC", "LRC ^ Type:" + frameType + " LRC ="
                        + lrc);
                lrc = (byte) (lrc ^ (byte) (commFrame.getFrameNumber() >> 8));
                BluetoothLog.w("LRC", "LRC ^ Num:"
                        + (byte) (commFrame.getFrameNumber() >> 8) + " LRC ="
                        + lrc);

                lrc = (byte) (lrc ^ (byte) (commFrame.getFrameNumber()));
                BluetoothLog.w("LRC", "LRC ^ Num:"
                        + (byte) commFrame.getFrameNumber() + " LRC =" + lrc);

                lrc = (byte) (lrc ^ (byte) (commFrame.getFrameLength() >> 8));
                BluetoothLog.w("LRC", "LRC ^ Type:"
                        + (byte) (commFrame.getFrameLength() >> 8) + " LRC ="
                        + lrc);
                lrc = (byte) (lrc ^ (byte) (commFrame.getFrameLength()));
                BluetoothLog.w("LRC", "LRC ^ Type:"
                        + (byte) (commFrame.getFrameLength()) + " LRC =" + lrc);
                if (commFrame.getFrameData() != null) {
                    BluetoothLog.w(DEBUG_TAG, "commFrame:byteSize = [" + commFrame.getFrameData().size() + "]");
                    for (int i = 0; i < commFrame.getFrameData().size(); i++) {
                        lrc = (byte) (lrc ^ (Byte) commFrame.getFrameData()
                                .get(i));
                    }
                }
                BluetoothLog.w("LRC", "LRC = " + lrc);
                commFrame.setFrameLRC(lrc);

                BluetoothLog.e("FRAMEUTIL", "send framNumber:" + getSendFrameNumber() + " except receive framNumber:" + (byte) (getSendFrameNumber() + 1));
                commFrameList.add(commFrame);
            } while (newLength > 0);

            ((CommFrame) commFrameList.get(commFrameList.size() - 1))
                    .setETX((byte) 0x03);

            // the last frame carries the LRC over the whole data
            BluetoothLog.w("LRC", "======LRC=====");
            // The last frame's LRC is replaced by one over the whole message: type, the first
            // frame number tmp, the total length and all the data. UnPackFrame recomputes the same
            // value from the queued frames when the 0x03 frame arrives. For a message of one frame
            // it equals the per-frame LRC, since tmp is then its own number and the total is its
            // own length.
            lrc = (byte) (0 ^ frameType);
            BluetoothLog.w("LRC", "LRC ^ " + frameType + " LRC =" + lrc);
            lrc = (byte) (lrc ^ (byte) (tmp >> 8));
            BluetoothLog.w("LRC", "LRC ^ framNumber:"
                    + (byte) (tmp >> 8) + " LRC =" + lrc);
            lrc = (byte) (lrc ^ (byte) (tmp));

            BluetoothLog.w("LRC", "LRC ^ framNumber:"
                    + (byte) tmp + " LRC =" + lrc);
            lrc = (byte) (lrc ^ (byte) (frameLength >> 8));
            BluetoothLog.w("LRC", "LRC ^ len:"
                    + (byte) (frameLength >> 8) + " LRC =" + lrc);
            lrc = (byte) (lrc ^ (byte) (frameLength));
            BluetoothLog.w("LRC", "LRC ^len:" + (byte) (frameLength)
                    + " LRC =" + lrc);
            // frameLength is 0 whenever data is null, so this loop never reads from a null list.
            for (int i = 0; i < frameLength; i++) {
                lrc = (byte) (lrc ^ (Byte) data.get(i));
            }
            BluetoothLog.w("LRC", "LRC = " + lrc);

            ((CommFrame) commFrameList.get(commFrameList.size() - 1))
                    .setFrameLRC(lrc);
        } else {
            return null;
        }

        return commFrameList;

    }


    /**
     * Parses one received frame, given as a list of Byte, and fills commData with its type and
     * data; it returns SUCCESS, a positive status or a negative error code. The list must hold
     * exactly one frame. For 0x44, 0x50 and 0x4D the length field must equal the list size minus 8
     * (two header bytes, two number bytes, two length bytes, the LRC and the end byte). For 0x41,
     * 0x43, 0x53 and 0x4e it must be 0. Scheme 0x01 also checks frame numbers against the static
     * counters, queues sub-frames ended by 0x17 and joins them when a frame ended by 0x03 arrives.
     */
    public static int UnPackFrame(List alRcvData, CommData commData) {
        int offset = 0;

        if (FrameUtil.getCommProtocol() == 0x00) {
            if (alRcvData.size() < 2) {
                return FRAME_LENGTH_ERROR;
            } else {
                offset++;
            }
            if (0x02 != (Byte) alRcvData.get(0)) {
                return FRAME_STX_ERROR;
            } else {
                offset++;
            }

            // The type must be one of 0x41, 0x44, 0x50, 0x43, 0x53, 0x4D or 0x4e. From the next
            // check on, errors on type 0x4D come back as FRAME_IGNORE_ERROR.
            byte frameType = (Byte) alRcvData.get(1);
            if (0x41 != frameType && 0x44 != frameType && 0x50 != frameType
                    && 0x43 != frameType && 0x53 != frameType
                    && 0x4D != frameType && 0x4e != frameType) {
                return FRAME_TYPE_ERROR;
            }
            short lrc = (short) (0 ^ frameType);

            // Eight bytes is the size of a frame with no data, so anything shorter cannot hold a
            // header, LRC and end byte.
            if (alRcvData.size() < 8) {
                if (frameType == 0x4D) {
                    return FRAME_IGNORE_ERROR;
                } else {
                    return FRAME_LENGTH_ERROR;
                }
            }

            // In this scheme the LRC covers both frame number bytes as received, but the number
            // itself is not compared with any counter.
            lrc = (byte) (lrc ^ (Byte) alRcvData.get(2));
            int frameNumber = (Byte) alRcvData.get(offset);
            offset++;
            lrc = (byte) (lrc ^ (Byte) alRcvData.get(3));
            frameNumber = (Byte) alRcvData.get(offset);
            offset++;
            lrc = (byte) (lrc ^ (Byte) alRcvData.get(4));
            // The high byte is sign-extended before the shift, so a high length byte of 0x80 or
            // more gives a negative length, which then fails the size check below.
            short length = (short) (((Byte) alRcvData.get(offset)) << 8);
            offset++;
            lrc = (byte) (lrc ^ (Byte) alRcvData.get(5));
            length = (short) (length | (((Byte) alRcvData.get(offset)) & 0x00ff));

            BluetoothLog.w(DEBUG_TAG, "length" + length);
            offset++;

            if (0x41 != frameType && 0x43 != frameType && 0x53 != frameType
                    && 0x4e != frameType) {
                if (length != (alRcvData.size() - 8)) {
                    if (frameType == 0x4D) {
                        BluetoothLog.e(DEBUG_TAG,
                                "type is MESSAGE,ignore the error");
                        return FRAME_IGNORE_ERROR;
                    } else {
                        BluetoothLog.w(
                                DEBUG_TAG,
                                "PACKLIST SIZE=" + alRcvData.size()
                                        + "Length=" + length);
                        return FRAME_LENGTH_ERROR;
                    }
                }
            } else {
                if (length != 0) {
                    if (frameType == 0x4D) {
                        BluetoothLog.e(DEBUG_TAG,
                                "type is MESSAGE,ignore the error");
                        return FRAME_IGNORE_ERROR;
                    } else {
                        return FRAME_LENGTH_ERROR;
                    }
                }
            }

            List alData = new ArrayList();
            // Data bytes sit at indexes 6 to length + 5. After the loop, offset points at the LRC
            // at length + 6, and the end byte follows at length + 7.
            for (; offset < length + 6; offset++) {
                lrc = (byte) (lrc ^ (Byte) alRcvData.get(offset));
                alData.add((Byte) alRcvData.get(offset));
            }

            // The offset++ inside the comparison moves offset on to the end byte.
            if (lrc != (Byte) alRcvData.get(offset++)) {
                if (frameType == 0x4D) {
                    BluetoothLog.e(DEBUG_TAG,
                            "type is MESSAGE,ignore the error");
                    return FRAME_IGNORE_ERROR;
                } else {
                    return FRAME_LRC_ERROR;
                }
            }

            if (0x03 != (Byte) alRcvData.get(offset)) {
                if (frameType == 0x4D) {
                    BluetoothLog.e(DEBUG_TAG,
                            "type is MESSAGE,ignore the error");
                    return FRAME_IGNORE_ERROR;
                } else {
                    return FRAME_ETX_ERROR;
                }
            }

            // Types 0x43, 0x53, 0x41 and 0x4e return at once with null data. Types 0x44, 0x50 and
            // 0x4D fall through, deliver the bytes and return SUCCESS at the end of the method.
            if (frameType == 0x44) {
                BluetoothLog.w(DEBUG_TAG, "Receive Data");
            } else if (frameType == 0x43) {
                BluetoothLog.w(DEBUG_TAG, "Receive Cancel");
                commData.setType(frameType);
                commData.setData(null);
                return 0;
            } else if (frameType == 0x53) {
                BluetoothLog.w(DEBUG_TAG, "Receive ShutDown");
                commData.setType(frameType);
                commData.setData(null);
                return 0;
            } else if (frameType == 0x41 || frameType == 0x4e) {
                BluetoothLog.w(DEBUG_TAG, "Receive Command or NAK");
                commData.setType(frameType);
                commData.setData(null);
                return 0;
            } else if (frameType == 0x50) {
                BluetoothLog.w(DEBUG_TAG, "Receive Paramater");
            } else if (frameType == 0x4D) {
                BluetoothLog.w(DEBUG_TAG, "Receive Message");
            }

            commData.setType(frameType);
            commData.setData(alData);
        } else if (FrameUtil.getCommProtocol() == 0x01) {
            // frameNumCheck means the number fits the counters. frameRepeat means it equals the
            // number the counter was last moved to by an accepted frame of that type.
            boolean frameNumCheck = false;
            boolean frameRepeat = false;
            // bit 1: update the send frame number, bit 2: update the receive frame number
            short frameNumberIncrese = 0;
            // New counter values held back here and stored only after the LRC checks out. Bit 1 of
            // frameNumberIncrese selects sendFrameNum and bit 2 selects recvFrameNum.
            short sendFrameNum = 0;
            short recvFrameNum = 0;

            int frameNumber = 0;
            CommFrame commFrame = new CommFrame();

            if (alRcvData.size() < 2) {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_LENGTH_ERROR");
                return FRAME_LENGTH_ERROR;
            } else {
                offset++;
            }
            if (0x02 != (Byte) alRcvData.get(0)) {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_STX_ERROR");
                return FRAME_STX_ERROR;
            } else {
                offset++;
                commFrame.setSTX((byte) 0x02);
            }

            byte frameType = (Byte) alRcvData.get(1);
            if (0x41 != frameType && 0x44 != frameType && 0x50 != frameType
                    && 0x43 != frameType && 0x53 != frameType
                    && 0x4D != frameType && 0x4e != frameType) {
                BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR");
                return FRAME_TYPE_ERROR;
            }
            commFrame.setFrameType((byte) frameType);
            if (alRcvData.size() < 8) {
                if (frameType == 0x4D) {
                    BluetoothLog.e("WAV2CMD", "Unpack FRAME_IGNORE_ERROR");
                    return FRAME_IGNORE_ERROR;
                } else {
                    BluetoothLog.e("WAV2CMD", "Unpack FRAME_TYPE_ERROR [2]");
                    return FRAME_LENGTH_ERROR;
                }
            }

            // The frame number is read unsigned, 0..65535: the shifted high byte is masked with
            // 0xff00 and the low byte with 0x00ff.
            frameNumber = ((Byte) alRcvData.get(offset) << 8) & 0xff00;

            offset++;

            frameNumber = frameNumber | ((Byte) alRcvData.get(offset)) & 0x00ff;

            BluetoothLog.e(DEBUG_TAG,
                    "current FrameNumber:" + frameNumber + " expect FrameNumber:"
                            + FrameUtil.getRecvFrameNumber());
            // Type 0x41 must carry the send counter plus 1, compared as a short so that 0 after
            // 65535 still counts; when accepted, the send counter becomes that number. A number
            // equal to the counter is a repeat. Example: with counter 0x0018, 0x0019 is accepted,
            // 0x0018 is a repeat and anything else is rejected.
            if (0x41 == frameType) {
                if ((short) (frameNumber - FrameUtil.getSendFrameNumber()) == 1) {
                    frameNumCheck = true;
                    frameNumberIncrese = 0x0001;
                    sendFrameNum = (short) frameNumber;
                } else if ((short) (getSendFrameNumber() - frameNumber) == 0) {
                    frameNumCheck = false;
                    frameRepeat = true;
                    BluetoothLog.e(DEBUG_TAG,
                            "\u93ba\u30e6\u6579\u95b2\u5d85\u5f42\u6434\u65c2\u74df\u752f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = " + frameNumber + " \u6dc7\u6fc6\u74e8\u9428\u5246endframe = " + getSendFrameNumber());
                } else {
                    frameNumCheck = false;
                    frameRepeat = false;
                    BluetoothLog.e(DEBUG_TAG,
                            "\u93ba\u30e6\u6579\u95bf\u6b12\ue1e4\u6434\u65c2\u74df\u752f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = " + frameNumber + " \u6dc7\u6fc6\u74e8\u9428\u5246endframe = " + getSendFrameNumber());
                }

            } else if (0x44 == frameType) {
                // Type 0x44: while recvDataFlag is set any number is taken; after that the number
                // must equal the receive counter. Either way the counter becomes number + 1, so
                // consecutive sub-frames n and n + 1 line up. A number one below the counter is a
                // repeat. Example: after frame 0x0018 the counter is 0x0019; then 0x0019 is
                // accepted, 0x0018 is a repeat and 0x0020 is rejected.
                if (FrameUtil.getRecvDataFlag()) {
                    frameNumCheck = true;
                    frameNumberIncrese = 0x0002;
                    recvFrameNum = (short) (frameNumber + 1);
                } else if ((short) (frameNumber - FrameUtil.getRecvFrameNumber()) == 0) {
                    frameNumCheck = true;
                    frameNumberIncrese = 0x0002;
                    recvFrameNum = (short) (frameNumber + 1);

                } else if ((short) (getRecvFrameNumber() - frameNumber) == 1) {
                    frameNumCheck = false;
                    frameRepeat = true;
                    BluetoothLog.e(DEBUG_TAG,
                            "\u93ba\u30e6\u6579DATA\u95b2\u5d85\u5f42\u752f\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = " + frameNumber + " \u6dc7\u6fc6\u74e8\u9428\u5245ecvframe = "
                                    + getRecvFrameNumber());
                } else {
                    frameNumCheck = false;
                    frameRepeat = false;
                    BluetoothLog.e(DEBUG_TAG,
                            "\u93ba\u30e6\u6579DATA\u752f\u0447\u654a\u7487\ufffd..\u93ba\u30e6\u6579\u9352\u626e\u6b91 frame = " + frameNumber + " \u6dc7\u6fc6\u74e8\u9428\u5245ecvframe = "
                                    + getRecvFrameNumber());
                }
            } else if (0x50 == frameType) {
                // Type 0x50 is always accepted and moves the send counter up by one, whatever
                // number it carries.
                frameNumCheck = true;
                frameNumberIncrese = (short) 0x0001;
                sendFrameNum = (short) (getSendFrameNumber() + 1);
            } else {
                // Types 0x43, 0x53, 0x4D and 0x4e are accepted whatever their number and change no
                // counter.
                frameNumCheck = true;
                BluetoothLog.e(DEBUG_TAG,
                        "\u93ba\u30e6\u6579\u934f\u6735\u7cac\u7eeb\u8bf2\u7037\u6d93\u5d85\u57bd\u93c2\ufffd..\u93ba\u30e6\u6579frame = " + frameNumber + " \u6dc7\u6fc6\u74e8recvframe = "
                                + getRecvFrameNumber() + " \u6dc7\u6fc6\u74e8sendframe = "
                                + getSendFrameNumber());
            }

            commFrame.setFrameNumber(frameNumber);

            offset++;
            // The length is read signed as in scheme 0x00, so a high byte of 0x80 or more fails
            // the size check below.
            short length = (short) (((Byte) alRcvData.get(offset)) << 8);
            offset++;
            length = (short) (length | (((Byte) alRcvData.get(offset)) & 0x00ff));

            BluetoothLog.w(DEBUG_TAG, "length" + length);
            offset++;

            if (0x41 != frameType && 0x43 != frameType && 0x53 != frameType
                    && 0x4e != frameType) {
                if (length != (alRcvData.size() - 8)) {
                    BluetoothLog.w(
                            DEBUG_TAG,
                            "PACKLIST SIZE=" + alRcvData.size() + "Length="
                                    + length);
                    if (frameType == 0x4D) {
                        return FRAME_IGNORE_ERROR;
                    } else {
                        return FRAME_LENGTH_ERROR;
                    }
                }
            } else {
                if (length != 0) {
                    if (frameType == 0x4D) {
                        return FRAME_IGNORE_ERROR;
                    } else {
                        return FRAME_LENGTH_ERROR;
                    }
                }
            }
            commFrame.setFrameLength((short) length);

            List alData = new ArrayList();
            for (; offset < length + 6; offset++) {
                alData.add((Byte) alRcvData.get(offset));
            }

            commFrame.setFrameData(alData);
            // The LRC byte is kept and checked later, once the end byte shows whether it covers
            // this frame alone or the whole message.
            byte lrc = (Byte) alRcvData.get(offset++);
            commFrame.setFrameLRC(lrc);
            // The end byte may be 0x17, for a sub-frame to be queued, or 0x03, for the last frame
            // of a message.
            if ((0x17 != (Byte) alRcvData.get(offset))
                    && (0x03 != (Byte) alRcvData.get(offset))) {
                if (frameType == 0x4D) {
                    return FRAME_IGNORE_ERROR;
                } else {
                    return FRAME_ETX_ERROR;
                }
            }
            commFrame.setETX((Byte) alRcvData.get(offset));

            BluetoothLog.w("LRC", "^^^^^^^recv data^^^^^^");
            // Frame ended by 0x17: its LRC must cover only its own type, number, length and data,
            // as PackFrame writes it. A mismatch is FRAME_LRC_ERROR, even for type 0x4D.
            if (0x17 == (Byte) alRcvData.get(offset)) {
                BluetoothLog.w(DEBUG_TAG, "Recv Frame ETB");
                List dataList = commFrame.getFrameData();

                byte calcLRC = (byte) (0 ^ commFrame.getFrameType());
                calcLRC = (byte) (calcLRC ^ (commFrame
                        .getFrameNumber() >> 8));
                calcLRC = (byte) (calcLRC ^ (commFrame.getFrameNumber()));
                calcLRC = (byte) (calcLRC ^ (commFrame.getFrameLength() >> 8));
                calcLRC = (byte) (calcLRC ^ (commFrame.getFrameLength()));

                for (int i = 0; i < dataList.size(); i++) {
                    calcLRC = (byte) (calcLRC ^ (Byte) dataList.get(i));
                }

                if (calcLRC != commFrame.getFrameLRC()) {
                    BluetoothLog.e("LRC", "ETB LRC WRONG "
                            + commFrame.getFrameType() + " LRC=" + calcLRC
                            + ":" + commFrame.getFrameLRC());
                    return FRAME_LRC_ERROR;
                }

                BluetoothLog.w("LRC", "ETB LRC OK"
                        + commFrame.getFrameType() + " LRC=" + calcLRC);
                // frameOver is set false here and true for frames ended by 0x03, so the caller can
                // tell whether the message is complete.
                commData.setFrameOver(false);
                // An accepted sub-frame is queued for joining, also handed to the caller on its
                // own, and the counters move now, so the next sub-frame is checked against the new
                // values. The result is FRAME_NOT_OVER. A repeated or misnumbered sub-frame is not
                // queued.
                if (frameNumCheck) {
                    BluetoothLog.e("LRC", "ETB Add queue");
                    frameQueue.offer(commFrame);
                    commData.setType(commFrame.getFrameType());
                    commData.setData(commFrame.getFrameData());
                    commData.setFrameNum(commFrame.getFrameNumber());

                    BluetoothLog.e(DEBUG_TAG,
                            "ETB \u59dd\uff47\u2018");

                    if ((frameNumberIncrese & 1) == 1) {
                        setSendFrameNumber((short) sendFrameNum);
                        BluetoothLog.e("FRAMEUTIL",
                                "\u9359\u6226\ufffd\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getSendFrameNumber());
                    }

                    if ((frameNumberIncrese & 2) == 2) {
                        FrameUtil.recvFrameNumber = recvFrameNum & 0xffff;
                        BluetoothLog.e("FRAMEUTIL", "\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getRecvFrameNumber());
                    }
                    if (0x44 == frameType && FrameUtil.getRecvDataFlag()) {
                        recvDataFlag = false;
                        firstDataFrameNumber = (short) frameNumber;
                        BluetoothLog.e("FRAMEUTIL", "\u95b2\u5d87\u7586\u68e3\u6827\u629a  = " + firstDataFrameNumber);
                    }

                    return FRAME_NOT_OVER;
                }
                if (frameRepeat) {
                    return FRAME_REPEAT;
                }
                BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
                return FRAME_NUMBER_ERROR;
            }

            BluetoothLog.w(DEBUG_TAG, "Recv Frame ETX");
            commData.setFrameOver(true);

            // Accepted last frame: the message is the data of the queued frames of this type, in
            // arrival order, followed by this frame's data. Queued frames of another type are
            // skipped but stay in the queue until it is cleared.
            if (frameNumCheck) {
                byte calcLRC = 0;
                List dataList = new ArrayList();
                boolean flag = true;

                BluetoothLog.e("LRC", "ETB num = " + frameQueue.size());

                // join the queued ETB frames of the same type with this last frame
                for (Iterator iterator = frameQueue.iterator(); iterator
                        .hasNext(); ) {
                    CommFrame tmpCommFrame = (CommFrame) iterator.next();
                    if (tmpCommFrame.getFrameData() != null) {
                        if (tmpCommFrame.getFrameType() != commFrame
                                .getFrameType()) {
                            BluetoothLog.e("LRC", "\u9359\u6220\u5e47\u6d93\u5d85\u6093TYPE \u951b\ufffd" + commFrame.getFrameType() + " frameType = " + tmpCommFrame.getFrameType());

                            continue;
                        }
                        dataList.addAll(tmpCommFrame.getFrameData());
                    }
                    // The type and number in the whole-message LRC come from the first queued
                    // frame not skipped for its type, or from this frame when none qualifies. This
                    // matches the first-frame number tmp that PackFrame uses.
                    if (flag) {
                        calcLRC = (byte) (calcLRC ^ (tmpCommFrame
                                .getFrameType()));

                        calcLRC = (byte) (calcLRC ^ (tmpCommFrame
                                .getFrameNumber() >> 8));

                        calcLRC = (byte) (calcLRC ^ (tmpCommFrame
                                .getFrameNumber()));

                        flag = false;
                    }

                }

                if (commFrame.getFrameData() != null) {
                    dataList.addAll(commFrame.getFrameData());
                }

                if (flag) {
                    calcLRC = (byte) (calcLRC ^ (commFrame.getFrameType()));
                    calcLRC = (byte) (calcLRC ^ (commFrame
                            .getFrameNumber() >> 8));
                    calcLRC = (byte) (calcLRC ^ (commFrame.getFrameNumber()));
                }
                // Next come the total joined length (high byte, then low byte) and every joined
                // data byte. Example: 0x44 frames 0x0018 with 100 bytes and 0x0019 with 50 bytes
                // give 0x44 ^ 0x00 ^ 0x18 ^ 0x00 ^ 0x96 ^ each data byte.
                calcLRC = (byte) (calcLRC ^ (dataList.size() >> 8));
                calcLRC = (byte) (calcLRC ^ (dataList.size()));

                BluetoothLog.e(DEBUG_TAG, "All Frame Size" + dataList.size());
                for (int i = 0; i < dataList.size(); i++) {
                    calcLRC = (byte) (calcLRC ^ (Byte) dataList.get(i));
                }

                BluetoothLog.w(DEBUG_TAG, "clacLRC:" + calcLRC
                        + " compareLRC:" + lrc);
                // On a match the queue is emptied, the joined data is delivered and the counters
                // move. On a mismatch the queue is kept and nothing moves.
                if (calcLRC == lrc) {
                    BluetoothLog.e("LRC", "Clear Frame Queue");
                    BluetoothLog.e("FRAMEUTIL", "ETX \u59dd\uff47\u2018");
                    frameQueue.clear();

                    commData.setType(commFrame.getFrameType());
                    commData.setData(dataList);
                    if ((frameNumberIncrese & 1) == 1) {
                        setSendFrameNumber((short) sendFrameNum);
                        BluetoothLog.e("FRAMEUTIL",
                                "\u9359\u6226\ufffd\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getSendFrameNumber());
                    }

                    if ((frameNumberIncrese & 2) == 2) {
                        FrameUtil.recvFrameNumber = recvFrameNum & 0xffff;
                        BluetoothLog.e("FRAMEUTIL", "\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getRecvFrameNumber());
                    }
                    if (0x44 == frameType && FrameUtil.getRecvDataFlag()) {
                        recvDataFlag = false;
                        firstDataFrameNumber = (short) frameNumber;
                        BluetoothLog.e("FRAMEUTIL", "\u95b2\u5d87\u7586\u68e3\u6827\u629a  = " + firstDataFrameNumber);
                    }

                    BluetoothLog.w("LRC", "ETX LRC OK "
                            + commFrame.getFrameType() + " LRC = " + calcLRC);
                    return SUCCESS;
                } else {
                    BluetoothLog.e("LRC", "ETX LRC WRONG "
                            + commFrame.getFrameType());

                    if (frameType == 0x4D) {
                        return FRAME_IGNORE_ERROR;
                    } else {
                        return FRAME_LRC_ERROR;
                    }
                }
            }

            // The number did not fit, so the frame is checked against its own LRC alone. With a
            // good LRC its data is still delivered, as FRAME_REPEAT for a repeat and as SUCCESS
            // otherwise, and the queue is emptied.
            BluetoothLog.e(DEBUG_TAG, "FrameNumber is Wrong");
            byte calcLRC = (byte) (0 ^ commFrame.getFrameType());
            calcLRC = (byte) (calcLRC ^ (commFrame
                    .getFrameNumber() >> 8));
            calcLRC = (byte) (calcLRC ^ (commFrame.getFrameNumber()));
            calcLRC = (byte) (calcLRC ^ (commFrame.getFrameLength() >> 8));
            calcLRC = (byte) (calcLRC ^ (commFrame.getFrameLength()));
            if (commFrame.getFrameData() != null) {
                for (int i = 0; i < commFrame.getFrameData().size(); i++) {
                    calcLRC = (byte) (calcLRC ^ (Byte) commFrame
                            .getFrameData().get(i));
                }
            }

            int result;
            if (calcLRC == lrc) {
                if (frameRepeat) {
                    result = FRAME_REPEAT;
                } else {
                    BluetoothLog.e(DEBUG_TAG,
                            "ETX \u752f\u0443\u5f7f\u95bf\u6b12\ue1e4\u951b\u5c7c\u7c9b\u9412\u79a8UCCESS");
                    // No counter moves on this path, because frameNumberIncrese is only set where
                    // frameNumCheck is true.
                    if ((frameNumberIncrese & 1) == 1) {
                        setSendFrameNumber((short) sendFrameNum);
                        BluetoothLog.e("FRAMEUTIL",
                                "\u9359\u6226\ufffd\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getSendFrameNumber());
                    }

                    if ((frameNumberIncrese & 2) == 2) {
                        FrameUtil.recvFrameNumber = recvFrameNum & 0xffff;
                        BluetoothLog.e("FRAMEUTIL", "\u93ba\u30e6\u6579\u752f\u0443\u5f7f\u93c7\u5b58\u67ca = " + getRecvFrameNumber());
                    }
                    if (0x44 == frameType && FrameUtil.getRecvDataFlag()) {
                        recvDataFlag = false;
                        firstDataFrameNumber = (short) frameNumber;
                        BluetoothLog.e("FRAMEUTIL", "\u95b2\u5d87\u7586\u68e3\u6827\u629a  = " + firstDataFrameNumber);
                    }
                    result = SUCCESS;
                }

            } else {
                BluetoothLog
                        .e("LRC", " - ETX LRC FAIL " + commFrame.getFrameType());
                if (frameType == 0x4D) {
                    return FRAME_IGNORE_ERROR;
                } else {
                    return FRAME_LRC_ERROR;
                }
            }
            BluetoothLog.w("LRC", " - ETX LRC OK "
                    + commFrame.getFrameType() + " LRC = " + calcLRC);

            BluetoothLog.e("LRC", "Clear Frame Queue");
            frameQueue.clear();
            commData.setType(commFrame.getFrameType());
            commData.setData(commFrame.getFrameData());
            commData.setFrameNum(commFrame.getFrameNumber());
            return result;
        } else {
            return FRAME_PROTOCOL_ERROR;
        }

        // Reached only by scheme 0x00, after delivering data for 0x44, 0x50 or 0x4D.
        return SUCCESS;
    }


    // package data for bluetooth
    public static CommFrame PackBluetoothFrame(CommData commData) {
        // Builds one frame numbered with the current send counter and ended by 0x03, then advances
        // the counter by 8. A type other than 0x44, 0x53, 0x43, 0x41, 0x4e or 0x50 returns null
        // and leaves the counter alone. Only for 0x44 and 0x50 do the length and data enter the
        // LRC; for the other types the LRC uses length 0.
        short lrc = 0;
        short frameLength = 0;
        byte frameType = commData.getType();
        BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackBluetoothFrame--commFrameType="
                + frameType);

        // DATA
        if (frameType == 0x44) {
            if (commData.getData() != null) {
                frameLength = (short) commData.getData().size();
            }
            BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame DATA Length="
                    + frameLength);
        }
        // ShutDown
        else if (frameType == 0x53) {
            frameLength = 0;
            BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame ShutDown");
        }
        // Cancel
        else if (frameType == 0x43) {
            frameLength = 0;
            BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame Cancel");
        }
        // Command
        else if (frameType == 0x41) {
            frameLength = 0;
            BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame Command");
        }
        // NAK
        else if (frameType == 0x4e) {
            frameLength = 0;
            BluetoothLog.w(FrameUtil.DEBUG_TAG, "PackFrame NAK");
        } else if (frameType == 0x50) {
            if (commData.getData() != null) {
                frameLength = (short) commData.getData().size();
            }
            BluetoothLog.w(FrameUtil.DEBUG_TAG,
                    "PackFrame Paramater Lenght=" + frameLength);
        } else {
            return null;
        }

        // LRC over type, number bytes, length bytes and data, in the layout UnPackBluetoothFrame
        // checks. Example: counter 0x0018 and type 0x50 with one byte 0x07 give 0x50 ^ 0x00 ^ 0x18
        // ^ 0x00 ^ 0x01 ^ 0x07 = 0x4E.
        short calcLRC = (short) (lrc ^ frameType);
        calcLRC = (byte) (calcLRC ^ (byte) (FrameUtil.getSendFrameNumber() >> 8));
        calcLRC = (byte) (calcLRC ^ (byte) (FrameUtil.getSendFrameNumber()));

        calcLRC = (byte) (calcLRC ^ (byte) (frameLength >> 8));
        calcLRC = (byte) (calcLRC ^ (byte) (frameLength));

        for (int i = 0; i < frameLength; i++) {
            calcLRC = (byte) (calcLRC ^ (Byte) commData.getData().get(i));
        }

        CommFrame commFrame = new CommFrame();
        commFrame.setSTX((byte) 0x02);
        commFrame.setFrameType(frameType);
        commFrame.setFrameNumber(FrameUtil.getSendFrameNumber());

        if (commData.getData() != null) {
            commFrame.setFrameLength((short) commData.getData().size());
        } else {
            commFrame.setFrameLength((short) 0);
        }

        commFrame.setFrameData(commData.getData());
        commFrame.setFrameLRC((byte) calcLRC);
        commFrame.setETX((byte) 0x03);
        commFrame.setFrameExtension(null);

        // The counter advances by 8 through a short, so 0x0018 becomes 0x0020 and 0xFFF8 wraps to
        // 0; both branches store the wrapped value.
        short handle = (short) FrameUtil.getSendFrameNumber();
        BluetoothLog.w(FrameUtil.DEBUG_TAG,
                "sendFrameNumber_this=" + (0xffff & handle));
        handle = (short) (handle + 8);
        BluetoothLog.w(FrameUtil.DEBUG_TAG, "sendFrameNumber_next="
                + (0xffff & handle));
        if (handle == 0) {
            FrameUtil.setSendFrameNumber((short) 0);
        } else {
            FrameUtil.setSendFrameNumber(handle);
        }
        return commFrame;
    }

    public static int bluetoothReadMsg(InputStream input, byte[] rcvData,
                                       int length, int timerValue) {
        // Reads one frame from input into rcvData within timerValue milliseconds and returns the
        // number of bytes placed. It returns 0 when the first read gives fewer than 6 bytes, or a
        // length that is negative or does not fit rcvData. The first read takes the header and
        // learns the frame size (length field + 8); later reads fill in the rest. On timeout it
        // returns what has arrived, which may be a partial frame, or 0 when nothing came.
        long timerStart = System.currentTimeMillis();
        int ptrData = 0;
        int available = 0;
        // The first read may take up to length bytes, the limit the caller passed.
        byte[] buffer = new byte[length];
        int len = 0;
        int readLen = 0;
        boolean boolRead = true;
        boolean checkSucc = false;
        BluetoothLog.w(DEBUG_TAG, "bluetoothReadMsg read...");
        try {
            // length is replaced after the first read by the count still due, so this loop runs
            // until those bytes arrive or time runs out.
            while ((((System.currentTimeMillis() - timerStart)) < timerValue)
                    && ptrData < length) {
                available = input.available();

                if (available == 0) {
                    Thread.sleep(10);
                }
                if (boolRead && available != 0) {
                    len = input.read(buffer);
                    if (len >= 6) {
                        // Bytes 4 and 5 hold the length field: the high byte is shifted and the
                        // low byte masked. Example: 0x00, 0x0A gives 10, so the frame is 18 bytes.
                        short len1 = (short) (buffer[4] << 8);
                        int len2 = buffer[5] & 0x00FF;
                        len1 = (short) (len1 | len2);
                        BluetoothLog.w(
                                DEBUG_TAG,
                                "framHeadBuf--recv len=" + len + ",frameLength="
                                        + len1);
                        // The whole frame, length + 8 bytes, must fit rcvData;
                        // UnPackBluetoothFrame passes a buffer of 65543 bytes.
                        if (len1 < 0 || len1 + 8 > rcvData.length) {
                            BluetoothLog.w(DEBUG_TAG,
                                    "frame length out of range:" + len1);
                            return 0;
                        }
                        // The first 6 bytes are copied at once. When the first read gave exactly
                        // 6, later reads land from index 6.
                        System.arraycopy(buffer, 0, rcvData, 0, 6);
                        // From here on, length counts the bytes still due after the first read:
                        // the rest of the data plus the LRC and ETX. Example: 10 data bytes and a
                        // 6-byte first read give 12.
                        length = len1 + 8 - len;
                        if (len >= 7) {

                            // A whole frame in the first read returns len, which also counts any
                            // bytes read past the frame end; only the frame itself is copied.
                            if (len >= (len1 + 8)) {
                                BluetoothLog.w(DEBUG_TAG,
                                        "all frame in one read");
                                System.arraycopy(buffer, 0, rcvData, 0,
                                        len1 + 8);
                                return len;
                            } else {
                                // checkSucc makes later reads land after all len bytes of the
                                // first read rather than after byte 6.
                                checkSucc = true;
                                BluetoothLog.w(
                                        DEBUG_TAG,
                                        "the readed data len less than frameLength+8,continue read...");
                                System.arraycopy(buffer, 0, rcvData, 0, len);
                            }
                        }
                    } else {
                        BluetoothLog.w(DEBUG_TAG,
                                "head length is less than 6");
                        return 0;
                    }
                }

                if (boolRead && available != 0) {
                    // the header has been read, fetch the count of what is left
                    available = input.available();
                    // Right after the first read the count of further bytes is taken, and boolRead
                    // false keeps later passes from treating a read as a header again.
                    boolRead = false;
                }
                if (available != 0) {
                    // Each read takes at most the bytes still due, so the loop never reads past
                    // the end of this frame.
                    if (available < 0 || (ptrData + available) > length) {
                        buffer = new byte[length - ptrData];
                    } else {
                        buffer = new byte[available];
                    }

                    readLen = input.read(buffer);
                    BluetoothLog.w(DEBUG_TAG, "input.read() success,len=" + readLen);
                    if (readLen != 0) {
                        // Example: for an 18-byte frame whose first read gave 10 bytes, length
                        // becomes 8 and later reads land at 10 + ptrData. The loop ends with
                        // ptrData at 8 and the method returns 18.
                        if (checkSucc)
                            System.arraycopy(buffer, 0, rcvData, ptrData + len, readLen);
                        else
                            System.arraycopy(buffer, 0, rcvData, ptrData + 6,
                                    readLen);
                        ptrData += readLen;
                    }

                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // rethrow passes the IOException on unchanged, though this method declares no checked
            // exception.
            throw rethrow(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The interrupt flag is set again before the exception leaves, so code further up can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw rethrow(e);
        }
        BluetoothLog.w(DEBUG_TAG, "receive length:" + ptrData + len);
        // Bytes placed by the reads after the first, plus the bytes from the first read.
        return ptrData + len;
    }

    public static CommData UnPackBluetoothFrame(InputStream inputStream,
                                                long timeout) {
        // Parses one frame from the stream byte by byte and returns it as CommData with its frame
        // number set. It throws a FrameParseException, with setErrorType given the matching
        // FRAME_* code, for a bad start byte, type, negative number, a length above 2048, a bad
        // LRC or a bad end byte. It throws a TimeoutException once timeout milliseconds pass
        // without a whole frame. Parse state, LRC and data persist across reads, so a frame split
        // over several bluetoothReadMsg calls is joined. Bytes after the end byte in the same read
        // are dropped.
        try {
            List data = null;
            CommData commData = null;

            FrameState frameState = FrameState.STX;
            CommFrame commFrame = null;

            byte lrc = 0;
            short frameLength = 0;
            short frameNumber = 0;
            data = new ArrayList();
            int len = 0;
            byte[] buffer;

            commFrame = new CommFrame();

            long timerStart = System.currentTimeMillis();

            while (true) {
                // The timeout is checked before each read, and each bluetoothReadMsg call may
                // itself wait up to the full timeout.
                if ((System.currentTimeMillis() - timerStart) > timeout) {
                    BluetoothLog.w(DEBUG_TAG, "Timeout");
                    throw new TimeoutException("Unpack frame timeout");
                }

                int offset = 0;
                // Room for 65536 + 7 bytes per read, well above the largest frame this parser
                // accepts (2048 data bytes + 8).
                int arraySize = 65536 + 7;

                buffer = new byte[arraySize];
                len = FrameUtil.bluetoothReadMsg(inputStream, buffer, arraySize,
                        (int) timeout);
                BluetoothLog.w(DEBUG_TAG, "receive data");
                while (true) {
                    // When this read is used up, or bluetoothReadMsg returned 0, another read
                    // follows with the parse state kept.
                    if (len <= 0) {
                        break;
                    }

                    switch (frameState) {
                        case STX:
                            BluetoothLog.w(DEBUG_TAG, "STX");
                            // The start byte must be 0x02 and, unlike every later byte up to the
                            // LRC, is not part of the LRC.
                            if (buffer[offset] != 0x02) {

                                FrameParseException ex = new FrameParseException("STX is wrong!");
                                ex.setErrorType(FrameUtil.FRAME_STX_ERROR);

                                throw ex;
                            }
                            commFrame.setSTX((byte) buffer[offset]);
                            frameState = FrameState.FRAMETYPE;
                            break;
                        case FRAMETYPE:
                            BluetoothLog.w(DEBUG_TAG, "FRAMETYPE");

                            // The accepted type letters are the same values as the hex types used
                            // in PackFrame: 'P' is 0x50, 'S' is 0x53, 'A' is 0x41, 'N' is 0x4e,
                            // 'M' is 0x4D, 'D' is 0x44 and 'C' is 0x43.
                            if (buffer[offset] != 'P' && buffer[offset] != 'S'
                                    && buffer[offset] != 'A' && buffer[offset] != 'N'
                                    && buffer[offset] != 'M' && buffer[offset] != 'D'
                                    && buffer[offset] != 'C') {
                                FrameParseException ex = new FrameParseException(
                                        "FrameType is wrong!");
                                ex.setErrorType(FrameUtil.FRAME_TYPE_ERROR);
                                throw ex;
                            }
                            BluetoothLog.w(DEBUG_TAG, "FRAMETYPE=" + buffer[offset]);
                            lrc = (byte) (lrc ^ buffer[offset]);
                            commFrame.setFrameType(buffer[offset]);
                            frameState = FrameState.FRAMENUMBER_HI;
                            break;
                        case FRAMENUMBER_HI:
                            BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_HI");
                            lrc = (byte) (lrc ^ buffer[offset]);
                            // The high byte is sign-extended by the shift and the low byte is ORed
                            // in masked, so a high byte of 0x80 or more leaves the number
                            // negative.
                            frameNumber = (short) (buffer[offset] << 8);

                            frameState = FrameState.FRAMENUMBER_LO;
                            break;
                        case FRAMENUMBER_LO:
                            BluetoothLog.w(DEBUG_TAG, "FRAMENUMBER_LO");
                            frameNumber = (short) (frameNumber | (buffer[offset] & 0x00FF));
                            // Only numbers 0..32767 pass here, though the send counters can reach
                            // 65535.
                            if (frameNumber < 0) {
                                FrameParseException ex = new FrameParseException("FrameNumber is wrong!");
                                ex.setErrorType(FrameUtil.FRAME_NUMBER_ERROR);
                                throw ex;
                            } else {
                                BluetoothLog.w(DEBUG_TAG, "RcvFrameNumber="
                                        + frameNumber);
                            }
                            lrc = (byte) (lrc ^ buffer[offset]);
                            commFrame.setFrameNumber(frameNumber);
                            frameState = FrameState.FRAMELENGTH_HI;
                            break;
                        case FRAMELENGTH_HI:
                            BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_HI");
                            lrc = (byte) (lrc ^ buffer[offset]);
                            frameLength = (short) (buffer[offset] << 8);

                            frameState = FrameState.FRAMELENGTH_LO;
                            break;
                        case FRAMELENGTH_LO:
                            BluetoothLog.w(DEBUG_TAG, "FRAMELENGTH_LO");
                            frameLength = (short) (frameLength | (buffer[offset] & 0x00FF));
                            // The length must be 0..2048; as with the number, a high byte of 0x80
                            // or more gives a negative value and is rejected.
                            if (frameLength < 0 || frameLength > 2048) {
                                FrameParseException ex = new FrameParseException("FrameLength is wrong!");
                                ex.setErrorType(FrameUtil.FRAME_LENGTH_ERROR);
                                throw ex;
                            } else {
                                BluetoothLog
                                        .w(DEBUG_TAG, "frameLength=" + frameLength);
                            }
                            lrc = (byte) (lrc ^ buffer[offset]);
                            commFrame.setFrameLength(frameLength);
                            frameState = FrameState.FRAMEDATA;
                            break;
                        case FRAMEDATA:
                            // Each byte is added to the LRC and data until frameLength bytes are
                            // held. With frameLength 0, the byte after the length adds nothing
                            // here and only moves the state on to FRAMELRC.
                            if (data.size() < frameLength) {
                                lrc = (byte) (lrc ^ buffer[offset]);
                                data.add(Byte.valueOf(buffer[offset]));
                            }
                            if (data.size() == frameLength) {
                                BluetoothLog.w(DEBUG_TAG, "FRAMEDATA");

                                commFrame.setFrameData(data);
                                frameState = FrameState.FRAMELRC;
                            }
                            break;
                        case FRAMELRC:
                            BluetoothLog.w(DEBUG_TAG, "FRAMELRC");
                            byte compareLRC = buffer[offset];
                            BluetoothLog.e(DEBUG_TAG, "offset:" + offset);
                            if (lrc != compareLRC) {
                                FrameParseException ex = new FrameParseException(
                                        "FrameLRC is wrong! calcLRC:" + lrc
                                                + " compareLRC:" + compareLRC);
                                ex.setErrorType(FrameUtil.FRAME_LRC_ERROR);
                                throw ex;
                            }
                            commFrame.setFrameLRC((byte) compareLRC);
                            frameState = FrameState.FRAMEETX;
                            break;
                        case FRAMEETX:
                            BluetoothLog.w(DEBUG_TAG, "FRAMEETX");
                            if (buffer[offset] != 0x03) {
                                FrameParseException ex = new FrameParseException(
                                        "ETX is wrong!");
                                ex.setErrorType(FrameUtil.FRAME_ETX_ERROR);
                                throw ex;
                            }
                            commFrame.setETX((byte) buffer[offset]);
                            // The frame's type, data and number become the result, and the method
                            // returns without reading the rest of the buffer.
                            commData = new CommData(commFrame.getFrameType(), commFrame.getFrameData());
                            commData.setFrameNum(commFrame.getFrameNumber());

                            return commData;
                    }

                    // an empty frame goes straight to the LRC without consuming a byte
                    if (frameState == FrameState.FRAMELRC && 0 == frameLength) {
                        // offset and len stay where they are, so the byte examined in FRAMEDATA is
                        // read again as the LRC. Without this step the LRC byte would be consumed
                        // and the end byte compared as the LRC.
                        continue;
                    }

                    offset++;

                    len--;
                }
            }
        } catch (Throwable e) {
            // Every throwable, including the checked TimeoutException, leaves unchanged but
            // undeclared.
            throw rethrow(e);
        }
    }

    /**
     * Encodes each byte as an 11-bit group starting at bit 11 * i: a 0 start bit, the 8 data bits
     * lowest first, a parity bit that makes the count of ones in data and parity even, and a 1
     * stop bit. Example: 0x03 has two ones, so parity is 0 and the group reads
     * 0,1,1,0,0,0,0,0,0,0,1. Because each group ends with a set bit, the BitSet's length() is 11
     * times the byte count; an empty list gives an empty set.
     */
    public static BitSet Frame2Bit(List data) {
        int i = 0, j = 0, k = 0, count = 0;

        BitSet bitData = new BitSet();
        BitSet tempBit = new BitSet();
        Byte value = 0;

        for (i = 0; i < data.size(); i++) {
            value = (Byte) data.get(i);

            tempBit.clear();
            // Position 0 of each group is the start bit, always clear.
            tempBit.set(j++, false);

            for (k = 0; k < 8; k++, j++) {
                if ((value & (1 << k)) != 0) {
                    tempBit.set(j, true);
                    count++;
                } else {
                    tempBit.set(j, false);
                }
            }

            // count holds the number of set data bits, so an odd count gets parity 1 and the total
            // comes out even.
            if ((count % 2) == 0) {
                tempBit.set(j++, false);
            } else {
                tempBit.set(j++, true);
            }

            tempBit.set(j++, true);

            // count and, further down, j are reset so each byte's group is built from position 0
            // with a fresh parity count.
            count = 0;

            for (k = 0; k < 11; k++) {
                if (tempBit.get(k)) {
                    bitData.set(11 * i + k, true);
                } else {
                    bitData.set(11 * i + k, false);
                }
            }

            j = 0;
        }
        return bitData;
    }

    /**
     * Decodes groups of 11 entries of 0 or 1, as written by Frame2Bit. It appends one byte per
     * good group to data and returns 0, or returns an error code at the first bad group while
     * leaving bytes from earlier groups in data. Trailing entries short of a full group are
     * ignored, and fewer than 11 entries give BIT_LENGTH_ERROR. rcvBitsNum must not exceed
     * rcvBits.length.
     */
    public static int Bit2Frame(int[] rcvBits, int rcvBitsNum, List data) {
        int i = 0, j = 0, count = 0;
        byte rcvByte = 0;
        int frame11_num = 0;
        int[] tempBit = new int[11];
        int errorCode = 0;

        // Trailing entries are dropped. Example: 25 entries give two groups, 22 entries, and the
        // last 3 are ignored.
        if (rcvBitsNum % 11 != 0) {
            frame11_num = rcvBitsNum - (rcvBitsNum % 11);
        } else {
            frame11_num = rcvBitsNum;
        }

        if (frame11_num == 0 || (frame11_num % 11) != 0) {
            return BIT_LENGTH_ERROR;
        }

        for (i = 0; i < frame11_num; i = i + 11) {
            System.arraycopy(rcvBits, i, tempBit, 0, 11);

            for (j = 0; j < 11; j++) {
                // The start bit must be 0 and the stop bit 1; either check ends decoding with its
                // own code.
                if ((j == 0) && tempBit[j] != 0) {
                    errorCode = BIT_STX_ERROR;
                    break;
                }

                // count holds the ones among data positions 1 to 8 seen so far. Position 9 is
                // checked against it and then skipped, so it never lands in the byte.
                if (j == 9) {
                    // the parity bit must make the count of ones in the group even
                    if (((count % 2 == 0) && (tempBit[j] != 0))
                            || ((count % 2 == 1) && (tempBit[j] != 1))) {
                        errorCode = BIT_LRC_ERROR;
                        break;
                    } else {
                        continue;
                    }
                }

                if ((j == 10) && tempBit[j] != 1) {
                    errorCode = BIT_ETX_ERROR;
                    break;
                }

                if (tempBit[j] == 1) {
                    // Entry j goes to bit j - 1 of the byte. The stop bit at j = 10 also reaches
                    // here, but 1 << 9 lies outside a byte and the compound assignment's narrowing
                    // cast drops it.
                    rcvByte |= 1 << (j - 1);
                    count++;
                }

            }

            if (errorCode != 0) {
                break;
            }

            // Only a group that passed every check adds a byte; rcvByte and count are then cleared
            // for the next group.
            data.add(rcvByte);
            rcvByte = 0;
            count = 0;

        }

        if (errorCode != 0) {
            BluetoothLog.e(DEBUG_TAG, "BIT2FRAME FAILED:" + errorCode + " "
                    + i);
        }

        // An error in one of the first five groups (i is 0, 11, 22, 33 or 44) is reported as
        // BIT_INVALID_DATA; later errors keep their own code. Example: a bad parity bit in the
        // sixth group, at i = 55, returns BIT_LRC_ERROR.
        if ((errorCode != 0) && i < 50) {
            errorCode = BIT_INVALID_DATA;
        }
        return errorCode;
    }

    /**
     * Same decoding for a string of '0' and '1' characters. Every character of the kept groups is
     * checked first, so BIT_INVAILEDCHAR_ERROR adds nothing to data. Later errors return at once,
     * leaving earlier bytes in data, and no error is turned into BIT_INVALID_DATA here.
     */
    public static int Bit2Frame(String rcvDatabufer, List data) {
        int i = 0, j = 0, count = 0;
        BitSet rcvBits = new BitSet();
        byte rcvByte = 0;
        String data11 = rcvDatabufer;
        BitSet tempBit;

        // Trailing characters short of a group are cut off. Example: a length of 24 keeps the
        // first 22 characters.
        if ((rcvDatabufer.length() % 11) != 0) {
            int invalidLen = rcvDatabufer.length() % 11;
            data11 = rcvDatabufer.substring(0, rcvDatabufer.length()
                    - invalidLen);
        }
        if (data11.length() == 0 || (data11.length() % 11) != 0) {
            return BIT_LENGTH_ERROR;
        }

        for (i = 0; i < data11.length(); i++) {
            if (data11.charAt(i) == '1') {
                rcvBits.set(i, true);
            } else if (data11.charAt(i) == '0') {
                rcvBits.set(i, false);
            } else {
                return BIT_INVAILEDCHAR_ERROR;
            }
        }

        for (i = 0; i < data11.length(); i = i + 11) {
            // get(i, i + 11) returns a new set holding this group's bits renumbered from 0, so the
            // j positions below match those in Frame2Bit.
            tempBit = rcvBits.get(i, i + 11);

            for (j = 0; j < 11; j++) {
                if ((j == 0) && tempBit.get(j)) {
                    return BIT_STX_ERROR;
                }

                if (j == 9) {
                    // the parity bit must make the count of ones in the group even
                    if (((count % 2 == 0) && tempBit.get(j))
                            || ((count % 2 == 1) && !tempBit.get(j))) {
                        return BIT_LRC_ERROR;
                    } else {
                        continue;
                    }
                }

                if ((j == 10) && !tempBit.get(j)) {
                    return BIT_ETX_ERROR;
                }

                if (tempBit.get(j)) {
                    // As in the int[] version, the stop bit's 1 << 9 is dropped by the narrowing
                    // cast of the compound assignment.
                    rcvByte |= 1 << (j - 1);
                    count++;
                }

            }

            data.add(rcvByte);
            rcvByte = 0;
            count = 0;
            tempBit.clear();

        }
        return 0;
    }

    // throws any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is unchecked, so the
        // original throwable is thrown as it is without callers declaring it. The RuntimeException
        // return type lets callers write throw rethrow(e), so that statement ends the method for
        // the Java type checker.
        throw (T) thrown;
    }

}
