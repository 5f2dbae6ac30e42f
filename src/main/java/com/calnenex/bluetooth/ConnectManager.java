package com.calnenex.bluetooth;

/**
 * Connects with up to three attempts. Each attempt asks the callback to open the link and waits
 * for setRunning(true); a link that drops makes the next start() report it lost first.
 */
public final class ConnectManager {
	public interface ConnectCallback {
		void onAttempt(int count);

		void onResult(boolean success);

		void onTimeout();
	}

	static final int MAX_ATTEMPTS = 3;
	static long attemptMillis = 8000;

	/** 0 idle, 1 connecting. */
	public int state;
	/** The attempt under way, 0 when none. */
	public int target;
	private final ConnectCallback callback;
	private boolean running;
	private Thread cycle;

	public ConnectManager(ConnectCallback callback) {
		this.callback = callback;
	}

	/**
	 * Starts a connect cycle; during one, moves straight on to its next attempt.
	 */
	public synchronized void start() {
		if (cycle != null) {
			cycle.interrupt();
			return;
		}
		if (running) {
			running = false;
			callback.onResult(false);
		}
		cycle = new Thread(new Runnable() {
			@Override
			public void run() {
				attempts();
			}
		}, "ConnectManager");
		cycle.start();
	}

	private void attempts() {
		for (int count = 1; count <= MAX_ATTEMPTS; count++) {
			synchronized (this) {
				target = count;
			}
			callback.onAttempt(count);
			synchronized (this) {
				long end = System.currentTimeMillis() + attemptMillis;
				try {
					for (long left; !running && (left = end - System.currentTimeMillis()) > 0; ) {
						wait(left);
					}
				} catch (InterruptedException e) {
					// a failed attempt: go on with the next one
				}
				if (running) {
					cycle = null;
					target = 0;
					callback.onResult(true);
					return;
				}
			}
		}
		synchronized (this) {
			cycle = null;
			target = 0;
			state = 0;
		}
		callback.onTimeout();
	}

	public synchronized void setRunning(boolean running) {
		this.running = running;
		notifyAll();
	}
}
