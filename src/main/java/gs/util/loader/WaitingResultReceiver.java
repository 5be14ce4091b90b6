package gs.util.loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets a thread block until a result arrives, until cancel is called, or until isAbandoned() on the loader
 * returns true.
 */
public class WaitingResultReceiver extends ResultReceiver {
	private final android.support.v4.content.Loader<?> loader;
	private final CountDownLatch latch;
	private Bundle result;

	/**
	 * Create a new ResultReceive to receive results.  Your
	 * {@link #onReceiveResult} method will be called from the thread running
	 * <var>handler</var> if given, or from an arbitrary thread if null.
	 *
	 * @param loader the loader to monitor for cancellation.
	 * @param handler the handler used to dispatch calls.
	 */
	public WaitingResultReceiver(android.support.v4.content.Loader<?> loader, Handler handler) {
		super(handler);
		this.loader = loader;
		// One count: the first of onReceiveResult or cancel releases waiters, and later calls have
		// no further effect.
		this.latch = new CountDownLatch(1);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle result) {
		this.result = result;
		latch.countDown();
	}

	/**
	 * Blocks until the call to {@linkplain #onReceiveResult(int, Bundle)} is made. This method will wake up and poll
	 * the loader so cancellations may be processed.
	 */
	public void await() {
		// Waits in 200 ms slices so isAbandoned() on the loader is checked again. Interrupts are swallowed
		// and waiting continues. If isAbandoned() ends the wait first, getResult stays null.
		do try {
			latch.await(200, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {}
		while (latch.getCount() > 0 && !loader.isAbandoned());
	}
	
	/**
	 * Cancels this pending result, clearing the result and releasing any waiting thread.
	 */
	public void cancel() {
		result = null;
		latch.countDown();
	}

	/**
	 * Gets the result bundle sent to {@linkplain #onReceiveResult(int, Bundle)}.
	 *
	 * @return the result bundle, or null if not yet called.
	 */
	public Bundle getResult() {
		return result;
	}
}
