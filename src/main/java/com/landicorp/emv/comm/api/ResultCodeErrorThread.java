/*
 * Reports a ResultCode to the manager's callback, reached via the handler, as onError with its
 * code and description; the result must be non-null and the call is skipped without a callback.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.ResultCode;

final class ResultCodeErrorThread extends Thread
{
  private CtrlHandler connectionHolder;
  private final ResultCode result;

  ResultCodeErrorThread(CtrlHandler connectionHolder, ResultCode result)
  {
    this.connectionHolder = connectionHolder;
    this.result = result;
  }

  @Override
  public final void run()
  {
    if (this.connectionHolder.thread.manager.callback != null)
      this.connectionHolder.thread.manager.callback.onError(this.result.getCode(), this.result.getCodeDespriction());
  }
}
