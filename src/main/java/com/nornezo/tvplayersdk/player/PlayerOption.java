/*
 * Empty class with no fields or methods; it holds no options.
 */
package com.nornezo.tvplayersdk.player;

public class PlayerOption {
}
