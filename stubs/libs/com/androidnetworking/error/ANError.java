// Stand-in for Fast Android Networking (not served here): the members this app calls.
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}
