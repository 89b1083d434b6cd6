/*
 * Drives one EMV transaction over a CommunicationChannel. It builds and sends a 0x16/0x30 start
 * frame, then reads the reply. A reply with subtype 0x02 triggers an application-selection round
 * that sends 0x16/0x31 and loops. Any other reply is parsed and reported as approved, declined or
 * reversal through the service callbacks, or it leads to goOnline, which sends 0x16/0x40 and reads
 * the result in the same way. Each wait for the application is a poll of the shared state field
 * every pollIntervalMs until another caller moves it off WAITING through setState.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;

public class EmvTransactionFlow {

	/**
	 * Volatile so that a setState from another thread is seen by the polling loops.
	 */
	private volatile EmvTradeState state = EmvTradeState.WAITING;
	/**
	 * Hex payload for the 0x40 frame; goOnline reads it right after its wait ends, so a responder
	 * must set it before changing the state.
	 */
	private String onlineData = "";
	private QPOSService posService;
	/**
	 * Static, so the poll interval is shared by every instance.
	 */
	private static int pollIntervalMs = 30;

	protected String getOnlineData() {
		return this.onlineData;
	}

	protected void setOnlineData(String str) {
		this.onlineData = str;
	}

	protected EmvTradeState getState() {
		return this.state;
	}

	protected void setState(EmvTradeState state) {
		this.state = state;
	}

	protected EmvTransactionFlow(QPOSService posService) {
		this.posService = posService;
	}

	/**
	 * The 18-byte start frame holds an option byte (only for START or START_WITH_FORCE_ONLINE),
	 * one flag byte, the card number plus FF, a 4-byte amount and 4 bytes of zero-padded country
	 * code; that leaves at most eight bytes for the card number with its FF suffix.
	 */
	protected void startEmv(String amt, String emvFlag, String cardNo, String countryCode, CommunicationChannel channel) {

		final int TIMEOUT = 60;

		QPOSService.EmvOption option = posService.getEmvOption();
		byte[] messagBuffer = new byte[18];
		String trade_amount = amt;
		String exp = emvFlag;
		String cardNum = cardNo;
		SdkLog.logInfo("EMVStart>> tradeAmount: " + trade_amount);
		int i = 0;
		if (option == QPOSService.EmvOption.START) {
			messagBuffer[i++] = 0x00;
		} else if (option == QPOSService.EmvOption.START_WITH_FORCE_ONLINE) {
			messagBuffer[i++] = 0x01;
		}
		// Only the first byte of the hex emvFlag is used.
		messagBuffer[i++] = ByteUtils.hexToBytes(exp)[0];
		byte[] panhex = ByteUtils.hexToBytes(cardNum + "FF");
		System.arraycopy(panhex, 0, messagBuffer, i, panhex.length);
		i += panhex.length;

		// the amount is left-padded with 'F' to eight hex digits
		String amount = "FFFFFFFF";
		int amountLenght = 0;
		if (null != trade_amount && !"".equals(trade_amount))
			amountLenght = trade_amount.length();
		// For example, "1000" becomes "FFFF1000", which is the bytes FF FF 10 00. An amount longer
		// than eight characters makes substring throw.
		amount = amount.substring(0, amount.length() - amountLenght)
				+ trade_amount;
		byte[] amounthex = ByteUtils.hexToBytes(amount);
		System.arraycopy(amounthex, 0, messagBuffer, i, amounthex.length);
		i += amounthex.length;
		String tradualinfo = "0000";
		// A three-digit code such as "156" becomes "0156", so tradualinfo is "00000156", which is
		// the bytes 00 00 01 56.
		if(countryCode.length()==3){
			countryCode = "0"+countryCode;
		}
		tradualinfo = tradualinfo + countryCode;
		byte[] carInfoByte = ByteUtils.hexToBytes(tradualinfo);
		System.arraycopy(carInfoByte, 0, messagBuffer, i, carInfoByte.length);

		SdkLog.logInfo("EMVStart>> str: " + ByteUtils.bytesToHex(messagBuffer));
        channel.sendCommand(new CommandFrame(0x16, 0x30, TIMEOUT, messagBuffer));

		PacketReader innerMsg = channel.receiveResult(TIMEOUT);
		// Stops here when the service rejects the reply, without any further callbacks from this
		// method.
		if (!posService.checkResult(innerMsg))
			return;

		SdkLog.logDebug("1630:" + ByteUtils.bytesToHex(innerMsg.readBytes(0, innerMsg.length())));
        // Only the app-selection branch continues; every other path returns, so each extra pass is
        // one selection round.
        while (true) {
			if (innerMsg.getSubType() == 0x02) {
				SdkLog.logDebug("select emv app");
				ArrayList<String> appNameList = new ArrayList<String>();
				int alllen = innerMsg.length();
				SdkLog.logDebug("alllen = " + alllen);
				int len = 0;
				// Layout: a count byte, then for each app two skipped bytes, a length byte and the
				// name bytes; the bounds checks stop early on truncated data, leaving fewer names.
				byte appCount = innerMsg.getByte(len++);
				SdkLog.logDebug("appCount = " + appCount);
				for (int i1 = 0; i1 < appCount; i1++) {
					len += 2;
					if (len >= alllen)
						break;
					byte lenth = innerMsg.getByte(len++);
					int nameLen = lenth & 0xFF;
					if (nameLen > alllen - len)
						break;
					byte[] tmp = innerMsg.readBytes(len, nameLen);
					// Decoded with the platform default charset.
					String name = new String(tmp);
					len += nameLen;
					appNameList.add(i1, name);
				}
				// Set before the callback so that an answer given inside onRequestSelectEmvApp is
				// not overwritten afterwards.
				setState(EmvTradeState.WAITING);
				posService.onRequestSelectEmvApp(appNameList);
				// Waits with no timeout; an interrupt is printed and the loop keeps waiting.
				while (getState() == EmvTradeState.WAITING) {
					try {
						Thread.sleep(pollIntervalMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				SdkLog.logDebug("select emv app getEmvTradeState()= "
						+ getState());
				// Reset so that the next wait starts fresh; whether to go on is decided by
				// isEmvAppSelected, not by the state.
				setState(EmvTradeState.WAITING);
				if (!posService.isEmvAppSelected())
					return;
                int selEmvAppIndex = posService.getSelectedEmvAppIndex();
				// The index is sent as a single byte, so values above 255 are cut to their low
				// byte.
				channel.sendCommand(new CommandFrame(0x16, 0x31, TIMEOUT, new byte[]{(byte) selEmvAppIndex}));
				innerMsg = channel.receiveResult(TIMEOUT);
				if (!posService.checkResult(innerMsg))
					return;
				continue;
			}

			byte[] innerBuf = innerMsg.readBytes(0, innerMsg.length());
            Hashtable<String, String> messageTLV = parseResponse(innerBuf);
			String transstate = messageTLV.get("transResult");
			String packtype = messageTLV.get("packType");
			String issRes = messageTLV.get("issScriptRes");
			String forceAccept = messageTLV.get("forceAccept");
			String data = messageTLV.get("iccData");
			// Result "03" asks whether the server is connected: CANCEL reports CANCEL and ends the
			// transaction, SET goes online.
			if ("03".equals(transstate)) {

				posService.onRequestDisplay(QPOSService.Display.PROCESSING);
				setState(EmvTradeState.WAITING);
				posService.onRequestIsServerConnected();
				while (getState() == EmvTradeState.WAITING) {
					try {
						Thread.sleep(pollIntervalMs);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

                SdkLog.logDebug("server connect getEmvTradeState() = " + getState());
				if (getState() == EmvTradeState.CANCEL) {
					posService.onRequestTransactionResult(QPOSService.TransactionResult.CANCEL);
					posService.endEmvTransaction(channel);
					return;
				} else if (getState() == EmvTradeState.SET) {
					setState(EmvTradeState.WAITING);
				}

				// A false result means the online reply matched no known outcome.
				if (!goOnline(data, channel)) {
					posService.endEmvTransaction(channel);
                    posService.onError(QPOSService.Error.UNKNOWN);
				}

				return;

			} else if ("02".equals(transstate)) {
				if ("06".equals(packtype) || "05".equals(packtype)) {
					posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
					posService.onRequestBatchData(data);
					posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);

					return;
				} else if ("07".equals(packtype)) {
					posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
					posService.onReturnReversalData(data);
					posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);

					return;

				}

			} else if ("01".equals(transstate)) {
				if ("07".equals(packtype)) {
					posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
					posService.onReturnReversalData(data);
					posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);

					return;
				} else if ("03".equals(packtype) || "04".equals(packtype)) {
					posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
					posService.onRequestBatchData(data);
					posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);

					return;

				}

			}
			// Reached for any unmatched combination, including the empty map that parseResponse
			// returns on malformed data, since every lookup then gives null.
			posService.endEmvTransaction(channel);
			posService.onError(QPOSService.Error.UNKNOWN);

			return;
        }
    }

	/**
	 * Returns true when the outcome was reported or the reply check failed, and false only for an
	 * unrecognised result, which the caller turns into an UNKNOWN error.
	 */
	private boolean goOnline(String str, CommunicationChannel channel) {
		final int TIMEOUT = 30;
		setState(EmvTradeState.WAITING);
		posService.onRequestOnlineProcess(str);
		while (getState() == EmvTradeState.WAITING) {
			try {
				Thread.sleep(pollIntervalMs);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		SdkLog.logDebug("go online getEmvTradeState() = " + getState());
		// Reset before reading onlineData, so that the next wait in this flow starts from WAITING.
		setState(EmvTradeState.WAITING);
		String enonline = getOnlineData();
		byte[] ebuffer = ByteUtils.hexToBytes(enonline);
		int plen = ebuffer.length;
		SdkLog.logDebug("plen" + plen);
		channel.sendCommand(new CommandFrame(0x16, 0x40, 30, ByteUtils.hexToBytes(enonline)));
        PacketReader innerMsg = channel.receiveResult(TIMEOUT);
        // Returns true so that the caller does not add a second, UNKNOWN error.
        if (!posService.checkResult(innerMsg))
            return true;

        byte[] innerBuf = innerMsg.readBytes(0, innerMsg.length());

        Hashtable<String, String> messageTLV = parseResponse(innerBuf);
		String transstate = messageTLV.get("transResult");
		String packtype = messageTLV.get("packType");
		String issRes = messageTLV.get("issScriptRes");
		String forceAccept = messageTLV.get("forceAccept");
		String data = messageTLV.get("iccData");

		// The same result and pack type mapping as in startEmv.
		if ("01".equals(transstate)) {
			if ("07".equals(packtype)) {
				posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
				posService.onReturnReversalData(data);
				posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);
				return true;
			} else if ("03".equals(packtype) || "04".equals(packtype)) {
				posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
				posService.onRequestBatchData(data);
				posService.onRequestTransactionResult(QPOSService.TransactionResult.APPROVED);
				return true;
			}

		} else if ("02".equals(transstate)) {
			if ("06".equals(packtype) || "05".equals(packtype)) {
				posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
				posService.onRequestBatchData(data);
				posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);

				return true;
			} else if ("07".equals(packtype)) {
				posService.onRequestDisplay(QPOSService.Display.REMOVE_CARD);
				posService.onReturnReversalData(data);
				posService.onRequestTransactionResult(QPOSService.TransactionResult.DECLINED);

				return true;

			}

		}

		return false;

	}

	/**
	 * Parses the response received after a command was sent.
	 *
	 * */
	private static Hashtable parseResponse(byte[] data) {

		// transResult and packType are single bytes at offsets 2 and 3,
		// followed by length-prefixed issScriptRes and forceAccept
		// and iccData with a two-byte length
        Hashtable<String, String> maplist = new Hashtable<String, String>();
		// Bytes 0 and 1 are skipped; the length check guarantees that offsets 2 to 4 exist.
		int index = 2;
		if (data == null || data.length < index + 3)
			return maplist;
		String transstate = ByteUtils.bytesToHex(new byte[] { data[index] });
		index += 1;
		String packtype = ByteUtils.bytesToHex(new byte[] { data[index] });
		index += 1;
		int len = ByteUtils.bytesToInt(new byte[] { data[index] });
		index += 1;
		// Leaves at least one byte after issScriptRes for the forceAccept length byte.
		if (len < 0 || len > data.length - index - 1)
			return maplist;
		byte[] buffer = new byte[len];
		System.arraycopy(data, index, buffer, 0, len);
		String issRes = ByteUtils.bytesToHex(buffer);
		index += len;
		len = ByteUtils.bytesToInt(new byte[] { data[index] });
		index += 1;
		// Leaves two bytes for the iccData length.
		if (len < 0 || len > data.length - index - 2)
			return maplist;
		buffer = new byte[len];
		System.arraycopy(data, index, buffer, 0, len);
		String forceAccept = ByteUtils.bytesToHex(buffer);
		index += len;
		len = ByteUtils.bytesToInt(new byte[] { data[index], data[index + 1] });
		index += 2;
		if (len < 0 || len > data.length - index)
			return maplist;
		buffer = new byte[len];
		System.arraycopy(data, index, buffer, 0, len);
		String iccData = ByteUtils.bytesToHex(buffer);
		// The keys are added only after every check has passed, so the map is either empty or
		// holds all five.
		maplist.put("transResult", transstate);
		maplist.put("packType", packtype);
		maplist.put("issScriptRes", issRes);
		maplist.put("forceAccept", forceAccept);
		maplist.put("iccData", iccData);
		SdkLog.logInfo("---------------");
		return maplist;
	}

}
