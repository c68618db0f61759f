package com.zenvitia.procol.common.util;

import java.util.Observable;

/**
 * An Observable that can notify its observers without being marked changed first.
 */
public class EnhancedObservable extends Observable {

    /**
     * Marks this object as changed and notifies every observer with the given argument.
     *
     * @param arg The argument handed to each observer's update.
     */
    public void forceNotify(Object arg) {
        // Without setChanged, notifyObservers does nothing. It also clears the flag again, so
        // every call must set it.
        setChanged();
        notifyObservers(arg);
    }
}
