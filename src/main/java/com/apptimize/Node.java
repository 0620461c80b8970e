package com.apptimize;

import java.util.List;

public interface Node
{
    /**
     * Calls the visitor's method for this node's kind.
     * @return whether the walk goes on below this node
     */
    public boolean matches(NodeVisitor visitor);
    
    public List<Node> children();
}
