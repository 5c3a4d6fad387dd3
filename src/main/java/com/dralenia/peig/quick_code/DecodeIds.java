/*
 * Message codes used by the capture state machine; each is BASE_ID (bits 20 to 22 set, 7340032)
 * plus a distinct offset from 1 to 7.
 */
package com.dralenia.peig.quick_code;

public class DecodeIds {

    public static final int BASE_ID = (0x01 << 20) | (0x01 << 21) | (0x01 << 22);
    public static final int AUTO_FOCUS = BASE_ID + 1;
    public static final int DECODE = BASE_ID + 2;
    public static final int DECODE_FAILED = BASE_ID + 3;
    public static final int DECODE_SUCCEEDED = BASE_ID + 4;
    public static final int QUIT = BASE_ID + 5;
    public static final int RESTART_PREVIEW = BASE_ID + 6;
    public static final int RETURN_SCAN_RESULT = BASE_ID + 7;

}
