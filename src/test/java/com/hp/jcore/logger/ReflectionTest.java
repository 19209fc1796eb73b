/*
 * Starts one VERBOSE server for the class whose logger writes to tmp/server. Clients logged in
 * against it write to tmp/client, each side using its own copy of the test Loggers.prp. Tests
 * trace through server and client Tracers and read the .slg files back with LogFileTest.await.
 * They check the entry format, threshold filtering and reload, which client entries reach the
 * server's file, and that a client keeps its entries local once the server connection is broken.
 */
package com.hp.jcore.logger;

import com.hp.jcore.TestSupport;
import com.hp.jcore.eventserver.*;
import com.hp.jcore.framework.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import java.io.File;
import java.nio.file.*;
import static com.hp.jcore.logger.LogFileTest.await;
import static org.junit.Assert.*;

/**
 * A server with VERBOSE tracing whose TRACING_SERVER_COMPONENT logs into tmp/server, and clients
 * whose TRACING_CLIENT_COMPONENT logs into tmp/client, in one JVM on 127.0.0.1.
 */
public class ReflectionTest
{
	@ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
	static ServerFramework s_server;
	static File s_srv, s_cli;

	@BeforeClass public static void start() throws Exception
	{
		s_srv = tmp.newFolder( "server" );
		s_cli = tmp.newFolder( "client" );
		// Writes the client-side loggers file; the server's copy is the one named in
		// TRACING_DBFILE below.
		LogFileTest.loggers( s_cli );
		ServiceDescriptor sd = TestSupport.serverProfile( "logger/ServerComponents.prp", tmp.getRoot() );
		sd.setStringValue( "VERBOSE", "true" );
		sd.setStringValue( "TRACING_DBFILE", LogFileTest.loggers( s_srv ).getPath() );
		sd.setStringValue( "TRACING_PROPERTY_KEY", "Frame" );
		s_server = TestSupport.startServer( sd );
	}

	@AfterClass public static void stop()
	{
		s_server.terminate();
	}

	static Tracer serverTracer( String name )
	{
		return LocalLoggerService.getLocalLoggerService( s_server.getComponentMgr() ).getTracer( "Srv", "Main", name );
	}

	static ClientFramework client() throws Exception
	{
		// Each client gets a new folder for its Client.prp, so clients of different tests share no
		// profile.
		return TestSupport.login( ClientFramework.LOGIN_SUCCESS, new File( tmp.newFolder(), "Client.prp" ), null );
	}

	static Tracer clientTracer( ClientFramework cf, String name )
	{
		return ( (LocalLoggerService)cf.getComponentMgr().getInterface( ClientLoggerService.NAME ) ).getTracer( "Cli", "Main", name );
	}

	@Test public void serverTracerWritesUnderThresholdUntilReloaded() throws Exception
	{
		Tracer t = serverTracer( "Srv" );
		// The server file has Threshold = 5, so level 7 is dropped and level 4 is written.
		t.trace( 7, "over" );
		t.trace( 4, "under" );
		File f = new File( s_srv, "TSrv.slg" );
		String s = await( f, "under" );
		// A server entry header is "$#$==> level", two numbers, client id -1, host name and tracer
		// name, tab-separated. The message follows on a tab-indented line.
		assertTrue( s, s.contains( "\t-1\t" + JCoreFramework.getLocalHost().getHostName() + "\tSrv\n\tunder\n" ) && s.matches( "(?s).*\n\\$#\\$==> 4\t\\d+\t\\d+\t-1\t[^\t]+\tSrv\n\tunder\n" ) );
		File loggers = new File( s_srv, "Loggers.prp" );
		// Raising the threshold to 9 in the file takes effect only at reloadProperties. After it,
		// level 7 is written, and "over" stays absent because it was dropped before.
		Files.writeString( loggers.toPath(), Files.readString( loggers.toPath() ).replace( "Threshold = 5;", "Threshold = 9;" ) );
		( (RemoteLoggerServiceIF)s_server.getComponentMgr().getServerInterface( ServerLoggerService.NAME ) ).reloadProperties();
		t.trace( 7, "reloaded" );
		assertFalse( await( f, "reloaded" ).contains( "over" ) );
	}

	@Test public void verboseServerTracesFramework() throws Exception
	{
		// Exactly one framework trace file is expected, whatever its name carries after
		// TJCoreMain.
		String[] names = s_srv.list( ( d, n ) -> n.startsWith( "TJCoreMain" ) );
		assertEquals( 1, names.length );
		await( new File( s_srv, names[0] ), "\tFramework\n\tServerFramework::" );
	}

	@Test public void clientEntryReflectedUntilLogOff() throws Exception
	{
		ClientFramework cf = client();
		long id = cf.getComponentMgr().getClientID();
		Tracer t = clientTracer( cf, "Cli" );
		// Level 4 stays only in the client's own file. Level 2 also reaches the server file,
		// tagged with this client's id and host.
		t.trace( 4, "kept-here" );
		t.trace( 2, "reflected" );
		File f = new File( s_srv, "TCli.slg" );
		String s = await( f, "reflected" );
		assertTrue( s, s.contains( "\t" + id + "\t" + JCoreFramework.getLocalHost().getHostName() + "\tCli\n\treflected\n" ) );
		assertFalse( s.contains( "kept-here" ) );
		await( new File( s_cli, "TCli.slg" ), "kept-here" );
		cf.shutdown();
		// On client shutdown the server file gets a RemoteLogger entry for this client id from
		// 127.0.0.1.
		await( f, "\t" + id + "\t127.0.0.1\tRemoteLogger\n\tReflector shutting down" );
	}

	@Test public void serverBrokenClientLogsLocally() throws Exception
	{
		ClientFramework cf = client();
		Tracer t = clientTracer( cf, "Broken" );
		( (LocalEventServer)cf.getComponentMgr().getInterface( ClientEventServer.NAME ) ).postEvent( new SEvent( EventMap.CAT, EventMap.SERVER_BROKEN, null ) );
		File f = new File( s_cli, "TBroken.slg" );
		await( f, "Server connection broken" );
		t.trace( 2, "after" );
		// "mark" follows "after", so once "mark" is in the local file, "after" has been handled
		// too.
		t.trace( 2, "mark" );
		await( f, "mark" );
		// one queue thread: once the server's marker is written, a reflected entry would be too
		serverTracer( "Broken" ).trace( 2, "server-mark" );
		// The server file must not hold "after": the client no longer sends entries after the
		// break.
		assertFalse( await( new File( s_srv, "TBroken.slg" ), "server-mark" ).contains( "after" ) );
		cf.shutdown();
	}
}
