/*
 * Empty holder class for attribute resource identifiers; declares no constants.
 */
package com.landicorp.robert.audiodriver;

public final class R$attr {
}
