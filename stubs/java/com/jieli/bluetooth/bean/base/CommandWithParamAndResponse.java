/* Stand-in for the speaker vendor's command with a payload and an answer (com.jieli.bluetooth.bean.base). */
package com.jieli.bluetooth.bean.base;

public class CommandWithParamAndResponse extends CommandBase {
    private final byte[] param;
    private Response response;

    public CommandWithParamAndResponse(byte[] param) {
        this.param = param;
    }

    public byte[] getParam() {
        return param;
    }

    /** The speaker's answer, or null before it answered. */
    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    public static class Response {
        private final byte[] rawData;

        public Response(byte[] rawData) {
            this.rawData = rawData;
        }

        public byte[] getRawData() {
            return rawData;
        }
    }
}
