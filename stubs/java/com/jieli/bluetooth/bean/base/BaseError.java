/* Stand-in for the speaker vendor's error type (com.jieli.bluetooth.bean.base). */
package com.jieli.bluetooth.bean.base;

public class BaseError {
    private final int code;
    private final String message;

    public BaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "BaseError(" + code + ", " + message + ")";
    }
}
