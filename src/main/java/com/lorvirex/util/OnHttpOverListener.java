/*
 * Implement it to learn which Entity was sent to which URL and what code the server returned.
 */
package com.lorvirex.util;

import com.lorvirex.Entity;

/**
 * Told the response code once an Entity's request has been sent; called on the request's thread.
 */
public interface OnHttpOverListener {
	void OnHttpOver(Entity entity, String url, int responseCode);
}
