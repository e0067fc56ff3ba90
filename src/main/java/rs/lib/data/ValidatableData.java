/*
 * Wraps a data object and merges repeated invalidate() calls into one deferred doValidate() on the
 * main thread; subclasses override doValidate().
 */
package rs.lib.data;

import rs.lib.Platform;

/**
 * Holds data that is validated once after a change: invalidate() marks it and schedules
 * doValidate() on the main thread; further calls before that run add nothing.
 */
public class ValidatableData<T> {
    private final T myData;
    private boolean myIsInvalid = false;

    public ValidatableData(T data) {
        myData = data;
    }

    public T getData() {
        return myData;
    }

    public void invalidate() {
        if (myIsInvalid) return;
        myIsInvalid = true;
        Platform.get().mainThreadController.invokeLater(new Runnable() {
            public void run() {
                // The flag is cleared before doValidate(), so an invalidate() made during
                // validation schedules a fresh run instead of being dropped.
                myIsInvalid = false;
                doValidate();
            }
        });
    }

    protected void doValidate() {
    }
}
