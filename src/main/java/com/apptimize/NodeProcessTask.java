/*
 * Runnable that processes one node when the scheduler runs it; NodeOwner posts it before notifying
 * its callbacks.
 */
package com.apptimize;

class NodeProcessTask implements Runnable {

    final NodeOwner owner;
    final ViewNode node;

    NodeProcessTask(NodeOwner owner, ViewNode node) {
        this.owner = owner;
        this.node = node;
    }

    @Override
    public void run() {
        node.process();
    }
}
