/*
 * Executes one poll of the node's peer server when run; any exception is caught and its stack
 * trace printed, so nothing propagates.
 */
package com.obterel.KX.manager.main;

import redundancy.RedundancyManager;

class PollTask6 implements Runnable {

    PollTask6(RedundantDbThread redundantdbthread, RedundancyManager node) {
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
