/*
 * Base for transports that carry command frames to the device and collect the replies. Subclasses
 * supply open, close, read and write. sendCommand writes a CommandFrame, and receiveResult waits
 * for replies through receivePacket, which runs read on a worker thread. While the reply type is
 * 0x23, receiveResult keeps polling with a repeat command, and while it is 0x36 it gathers chunks.
 * The quit flag, response and responseReceived are shared between the waiting thread and the
 * worker.
 */
package com.gardazo.xpos;

public abstract class CommunicationChannel{

	private boolean aborted = false;

	public boolean getAborted() {
		return aborted;
	}

	public void setAborted(boolean value) {
		aborted = value;
	}

	private int timeout = 10;

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int value) {
		timeout = value;
	}

	private volatile boolean quit = false;

	public boolean getQuit() {
		return quit;
	}

	public void setQuit(boolean value) {
		quit = value;
	}

	public abstract boolean open();

	public abstract void close();

	public abstract byte[] read();

	public abstract void write(byte[] data);

	public void sendCommand(CommandFrame command) {
		write(command.getBytes());
	}

	public PacketReader receiveResult(int timeout) {

		PacketReader result = null;

		try {

			// The first reply is given timeout plus 5 seconds; each later poll is given 20
			// seconds.
			if ((result = receivePacket(timeout + 5)) == null) return null;

			quit = false;

			// i counts poll rounds, each sleeping 1 ms plus the time of a send and a receive, so
			// it limits the number of retries rather than the elapsed time.
			int i = (timeout + 5) * 1000;
			while (result.getMsgType() == 0x23) {
				i--;
				sleepMs(1);

				if (i == 0) {
					result = null;
					break;
				}
				if (getQuit()) {
					result = null;
					break;
				}

				sendCommand(new CommandFrame(0x22, 0, 0, 0x0f));

				if ((result = receivePacket(20)) == null) break;
			}

			if (result != null) {

				// The first 0x36 reply keeps its status and code bytes for the final packet. Every
				// chunk, including the one whose type ends the loop, is appended to a 20480-byte
				// buffer, and the whole is repackaged as one packet with command 0x24, P3 0x0f and
				// a fresh checksum.
				if (result.getMsgType() == 0x36) {
					byte p1 = result.getStatusByte();
					byte p2 = result.getCodeByte();
					byte p3 = 0x0f;
					int offset = 0;
					byte[] outdata = new byte[20480];

					byte[] tempdata = (result.readBytes(0, result.length()));
					if (result.length() > outdata.length) {
						return null;
					}
					System.arraycopy(tempdata, 0, outdata, offset, result.length());
					offset += result.length();

					SdkLog.logDebug("Vpos: read>>: " + ByteUtils.bytesToHex(result.readBytes(0, result.length())));
					i = 15000;
					while (result.getMsgType() == 0x36) {
						i--;
						sleepMs(1);

						if (i == 0) {
							result = null;
							break;
						}
						if (getQuit()) {
							result = null;
							break;
						}

						sendCommand(new CommandFrame(0x36, 0, 0, 0x0f));

						if ((result = receivePacket(20)) == null) break;

						// append this chunk to the collected data
						if (result.length() > outdata.length - offset) {
							result = null;
							break;
						}
						System.arraycopy(result.readBytes(0, result.length()), 0, outdata, offset, result.length());
						offset += result.length();

					}
					if (result != null) {
						byte[] out = new byte[offset];
						System.arraycopy(outdata, 0, out, 0, offset);
						response = new MessagePacket(offset);
						response.setCommand((byte) 0x24);
						response.setP1((byte) p1);
						response.setP2((byte) p2);
						response.setP3((byte) p3);
						response.setData(out);
						response.updateChecksum();

						result = new PacketReader(response);
					}
				}
			}

		} catch (Exception e) {
			// Exceptions are swallowed, and null is returned.
			e.printStackTrace();
			result = null;

			SdkLog.logDebug("Vpos: receiveCommandWaitResult Exception");
		}

		return result;
	}

	volatile boolean responseReceived = false;
	volatile MessagePacket response = null;

	private PacketReader receivePacket(int timeout) {
		PacketReader reader = null;
		setQuit(false);
		response = null;
		setAborted(false);
		responseReceived = false;

		Thread readT = new Thread(new ReceivePacketTask());
		readT.start();

		// Counts down in 100 ms steps and checks for exactly zero, so a timeout of 20 gives 200
		// rounds. On expiry or quit it sets quit so the subclass's read can stop, then joins the
		// worker.
		int timeout_remain = timeout * 1000;


		while (!responseReceived) {
			timeout_remain -= 100;
			sleepMs(100);

			if (timeout_remain == 0 || getQuit()) {
				quit = true;
				readT.interrupt();

				try {
					readT.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				return null;
			}
		}

		if (response == null || response.getBytes().length == 0) {
			return null;
		}

		// A checksum mismatch returns null with aborted set, so callers can tell a corrupt reply
		// from a timeout.
		if (response.isChecksumValid()) {
			reader = new PacketReader(response);
			setAborted(false);
		} else {
			SdkLog.logDebug("Vpos: read packet crc error");
			setAborted(true);
		}

		return reader;
	}

	private class ReceivePacketTask implements Runnable {
		@Override
		public void run() {
			// An empty array from read becomes an empty packet, which receivePacket turns into
			// null.
			response = new MessagePacket(read());
			responseReceived = true;
		}
	}

	private static void sleepMs(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
