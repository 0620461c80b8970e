package com.apptimize;

/**
 * Runs a visitor on a node, then, if it lets the walk go on, the delegate.
 */
public class BaseAgent extends AgentContext {
    private final AgentContext context;
    AgentContext delegate;

    BaseAgent(AgentContext context, AgentContext delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    boolean visitNode(Node node) {
        return node.matches(context) && node.matches(delegate);
    }
}
