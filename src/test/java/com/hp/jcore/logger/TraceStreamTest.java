/*
 * Writes a loggers file with threshold 5, builds an exclusive Tracer on it, and prints through
 * TraceStreams at levels 3 and 6. The printed text, including each stack-trace line, appears as
 * entries under the category TraceCat in TTr.slg. Level 6 is over the threshold.
 */
package com.hp.jcore.logger;

import static org.junit.Assert.*;

import com.hp.jcore.util.PropertyDB;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Lines printed on a TraceStream become entries of its Tracer's log, filtered by the Tracer's threshold. */
public class TraceStreamTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void printedLinesBecomeTraceEntries() throws Exception
	{
		File dir = tmp.getRoot(), db = new File(dir, "Loggers.prp");
		Files.write(db.toPath(), ("Loggers { Tr { Directory = \"" + dir + "\"; BaseFileName = \"T\"; Threshold = 5; } }").getBytes());
		Tracer t = Tracer.makeExclusiveTracer("Tr", "Tr", "TraceCat", new PropertyDB(db));
		ByteArrayOutputStream under = new ByteArrayOutputStream();
		TraceStream ts = new TraceStream(t, 3, under);
		ts.println("first line");
		ts.print("second");
		ts.println(new StringBuilder("third"));
		new IllegalStateException("fourth").printStackTrace(ts);
		// A second stream on the same Tracer at level 6, above the threshold of 5, so its line
		// never reaches the file.
		new TraceStream(t, 6, under).println("dropped");
		ts.println("last");
		ts.flush();
		String s = LogFileTest.await(new File(dir, "TTr.slg"), "last");
		assertTrue(s, s.matches("(?s).*TraceCat\n\tfirst line\n.*TraceCat\n\tsecond\n.*TraceCat\n\tthird\n"
			+ ".*TraceCat\n\tjava.lang.IllegalStateException: fourth\n.*TraceCat\n\tlast\n.*"));
		assertFalse(s.contains("dropped"));
		// The output stream passed to each TraceStream receives nothing; all text goes to the
		// Tracer.
		assertEquals(0, under.size());
	}
}
