package com.apptimize;

public class AgentContainer extends BaseAgent {
    public AgentContainer(AgentContext context) {
        super(context, null);
        this.delegate = new AgentDelegate(this);
    }
}
