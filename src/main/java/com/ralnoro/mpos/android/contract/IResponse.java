/*
 * Empty marker interface that declares no members.
 */
package com.ralnoro.mpos.android.contract;

public interface IResponse {
}
