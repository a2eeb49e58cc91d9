/*
 * Runs the subclass's process() again and again on a background thread, which the constructor
 * starts, at most once per calculationPeriod milliseconds. start() sets the shared volatile state
 * and wakes the thread waiting on stateSynObj. stop() only changes the state, so a cycle already
 * past its state check still runs process() once more. destroy() interrupts the thread, which ends
 * it.
 */
package com.galvetro.geomagneticapi.lbsclientcompathnion.CalculationEngine;

public abstract class AbstractEngine {

	private EngineThread mEngineThread;
	private long calculationPeriod;
	private volatile State curState = State.stopped;
	private final Object stateSynObj = new Object();

	public AbstractEngine(long calculationPeriod) {
		this.calculationPeriod = calculationPeriod;
		mEngineThread = new EngineThread();
		mEngineThread.start();
	}

	/**
	 * returns true if the calculation engine is running
	 */
	public boolean isRunning() {
		return curState.equals(State.started);
	}

	/**
	 * start calculation
	 */
	public void start() {
		// The state is written before notify, so the woken thread sees started at its next loop
		// check.
		curState = State.started;
		synchronized (stateSynObj) {
			stateSynObj.notify();
		}
	}

	/**
	 * stop calculation
	 */
	public void stop() {
		curState = State.stopped;
	}

	/**
	 * stops calculation & destroys the calculation engine
	 */
	public void destroy() {
		curState = State.stopped;
		mEngineThread.interrupt();
		mEngineThread = null;
	}

	private class EngineThread extends Thread {
		@Override
		public void run() {
			long lastTime = 0;
			while (!Thread.currentThread().isInterrupted()) {
				synchronized (stateSynObj) {
					if (!curState.equals(AbstractEngine.State.started)) {
						try {
							stateSynObj.wait();
							// Resetting lastTime here delays the first process() after start() by
							// a full period.
							lastTime = System.currentTimeMillis();
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
				// Example: with a period of 100 ms and 30 ms spent since lastTime (process time
				// included), diff is 30 and the thread sleeps 70 ms; at 100 ms or more it runs
				// process() at once.
				final long diff = System.currentTimeMillis() - lastTime;
				if (diff < calculationPeriod) {
					try {
						Thread.sleep(calculationPeriod - diff);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
				lastTime = System.currentTimeMillis();
				process();
			}
		}
	}

	protected abstract void process();

	private enum State {
		started, stopped
	}
}
