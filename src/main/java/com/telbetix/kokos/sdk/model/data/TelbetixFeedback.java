/*
 * A mutable holder for a list of user messages; the list is null until setMessages is called.
 */
package com.telbetix.kokos.sdk.model.data;

import java.util.List;

/**
 * The messages a route answers
 */
public class TelbetixFeedback {
    private List<TelbetixMessage> messages;

    public List<TelbetixMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<TelbetixMessage> messages) {
        this.messages = messages;
    }
}
