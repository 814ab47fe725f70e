/*
 * Integer message codes for the dispatcher. Sequence numbers stay from SEQ_START up to just below
 * SEQ_LIMIT, that is 1000 to 1999, which is below the blocks based at 3000.
 */
package com.nornezo.module.msgqueue;

public final class MessageCodes {
    public static final int CODE_NONE = 0;
    public static final int CODE_BASE = 1000;
    public static final int SEQ_START = CODE_BASE;
    public static final int SEQ_LIMIT = CODE_BASE * 2;
    public static final int CODE_3000 = CODE_BASE * 3;
    public static final int CODE_3100 = CODE_BASE * 3 + 100;
    /**
     * Each _START constant has the same value as its block's base code.
     */
    public static final int CODE_3100_START = CODE_BASE * 3 + 100;
    public static final int CODE_3200 = CODE_BASE * 3 + 200;
    public static final int CODE_3200_START = CODE_BASE * 3 + 200;
    public static final int CODE_3300 = CODE_BASE * 3 + 300;
    public static final int CODE_3300_START = CODE_BASE * 3 + 300;
    public static final int CODE_3400 = CODE_BASE * 3 + 400;
    public static final int CODE_MAX = CODE_BASE * 10;
}
