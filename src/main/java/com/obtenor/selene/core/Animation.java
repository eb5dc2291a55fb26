/*
 * Wraps a native animation whose duration is set when it is built. perform clears any completion
 * handler, runs the caller's action and then commits the native animation. The private onFinished
 * forwards the finished flag to the handler set through completion, if there is one.
 */
package com.obtenor.selene.core;

public class Animation {

    public native static void tic(long currentTime);

    public interface OnAnimationAction {
        void onPerform();
    }

    public interface OnCompleteAction {
        void onFinished(boolean finished);
    }

    private OnCompleteAction _delegate;

    public Animation(double duration) {
        super();

        init(duration);
    }

    private void onFinished(boolean finished) {
        if (_delegate != null) {
            _delegate.onFinished(finished);
        }
    }

    public void completion(OnCompleteAction onCompleteAction) {
        _delegate = onCompleteAction;
    }

    public Animation perform(OnAnimationAction onAnimationAction) {
        // Because perform resets the handler, completion has to be called after perform, which
        // returns this for chaining; a handler set before perform is dropped.
        _delegate = null;

        onAnimationAction.onPerform();

        commit();

        return this;
    }

    private native void init(double duration);

    private native void commit();
}
