package kh.com.sabay.wallet.jobs;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Another phone of the same user, logged in to the wallet server over its own websocket. */
class OtherDevice implements WebSocket.Listener {
  private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
  private final StringBuilder frame = new StringBuilder();
  private final WebSocket socket;
  /** The session token the server gave this device at login. */
  final String token;

  OtherDevice(int port, String username, String password) throws Exception {
    socket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("http")
        .buildAsync(URI.create("ws://127.0.0.1:" + port + "/websocket"), this).get(10, TimeUnit.SECONDS);
    String login = send("{\"dstqueue\":\"user\",\"login_v2\":{\"username\":\"" + username + "\",\"password\":\""
        + password + "\",\"provider\":\"sabay\"}}", "user_login_status");
    token = login.replaceAll(".*\"token\":\"([^\"]*)\".*", "$1");
  }

  /** Sends a request and returns the first frame that carries the key, or null. */
  String send(String request, String key) throws Exception {
    socket.sendText(request, true).get(10, TimeUnit.SECONDS);
    return next(key);
  }

  /** The next frame that carries the key, waiting up to 10 s; null if none came. */
  String next(String key) throws InterruptedException {
    for (String f; (f = frames.poll(10, TimeUnit.SECONDS)) != null; ) {
      if (f.contains("\"" + key + "\"")) return f;
    }
    return null;
  }

  @Override
  public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
    frame.append(data);
    if (last) {
      frames.add(frame.toString());
      frame.setLength(0);
    }
    webSocket.request(1);
    return null;
  }
}
