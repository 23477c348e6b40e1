package app.files;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The app's 15-second tick, on which the dashboard's counts are flushed and the day is checked. */
class TickTimerTest {

	@Test
	void aListenerThatThrowsOnceIsCalledOnTheNextTick() throws Exception {
		CountDownLatch ticks = new CountDownLatch(2);
		TickTimer.getInstance().addListener(new TickTimer.TickTimerListener(TickTimer.GAP_SHORT) {
			@Override
			public void onTick() {
				ticks.countDown();
				if (ticks.getCount() == 1) {
					throw new IllegalStateException("the first tick fails");
				}
			}
		});
		assertTrue(ticks.await(40, TimeUnit.SECONDS), "called on the tick after the one that threw");
	}
}
