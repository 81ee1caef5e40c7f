/*
 * Java handle over a native HTTP/2 object, where each operation passes the stored native pointer
 * to the matching JNI method. The no-argument constructor creates the native object and marks it
 * as owned. delete frees it, whether called directly or from finalize.
 */
package com.telrolio;

public class HTTP2 {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected HTTP2(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(HTTP2 obj) {
    // A null handle maps to the zero pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  @Override
  public final void finalize() {
    delete();
  }

  /**
   * Synchronization and zeroing the pointer make repeated calls do nothing; the native memory is
   * freed only when this wrapper owns it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        JNI.delete_HTTP2(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public HTTP2() {
    this(JNI.new_HTTP2(), true);
  }

  public int _connect(String uri) {
    return JNI.HTTP2__connect(swigCPtr, this, uri);
  }

  public int _disconnect() {
    return JNI.HTTP2__disconnect(swigCPtr, this);
  }

  public int _read(int streamId, byte[] buffer) {
    return JNI.HTTP2__read(swigCPtr, this, streamId, buffer);
  }

  public int _write(int streamId, byte[] buffer) {
    return JNI.HTTP2__write(swigCPtr, this, streamId, buffer);
  }

  public int _set(String key, String val) {
    return JNI.HTTP2__set(swigCPtr, this, key, val);
  }

  public String _get(String key) {
    return JNI.HTTP2__get(swigCPtr, this, key);
  }

}
