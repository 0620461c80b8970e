package com.apptimize;

import java.util.List;

public interface Node
{
    /**
     * Checks whether this node matches the given context.
     */
    public boolean matches(AgentContext agentContext);
    
    public List<Node> children();
}
