/*
 * Checks that scheduling for a backend the registry does not know fails through the callback and
 * leaves the work scheduler, event store and guard untouched. Runnable::run runs the work on the
 * calling thread, so the results are in before the asserts.
 */
package transport.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventSchedulerTest {

	@Test
	public void anUnknownBackendFailsTheCallbackAndNothingIsStoredOrScheduled() {
		List<String> calls = new ArrayList<String>();
		// Records each called method's name and answers null; the ternary only turns add's boolean
		// into an Object.
		InvocationHandler recorder = (proxy, method, args) -> calls.add(method.getName()) ? null : null;
		EventScheduler scheduler = new EventScheduler(Runnable::run, name -> null,
				proxy(WorkScheduler.class, recorder), proxy(EventStore.class, recorder), proxy(SynchronizationGuard.class, recorder));
		List<Exception> results = new ArrayList<Exception>();

		scheduler.schedule(TransportContext.builder().setBackendName("missing").build(), null, results::add);

		assertEquals(1, results.size());
		assertTrue(results.get(0) instanceof IllegalArgumentException);
		assertEquals("Transport backend 'missing' is not registered", results.get(0).getMessage());
		// An empty list means none of the three proxies was called.
		assertEquals(new ArrayList<String>(), calls);
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		// Every call on the returned object goes to the handler.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
	}
}
