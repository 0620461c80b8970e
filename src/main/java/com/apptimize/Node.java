package com.apptimize;

import java.util.List;

public interface Node
{
    /**
     * Checks whether this node matches the given context.
     */
    public boolean matches(NodeVisitor agentContext);
    
    public List<Node> children();
}
