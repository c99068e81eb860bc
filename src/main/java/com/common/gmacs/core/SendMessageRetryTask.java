package com.common.gmacs.core;

/**
 * The first delayed retry after a failed send.
 */
class SendMessageRetryTask implements Runnable {
    final SendMessageCallback owner;

    SendMessageRetryTask(SendMessageCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.manager.retrySendMessage(owner.message, owner.listener);
    }
}
