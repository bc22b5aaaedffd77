/*
 * Runs a single peer-server poll for the given redundancy node, printing and swallowing any
 * exception so the runner never sees it.
 */
package com.obterel.KX.manager.main;

import redundancy.RedundancyManager;

class PollTask4 implements Runnable {

    PollTask4(RedundantDbThread redundantdbthread, RedundancyManager node) {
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
