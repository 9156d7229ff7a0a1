package actions;

import io.flutter.plugin.common.MethodChannel.Result;

/** A reply sent on the main thread. Kind 3: the success reply, with no value. */
public final class ActionRunnable implements Runnable {
    public final Result callback;
    public final int kind;

    public ActionRunnable(Result callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 3) callback.success(null);
    }
}
