/*
 * Runs a service registry behind an HTTP server. The constructor reads settings from a PropertyDB,
 * builds a MultiPropertyObjectRegistry with a registration life and an ageout interval, starts an
 * HttpServer, and installs this object as the handler for every POST and GET command name. doPost
 * reads a Java-serialized Object array, checked against s_filter, and picks its action by the
 * exact uri. It calls the shared registry and answers with either a serialized result or a single
 * status byte. doGet renders HTML status pages from the same registry, the runtime and the config,
 * and shutdown stops the server and then clears the registry.
 */
package com.hp.jcore.srd;

import com.hp.jcore.http.GETHandler;
import com.hp.jcore.http.HttpServer;
import com.hp.jcore.http.POSTHandler;
import com.hp.jcore.util.MultiPropertyObjectRegistry;
import com.hp.jcore.util.PropertyDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Create a service registry server that can register many servers offering many types of services.
 * Registrations and lookups are handled through HTTP POST, status pages through HTTP GET.
 */
public class ServiceRegistry implements GETHandler, POSTHandler {
	
	/** 
	 * Create a ServiceRegistry server.
	 */
    public ServiceRegistry(PropertyDB config) throws IOException {
    	// With no config, a fresh PropertyDB named "ServiceRegistry" is used, so the settings
    	// below come from it or from the defaults passed to getLong.
    	if(config==null) {
    		m_config = new PropertyDB("ServiceRegistry");
    	}
    	else {
    		m_config = config;
    	}
    	// number of milliseconds to keep the registration in the registry
    	long life = m_config.getLong("Registry","registrationLife",10*60*1000);
    	// number of milliseconds between ageout cleanings
    	long poll = m_config.getLong("Registry","ageoutInterval",5*60*1000);
    	// Defaults are 600000 ms (10 minutes) of registration life and 300000 ms (5 minutes)
    	// between ageout passes; both go to the registry object that every handler below shares.
    	m_reg = new MultiPropertyObjectRegistry(life,poll);
    	
    	//
    	// get Http Server properties   
		//			
    	Properties httpProps = new Properties();
    	// Each name under the HttpServer subkey is copied unchanged into the Properties handed to
    	// HttpServer; without that subkey HttpServer gets an empty Properties.
    	if(m_config.existsKey("HttpServer")) {
    		PropertyDB db = m_config.getSubkeyDB("HttpServer");
    		Vector names = db.getNames(null);
    		Iterator iter = names.iterator();
    		while(iter.hasNext()) {
    			String name = (String)iter.next();
    			String val = db.getString(null,name);
    			httpProps.setProperty(name,val);        			
    		}
    	}
        // Both failures are logged and rethrown, so the constructor aborts before any handler is
        // installed.
        try {
            m_http = new HttpServer(httpProps);
        }        
        catch(IOException e) {
        	System.err.println("[ServiceRegistry] Unable to create HttpServer. Aborting constructor.");
        	e.printStackTrace();
        	throw e;
        }
        catch(NumberFormatException e) {
        	System.err.println("[ServiceRegistry] Unable to create HttpServer. Aborting constructor.");
        	e.printStackTrace();
        	throw e;
        }
        
        //
        // install POST handlers
        //
        m_postCommands = new String[] {
            CMD_LOOKUP,
            CMD_LOOKUP_ALL,
            CMD_REVERSE_LOOKUP,
            CMD_REGISTER,
            CMD_BULK_REGISTER,
            CMD_DEREGISTER,
            CMD_BULK_DEREGISTER,
            CMD_CLEAR
        };
        // The same object serves every POST command; doPost tells them apart by comparing the uri
        // with these names.
        for(int i=0; i<m_postCommands.length; i++) {
        	m_http.addPOSTHandler(m_postCommands[i],this);
        }
        
        //
        // install GET handlers
        //
        m_getCommands = new String[] {
            CMD_SUMMARY,
            CMD_COMMANDS,
            CMD_SYSTEM,
            CMD_LOOKUP_ALL,
            CMD_MEMORY,
            CMD_THREADS,
            CMD_REGISTRY,
			CMD_ECHO_ARGS
        };
        for(int i=0; i<m_getCommands.length; i++) {
        	m_http.addGETHandler(m_getCommands[i],this);
        }    
        // The "*" key is added after the named commands; doGet's final else answers any path that
        // matches no command with the command list.
        m_http.addGETHandler("*",this);
    }
    
