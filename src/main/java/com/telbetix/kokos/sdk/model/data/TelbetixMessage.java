/*
 * A mutable message with text, gravity and mode, each field null until its setter runs.
 */
package com.telbetix.kokos.sdk.model.data;

/**
 * A message to show the user
 */
public class TelbetixMessage {
    private String message;
    private TelbetixMessageGravity gravity;
    private TelbetixMessageMode mode;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TelbetixMessageGravity getGravity() {
        return gravity;
    }

    public void setGravity(TelbetixMessageGravity gravity) {
        this.gravity = gravity;
    }

    public TelbetixMessageMode getMode() {
        return mode;
    }

    public void setMode(TelbetixMessageMode mode) {
        this.mode = mode;
    }

    /**
     * Each of the two enums has a single constant, INFO and TN, so these are the only values a
     * message can carry besides null.
     */
    public enum TelbetixMessageGravity {
        INFO
    }

    public enum TelbetixMessageMode {
        TN
    }
}
