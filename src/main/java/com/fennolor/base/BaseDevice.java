package com.fennolor.base;

/**
 * Connection of one device of the Finger, Spot or ECG family: its reader, parser and sender
 * threads. A failed read or heartbeat is reported once through onConnectLose, unless Stop came first.
 */
public abstract class BaseDevice {
	private Receive mReceive;
	protected FrameParser mParser;
	protected SendThread mSend;
	/**
	 * Guarded by the object lock. After Stop, or after a first loss, further losses are not
	 * reported.
	 */
	private boolean stopped, lost;

	/** For the sender thread, which each subclass makes (with mParser) in its constructor. */
	protected final Runnable onLost = new Runnable() {
		@Override
		public void run() {
			lost();
		}
	};

	protected BaseDevice(Ireader reader) {
		mReceive = new Receive(reader, onLost);
	}

	/** Tells the callback the link is lost. */
	protected abstract void onConnectLose();

	/**
	 * Reader and sender may both fail, and the lost flag keeps the report to one.
	 */
	private synchronized void lost() {
		if (!stopped && !lost) {
			lost = true;
			onConnectLose();
		}
	}

	public void Start() {
		// Clears the shared buffer before the threads start, so old bytes are not parsed.
		Receive.originalData.clear();
		mReceive.start();
		mParser.start();
		mSend.start();
	}

	/**
	 * Synchronized with lost, so a loss racing with Stop is reported either before it or not at
	 * all.
	 */
	public synchronized void Stop() {
		stopped = true;
		mReceive.Stop();
		mParser.Stop();
		mSend.Stop();
	}

	/** Leaves the link to someone else (the firmware update of a spot-check monitor) until Continue. */
	public void Pause() {
		mReceive.Pause();
		mParser.Pause();
		mSend.Pause();
	}

	public void Continue() {
		mReceive.Continue();
		mParser.Continue();
		mSend.Continue();
	}
}
