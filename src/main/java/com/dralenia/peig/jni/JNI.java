/*
 * Declares two string-returning native methods implemented outside Java, plus an empty static
 * method.
 */
package com.dralenia.peig.jni;

public class JNI {
	
    /**
     * A native method.
     */
    public native String stringFromJNI();

    public native String unimplementedStringFromJNI();
    
    public static void fromJNI() {
		
	}

}
