/*
 * Runs on the session handler after a timeout: marks the request answered, then reports Connect
 * Timeout with that request as source.
 */
package app.wallet.session;

import app.util.LogUtil;

public class TimeoutNotifier implements Runnable {

  public final TimeoutTask task;

  public TimeoutNotifier(TimeoutTask task){
    this.task = task;
  }

  @Override
  public void run() {
    task.sessionManager.answered = true;
    LogUtil.logDebug(SessionManager.TAG, "Timeout");
    task.sessionManager.notifyErrorMessage("Connect Timeout", task.message);
  }

}