	/**
	 * The HTTP server is stopped before the registry is cleared, and both fields are nulled; a
	 * second call does nothing because of the null checks.
	 */
	public void shutdown() {    		
		if(m_http!=null) {
			m_http.shutdown();
		}
		m_http=null;	
		if(m_reg!=null) {
			m_reg.clear();
		}
		m_reg=null;
		
	}
	
	/**
	 * Handle any "command" sent to this server.
	 * @see com.hp.jcore.http.GETHandler 
	 */ 
	public void doGet(OutputStream os, String uri,HashMap attributes) throws IOException {
		// Only the part before '?' picks the branch, so "summary?Refresh=30" reaches the summary
		// page; paths are compared with equals against the bare command names.
		String shortUri = getUriPath(uri);
		// Each branch flushes the writer but never closes it, leaving os open for the caller.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(os));
        if(shortUri.equals(CMD_LOOKUP_ALL)) {
            Map m = m_reg.lookupAll();
            out.println(getHtmlOpen(CMD_LOOKUP_ALL));
            out.println("<ul>");
            Iterator i = m.entrySet().iterator();
            while(i.hasNext()) {
                Object me = i.next();
                // Each entry's text is escaped first; escapeHtml leaves brackets, braces and
                // commas alone, so mapStringToUnorderedList can still turn them into nested list
                // items.
                out.println("<li>"+mapStringToUnorderedList(escapeHtml(me.toString()))+"</li>");
            }
            out.println("</ul><hr>");
            out.println(HTML_CLOSE);
            out.flush();
        }
        else if(shortUri.equals(CMD_THREADS)) { 
        	// Climbing to the root group lets enumerate see threads of every group, not only the
        	// current one.
        	ThreadGroup group = Thread.currentThread().getThreadGroup();
        	while(group.getParent()!=null) {
        		group = group.getParent();
        	}
        	// 50 extra slots leave room for threads started between activeCount and enumerate;
        	// unused slots stay null and are skipped, so totalActive counts only filled entries.
        	Thread[] threads = new Thread[group.activeCount()+50];
			group.enumerate(threads);
			out.println(getHtmlOpen(CMD_THREADS));
			out.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\" frame=\"border\" rules=\"all\">");
			out.println("<tr>");
			out.println("<th>GROUP</th>");
			out.println("<th>NAME</th>");
			out.println("<th>ALIVE</th>");
			out.println("<th>DAEMON</th>");
			out.println("</tr>");
			int totalActive=0;
			for(int i=0; i<threads.length; i++) {
				if(threads[i]!=null) {
					totalActive++;
					out.println("<tr>");
					ThreadGroup tg = threads[i].getThreadGroup();
					out.println("<td>"+(tg==null?"null":tg.getName())+"</td>");
					out.println("<td>"+threads[i].getName()+"</td>");
					out.println("<td>"+threads[i].isAlive()+"</td>");
					out.println("<td>"+threads[i].isDaemon()+"</td>");
					out.println("</tr>");
				}
			}
			out.println("</table>");
			out.println("<p>Total threads = "+totalActive);
			out.println(HTML_CLOSE);
			out.flush();
        } 
        else if(shortUri.equals(CMD_MEMORY)) {
			Runtime rt = Runtime.getRuntime();
			out.println(getHtmlOpen(CMD_MEMORY));
			// Runtime reports these figures in bytes.
			out.println("<p>max="+rt.maxMemory());
			out.println("<p>total="+rt.totalMemory());
			out.println("<p>free="+rt.freeMemory());
			out.println("<p>availableProcessors="+rt.availableProcessors());
			out.println(HTML_CLOSE);
			out.flush();
        } 
        else if(shortUri.equals(CMD_SYSTEM)) {
			Runtime rt = Runtime.getRuntime();
			out.println(getHtmlOpen(CMD_SYSTEM));
			out.println("<p>maxMemory="+rt.maxMemory());
			out.println("<p>totalMemory="+rt.totalMemory());
			out.println("<p>freeMemory="+rt.freeMemory());
			out.println("<p>availableProcessors="+rt.availableProcessors());		
			// The properties print as "{k=v, k2=v2}", so the braces and commas become a list.
			out.println("<p>system properties="+mapStringToUnorderedList(System.getProperties().toString()));
			out.println(HTML_CLOSE);
			out.flush();
        } 
        else if(shortUri.equals(CMD_COMMANDS)) {
			out.println(getHtmlOpen(CMD_COMMANDS));
			out.println("Available commands:");
			out.println("<ul>");
			for(int i=0; i<m_getCommands.length; i++) {
				// The links are bare command names, so they resolve relative to the current page's
				// path.
				out.println("<li><a href="+m_getCommands[i]+">"+m_getCommands[i]+"</li>");
			}
			out.println("</ul>");
			out.println(HTML_CLOSE);
			out.flush();	        	
        } 
		else if(shortUri.equals(CMD_REGISTRY)) {
		    out.println(getHtmlOpen(CMD_REGISTRY));
		    out.println("<hr>");
		    out.println("<h2>config:</h2><p>");
		    out.println("<pre>");
		    out.println(m_config.toString());
		    out.println("</pre>");
		    out.println("<hr>");
		
		    out.println("<h2>http server:</h2><p>");
		    out.println("<pre>");
		    out.println(m_http.toString());
		    out.println("</pre>");
		    out.println("<hr>");
		
		    out.println("<h2>registry:</h2><p>");
		    out.println(mapStringToUnorderedList(escapeHtml(m_reg.toString())));		        		        
		    out.println("<hr>");
		    out.println(HTML_CLOSE);
		    out.flush();
		}
        else if(shortUri.equals(CMD_SUMMARY)) {
            // Each value of lookupAll is itself a Map from a property Map to the Date it was last
            // registered, matching the casts in the loop below.
            Map objMap = m_reg.lookupAll();            
            Iterator objIter = objMap.values().iterator();
            
            Map uriArgs = getUriArgs(uri);
            // Refresh comes from the decoded query and is escaped before it goes into the meta
            // CONTENT attribute.
            String refresh = (String)uriArgs.get("Refresh");
            if(refresh!=null) {
                out.println(getHtmlOpen(CMD_SUMMARY,"<META HTTP-EQUIV=\"Refresh\" CONTENT=\""+escapeHtml(refresh)+"\">","Summary of services:"));
            }
            else {
                out.println(getHtmlOpen(CMD_SUMMARY,"","Summary of services:"));
            }
            out.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\" frame=\"border\" rules=\"cols\">");
            out.println("<tr bgcolor=\"Black\">");
            out.println("<th><font color=\"White\">SERVER_NAME</font></th>");
            out.println("<th><font color=\"White\">SERVICE_NAME</font></th>");
            out.println("<th><font color=\"White\">Last Registered</font></th>");
            out.println("<th><font color=\"White\">Details</font></th>");
            out.println("</tr>");
            int totalServices=0;
            boolean toggle=true;
            while(objIter.hasNext()) {
                Map propsMap = (Map)objIter.next();
                if(propsMap!=null) {
                    totalServices++;
                    // The colour toggles once per outer value, so every row from one value shares
                    // a colour and totalServices counts values, not rows.
                    toggle = !toggle;
                    Iterator propsIter = propsMap.entrySet().iterator();
                    while(propsIter.hasNext()) {
                        Map.Entry entry = (Map.Entry)propsIter.next();
                        Map props = (Map)entry.getKey();
                        Date date = (Date)entry.getValue();
                        out.println("<tr bgcolor="+(toggle?"Silver":"White")+">");
                        out.println("<td>"+escapeHtml(props.get("SERVER_NAME"))+"</td>");
                        out.println("<td>"+escapeHtml(props.get("SERVICE_NAME"))+"</td>");
                        out.println("<td><i>"+date+"</i></td>");
                        // The details link carries props as URL-encoded query arguments, so
                        // echoArgs can rebuild them; for example {SERVER_NAME=a b} gives
                        // "echoArgs?SERVER_NAME=a+b".
                        out.println("<td><a href=\""+CMD_ECHO_ARGS+makeUriArgs(props)+"\""+" target=\"ServiceDescriptor\""+">more...</a></td>");
                        out.println("</tr>");
                    }
                }
            }
            out.println("</table>");
            out.println("<p>Total services = "+totalServices);
            out.println("<p>");
            // Without Refresh the page offers a link adding Refresh=30; with it, a link without
            // the argument.
            if(refresh==null) {
                out.println("<i>Click <a href=\""+CMD_SUMMARY+"?Refresh=30\">here</a> to have this page auto refresh every 30 seconds.</i>");
            }
            else {
                out.println("<i>Click <a href=\""+CMD_SUMMARY+"\">here</a> to stop auto refresh.</i>");
            }
            
