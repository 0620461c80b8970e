package com.apptimize;

/**
 * Continues a top-down walk: runs its container on every child of the visited node.
 */
class AgentDelegate extends ForwardingDispatcher {
    AgentDelegate(AgentContainer container) {
        super(container);
    }
}
