package com.welvilio.core;

import com.welvilio.log.LogFactory;
import com.welvilio.log.Logger;

/** A part of the agent, e.g. the crash reporter. */
public abstract class AgentModule {
    public AgentImpl agent;
    protected final Logger logger = LogFactory.getLogger();

    protected AgentModule(AgentImpl agent) {
        this.agent = agent;
    }
}
