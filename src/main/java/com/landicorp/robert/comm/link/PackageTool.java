/*
 * Splits an outgoing payload into numbered CommPackage frames and reassembles incoming frames into
 * one payload, with an XOR checksum (LRC) kept on the final frame. PackData fills mPackList from a
 * byte array and advances mPackNum once per frame; callers then read the frames through
 * GetPackCount and GetPackByIndex. On the receiving side AddPack checks each frame's error state,
 * sequence number and LRC before appending it. UnPackData returns the joined data once IsUnPack
 * reports a final frame with ETX value 3. Packing and unpacking share mPackList and mPackNum, so
 * one instance serves one direction at a time, and ResetContext returns both to empty.
 */
package com.landicorp.robert.comm.link;

import java.util.ArrayList;
import java.util.List;

public class PackageTool implements IToolPack, IToolPackContext,
		IToolUnPack {

	/**
	 * Raw list holding CommPackage instances; every read casts back to CommPackage.
	 */
	protected List mPackList = new ArrayList();
	/**
	 * Maximum data bytes per frame; every frame but the last is exactly this size.
	 */
	protected int mPackSize = 256;// 数据包默认大小
	/**
	 * When sending, the number the next frame gets; when receiving, the number of the last
	 * accepted multi-frame frame.
	 */
	protected short mPackNum = 0;

	public PackageTool() {

	}

	public PackageTool(int SetPackSize) {
		SetPackSize(SetPackSize);
	}

	@Override
	public void SetPackSize(int PackSize) {
		mPackSize = PackSize;
	}

	@Override
	public int GetPackSize() {
		return mPackSize;
	}

	@Override
	public void ResetContext() {
		mPackList.clear();
		mPackNum = 0;
	}

	@Override
	public void SetPackNum(short PackNum) {
		mPackNum = PackNum;
	}

	@Override
	public short GetPackNum() {
		return mPackNum;
	}

	/**
	 * XORs the first frame's type, the high and low bytes of the first frame's number, each
	 * frame's data LRC, and the high and low bytes of the summed frame lengths. An empty list
	 * yields 0.
	 */
	protected byte CalcLRCForPacks(List PackList) {
		byte LRC = 0;
		short wFrameNum = 0;
		byte bFrameType = 0;
		int nFrameLength = 0;
		if (PackList.size() > 0) {
			wFrameNum = ((CommPackage) PackList.get(0)).getFrameNumber();
			bFrameType = ((CommPackage) PackList.get(0)).getFrameType();
			LRC = (byte) (LRC ^ bFrameType);
			LRC = (byte) (LRC ^ (byte) (wFrameNum >> 8));
			LRC = (byte) (LRC ^ (byte) wFrameNum);
			for (int i = 0; i < PackList.size(); i++) {

				nFrameLength += ((CommPackage) PackList.get(i)).getFrameLength();

				LRC = (byte) (LRC ^ CommPackage.CalcLRC(

				((CommPackage) PackList.get(i)).getFrameData(),

				0,

				((CommPackage) PackList.get(i)).getFrameData().length));

			}
			LRC = (byte) (LRC ^ (byte) (nFrameLength >> 8));
			LRC = (byte) (LRC ^ (byte) (nFrameLength));
		}
		return LRC;
	}

	/**
	 * Same fields as the one-argument form, but Pack supplies the frame type and its data and
	 * length are folded in, while the frame number comes from the list's first frame when there is
	 * one. XOR ignores order, so for frames of one type this equals the one-argument result over
	 * the list with Pack appended, which is what the sender stored.
	 */
	protected byte CalcLRCForPacks(List PackList, CommPackage Pack) {
		byte LRC = 0;
		short wFrameNum = 0;
		byte bFrameType = 0;
		int nFrameLength = 0;

		nFrameLength = Pack.getFrameLength();
		wFrameNum = Pack.getFrameNumber();
		LRC = (byte) (LRC ^ CommPackage.CalcLRC(

		Pack.getFrameData(),

		0,

		Pack.getFrameData().length));

		if (PackList.size() > 0) {
			wFrameNum = ((CommPackage) PackList.get(0)).getFrameNumber();
			for (int i = 0; i < PackList.size(); i++) {

				nFrameLength += ((CommPackage) PackList.get(i)).getFrameLength();

				LRC = (byte) (LRC ^ CommPackage.CalcLRC(

				((CommPackage) PackList.get(i)).getFrameData(),

				0,

				((CommPackage) PackList.get(i)).getFrameData().length));

			}
		}

		bFrameType = Pack.getFrameType();
		LRC = (byte) (LRC ^ bFrameType);
		LRC = (byte) (LRC ^ (byte) (wFrameNum >> 8));
		LRC = (byte) (LRC ^ (byte) wFrameNum);
		LRC = (byte) (LRC ^ (byte) (nFrameLength >> 8));
		LRC = (byte) (LRC ^ (byte) (nFrameLength));

		return LRC;
	}

	/**
	 * Checksum for a standalone frame: type, number bytes and length bytes XORed with the LRC of
	 * the first nFrameLength data bytes.
	 */
	protected byte CalcLRCForSingleFrame(CommPackage Pack) {
		byte LRC = 0;
		byte bFrameType = Pack.getFrameType();
		short wFrameNum = Pack.getFrameNumber();
		int nFrameLength = Pack.getFrameLength();
		byte[] szBuff = Pack.getFrameData();
		LRC = (byte) (LRC ^ bFrameType);
		LRC = (byte) (LRC ^ (byte) (wFrameNum >> 8));
		LRC = (byte) (LRC ^ (byte) wFrameNum);
		LRC = (byte) (LRC ^ (byte) (nFrameLength >> 8));
		LRC = (byte) (LRC ^ (byte) (nFrameLength));
		LRC = (byte) (LRC ^ CommPackage.CalcLRC(

		szBuff,

		0,

		nFrameLength));
		return LRC;
	}

	@Override
	public int PackData(byte FrameType, byte[] data) {
		// 清空列表,生成新包
		mPackList.clear();
		
		if(null != data){
			// Ceiling division: with mPackSize 256, a 600-byte payload gives (600 + 255) / 256 = 3
			// frames, and an empty array gives 0 frames.
			int PackCount = (data.length + mPackSize - 1) / mPackSize;

			// 前面的包包含的数据长度：mPackSize
			// 最后一个包大小
			int iLastPackDataLen = data.length % mPackSize;
			// 整除时最后一包应该是整包
			if (0 == iLastPackDataLen) {
				// For 600 bytes the remainder is 88, so frames carry 256, 256 and 88 bytes; for
				// 512 bytes the remainder 0 becomes a full 256-byte last frame.
				iLastPackDataLen = mPackSize;
			}

			for (int i = 0; i < PackCount - 1; i++) {
				byte[] PackData = new byte[mPackSize];
				System.arraycopy(data, i * mPackSize, PackData, 0, mPackSize);
				CommPackage Pack = new CommPackage(PackData, FrameType,
				mPackNum, false);
				mPackList.add(Pack);
				// frame No. increase
				mPackNum++;
			}
			// Only the last frame is built with the final flag and gets the LRC, which is computed
			// after it joins the list so its data and length are included.
			if (PackCount > 0) {
				byte[] PackData = new byte[iLastPackDataLen];
				System.arraycopy(data, (PackCount - 1) * mPackSize, PackData, 0,
				iLastPackDataLen);
				CommPackage Pack = new CommPackage(PackData, FrameType,
				mPackNum, true);
				mPackList.add(Pack);
				// frame No. increase
				mPackNum++;
				// 计算校验和,完成包序列数据打包
				byte LRC = CalcLRCForPacks(mPackList);
				((CommPackage) mPackList.get(mPackList.size() - 1))
				.setFrameLRC(LRC);
			}
			//data为null时，也需要做拆包处理
		} else {
			// A null payload still yields one final frame, but mPackNum is not advanced and no LRC
			// is set.
			CommPackage Pack = new CommPackage(null, FrameType,
			mPackNum, true);
			mPackList.add(Pack);
		}
		return mPackList.size();
	}

	@Override
	public int GetPackCount() {
		return mPackList.size();
	}

	@Override
	public CommPackage GetPackByIndex(int PackIndex) {
		// Indexes at or beyond the list size return null.
		if (PackIndex < mPackList.size()) {
			return (CommPackage) mPackList.get(PackIndex);
		}
		return null;
	}

	@Override
	public byte[] UnPackData() {
		if ((mPackList.size() > 0)
		&& (((CommPackage) mPackList.get(mPackList.size() - 1)).getETX() == 3)) {
			byte frameType = ((CommPackage) mPackList.get(mPackList.size() - 1))
			.getFrameType();
			byte[] backData = null;

			// Frames of type 'A' or 'N' are standalone: only the newest one is removed and a copy
			// of its data returned, leaving earlier frames in place.
			if (('A' == frameType) || ('N' == frameType)) {
				backData = ((CommPackage) mPackList.get(mPackList.size() - 1))
				.getFrameData();
				if (backData != null) {
					backData = backData.clone();
				}
				mPackList.remove(mPackList.size() - 1);
				return backData;
			} else {
				// 计算数据总长度
				int nPackCount = mPackList.size();
				int nPackSize = ((CommPackage) mPackList.get(0)).getFrameLength();
				// Assumes every frame before the last has the first frame's length: 256, 256 and
				// 88 give 256 × 2 + 88 = 600 bytes.
				int nDataLen = nPackSize * (nPackCount - 1);
				nDataLen += ((CommPackage) mPackList.get(mPackList.size() - 1))
				.getFrameLength();
				// 拷贝数据
				byte[] TotalData = new byte[nDataLen];
				int nOffset = 0;
				for (int i = 0; i < mPackList.size(); i++) {
					System.arraycopy(

					((CommPackage) mPackList.get(i)).getFrameData(),
					0, TotalData, nOffset,

					((CommPackage) mPackList.get(i)).getFrameData().length);

					nOffset += ((CommPackage) mPackList.get(i)).getFrameData().length;
				}

				// The list is emptied after a successful join, so a second call returns null until
				// more frames arrive.
				mPackList.clear();
				return TotalData;

			}
		} else {
			return null;
		}
	}

	@Override
	public int AddPack(CommPackage Pack) {
		short wPrevPackNum = 0;
		byte LRC = 0;
		// 判断包状态
		int iLastError = Pack.GetLastError();
		// Error code -10 marks a frame that is received but not final; any other nonzero code is
		// returned unchanged.
		if (iLastError == 0 || -10 == iLastError) {// 状态为-10的包同样也算收到包
			// Cast to short so the gap survives wraparound: mPackNum 32767 and frame -32768 give a
			// difference of 1.
			wPrevPackNum = (short) (Pack.getFrameNumber() - mPackNum);
		} else {
			return iLastError;
		}

		// A 'P' frame discards what was collected and is treated as a new sequence start by
		// forcing the gap to 1.
		if (Pack.getFrameType() == 'P') {
			mPackList.clear();
			wPrevPackNum = 1;
		} else if (Pack.getFrameType() == 'A'
		|| Pack.getFrameType() == 'N') {// 粘包发送解粘开始...
			LRC = CalcLRCForSingleFrame(Pack);
			if (LRC != Pack.getFrameLRC()) {
				return -4;
			}
			// Standalone frames are appended without changing mPackNum, so they do not disturb the
			// multi-frame sequence check.
			mPackList.add(Pack);
			return 0;
		}

		// A gap of 0 means the frame repeats the last accepted number; it is rejected below with
		// -11.
		if (0 != wPrevPackNum) {
			// 判断前面的包是否收全						
			if (mPackList.size() > 0) {
				wPrevPackNum = (short)(Pack.getFrameNumber() - mPackNum);
				// With frames already held, only the next consecutive number continues the
				// sequence; any other number drops the partial payload and this frame starts over.
				// For an empty list any number but mPackNum is accepted.
				if (wPrevPackNum != 1) {
					//包号填充失败
					mPackList.clear();
				}
			}

			// 判断包是否粘包
			if (Pack.getETX() == 3
			&& iLastError == 0) {
				// 计算粘包LRC并校验
				LRC = CalcLRCForPacks(mPackList, Pack);
				// The checksum spans the held frames plus this one, so a single damaged or missing
				// frame fails the whole payload with -4.
				if (LRC != Pack.getFrameLRC()) {
					return -4;
				}
				// 加入列表
				mPackNum = Pack.getFrameNumber();
				mPackList.add(Pack);

				// 发送完当前包后返回,等待下一条请求...
				return 0;
			} else if (Pack.getETX() == 23
			&& iLastError == -10) {
				// Intermediate frames are appended without an LRC check; the final frame's check
				// covers their data.
				mPackNum = Pack.getFrameNumber();
				mPackList.add(Pack);

				// 发送完当前包后返回,等待下一条请求...
				return -10;

			} else {
				// A final ETX with error -10, or a non-final ETX with error 0, is not a state this
				// sequence accepts.
				throw new IllegalStateException(
				"PackageTool:AddPack ETX state ["

				+ Pack.getETX() + "] or CommPackage state ["

				+ iLastError + "] is wrong.");
			}
		}
		// 包序号错误
		return -11;
	}

	@Override
	public int AddPack(byte[] Pack) {
		// Parses the raw bytes into a frame and applies the same checks as the CommPackage
		// overload.
		CommPackage commPack = new CommPackage(Pack);
		return AddPack(commPack);
	}

	@Override
	public boolean IsUnPack() {
		// Same condition UnPackData requires before it returns data.
		if ((mPackList.size() > 0)
		&& (((CommPackage) mPackList.get(mPackList.size() - 1)).getETX() == 3)) {
			return true;
		}
		return false;
	}
}
