/*
 * Tests MetricRecorder: startTimer returns a token per started timing and stopTimer on that token
 * records its duration under the id, giving count, high and low figures in "ms". saveData writes
 * one line per id to the summary file and posts the same lines as one event with id 42, which a
 * listener on the "Metrics" channel of a LocalEventServer receives.
 */
package com.hp.jcore.util;

import static org.junit.Assert.*;

import com.hp.jcore.eventserver.EventDispatcher;
import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Timings of overlapping starts per id, the summary file, and the same figures posted as an event. */
public class MetricRecorderTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void timingsGoToSummaryFileAndEvent() throws Exception
	{
		LocalEventServer les = new LocalEventServer(new EventDispatcher(null, null, "M"), null);
		LinkedBlockingQueue<SEvent> got = new LinkedBlockingQueue<>();
		les.addListener("Metrics", new LocalEventListener(42) {
			public void processEvent(SEvent e) { got.add(e); }
		});
		File f = new File(tmp.getRoot(), "metrics.txt");
		MetricRecorder mr = new MetricRecorder(f.getPath(), "Metrics", 42, les, 100);
		// a starts about 200 ms before b, yet b is stopped first, so the timings overlap; a's
		// duration is at least 200 ms and b's is shorter.
		Object a = mr.startTimer("load");
		Thread.sleep(200);
		Object b = mr.startTimer("load");
		mr.stopTimer(b);
		mr.stopTimer(a);
		// Stopping a a second time must not add a timing, so the count for "load" stays 2.
		mr.stopTimer(a);
		mr.stopTimer(mr.startTimer("save"));
		assertEquals("2", mr.getCount("load"));
		assertTrue(Long.parseLong(mr.getHigh("load").replace("ms", "")) >= 200);
		assertTrue(Long.parseLong(mr.getLow("load").replace("ms", "")) < 200);
		// No event is posted before saveData.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
		mr.saveData();
		java.util.List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(2, lines.size());
		// Ids are written one per line, "load" before "save", each starting with its count.
		assertTrue(lines.get(0), lines.get(0).startsWith("load:\t C: 2\tA: "));
		assertTrue(lines.get(1), lines.get(1).startsWith("save:\t C: 1\tA: "));
		SEvent e = got.poll(20, TimeUnit.SECONDS);
		assertEquals(42, e.getID());
		// The event payload is a collection holding exactly the file's lines.
		assertEquals(lines, new ArrayList<>((java.util.Collection<?>)e.getPayload()));
		assertNull("posted once", got.poll(300, TimeUnit.MILLISECONDS));
	}
}
