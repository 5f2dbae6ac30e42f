/*
 * Holds the acquisition and display settings of a recording and updates them from command objects
 * keyed by typeId. Type commands 0, 1 and 2 pick a lead layout and a sample rate and restore the
 * processing defaults; 21 records a gain change, 22 a paper speed, 23 a sample rate alone and 25
 * only the speed flag. applyCommands runs a batch and applyCommand one command with a success
 * result, while loadConfig, setType, applySampleRate, setPaperSpeed and the mark methods repeat
 * single branches of that switch. reset returns every field to the constructor's values.
 */
package com.dallatec.reader;

public final class EcgSettings {

    /**
     * Rows are indexed by type code: 0 has 1 lead, 1 has 3 and 2 has 12, matching channelCount for
     * each type. leadNames is assigned a row by reference, so changing an element through either
     * one changes both.
     */
    public static final String[][] LEAD_GROUPS = {
        {"ECG"},
        {"II", "V1", "V5"},
        {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"}
    };

    public int type;
    public int channelCount;
    /**
     * Set to 1, 3 or 8 by type code 0, 1 or 2.
     */
    public int dataWidth;
    public String[] leadNames;
    public int sampleRate;
    /**
     * Only 5, 25 or 50 is ever stored here.
     */
    public int paperSpeed;
    public int gainScale;

    /**
     * Processing defaults that every type command and reset restore.
     */
    public int windowLength;
    public int passes;
    public int resolution;
    public int bufferLength;
    public float lsbVolts;
    /**
     * True only after a type command with a valid rate code; each type command clears it first.
     */
    public boolean configured;
    public boolean calibrated;
    public boolean speedChanged;
    /**
     * Set at the end of applyCommands and cleared only by reset; applyCommand never sets it.
     */
    public boolean applied;

    public EcgSettings() {
        type = 0;
        channelCount = 0;
        dataWidth = 0;
        leadNames = null;
        sampleRate = 0;
        paperSpeed = 5;
        gainScale = 5;
        windowLength = 200;
        passes = 3;
        resolution = 12;
        bufferLength = 4096;
        lsbVolts = 0.0039f;
        configured = false;
        calibrated = false;
        speedChanged = false;
        applied = false;
    }

    /**
     * A null array and null entries are skipped, and unknown typeIds are ignored. Commands run in
     * order, so a later one overwrites an earlier one's fields. Example: typeId 1 with rate code 4
     * sets sampleRate 500, channelCount 3, dataWidth 3 and the leads II, V1, V5.
     */
    private void applyCommands(EcgCommand[] commands) {
        if (commands == null) {
            return;
        }

        for (int index = 0; index < commands.length; ++index) {
            EcgCommand command = commands[index];
            if (command == null) {
                continue;
            }

            switch (command.typeId) {
                case 0:
                case 1:
                case 2:
                    // Cleared before the rate check, so a bad rate code leaves configured false
                    // while the previous type and rate stay.
                    this.configured = false;
                    int rate;
                    if ((rate = sampleRateFromCode(command.sampleRate)) > 0) {
                        this.sampleRate = rate;
                        this.windowLength = 200;
                        this.passes = getDefaultPasses();
                        this.resolution = getDefaultResolution();
                        this.bufferLength = 4096;
                        byte kind = command.typeId;
                        boolean typeSet = false;
                        byte typeIndex = -1;
                        byte channels = 0;
                        int width = 0;
                        switch (kind) {
                            case 0:
                                typeIndex = 0;
                                channels = 1;
                                width = 1;
                                break;
                            case 1:
                                typeIndex = 1;
                                channels = 3;
                                width = 3;
                                break;
                            case 2:
                                typeIndex = 2;
                                channels = 12;
                                width = 8;
                        }

                        // kind is 0, 1 or 2 in this branch, so this test always passes.
                        if (typeIndex >= 0) {
                            this.type = kind;
                            this.channelCount = channels;
                            this.dataWidth = width;
                            this.leadNames = LEAD_GROUPS[kind];
                            typeSet = true;
                        }

                        if (typeSet) {
                            this.configured = true;
                        }
                    }
                    break;
                case 21:
                    // Gain is put back to 5 whatever the command carries.
                    this.calibrated = true;
                    this.gainScale = 5;
                    break;
                case 22:
                    this.speedChanged = true;
                    int speed = 5;
                    // The paper speed code is carried in the sampleRate field: 1 gives 5, 2 gives
                    // 25, 3 gives 50, and any other code falls back to 5.
                    switch (command.sampleRate) {
                        case 1:
                            speed = 5;
                            break;
                        case 2:
                            speed = 25;
                            break;
                        case 3:
                            speed = 50;
                    }
                    this.paperSpeed = speed;
                    this.lsbVolts = 0.0039f;
                    break;
                case 23:
                    // An unknown rate code leaves the sample rate unchanged and touches nothing
                    // else.
                    if ((rate = sampleRateFromCode(command.sampleRate)) > 0) {
                        this.sampleRate = rate;
                    }
                    break;
                case 25:
                    this.speedChanged = true;
            }
        }

        this.applied = true;
    }

    /**
     * Returns true for a null command and for commands 21, 22, 23 and 25, even when 23 carries an
     * unknown rate code. Returns false for an unknown typeId or a type command with a bad rate
     * code.
     */
    private boolean applyCommand(EcgCommand command) {
        boolean result = true;
        if (command != null) {
            switch (command.typeId) {
                case 0:
                case 1:
                case 2:
                    this.configured = false;
                    int rate;
                    if ((rate = sampleRateFromCode(command.sampleRate)) > 0) {
                        this.sampleRate = rate;
                        this.windowLength = 200;
                        this.passes = getDefaultPasses();
                        this.resolution = getDefaultResolution();
                        this.bufferLength = 4096;
                        byte kind = command.typeId;
                        boolean typeSet = false;
                        byte typeIndex = -1;
                        byte channels = 0;
                        int width = 0;
                        switch (kind) {
                            case 0:
                                typeIndex = 0;
                                channels = 1;
                                width = 1;
                                break;
                            case 1:
                                typeIndex = 1;
                                channels = 3;
                                width = 3;
                                break;
                            case 2:
                                typeIndex = 2;
                                channels = 12;
                                width = 8;
                        }

                        if (typeIndex >= 0) {
                            this.type = kind;
                            this.channelCount = channels;
                            this.dataWidth = width;
                            this.leadNames = LEAD_GROUPS[kind];
                            typeSet = true;
                        }

                        if (typeSet) {
                            this.configured = true;
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        result = false;
                    }
                    break;
                case 21:
                    result = true;
                    this.calibrated = true;
                    this.gainScale = 5;
                    break;
                case 22:
                    result = true;
                    this.speedChanged = true;
                    int speed = 5;
                    switch (command.sampleRate) {
                        case 1:
                            speed = 5;
                            break;
                        case 2:
                            speed = 25;
                            break;
                        case 3:
                            speed = 50;
                    }
                    this.paperSpeed = speed;
                    this.lsbVolts = 0.0039f;
                    break;
                case 23:
                    result = true;
                    if ((rate = sampleRateFromCode(command.sampleRate)) > 0) {
                        this.sampleRate = rate;
                    }
                    break;
                case 25:
                    result = true;
                    this.speedChanged = true;
                    break;
                default:
                    result = false;
            }
        }

        return result;
    }

    /**
     * Uses typeId as the layout code. For a typeId outside 0 to 2 with a valid rate, the rate and
     * defaults are still written but type and leads are not, configured stays cleared and false is
     * returned. command must not be null.
     */
    private boolean loadConfig(EcgCommand command) {
        this.configured = false;
        int rate;
        boolean typeSet = false;
        if ((rate = sampleRateFromCode(command.sampleRate)) > 0) {
            this.sampleRate = rate;
            this.windowLength = 200;
            this.passes = getDefaultPasses();
            this.resolution = getDefaultResolution();
            this.bufferLength = 4096;
            byte kind = command.typeId;
            byte typeIndex = -1;
            byte channels = 0;
            int width = 0;
            switch (kind) {
                case 0:
                    typeIndex = 0;
                    channels = 1;
                    width = 1;
                    break;
                case 1:
                    typeIndex = 1;
                    channels = 3;
                    width = 3;
                    break;
                case 2:
                    typeIndex = 2;
                    channels = 12;
                    width = 8;
            }

            if (typeIndex >= 0) {
                this.type = kind;
                this.channelCount = channels;
                this.dataWidth = width;
                this.leadNames = LEAD_GROUPS[kind];
                typeSet = true;
            }

            if (typeSet) {
                this.configured = true;
                typeSet = true;
            } else {
                typeSet = false;
            }
        } else {
            typeSet = false;
        }

        return typeSet;
    }

    /**
     * Codes outside 0 to 2 return false and change nothing; unlike loadConfig this leaves
     * configured and the sample rate alone.
     */
    private boolean setType(int typeCode) {
        boolean typeSet = false;
        byte typeIndex = -1;
        byte channels = 0;
        int width = 0;
        switch (typeCode) {
            case 0:
                typeIndex = 0;
                channels = 1;
                width = 1;
                break;
            case 1:
                typeIndex = 1;
                channels = 3;
                width = 3;
                break;
            case 2:
                typeIndex = 2;
                channels = 12;
                width = 8;
        }

        if (typeIndex >= 0) {
            this.type = typeCode;
            this.channelCount = channels;
            this.dataWidth = width;
            this.leadNames = LEAD_GROUPS[typeCode];
            typeSet = true;
        }

        return typeSet;
    }

    private static int getDefaultResolution() {
        return 12;
    }

    private static int getDefaultPasses() {
        return 3;
    }

    /**
     * Codes 0 to 5 map to 100, 128, 200, 256, 500 and 512; any other code returns -1, which
     * callers reject by testing for a positive rate.
     */
    private static int sampleRateFromCode(int code) {
        int rate = -1;
        switch (code) {
            case 0:
                rate = 100;
                break;
            case 1:
                rate = 128;
                break;
            case 2:
                rate = 200;
                break;
            case 3:
                rate = 256;
                break;
            case 4:
                rate = 500;
                break;
            case 5:
                rate = 512;
        }

        return rate;
    }

    private static int getDefaultWindow() {
        return 200;
    }

    private void applySampleRate(EcgCommand command) {
        int rate;
        if ((rate = sampleRateFromCode(command.sampleRate)) > 0) {
            this.sampleRate = rate;
        }
    }

    /**
     * Same code mapping as the 22 branch of applyCommand, including the fallback to 5.
     */
    private void setPaperSpeed(EcgCommand command) {
        this.speedChanged = true;
        int speed = 5;
        switch (command.sampleRate) {
            case 1:
                speed = 5;
                break;
            case 2:
                speed = 25;
                break;
            case 3:
                speed = 50;
        }

        this.paperSpeed = speed;
        this.lsbVolts = 0.0039F;
    }

    private void markSpeedChanged() {
        this.speedChanged = true;
    }

    private void markGainChanged() {
        this.calibrated = true;
        this.gainScale = 5;
    }

    /**
     * Restores the constructor's values, so a reset object has the same fields as a new one.
     */
    private void reset() {
        this.type = 0;
        this.channelCount = 0;
        this.dataWidth = 0;
        this.leadNames = null;
        this.sampleRate = 0;
        this.paperSpeed = 5;
        this.gainScale = 5;
        this.windowLength = 200;
        this.passes = getDefaultPasses();
        this.resolution = getDefaultResolution();
        this.bufferLength = 4096;
        this.lsbVolts = 0.0039F;
        this.configured = false;
        this.calibrated = false;
        this.speedChanged = false;
        this.applied = false;
    }
}
