/* Stand-in for the speaker vendor's command type (com.jieli.bluetooth.bean.base). */
package com.jieli.bluetooth.bean.base;

public class CommandBase {
    private int status = -1;

    /** 0 when the speaker answered. */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
