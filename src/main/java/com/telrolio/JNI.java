/*
 * Loads the native http2 library once, when the class is initialized, and declares the native
 * functions that HTTP2 forwards to. Each function takes the raw pointer along with the calling
 * HTTP2 object.
 */
package com.telrolio;

public class JNI {
	private static boolean loaded = false; 

	static {
		init();
	}
	
	public final static void init() {
		if(!loaded) {
			try {
				
				System.setProperty("OPENAAA_LOG_FILE", "syslog");
				String lib; 
				// On Windows the name is libhttp2, elsewhere http2; System.loadLibrary turns the
				// name into a platform file name, for example libhttp2.so on Linux.
				if (System.getProperty("os.name").startsWith("Windows")) 
					lib = "libhttp2";
				else
					lib = "http2"; 
				
				System.out.println("lib = " + lib); 
				
				System.loadLibrary(lib);
				
				System.out.println("native library " + lib + " loaded.");
				// The flag makes later init calls skip loading again.
				loaded = true; 
			} catch (Throwable e) {
				System.err.println("native library failed to load." + e);
				// A failed load ends the whole process with status 1, because none of the native
				// calls could run.
				System.exit(1);
			}			
		}
	}
	
  public final static native long new_HTTP2();
  public final static native void delete_HTTP2(long jarg1);
  public final static native int HTTP2__connect(long jarg1, HTTP2 jarg1_, String jarg2);
  public final static native int HTTP2__disconnect(long jarg1, HTTP2 jarg1_);
  public final static native int HTTP2__read(long jarg1, HTTP2 jarg1_, int jarg2, byte[] jarg3);
  public final static native int HTTP2__write(long jarg1, HTTP2 jarg1_, int jarg2, byte[] jarg3);
  public final static native int HTTP2__set(long jarg1, HTTP2 jarg1_, String jarg2, String jarg3);
  public final static native String HTTP2__get(long jarg1, HTTP2 jarg1_, String jarg2);
}
