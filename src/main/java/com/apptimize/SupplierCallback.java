/*
 * Public, unlike most types here, so code outside the package can implement it.
 */
package com.apptimize;

/**
 * A call that produces a value.
 */
public interface SupplierCallback<T> {
    T invoke();
}
