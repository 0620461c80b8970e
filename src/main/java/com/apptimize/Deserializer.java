/*
 * Parses stored text back into a value and throws JSONException on bad data.
 */
package com.apptimize;

import org.json.JSONException;

/**
 * Turns stored text back into a value.
 */
interface Deserializer<T> {
    T deserialize(String data) throws JSONException;
}
