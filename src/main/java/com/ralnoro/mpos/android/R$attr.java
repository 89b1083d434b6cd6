/*
 * Empty placeholder for attribute resource IDs; it declares no fields.
 */
package com.ralnoro.mpos.android;

public final class R$attr {
}
