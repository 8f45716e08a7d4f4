/*
 * Keeps an enabled flag and two bit fields, code with seven bits and level with three, each read
 * and written one bit at a time through paired get/set methods. Both bit fields start with every
 * bit set. The boolean setters at the end forward toggles to the shared Settings.INSTANCE and
 * write only when the stored value differs.
 */
package cn.dradaria.neoshare.profile.model;

import cn.dradaria.neoshare.Settings;

/**
 * code keeps seven privacy flags and level three, one flag per bit.
 */

public class PrivacySettings {

    private boolean enabled = false;
    private int code = 0B01111111;
    private int level = 0B111;

    /**
     * All-ones masks used by the bit setters: clearing bit n ANDs the field with the max minus (1
     * << n).
     */
    private int codeMax = 0B01111111;
    private int levelMax = 0B111;

    public boolean isEnabled() {
        return enabled;
    }

    public int getCode() {
        return code;
    }

    public int getLevel() {
        return level;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLevelBit0() {
        return level & 0B01;
    }

    /**
     * bit must be 0 or 1. If the bit is set, the field is ANDed with levelMax - 1 + bit: bit 0
     * gives mask 6 and clears it, bit 1 gives mask 7 and changes nothing. If the bit is clear,
     * adding bit sets it with no carry, because that position holds 0.
     */
    public void setLevelBit0(int bit) {
        if (getLevelBit0() == 0B01) {
            level = level & (levelMax - 0B01 + bit);
        } else {
            level += bit;
        }
    }

    public int getLevelBit1() {
        return (level >> 1) & 0B01;
    }

    public void setLevelBit1(int bit) {
        if (getLevelBit1() == 0B01) {
            // Example: level 7 and setLevelBit1(0) give mask 7 - 2 = 5, so level becomes 5
            // (0b101); with bit 1 the mask is 7 and level is unchanged.
            level = level & (levelMax - ((0B01 - bit) << 1));
        } else {
            // Adding 2 here is the same as OR-ing bit 1, because that bit is known to be 0; for
            // example 0b101 + 2 = 0b111.
            level += (bit << 1);
        }
    }

    public int getLevelBit2() {
        return (level >> 2) & 0B01;
    }

    public void setLevelBit2(int bit) {
        if (getLevelBit2() == 0B01) {
            level = level & (levelMax - ((0B01 - bit) << 2));
        } else {
            level += (bit << 2);
        }
    }

    public int getCodeBit0() {
        return code & 0B01;
    }

    public void setCodeBit0(int bit) {
        if (getCodeBit0() == 0B01) {
            // Same scheme on the seven-bit code: with code 127, setCodeBit0(0) ANDs with 126. The
            // AND also drops any bits above bit 6 that setCode may have stored.
            code = code & (codeMax - (0B01 - bit));
        } else {
            code += bit;
        }
    }

    public int getCodeBit1() {
        return (code >> 1) & 0B01;
    }

    public void setCodeBit1(int bit) {
        if (getCodeBit1() == 0B01) {
            code = code & (codeMax - ((0B01 - bit) << 1));
        } else {
            code += (bit << 1);
        }
    }

    public int getCodeBit2() {
        return (code >> 2) & 0B01;
    }

    public void setCodeBit2(int bit) {
        if (getCodeBit2() == 0B01) {
            code = code & (codeMax - ((0B01 - bit) << 2));
        } else {
            code += (bit << 2);
        }
    }

    public int getCodeBit3() {
        return (code >> 3) & 0B01;
    }

    public void setCodeBit3(int bit) {
        if (getCodeBit3() == 0B01) {
            code =  code & (codeMax - ((0B01 - bit) << 3));
        } else {
            code += (bit << 3);
        }
    }

    public int getCodeBit4() {
        return (code >> 4) & 0B01;
    }

    public void setCodeBit4(int bit) {
        if (getCodeBit4() == 0B01) {
            code = code & (codeMax - ((0B01 - bit) << 4));
        } else {
            code += (bit << 4);
        }
    }

    public int getCodeBit5() {
        return (code >> 5) & 0B01;
    }

    public void setCodeBit5(int bit) {
        if (getCodeBit5() == 0B01) {
            code = code & (codeMax - ((0B01 - bit) << 5));
        } else {
            code += (bit << 5);
        }
    }

    public int getCodeBit6() {
        return (code >> 6) & 0B01;
    }

    public void setCodeBit6(int bit) {
        if (getCodeBit6() == 0B01) {
            // Example: code 127 and setCodeBit6(0) give a mask of 127 - 64 = 63, leaving bits 0 to
            // 5 set.
            code = code & (codeMax - ((0B01 - bit) << 6));
        } else {
            code += (bit << 6);
        }
    }

    public void setCopyrightProtect(boolean isChecked) {
        // Writes to Settings only on a change, so calling again with the same state causes no
        // extra write.
        if (Settings.INSTANCE.getCopyrightProtect() != isChecked) {
            Settings.INSTANCE.setCopyrightProtect(isChecked);
        }
    }

    public void setWifiWatching(boolean isChecked) {
        if (Settings.INSTANCE.getWifiWatching() != isChecked) {
            Settings.INSTANCE.setWifiWatching(isChecked);
        }
    }

    public void setSearchFromPhone(boolean isChecked) {
        if (Settings.INSTANCE.getSearchPhromPhone() != isChecked) {
            Settings.INSTANCE.setSearchPhromPhone(isChecked);
        }
    }

    public void setSignRemind(boolean isChecked) {
        if (Settings.INSTANCE.getSignRemind() != isChecked) {
            Settings.INSTANCE.setSignRemind(isChecked);
        }
    }

    public boolean isSignRemind() {
        // Read straight from Settings; unlike the bit fields, these toggles keep no local copy.
        return Settings.INSTANCE.getSignRemind();
    }

}
