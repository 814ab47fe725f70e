/*
 * Routes integer-coded messages to registered MsgHandler objects through an Android Handler, so
 * senders on any thread reach handlers on the thread whose looper the Handler is bound to.
 * register stores weak references per code, so a handler that nothing else references is dropped
 * rather than kept alive. Dead references are purged on register and unregister. send,
 * sendSerializable and sendJson pack a status and a payload into a Message. dispatchMessage
 * unpacks it and offers it to the handlers for its code until one returns true.
 */
package com.nornezo.module.msgqueue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.nornezo.module.IModule;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class MessageDispatcher extends IModule {

    /**
     * Maps each code to the weak references of its handlers. purgeDeadHandlers removes any code
     * left with no live handler.
     */
    private SparseArray<Set<WeakReference<MsgHandler>>> handlersByCode = new SparseArray<Set<WeakReference<MsgHandler>>>();

    private int sequence = MessageCodes.SEQ_START;
    private static MessageDispatcher instance = null;

    public static MessageDispatcher getInstance() {
        synchronized (MessageDispatcher.class) {
            if (instance == null) {
                // The Handler is created by a field initializer here, so it binds to the looper of
                // the thread that first calls getInstance, and that thread must have a looper.
                instance = new MessageDispatcher();
            }
            return instance;
        }
    }

    protected MessageDispatcher() {

    }

    public void init(Context applicationContext) {
        this.setInited(true);
    }

    @Override
    public void unInit() {

        super.unInit();
        // Clearing the singleton makes the next getInstance build a new dispatcher with an empty
        // registry and a new Handler.
        instance = null;

    }

    public void register(int code, MsgHandler msgHandler) {
        synchronized (this)
        {
            purgeDeadHandlers();
            Set<WeakReference<MsgHandler>> handlers = handlersByCode.get(code);
            if (handlers != null) {
                for (WeakReference<MsgHandler> hr : handlers) {
                    // This is an identity comparison, so registering the same handler twice for
                    // one code does nothing.
                    if (hr.get() == msgHandler) {
                        return;
                    }
                }
                handlers.add(new WeakReference<MsgHandler>(msgHandler));
            } else {
                handlers = new HashSet<WeakReference<MsgHandler>>();
                handlers.add(new WeakReference<MsgHandler>(msgHandler));
                handlersByCode.append(code, handlers);
            }
        }
    }

    public void unregister(MsgHandler msgHandler) {
        synchronized (this)
        {
            for (int i = 0; i < handlersByCode.size(); i++) {
                Set<WeakReference<MsgHandler>> handlers = handlersByCode.valueAt(i);
                for (WeakReference<MsgHandler> hr : handlers) {
                    if (hr.get() == msgHandler) {
                        handlers.remove(hr);
                        // Leaving the loop right after the removal avoids a
                        // ConcurrentModificationException. register keeps at most one reference
                        // per handler per code, so no match is missed.
                        break;
                    }
                }
            }
            purgeDeadHandlers();
        }
    }

    /**
     * Drops pending messages with this code and all of its registrations, so later sends with this
     * code find no handlers.
     */
    public void cancel(int code) {
        synchronized (this)
        {
            handler.removeMessages(code);
            handlersByCode.remove(code);
        }
    }

    public void removeAllHandlers() {
        synchronized (this)
        {
            for (int i = 0; i < handlersByCode.size(); i++) {
                // Pending messages are removed only for codes that have registrations.
                handler.removeMessages(handlersByCode.keyAt(i));
            }
            handlersByCode.clear();
        }
    }

    /**
     * Returns 1001 on the first call and climbs to 1999. On the next call sequence reaches 2000,
     * is reset, and 1000 is returned.
     */
    public synchronized int nextSequence() {
        sequence++;
        if (sequence >= MessageCodes.SEQ_LIMIT) {
             sequence = MessageCodes.SEQ_START;
        }
        return sequence;
    }

    /**
     * 发送消息
     */
    public void send(int code, int ok, String strData) {
        Message msg = this.buildMessage(code, ok, strData);
        handler.sendMessage(msg);
    }

    /**
     * 发送带Serializable数据的消息
     */
    public void sendSerializable(int code, int ok, String strData, Serializable data) {
        Message msg = this.buildSerializableMessage(code, ok, strData, data);
        handler.sendMessage(msg);
    }

    /**
     * 发送带JSON数据的消息
     */
    public void sendJson(int code, int ok, String strData, JSONObject data) {
        Message msg = this.buildJsonMessage(code, ok, strData, data);
        handler.sendMessage(msg);
    }

    /**
     * Stored in arg2 so that dispatchMessage knows which Bundle key holds the payload, while arg1
     * carries the caller's ok value.
     */
    private static final int TYPE_PLAIN = 0;
    private static final int TYPE_SERIALIZABLE = 1;
    private static final int TYPE_JSON = 2;

    private Message buildSerializableMessage(int code, int ok, String strData, Serializable data) {
        // obtainMessage sets what to the code, and dispatchMessage uses it to look up handlers.
        Message msg = handler.obtainMessage(code);

        msg.arg1 = ok;
        msg.arg2 = TYPE_SERIALIZABLE;
        Bundle b = new Bundle();
        b.putString("strdata", strData);
        b.putSerializable("data", data);
        msg.setData(b);
        return msg;
    }

    private Message buildJsonMessage(int code, int ok, String strData, JSONObject data) {
        Message msg = handler.obtainMessage(code);

        msg.arg1 = ok;
        msg.arg2 = TYPE_JSON;
        Bundle b = new Bundle();
        b.putString("strdata", strData);
        if (data != null) {
            // The JSON travels as text and dispatchMessage parses it back. A null object leaves
            // the handlers' data null.
            b.putString("json", data.toString());
        }
        msg.setData(b);
        return msg;
    }

    private Message buildMessage(int code, int ok, String strData) {
        Message msg = handler.obtainMessage(code);

        msg.arg1 = ok;
        msg.arg2 = TYPE_PLAIN;
        Bundle b = new Bundle();
        b.putString("strdata", strData);
        msg.setData(b);
        return msg;
    }

    /**
     * 删除掉已经无效的弱引用，维护handlerList列表大小
     */
    private void purgeDeadHandlers() {
        // Empty codes are collected and removed after the loop, because removing from the
        // SparseArray while indexing it would shift the later entries.
        ArrayList<Integer> deadCodes = new ArrayList<Integer>();
        ArrayList<WeakReference<MsgHandler>> deadHandlers = new ArrayList<WeakReference<MsgHandler>>();
        for (int i = 0; i < handlersByCode.size(); i++) {
            Set<WeakReference<MsgHandler>> handlers = handlersByCode.valueAt(i);
            for (WeakReference<MsgHandler> hand : handlers) {
                if (hand.get() == null) {
                    deadHandlers.add(hand);
                }
            }
            for (WeakReference<MsgHandler> hand : deadHandlers) {
                handlers.remove(hand);
            }
            deadHandlers.clear();

            if (handlers.size() <= 0) {
                deadCodes.add(handlersByCode.keyAt(i));
            }
        }
        for (Integer code : deadCodes) {
            handlersByCode.remove(code);
        }
    }

    private Handler handler = new Handler() {

        // Overriding dispatchMessage instead of handleMessage routes every message on this
        // Handler, including posted callbacks, through this code.
        public void dispatchMessage(Message msg) {
            Bundle b = msg.getData();
            String strData = null;
            Object data = null;
            if (b != null) {
                strData = b.getString("strdata");
                if (msg.arg2 == TYPE_SERIALIZABLE) {
                    data = b.getSerializable("data");
                } else if (msg.arg2 == TYPE_JSON) {
                    String json = b.getString("json");
                    if (json != null) {
                        // JSON that cannot be parsed is ignored, and handlers receive null data.
                        try {
                            data = new JSONObject(json);
                        } catch (Exception e) {

                        }
                    }
                }
            }
            // 将消息依次分发给注册者，直到有一个处理了该消息
            Set<WeakReference<MsgHandler>> handlers;
            synchronized (MessageDispatcher.this) {
                // A copy, since a registrant may register or unregister, here or on another thread.
                handlers = handlersByCode.get(msg.what);
                handlers = handlers == null ? null : new HashSet<WeakReference<MsgHandler>>(handlers);
            }
            if (handlers != null) {
                // HashSet order is unspecified, so it is not defined which handler sees the
                // message first or which one may stop it.
                for (WeakReference<MsgHandler> weak : handlers) {
                    MsgHandler h = weak.get();
                    if (h != null) {
                        if (h.handleMsg(msg.what, msg.arg1, strData, data)) {
                            break;
                        }
                    }
                }
            }
        }

    };

}
