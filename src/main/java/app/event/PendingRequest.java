/*
 * The "EMAIL" alert appender: logback's SMTP appender, where every event line that passes the
 * filters is mailed at once. Mails are sent one after the other on a worker thread of their own,
 * and the number still waiting is kept, so the server can flush them before it exits.
 */
package app.event;

import ch.qos.logback.classic.net.SMTPAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.boolex.EventEvaluatorBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PendingRequest extends SMTPAppender {
	private static final long FLUSH_WAIT_MILLIS = 20000;

	private final AtomicInteger pending = new AtomicInteger();
	private ExecutorService sender;

	/**
	 * Every event that reaches the appender triggers a mail; sending happens on this appender's
	 * own thread rather than the logger context's.
	 */
	public void initialize() {
		EventEvaluatorBase<ILoggingEvent> always = new EventEvaluatorBase<ILoggingEvent>() {
			@Override
			public boolean evaluate(ILoggingEvent event) {
				return true;
			}
		};
		always.setContext(getContext());
		always.setName("EMAIL_EVERY_EVENT");
		always.start();
		setEvaluator(always);
		setAsynchronousSending(false);
	}

	private synchronized ExecutorService sender() {
		if (sender == null || sender.isShutdown())
			sender = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "Email Alert Sender");
				t.setDaemon(true);
				return t;
			});
		return sender;
	}

	@Override
	protected void append(final ILoggingEvent event) {
		event.prepareForDeferredProcessing();
		pending.incrementAndGet();
		try {
			sender().execute(() -> {
				try {
					PendingRequest.super.append(event);
				} catch (Exception e) {
					addError("Sending the e-mail alert failed", e);
				} finally {
					pending.decrementAndGet();
				}
			});
		} catch (RuntimeException e) {
			pending.decrementAndGet();
			addError("E-mail alert not queued", e);
		}
	}

	public int getPendingCount() {
		return pending.get();
	}

	/**
	 * Waits until the queued mails are sent, at most 20 seconds.
	 */
	public void flushPending() {
		long end = System.currentTimeMillis() + FLUSH_WAIT_MILLIS;
		while (pending.get() > 0 && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Ends the sender thread; a later mail starts a new one.
	 */
	public synchronized void shutdown() {
		if (sender != null) {
			sender.shutdown();
			try {
				sender.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			sender = null;
		}
	}
}
