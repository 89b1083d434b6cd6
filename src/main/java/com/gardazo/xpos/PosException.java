/*
 * Checked exception with no state or members of its own.
 */
package com.gardazo.xpos;

public class PosException extends Exception {
}
