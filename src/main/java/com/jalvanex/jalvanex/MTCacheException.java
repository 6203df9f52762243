package com.jalvanex.jalvanex;

/**
 * Checked signal for a cache miss, thrown when a key is absent or its copy is older than the
 * allowed delay.
 */
public class MTCacheException extends Exception {

    /**
     * Creates a new instance of <code>MTCacheException</code> without detail message.
     */
    public MTCacheException() {
    }


    /**
     * Constructs an instance of <code>MTCacheException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public MTCacheException(String msg) {
        super(msg);
    }

    public MTCacheException(String msg,Throwable e) {
        super(msg,e);
    }

    public MTCacheException(Throwable e) {
        super(e);
    }
}
