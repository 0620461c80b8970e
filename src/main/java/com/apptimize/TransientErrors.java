/*
 * Holds one RemoteException subtype, TransactionTooLargeException, for matching binder failures;
 * the class can't be instantiated.
 */
package com.apptimize;

import android.os.RemoteException;
import android.os.TransactionTooLargeException;

/**
 * The binder failure worth retrying after a short pause: the transaction buffer was full for the moment.
 */
final class TransientErrors {
    static final Class<? extends RemoteException> type = TransactionTooLargeException.class;

    private TransientErrors() {
    }
}
