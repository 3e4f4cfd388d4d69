/*
 * Handler that forwards every delivered Message to the single callback set through setListener.
 */
package app.helpers;

import android.os.Handler;
import android.os.Message;

public class MessageHandler extends Handler {

    private MessageHolder holder;

    private MessageHolder ensureHolder() {
        if (holder != null) return holder;
        return holder = new MessageHolder();
    }

    public void setListener(MessageCallback listener) {
        ensureHolder().listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages delivered before setListener is called are dropped, and the callback's boolean
        // result is ignored.
        if (holder != null) holder.listener.onMessage(msg);
    }

    private static class MessageHolder {
        MessageCallback listener;
    }

    public interface MessageCallback {
        boolean onMessage(Message message);
    }
}
