/*
 * Callback type for MessageDispatcher, which holds registrants weakly, so callers must keep their
 * own strong reference.
 */
package com.nornezo.module.msgqueue;

/**
 * A registrant of MessageDispatcher. Returning true marks the message handled and stops the
 * dispatch to the other registrants of the code.
 */
public interface MsgHandler {
    boolean handleMsg(int code, int ok, String strData, Object data);
}
