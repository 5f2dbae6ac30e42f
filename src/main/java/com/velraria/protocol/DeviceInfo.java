/*
 * Holds the identity of one device: a type byte (-1 until known) and an SN string built from four
 * decoded SN values, plus settings that reset restores to defaults. isValid requires both a known
 * type and a non-empty SN. The controller polls it while frames arrive on another thread, so the
 * setters, reset and isValid share the instance lock. The SN text is produced by setSnParts, using
 * an optional static prefix table for the model code.
 */
package com.velraria.protocol;

public final class DeviceInfo {
    // 状态常量
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_ACTIVE = 1;

    public String sn = "";
    int[] snParts = null;
    /**
     * -1 means no type received; any other value, including 0, counts as known.
     */
    byte type = -1;
    public int readTimeoutMs = 200;
    int maxWaitMs = 2000;
    int retryCount = 3;
    public int intervalMs = 200;
    int bufferSize = 12;
    boolean typeOneSeen = false; // 是否已见过 Type=1
    boolean answerFlag = false;
    boolean ready = false;
    boolean pendingFlag = false;

    //////////////////////////////////////////////////////////////////////////////////
    // 状态检查
    //////////////////////////////////////////////////////////////////////////////////
    public synchronized boolean isValid() {
        if (type == -1) {
            return false;
        } else if (sn.equals("")) {
            return false;
        }
        return true;
    }

    private boolean getReady() {
        return ready;
    }

    private void setReady(boolean b) {
        ready = b;
    }

    private byte getType() {
        return type;
    }

    private int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    private int getRetryCount() {
        return retryCount;
    }

    private int getIntervalMs() {
        return intervalMs;
    }

    private int getBufferSize() {
        return bufferSize;
    }

    private boolean isTypeOneSeen() {
        return typeOneSeen;
    }

    private boolean isAnswerFlag() {
        return answerFlag;
    }

    private boolean isPending() {
        return pendingFlag;
    }

    private String getSn() {
        return sn;
    }

    /**
     * Truncates to a byte, so 256 is stored as 0; type 1 also sets typeOneSeen, which only reset
     * clears.
     */
    public synchronized void setType(int type) {
        this.type = (byte) type;
        switch (type) {
            case 0: {
            }
            break;
            case 1: {
                typeOneSeen = true;
            }
            break;
        }
    }

    /**
     * When set, its entry at the model code replaces the zero-padded code in every SN, so the
     * array must cover every model code received (0 to 15).
     */
    static String[] snPrefixes = null;

    public static void setSnPrefixes(String[] values) {
        snPrefixes = values;
    }

    /**
     * Expects at least four values in the order model, year, month, number, as returned by
     * parseSn.
     */
    private static String buildSn(int[] nums) {
        return buildSnString(nums[0], nums[1], nums[2], nums[3]);
    }

    /**
     * SN 规则：型号（有前缀表时取前缀，否则3位补零） + 年2位补零 + 月2位补零 + 序列号5位补零。
     *
     * @param modelCode  型号
     * @param year       年
     * @param month      月
     * @param snNumber   序列号
     * @return 拼接后的 SN 字符串
     */
    private static String buildSnString(int modelCode, int year, int month, int snNumber) {
        // Example: {1, 13, 6, 10050} without prefixes gives "001" + "13" + "06" + "10050" =
        // "001130610050".
        StringBuffer sb = new StringBuffer();
        if (snPrefixes != null) {
            sb.append(snPrefixes[modelCode]);
        } else {
            sb.append(padNumber(modelCode, 3));
        }

        sb.append(padNumber(year, 2));
        sb.append(padNumber(month, 2));
        sb.append(padNumber(snNumber, 5));
        return sb.toString();
    }

    /**
     * Left-pads with zeros to exactly n characters, e.g. (7, 3) gives "007"; a value longer than
     * n, such as 123456 for 5, becomes an empty string.
     */
    private static String padNumber(int x, int n) {
        String y = String.valueOf(x);
        int length = y.length();
        if (length > n) {
            return "";
        } else {
            char[] chars = new char[n];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = '0';
            }
            for (int i = 0; i < length; i++) {
                int loc = n - 1 - i;
                int loc2 = length - 1 - i;
                char c = y.charAt(loc2);
                chars[loc] = c;
            }
            y = new String(chars);
            return y;
        }
    }

    /**
     * Ignores null; otherwise keeps the array as given and rebuilds sn from it.
     */
    public synchronized void setSnParts(int[] snParts) {
        if (snParts == null) {
            return;
        }
        this.snParts = snParts;
        sn = buildSn(snParts);
    }

    private int[] getSnParts() {
        return snParts;
    }

    public synchronized void setSn(String sn) {
        if (sn == null) {
            return;
        }
        this.sn = sn;
    }

    @Override
    public String toString() {
        String sn = this.sn==null?"":this.sn;
        String rtnValue="DeviceInfo --   ";
        rtnValue+="sn:"+sn;
        rtnValue+=","+"type:"+type;
        return rtnValue;
    }

    /**
     * Makes isValid false until both type and SN are set again; snParts and maxWaitMs are left as
     * they were.
     */
    public synchronized void reset() {
        sn = "";
        type = -1;
        readTimeoutMs = 200;
        retryCount = 3;
        intervalMs = 200;
        bufferSize = 12;
        typeOneSeen = false;
        answerFlag = false;
        ready=false;
        pendingFlag=false;
    }

}
