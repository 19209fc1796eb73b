package com.hp.jcore;

import com.hp.jcore.framework.*;
import com.hp.jcore.util.ProfileDictionary;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

public class SmokeTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void clientLogsIn() throws Exception
	{
		ServerFramework server = TestSupport.startServer( TestSupport.serverProfile( "ServerComponents.prp", tmp.getRoot() ) );
		ProfileDictionary cfg = new ProfileDictionary();
		cfg.setStringValue( "COMPONENT_DB", new java.io.File( tmp.getRoot(), "client.prp" ).getPath() );
		ClientFramework cf = new ClientFramework( cfg, TestSupport.target() );
		assertEquals( ClientFramework.getLoginResultMsg( cf.getLogonStatus() ), ClientFramework.LOGIN_SUCCESS, cf.waitForLogon( 20000 ) );
		System.out.println( cf.getComponentMgr().listServerInterfaces() );
		cf.shutdown();
		server.terminate();
	}
}
