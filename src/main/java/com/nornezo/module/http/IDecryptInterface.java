/*
 * Turns raw response headers and bytes into the text given to listeners.
 */
package com.nornezo.module.http;

import java.util.Map;

public interface IDecryptInterface {
    String decrypt(Map<String, String> headers, byte[] response);
}
