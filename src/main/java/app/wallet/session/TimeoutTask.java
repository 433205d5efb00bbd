package app.wallet.session;

/**
 * Posted 20 s after each socket send. Reports only if no counted reply has set answered in the
 * meantime.
 */
public class TimeoutTask implements Runnable {

  public final String message;
  public final SessionManager sessionManager;

  public TimeoutTask(SessionManager sessionManager, String message) {
    this.sessionManager = sessionManager;
    this.message = message;
  }

  @Override
  public void run() {
    if (!sessionManager.answered) {
      sessionManager.handler.post(new TimeoutNotifier(this));
    }
  }

}
