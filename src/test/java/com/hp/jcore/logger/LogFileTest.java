package com.hp.jcore.logger;

import com.hp.jcore.TestSupport;
import com.hp.jcore.util.PropertyDB;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import java.io.File;
import java.nio.file.*;
import java.util.Arrays;
import java.util.regex.*;
import java.util.zip.ZipFile;
import static org.junit.Assert.*;

/**
 * Log files of a LocalLoggerService as ServerLoggerService hands it out, with the loggers of
 * src/test/config/logger/Loggers.prp writing into a temporary folder.
 */
public class LogFileTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalLoggerService lls;

	/** Writes the test loggers file into dir, with Directory set to dir. */
	static File loggers( File dir ) throws Exception
	{
		File f = new File( dir, "Loggers.prp" );
		Files.writeString( f.toPath(), Files.readString( Paths.get( "src/test/config/logger/Loggers.prp" ) ).replace( "@DIR@", dir.getPath() ) );
		return f;
	}

	/** Waits until the file holds text and returns its content. */
	static String await( File f, String text ) throws Exception
	{
		String[] s = { "" };
		TestSupport.waitFor( () -> ( s[0] = f.exists() ? Files.readString( f.toPath() ) : "" ).contains( text ), 20000 );
		assertTrue( f + " lacks " + text + ":\n" + s[0], s[0].contains( text ) );
		return s[0];
	}

	Tracer trace( String key, int n ) throws Exception
	{
		lls = new LocalLoggerService( new PropertyDB( loggers( tmp.getRoot() ) ), false );
		Tracer t = lls.getTracer( "Cat", key, key );
		for ( int i = 1; i <= n; i++ )
			t.trace( 2, "e" + i );
		return t;
	}

	/** One queue thread writes every logger's entries in turn: a marker written on another logger
	 *  of the same key means the entries traced before it are written. Each call writes its own
	 *  marker, as an appending key keeps the markers of earlier runs. */
	void sync( String key ) throws Exception
	{
		String mark = "mark" + System.nanoTime();
		lls.getTracer( "Cat", key, "Mark" ).trace( 1, mark );
		await( new File( tmp.getRoot(), "TMark.slg" ), mark );
	}

	String[] files( String regex )
	{
		return tmp.getRoot().list( ( d, n ) -> n.matches( regex ) );
	}

	@After public void close()
	{
		if ( lls.getLoggers() != null )
			lls.shutdown();
	}

	@Test public void rotationKeepsMaxNumFiles() throws Exception
	{
		trace( "Roll", 60 );
		sync( "Roll" );
		// MaxNumFiles 10 and numbers past 9: the newest ten remain, so _1 does not stand for _10
		int[] n = Arrays.stream( files( "TRoll_\\d+\\.slg" ) ).mapToInt( f -> Integer.parseInt( f.replaceAll( "\\D", "" ) ) ).sorted().toArray();
		assertEquals( Arrays.toString( n ), 10, n.length );
		assertEquals( Arrays.toString( n ), n[0] + 9, n[9] );
	}

	@Test public void stopCollectingEndsTheLogWhenFull() throws Exception
	{
		trace( "Stop", 12 );
		sync( "Stop" );
		lls.shutdown();
		assertArrayEquals( new String[] { "TStop_0.slg" }, files( "TStop_.*" ) );
		assertFalse( Files.readString( new File( tmp.getRoot(), "TStop.slg" ).toPath() ).contains( "e12" ) );
	}

	@Test public void compressedEntriesGoIntoZipFiles() throws Exception
	{
		trace( "Zip", 12 );
		sync( "Zip" );
		lls.shutdown();
		assertEquals( 0, files( "TZip_\\d+\\.slg" ).length );
		String all = "";
		for ( String n : files( "TZip.*\\.zip" ) )
			try ( ZipFile z = new ZipFile( new File( tmp.getRoot(), n ) ) )
			{
				all += new String( z.getInputStream( z.entries().nextElement() ).readAllBytes() );
			}
		assertTrue( all, all.contains( "\te11\n" ) && all.contains( "\te12\n" ) );
	}

	@Test public void appendKeepsTheZipOfTheLastRun() throws Exception
	{
		for ( int run = 1; run <= 2; run++ )
		{
			trace( "ZipAppend", 0 ).trace( 2, "run" + run );
			sync( "ZipAppend" );
			lls.shutdown();
		}
		try ( ZipFile z = new ZipFile( new File( tmp.getRoot(), "TZipAppend.zip" ) ) )
		{
			String all = new String( z.getInputStream( z.entries().nextElement() ).readAllBytes() );
			assertTrue( all, all.contains( "\trun1\n" ) && all.contains( "\trun2\n" ) );
		}
	}

	@Test public void loggerWithoutLocalServiceSavesItsThreshold() throws Exception
	{
		File f = loggers( tmp.getRoot() );
		lls = new LocalLoggerService( new PropertyDB( f ), false );
		Logger l = new Logger( "Own", "Frame", new LoggerDB( new PropertyDB( f ) ) );
		l.setThreshold( 4, true );
		l.shutdown();
		assertEquals( 4, new PropertyDB( f ).getInteger( "Frame", "Threshold", 0 ) );
	}

	@Test public void csvQuotesFieldsWithCommasAndQuotes() throws Exception
	{
		FormattedTracer t = (FormattedTracer)trace( "Csv", 0 );
		t.trace( 2, "a", "b,c", "d\"e" );
		t.trace( 2, "f", null, "g" );
		sync( "Csv" );
		assertTrue( Files.readString( new File( tmp.getRoot(), "TCsv.slg" ).toPath() ).matches( "\\d+,a,\"b,c\",\"d\"\"e\"\n\\d+,f,,g\n" ) );
	}

	@Test public void timestampedFileNamesCarryStartAndEnd() throws Exception
	{
		Tracer t = trace( "Stamp", 1 );
		Thread.sleep( 30 );
		for ( int i = 2; i <= 5; i++ )
			t.trace( 2, "e" + i );
		sync( "Stamp" );
		String name = files( "TStamp_1\\[.*" )[0];
		Matcher m = Pattern.compile( "TStamp_1\\[(\\d+)-(\\d+)\\]\\.slg" ).matcher( name );
		assertTrue( name, m.matches() );
		String first = Files.readAllLines( new File( tmp.getRoot(), name ).toPath() ).get( 0 );
		assertEquals( first, first.split( "\t" )[1], m.group( 1 ) );
		assertTrue( name, Long.parseLong( m.group( 2 ) ) >= Long.parseLong( m.group( 1 ) ) + 30 );
	}
}
