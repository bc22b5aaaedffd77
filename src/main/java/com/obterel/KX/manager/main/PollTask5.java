/*
 * Wraps one call to the node's peer-server poll in a Runnable, catching every exception and
 * printing its stack trace instead of rethrowing.
 */
package com.obterel.KX.manager.main;

import redundancy.RedundancyManager;

class PollTask5 implements Runnable {

    PollTask5(RedundantDbThread redundantdbthread, RedundancyManager node) {
        owner = redundantdbthread;
        this.node = node;
    }

    @Override
    public void run() {
        try {
            node.getPeerServer().poll();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    final RedundantDbThread owner;
    final RedundancyManager node;
}
