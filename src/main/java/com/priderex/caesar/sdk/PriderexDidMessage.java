package com.priderex.caesar.sdk;

/**
 * Result handed to PriderexDidCallback: status 0 on success, an error code otherwise.
 */
public class PriderexDidMessage {
    private int status;
    private String message;
    private String data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
