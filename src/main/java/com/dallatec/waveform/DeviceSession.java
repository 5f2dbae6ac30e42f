package com.dallatec.waveform;

public final class DeviceSession {

    public enum LeadMode {
        ECG_1(0), ECG_3(1), ECG_8(2);

        private int getCode() {
            return code;
        }

        /**
         * ECG_8 gives 12, matching the twelve names in its LEAD_NAMES row; a null lead throws
         * NullPointerException at the switch.
         */
        public static int getLeadCount(LeadMode lead) {
            switch (lead) {
                case ECG_1: return 1;
                case ECG_3: return 3;
                case ECG_8: return 12;
            }

            return - 1;
        }

        public static String[] getLeadNames(LeadMode lead) {
            // The mode's code is used as the row index, so codes 0, 1 and 2 must follow the row
            // order of LEAD_NAMES.
            return LEAD_NAMES[lead.code];
        }

        final int code;

        LeadMode(int u) {
            this.code = u;
        }
    }

    public enum BatteryType {
        NO(- 1) , BAT(0x03), BAT_TEMP(0x04), BAT_ACC(0x05), BAT_TEMP_ACC(0x06);

        BatteryType(int c) {
            this.code = c;
        }

        final public int code;
    }

    public static final int PACKAGE_SIZE = 16;

    public static final String[][] LEAD_NAMES = {
            {"ECG"}, {"II","V1", "V5"}, {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"}};

    /**
     * Slot order matches LEAD_NAMES[2], so LEAD_NAMES[2][LEAD_AVR] is "aVR".
     */
    public static final byte LEAD_I = 0;
    public static final byte LEAD_II = 1;
    public static final byte LEAD_III = 2;
    public static final byte LEAD_AVR = 3;
    public static final byte LEAD_AVL = 4;
    public static final byte LEAD_AVF = 5;
    public static final byte LEAD_V1 = 6;
    public static final byte LEAD_V2 = 7;
    public static final byte LEAD_V3 = 8;
    public static final byte LEAD_V4 = 9;
    public static final byte LEAD_V5 = 10;
    public static final byte LEAD_V6 = 11;

    public static final short BUFFER_SIZE = 1024 * 2;

    // Expands 8 channels (I, II, V1-V6) to the 12 standard leads
    public static short[] deriveLeadsFromIntegers(short[] ch) {
        short[] r = new short[12];

        // ch needs at least 12 elements in the same slot layout as the result; its slots 2 to 5
        // are never read.
        int I = ch[LEAD_I] - 0;
        int II = ch[LEAD_II] - 0;

        r[LEAD_I] = ch[LEAD_I];
        r[LEAD_II] = ch[LEAD_II];
        r[LEAD_V1] = ch[LEAD_V1]; 
        r[LEAD_V2] = ch[LEAD_V2]; 
        r[LEAD_V3] = ch[LEAD_V3]; 
        r[LEAD_V4] = ch[LEAD_V4]; 
        r[LEAD_V5] = ch[LEAD_V5]; 
        r[LEAD_V6] = ch[LEAD_V6]; 

        // With I = 100 and II = 300: III = 200, aVR = -200, aVL = 100 - 150 = -50, aVF = 300 - 50
        // = 250. Division truncates toward zero, and results outside the short range wrap on the
        // cast.
        r[LEAD_III] = (short) (II - I + 0);
        r[LEAD_AVR] = (short) (- (I + II) / 2 + 0);
        r[LEAD_AVL] = (short) (I - II / 2 + 0);
        r[LEAD_AVF] = (short) (II - I / 2 + 0);

        return r;
    }

    public static short[] deriveLimbLeads(short[] ch) {
        short[] r = new short[12];
        short I = ch[LEAD_I];
        short II = ch[LEAD_II];

        r[LEAD_I] = ch[LEAD_I];
        r[LEAD_II] = ch[LEAD_II];
        r[LEAD_V1] = ch[LEAD_V1]; 
        r[LEAD_V2] = ch[LEAD_V2]; 
        r[LEAD_V3] = ch[LEAD_V3]; 
        r[LEAD_V4] = ch[LEAD_V4]; 
        r[LEAD_V5] = ch[LEAD_V5]; 
        r[LEAD_V6] = ch[LEAD_V6]; 

        // Gives the same values as deriveLeadsFromIntegers, since Java promotes the short operands
        // to int before the arithmetic.
        r[LEAD_III] = (short) (II - I);
        r[LEAD_AVR] = (short) (- (I + II) / 2);
        r[LEAD_AVL] = (short) (I - II / 2);
        r[LEAD_AVF] = (short) (II - I / 2);
        return r;
    }
}
