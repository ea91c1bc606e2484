/*
 * Process-wide single slot holding the launch intent until Push.processIntent consumes it and
 * stores null; the synchronized accessors let separate threads set and read it.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;

/**
 * 通知から起動した Intent を {@link Push#processIntent} が読むまで保持する
 */
class IntentHolder {
    private static final IntentHolder INSTANCE = new IntentHolder();

    private Intent intent;

    static IntentHolder getInstance() {
        return INSTANCE;
    }

    synchronized void holdIntent(Intent intent) {
        this.intent = intent;
    }

    synchronized Intent getIntent() {
        return intent;
    }
}