            out.println(HTML_CLOSE);
            out.flush();
        }
        else if(shortUri.equals(CMD_ECHO_ARGS)) {
            // echoArgs turns every query argument back into one key/value table row.
            Map args = getUriArgs(uri);
            out.println(getHtmlOpen("Details","",""));
            out.println("<table border=\"1\" cellpadding=\"2\" cellspacing=\"0\" frame=\"box\" rules=\"all\">");
            out.println("<tr>");
            out.println("<th>key</th>");
            out.println("<th>value</th>");
            out.println("</tr>");
            getUriArgs(uri);
            Iterator iter = args.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                out.println("<tr>");
                out.println("<td>"+escapeHtml(entry.getKey())+"</td>");
                out.println("<td>"+escapeHtml(entry.getValue())+"</td>");
                out.println("</tr>");                
            }
            out.println("</table>");
            out.println(HTML_CLOSE);
            out.flush();
        }
       else if(shortUri.equals(CMD_LOOKUP)) {
            Map uriArgs = getUriArgs(uri);
            out.println(getHtmlOpen(CMD_LOOKUP));
            // A GET lookup only echoes the uri, its path, its arguments and the attributes; real
            // lookups go through doPost.
            out.println("<h1>THIS IS NOT YET IMPLEMENTED!!!</h1>");
            out.println("<p>URI="+escapeHtml(uri));
            out.println("<p>getUriPath="+escapeHtml(getUriPath(uri)));
            out.println("<p>getUriArgs()="+escapeHtml(uriArgs.toString()));
            out.println("<p>attributes="+escapeHtml(attributes.toString()));
            out.println(HTML_CLOSE);
            out.flush();
        } 
        /* catch-all */
		else {
			out.println(getHtmlOpen("ServiceRegistry"));
			out.println("Available commands:");
			out.println("<ul>");
			for(int i=0; i<m_getCommands.length; i++) {
				out.println("<li><a href="+m_getCommands[i]+">"+m_getCommands[i]+"</li>");
			}
			out.println("</ul>");
			out.println(HTML_CLOSE);
			out.flush();	        	
		}
	}
	
	/** strip arguments from uri */
	private String getUriPath(String uri) {
		// For example "summary?Refresh=30" gives "summary"; a uri without '?' is returned whole.
		int idx = uri.indexOf('?');
		if(idx>=0) {
			return uri.substring(0,idx);
		}
		return uri;
	}
	
	/** return Map of key/value pairs ?key=value&key2=value2 */
	private Map getUriArgs(String uri) {
	    // The whole uri is decoded before splitting, so an encoded %26 or %3D acts as a separator:
	    // "echoArgs?a=x%26b" gives a="x" and b="".
	    uri = URLDecoder.decode(uri);
	    Map args = new HashMap();
	    int x = uri.indexOf('?');
	    if(x>=0 && x<=uri.length()) {
	        String argString = uri.substring(x+1);
	        // StringTokenizer skips empty tokens, so "a=1&&b=2" yields two entries; a repeated key
	        // keeps its last value.
	        StringTokenizer st = new StringTokenizer(argString,"&",false);
	        while(st.hasMoreTokens()) {
	            String tok = st.nextToken();
	            String key=null;
	            String val=null;
	            // Only the first '=' splits, so "a=b=c" maps a to "b=c"; a token without '=' maps
	            // to "".
	            int dx = tok.indexOf('=');
	            if(dx>=0) {	                
	                key = tok.substring(0,dx);
	                val = tok.substring(dx+1,tok.length());	                
	            }
	            else {
	                key = tok;
	                val = "";
	            }
	            args.put(key,val);
	        }
	    }
	    return args;
	}
	
	/** create uri args from Map, each key and value URL-encoded */
	private String makeUriArgs(Map args) {
	    // '?' precedes the first pair and '&' each later one; an empty map gives "". Pair order
	    // follows the map's iteration order.
	    StringBuffer buf = new StringBuffer(256);
	    boolean first = true;
	    Iterator iter = args.entrySet().iterator();
	    while(iter.hasNext()) {
	        if(first) {
	            buf.append('?');
	            first = false;
	        }
	        else {
	            buf.append('&');
	        }
	        Map.Entry me = (Map.Entry)iter.next();
	        // String.valueOf turns a null key or value into "null" before encoding.
	        buf.append(URLEncoder.encode(String.valueOf(me.getKey())));
	        buf.append('=');
	        buf.append(URLEncoder.encode(String.valueOf(me.getValue())));
	    }
	    return buf.toString();
	}
	
	/** escape characters that have a meaning in HTML */
	private String escapeHtml(Object in) {
		// String.valueOf turns null into "null"; for example "<a href='x'>" becomes "&lt;a
		// href=&#39;x&#39;&gt;".
		String s = String.valueOf(in);
		StringBuffer buf = new StringBuffer(s.length());
		for(int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch(c) {
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '&': buf.append("&amp;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&#39;"); break;
				default: buf.append(c); break;
			}
		}
		return buf.toString();
	}
	
	/**
	 * The title doubles as the page heading, with no extra meta tag.
	 */
	private String getHtmlOpen(String title) {
		return getHtmlOpen(title,"");
	}


	private String getHtmlOpen(String title,String meta) {
	    return getHtmlOpen(title,meta,title);
	}

	private String getHtmlOpen(String title,String meta,String heading) {
				
		return "<html><head><title>"+(title==null?"ServiceRegistry":title)+"</title>"
				+"<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">"
		        +(meta==null?"":meta)
				+"</head>"
				+"<basefont size=\"2\" face=\"Arial\" color=\"Black\">"
				+(new Date()).toString()
				+"<br>"
				+"<h1><i>"+heading+"</i></h1>"
				;
	}	
	
	/** map string onto <ul> replacing "[" and "{" with "<ul><li>", "]" and "}" with "</li></ul>", "," with "</li><li>" */
	private String mapStringToUnorderedList(String in) {
		// For example "{a=1, b=[x]}" becomes "<ul><li>a=1</li><li>
		// b=<ul><li>x</li></ul></li></ul>"; other characters pass through unchanged.
		StringBuffer buf = new StringBuffer();
		for(int i=0; i<in.length(); i++) {
			char c = in.charAt(i);
			switch(c) {
				case '{':
				case '[': 
					buf.append("<ul><li>"); 
					break;
				case ',':
					buf.append("</li><li>"); 
					break;
				case '}':
				case ']':
					buf.append("</li></ul>"); 
					break;
				default:
					buf.append(c); break;
			}
		}
		return buf.toString();
	}
	
	/**
	 * Handles POST commands to register/deregister services.
	 * @see com.hp.jcore.http.POSTHandler
	 */
	public void doPost(OutputStream out, String uri,HashMap atts,byte[] content) throws IOException {
	    Object[] contentObjs = null;
	    
	    //
	    // translate content into an array of Objects
	    //
	    if(content!=null && content.length>0) {
	        // The body is read with s_filter, so a class the filter rejects fails with an
	        // IOException; a top object that is not an Object array is reported as invalid
	        // content.
	        try {
		        ByteArrayInputStream bais = new ByteArrayInputStream(content);
		        ObjectInputStream ois = new ObjectInputStream(bais);
		        ois.setObjectInputFilter(s_filter);
		        contentObjs = (Object[])ois.readObject();
	        }
	        catch(ClassNotFoundException e) {
	            throw new IOException("Invalid content; ClassNotFound.");
	        }
	        catch(ClassCastException e) {
	            throw new IOException("Invalid content; not an Object array.");	            
	        }
	    }
	    // a missing or short body is invalid content
	    if(contentObjs==null || contentObjs.length<2) {
	        // Padding to two slots lets every branch read contentObjs[0] and [1] without a bounds
	        // error; a missing body becomes {null,null}, and {map} becomes {map,null}, which
	        // register answers with 0.
	        contentObjs = Arrays.copyOf(contentObjs==null ? new Object[0] : contentObjs, 2);
	    }
	    
	    //
	    // perform lookup
	    //
	    if(uri.equals(CMD_LOOKUP)) {
	        // The instanceof test also excludes null; if element 0 is not a Map, nothing is
	        // written back.
	        if(contentObjs[0]!=null && contentObjs[0] instanceof Map) {
	            Object results = m_reg.lookup((Map)contentObjs[0]);	            
	            byte[] bytes = objectToByteArray(results);
	            out.write(bytes);
	        }
	    }
	    //
	    // perform lookupAll
	    //
	    else if(uri.equals(CMD_LOOKUP_ALL)) {	        
            // lookupAll ignores the body and always writes the serialized result.
            Object results = m_reg.lookupAll();	            
            byte[] bytes = objectToByteArray(results);
            out.write(bytes);
        }
	    //
	    // perform reverseLookup
	    //
	    else if(uri.equals(CMD_REVERSE_LOOKUP)) {
	        if(contentObjs[0]!=null) {
	            Object results = m_reg.reverseLookup(contentObjs[0]);	            
	            byte[] bytes = objectToByteArray(results);
	            out.write(bytes);
	        }
	    }
	    //
	    // register
	    //	    
	    else if (uri.equals(CMD_REGISTER)) {
	        // A property Map and a non-null object are both required; the reply is one status
	        // byte, 1 after registering, 0 otherwise.
	        if(contentObjs[0]!=null && contentObjs[0] instanceof Map && contentObjs[1]!=null) {	            
	            m_reg.register((Map)contentObjs[0],contentObjs[1],false);
	            out.write(1);
	        }
	        else {
	            out.write(0);
	        }
	    }
	    //
	    // bulkRegister
	    //
	    else if(uri.equals(CMD_BULK_REGISTER)) {
	        // Element 0 maps each property Map to its object; a key that is not a Map throws
	        // ClassCastException mid-loop, after earlier entries are already registered and before
	        // any status byte is written.
	        if(contentObjs[0]!=null && contentObjs[0] instanceof Map) {
	            Map map = (Map)contentObjs[0];
	            Iterator iter = map.entrySet().iterator();
	            while(iter.hasNext()) {
	                Map.Entry entry = (Map.Entry)iter.next();
	                Map props = (Map)entry.getKey();
	                Object obj = entry.getValue();
	                m_reg.register(props,obj,false);
	            }
	            out.write(1);
	        }
	        else {
	            out.write(0);
	        }	        
	    }
		//
		// deregister
		//		    
	    else if (uri.equals(CMD_DEREGISTER)) {
	        if(contentObjs[0]!=null && contentObjs[0] instanceof Map && contentObjs[1]!=null) {    
			    // The boolean from deregister becomes the status byte directly.
			    if(m_reg.deregister((Map)contentObjs[0],contentObjs[1])) {
					out.write(1);
			    }
			    else {
			        out.write(0);
			    }
	        }
	        else {
	            // invalid content
	            out.write(0);
	        }
	    }
		//
		// bulkDeregister
		//		    
	    else if(uri.equals(CMD_BULK_DEREGISTER)) {
	        if(contentObjs[0]!=null && contentObjs[0] instanceof Map) {
	            // Every entry is tried even after a failure; 1 is written only when all succeed,
	            // and an empty map gives 1.
	            boolean allDeregistered = true;
			    Map map = (Map)contentObjs[0];
	            Iterator iter = map.entrySet().iterator();
	            while(iter.hasNext()) {
	                Map.Entry entry = (Map.Entry)iter.next();
	                Map props = (Map)entry.getKey();
	                Object obj = entry.getValue();
			        if(!m_reg.deregister(props,obj)) {
						allDeregistered=false;
					}												
				}
				if(allDeregistered) {
			        out.write(1);	            
				}
				else {
					out.write(0);
				}
	        }
	        else {
	            // invalid content
	            out.write(0);
	        }
	    }
		//
		// clear
		//	    
	    else if (uri.equals(CMD_CLEAR)) {
		    // clear writes no reply; a uri matching no branch also gets no bytes.
		    m_reg.clear();
	    }	    
	}
	/**
	 * Serializes one object into a fresh byte array; the bytes are taken after the flush so the
	 * whole stream is included before close.
	 */
	private byte[] objectToByteArray(Object o) throws IOException {
	    byte[] bytes=null;
	    
	    //
	    // translate Object to byte stream
	    //
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(o);
	    oos.flush();	        	       
	    bytes = baos.toByteArray();
	    
	    // clean up
	    oos.close();	    
	    return bytes;
	}
    /**
     * The classes registry requests and replies may carry; any other class is rejected.
     */
    static final ObjectInputFilter s_filter = ObjectInputFilter.Config.createFilter(
        "maxdepth=10;java.lang.Object;java.lang.Number;java.lang.Integer;java.lang.Long;java.lang.Boolean;"
        +"java.util.ArrayList;java.util.HashMap;java.util.HashSet;java.util.Hashtable;java.util.Properties;"
        +"java.util.Map$Entry;java.util.Date;com.hp.jcore.util.HashableByteArray;!*");
    private PropertyDB m_config = null;
    /**
     * Shared by the GET and POST handlers and nulled by shutdown.
     */
    private MultiPropertyObjectRegistry m_reg=null;
	private HttpServer m_http=null;
	
	/**
	 * This array drives both GET handler installation and the command list pages, but each name
	 * still needs its own branch in doGet.
	 */
	private String[] m_getCommands=null;
	private String[] m_postCommands=null;
	
	/**
	 * These strings are the handler keys registered in the constructor and the values the uri path
	 * is compared with.
	 */
	public static String CMD_LOOKUP = "lookup";
	public static String CMD_LOOKUP_ALL = "lookupAll";
	public static String CMD_REVERSE_LOOKUP = "reverseLookup";	// uses POST
	public static String CMD_REGISTER = "register";
	public static String CMD_BULK_REGISTER = "bulkRegister";
	public static String CMD_DEREGISTER = "deregister";
	public static String CMD_BULK_DEREGISTER = "bulkDeregister";
	public static String CMD_CLEAR = "clear";
	
    public static String CMD_COMMANDS = "getCommands";
    public static String CMD_MEMORY = "getMemory";
    public static String CMD_SYSTEM = "getSystem";
    public static String CMD_THREADS = "getThreads";
    public static String CMD_REGISTRY = "getRegistry";	
    public static String CMD_SUMMARY = "summary";	    
    public static String CMD_ECHO_ARGS = "echoArgs";
    
    /**
     * Closes every page opened by getHtmlOpen.
     */
    private static String HTML_CLOSE = "</html>";	
	
}
