/*
 * Sends agent messages to Android's Log under fixed tags, filtered twice on each call: by the
 * global switch read from AgentConfig, then by the level field. The default level 3 lets info,
 * warn and error through but not debug; setLevel is the only way to change it.
 */
package com.welvilio.log;

import android.util.Log;

import com.welvilio.core.AgentConfig;

public final class AndroidLogger implements Logger {

    // 5 = debug, 3 = info, 2 = warn, 1 = error
    private int level = 3;

    /**
     * @see com.welvilio.log.Logger#debug(String)
     */
    @Override
    public final void debug(String s) {
        if(AgentConfig.getInstance().isLogEnabled()) {
            // Debug needs exactly 5, so level 4, which setLevel accepts, still emits no debug
            // output.
            if (level == 5) Log.d("BRSDK-Agent", s);
        }
    }

    /**
     * @see com.welvilio.log.Logger#info(String)
     */
    @Override
    public final void info(String s) {
        if(AgentConfig.getInstance().isLogEnabled()) {
            if (level >= 3) Log.i("BRSDK-Agent", s);
        }
    }

    @Override
    public final void dhxInfo(String s) {
        // Uses the info threshold but its own tag, so these lines can be filtered apart from the
        // agent's.
        if (AgentConfig.getInstance().isLogEnabled() && level >= 3) Log.i("DHX", s);
    }

    @Override
    public final void bfcInfo(String s) {
        if (AgentConfig.getInstance().isLogEnabled() && level >= 3) Log.i("BFC", s);
    }

    /**
     * @see com.welvilio.log.Logger#warn(String)
     */
    @Override
    public final void warn(String s) {
        if(AgentConfig.getInstance().isLogEnabled()) {
            if (level >= 2) Log.w("BRSDK-Agent", s);
        }
    }

    /**
     * @see com.welvilio.log.Logger#error(String)
     */
    @Override
    public final void error(String s) {
        if(AgentConfig.getInstance().isLogEnabled()) {
            // Every level setLevel accepts is above zero, so errors always pass once logging is
            // enabled.
            if (level > 0) Log.e("BRSDK-Agent", s);
        }
    }

    /**
     * @see com.welvilio.log.Logger#error(String, Throwable)
     */
    @Override
    public final void error(String s, Throwable throwable) {
        if(AgentConfig.getInstance().isLogEnabled()) {
            if (level > 0) Log.e("BRSDK-Agent", s, throwable);
        }
    }

    /**
     * @see com.welvilio.log.Logger#setLevel(int)
     */
    @Override
    public final void setLevel(int level) {
        // Only 1 through 5 are accepted, and the check runs before assignment, so a rejected value
        // leaves the current level unchanged.
        if (level > 5 || level <= 0) {
            throw new IllegalArgumentException("Log level is not between ERROR and DEBUG");
        }
        this.level = level;
    }

}
