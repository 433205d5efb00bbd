// Replacement for the wallet server, used by the start command and the tests. One loopback port
// serves the app's websocket (/websocket, JSON requests routed on dstqueue and command), the
// version GET (/mobile/app/version), the shop images, and /verify (the links and texts that stand in
// for confirming an e-mail address or a phone). Its starting state is data.json beside this file;
// codes that would go out by SMS or e-mail are printed on System.out.
package walletserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import walletserver.WalletData.Account;
import walletserver.WalletData.Card;
import walletserver.WalletData.Game;
import walletserver.WalletData.GameLog;
import walletserver.WalletData.Item;
import walletserver.WalletData.Log;
import walletserver.WalletData.Payment;
import walletserver.WalletData.Purchase;
import walletserver.WalletData.Row;
import walletserver.WalletData.Shop;
import walletserver.WalletData.Token;
import walletserver.WalletData.User;

public class WalletServer extends NanoWSD {
  static final Gson GSON = new Gson();
  /** Commands a session may send before it has logged in. */
  static final List<String> OPEN = Arrays.asList("login_v2", "login_by_phone", "login_by_phone_with_verification_code",
      "register_new_account", "register_new_account_by_phone", "join_by_phone_with_verification_code", "logout",
      "get_shop_items", "get_shop_status", "get_online_shop", "get_list_items", "get_help_list_with_type");

  final WalletData data = WalletData.load();
  final List<Session> sessions = new CopyOnWriteArrayList<>();
  /** Short-lived codes, keyed "kind:key": login, join, mail, reset, payment, deposit, wallet. */
  final Map<String, Pending> codes = new HashMap<>();
  /** The last SMS or e-mail text sent to each phone number or address. */
  final Map<String, String> outbox = new HashMap<>();
  final Random random = new SecureRandom();
  /** Wrong passwords in a row, and the end of a login block, per username. */
  final Map<String, Integer> failures = new HashMap<>();
  final Map<String, Long> blocked = new HashMap<>();
  /** A command whose next request fails as when the server's store fails. */
  String failing;

  static class Pending {
    long user, expires;
    String to, code, password;
  }

  public WalletServer(int port) {
    super("127.0.0.1", port);
  }

  /** Starts a server on a free loopback port. */
  public static WalletServer launch() throws IOException {
    return launch(0);
  }

  public static WalletServer launch(int port) throws IOException {
    WalletServer server = new WalletServer(port);
    // No read timeout: an idle websocket stays open.
    server.start(0, true);
    return server;
  }

  public static void main(String[] args) throws Exception {
    WalletServer server = launch(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("wallet server on http://127.0.0.1:" + server.port());
    server.issueWalletCode();
    Thread.currentThread().join();
  }

  public int port() {
    return getListeningPort();
  }

  // ---- API for tests ----

  public synchronized User user(long id) {
    return data.user(id);
  }

  public synchronized int coin(long userId) {
    return data.user(userId).coin;
  }

  public synchronized int gold(long userId) {
    return data.user(userId).gold;
  }

  public synchronized Payment payment(String trxKey) {
    return data.payment(trxKey, null);
  }

  /** The last SMS or e-mail text sent to a phone number or e-mail address, or null. */
  public synchronized String lastMessage(String to) {
    return outbox.get(to);
  }

  /** A new 6-digit wallet code, as a login page would show it; valid for 30 minutes. */
  public synchronized String issueWalletCode() {
    String code = digits(6);
    keep("wallet", code, 0, "", code, 30);
    System.out.println("login page shows wallet code " + code);
    return code;
  }

  /** The user a wallet code signed in, or 0 while it is unused. */
  public synchronized long walletLogin(String code) {
    Pending p = codes.get("wallet:" + code);
    return p == null ? 0 : p.user;
  }

  /** A cashier takes the user's reload token and credits coins; the user's sessions are told. */
  public synchronized boolean redeemDepositToken(int token, int coin, int cashierId) {
    Pending p = take("deposit", String.valueOf(token));
    if (p == null)
      return false;
    User u = data.user(p.user);
    u.coin += coin;
    row("reload", u, coin).cashier_id = cashierId;
    header(u);
    push(u.id, obj("general_notify", obj("class", "info", "text", "you got coin from reseller")).toString());
    return true;
  }

  /** A merchant takes the user's payment token and debits coins. */
  public synchronized boolean redeemPaymentToken(int token, int coin, String merchant) {
    Pending p = take("payment", String.valueOf(token));
    User u = p == null ? null : data.user(p.user);
    if (u == null || u.coin < coin)
      return false;
    u.coin -= coin;
    row("wallet", u, coin).service_code = merchant;
    header(u);
    return true;
  }

  /** The app version the store offers from now on, and whether the update is required. */
  public synchronized void version(String current, boolean required) {
    data.version.app_current_version = current;
    data.version.required_app_update = required;
  }

  /** The next request of this command is answered "not saved", as when the server's store fails. */
  public synchronized void failNext(String command) {
    failing = command;
  }

  /** Sends a frame to every session the user is logged in on; returns how many. */
  public int push(long userId, String frame) {
    int n = 0;
    for (Session s : sessions) {
      if (s.user != null && s.user == userId) {
        s.sendText(frame);
        n++;
      }
    }
    return n;
  }

  // ---- HTTP ----

  @Override
  public Response serve(IHTTPSession request) {
    if (isWebsocketRequested(request) && !"/websocket".equals(request.getUri()))
      return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    return super.serve(request);
  }

  @Override
  @SuppressWarnings("deprecation")
  protected synchronized Response serveHttp(IHTTPSession request) {
    Map<String, String> q = request.getParms();
    String uri = request.getUri();
    if (uri.equals("/mobile/app/version")) {
      boolean known = "wallet".equals(q.get("app")) && "android".equals(q.get("os"));
      JsonObject body = known ? obj("status", true, "response", data.version) : obj("status", false);
      return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }
    if (uri.equals("/verify"))
      return newFixedLengthResponse(verify(q.get("phone"), q.get("code")) ? "verified" : "invalid or expired code");
    String image = data.images.get(uri);
    if (image != null) {
      byte[] png = Base64.getDecoder().decode(image);
      return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
    }
    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
  }

  /** With a phone: the phone texted its profile's verify code. Without: a verify link in an e-mail. */
  boolean verify(String phone, String code) {
    if (phone != null) {
      User u = data.userByPhone(phone);
      if (u == null || u.phone_verify || u.phone_verify_code == 0 || !String.valueOf(u.phone_verify_code).equals(code))
        return false;
      u.phone_verify = true;
      u.phone_verify_code = 0;
      return true;
    }
    Pending p = take("mail", code);
    User u = p == null ? null : data.user(p.user);
    if (u == null || !u.email.equals(p.to))
      return false;
    u.email_verify = true;
    return true;
  }

  // ---- websocket ----

  @Override
  protected WebSocket openWebSocket(IHTTPSession handshake) {
    return new Session(handshake);
  }

  class Session extends WebSocket {
    Long user, resetUser;
    boolean admin;
    String token, ip;

    Session(IHTTPSession handshake) {
      super(handshake);
      ip = handshake.getRemoteIpAddress();
    }

    @Override
    protected void onOpen() {
      sessions.add(this);
    }

    @Override
    protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
      sessions.remove(this);
    }

    @Override
    protected void onMessage(WebSocketFrame frame) {
      if (frame.getOpCode() == WebSocketFrame.OpCode.Text)
        handle(this, frame.getTextPayload());
    }

    @Override
    protected void onPong(WebSocketFrame pong) {
    }

    @Override
    protected void onException(IOException e) {
      sessions.remove(this);
    }

    void sendText(String frame) {
      try {
        send(frame);
      } catch (IOException e) {
        sessions.remove(this);
      }
    }

    boolean of(User u) {
      return user != null && user == u.id;
    }
  }

  synchronized void handle(Session s, String text) {
    JsonObject req;
    try {
      req = new JsonParser().parse(text).getAsJsonObject();
    } catch (RuntimeException e) {
      error(s, "not saved");
      return;
    }
    String queue = str(req, "dstqueue"), cmd = null;
    JsonObject a = null;
    for (Map.Entry<String, JsonElement> e : req.entrySet()) {
      if (e.getValue().isJsonObject()) {
        cmd = e.getKey();
        a = e.getValue().getAsJsonObject();
        break;
      }
    }
    if (cmd == null) {
      ack(s);
      return;
    }
    User me = s.user == null ? null : data.user(s.user);
    if (me == null && !OPEN.contains(cmd) && !queue.equals("forgot_password") && !queue.equals("sabay_wallet")) {
      error(s, "failed to login");
      return;
    }
    if (cmd.equals(failing)) {
      failing = null;
      error(s, "not saved");
      return;
    }
    try {
      route(s, me, queue, cmd, a);
    } catch (RuntimeException e) {
      e.printStackTrace();
      error(s, "not saved");
    }
  }

  void route(Session s, User me, String queue, String cmd, JsonObject a) {
    switch (queue + "/" + cmd) {
      // ---- login ----
      case "user/login_v2":
        loginV2(s, a);
        break;
      case "user/login_by_phone":
      case "user/register_new_account_by_phone":
        sendPhoneCode(s, a, cmd.startsWith("register"));
        break;
      case "user/login_by_phone_with_verification_code":
      case "user/join_by_phone_with_verification_code":
        checkPhoneCode(s, a, cmd.startsWith("join"));
        break;
      case "user/register_new_account": {
        String name = str(a, "username"), password = str(a, "password"), bad = passwordError(password, null);
        if (data.userByUsername(name) != null) {
          error(s, "username already exists");
        } else if (name.length() < 6 || bad != null) {
          error(s, "not saved");
        } else {
          User u = newUser("sabay");
          u.username = name;
          u.password = password;
          login(s, u, "sabay", null, true);
        }
        break;
      }
      case "user/logout":
        s.user = null;
        s.admin = false;
        s.token = null;
        break;

      // ---- account ----
      case "user/get_header_info":
        send(s, "user_header_info", headerOf(me));
        break;
      case "user/login_admin":
        if (me.security_password == null || !me.security_password.equals(str(a, "admin_password"))) {
          error(s, "incorrect password");
          break;
        }
        s.admin = true;
        log(me, s, "logged in as admin");
        live(s, "logged in as admin");
        send(s, "user_header_info", headerOf(me));
        break;
      case "user/logout_admin":
        s.admin = false;
        live(s, "logged out as admin");
        break;
      case "user/set_second_password": {
        String password = str(a, "password"), bad = me.security_password != null ? "not saved" : passwordError(password, me.password);
        if (bad != null) {
          error(s, bad);
        } else {
          me.security_password = password;
          log(me, s, "set security password");
          info(s, "new secondary password was saved");
          send(s, "user_header_info", headerOf(me));
        }
        break;
      }
      case "user/check_login_sabay_wallet": {
        Pending p = codes.get("wallet:" + str(a, "code"));
        if (p == null || p.expires < System.currentTimeMillis() || p.user != 0) {
          error(s, "wallet code is expired or not exist");
          break;
        }
        // The code now names its user and cannot be used again.
        p.user = me.id;
        log(me, s, "login with wallet code");
        System.out.println("wallet code " + p.code + " signed in user " + me.id);
        info(s, "successful login with wallet");
        break;
      }
      case "user/create_new_username": {
        String name = str(a, "username"), password = str(a, "password");
        String bad = !s.admin || me.username != null || name.length() < 6 ? "unable to update username"
            : data.userByUsername(name) != null ? "username already exists" : passwordError(password, me.security_password);
        if (bad != null) {
          error(s, bad);
          break;
        }
        me.username = name;
        me.password = password;
        // Any log entry other than the admin one ends admin mode in the app, so it ends here too.
        s.admin = false;
        log(me, s, "add login for user");
        live(s, "add login for user");
        info(s, "successful update username");
        break;
      }

      // ---- profile ----
      case "profile/lookup_user_profile":
        send(s, "user_profile_status", profile(me));
        break;
      case "profile/get_profile_photo":
        send(s, "user_profile_photo", obj("photo", me.photo));
        break;
      case "profile/save_change_user_profile":
        saveProfile(s, me, a);
        break;
      case "profile/upload_profile_photo": {
        String photo = str(a, "photo").replaceAll("\\s", "");
        // An upload without a picture ("null" or empty) keeps the photo and only returns it.
        if (!photo.isEmpty() && !photo.equals("null")) {
          me.photo = photo;
          log(me, s, "upload profile photo");
          info(s, "successful uploading user profile photo");
        }
        send(s, "user_profile_photo", obj("photo", me.photo));
        break;
      }
      case "profile/prepare_verify":
        if (str(a, "field").equals("email")) {
          if (me.email.isEmpty()) {
            error(s, "not saved");
            break;
          }
          String code = hex(8);
          keep("mail", code, me.id, me.email, code, 24 * 60);
          me.verify_email_sent = true;
          mail(me.email, "confirm this address: http://127.0.0.1:" + port() + "/verify?code=" + code);
          notify(s, "info", "verification email sent", obj("email", me.email));
        } else {
          if (me.phone.isEmpty()) {
            error(s, "invalid phone number");
            break;
          }
          if (!me.phone_verify && me.phone_verify_code == 0)
            newPhoneCode(me);
          send(s, "user_profile_status", profile(me));
        }
        break;
      case "profile/update_username": {
        JsonObject p = a.getAsJsonObject("profile");
        String old = str(p, "old_username"), name = str(p, "new_username");
        if (!s.admin || !old.equalsIgnoreCase(String.valueOf(me.username)) || name.length() < 6) {
          error(s, "unable to update username");
        } else if (data.userByUsername(name) != null) {
          error(s, "username already exists");
        } else {
          me.username = name;
          log(me, s, "update username");
          info(s, "successful update username");
        }
        break;
      }
      case "profile/save_change_account_password": {
        String password = str(a, "new_account_password"), bad = s.admin ? passwordError(password, me.security_password) : "incorrect password";
        if (bad != null) {
          error(s, bad);
        } else {
          me.password = password;
          log(me, s, "change account password");
          info(s, "new account password was saved");
        }
        break;
      }
      case "profile/save_change_secondary_password": {
        String password = str(a, "new_secondary_password"), bad = s.admin ? passwordError(password, me.password) : "incorrect password";
        if (bad != null) {
          error(s, bad);
        } else {
          me.security_password = password;
          log(me, s, "change security password");
          info(s, "new secondary password was saved");
        }
        break;
      }
      case "profile/logout_other_devices": {
        if (!s.admin) {
          error(s, "unable to logout other devices");
          break;
        }
        String keep = str(a, "token");
        for (Iterator<Token> it = data.tokens.iterator(); it.hasNext(); ) {
          Token t = it.next();
          if (t.user == me.id && !t.token.equals(keep) && !t.token.equals(s.token))
            it.remove();
        }
        for (Session o : sessions) {
          if (o != s && o.of(me)) {
            o.user = null;
            o.admin = false;
            o.sendText(obj("logout_other_session", new JsonObject()).toString());
          }
        }
        log(me, s, "logout other devices");
        info(s, "successful logged other devices out");
        break;
      }
      case "profile/link_with_facebook": {
        String fb = str(a, "access_token");
        User other = fb.isEmpty() ? null : data.userByFacebook(fb);
        if (!s.admin || fb.isEmpty() || other != null && other != me) {
          error(s, "unable to link with facebook account");
        } else {
          me.facebook = fb;
          log(me, s, "link with facebook");
          send(s, "user_profile_status", profile(me));
          info(s, "successful link with facebook account");
        }
        break;
      }
      case "profile/unlink_facebook":
        if (!s.admin || me.facebook == null) {
          error(s, "not saved");
        } else {
          me.facebook = null;
          log(me, s, "unlink facebook");
          send(s, "user_profile_status", profile(me));
          info(s, "successfully unlink account from facebook");
        }
        break;

      // ---- forgotten password ----
      case "forgot_password/lookup_by_login_userid": {
        User u = lookup(str(a, "lookup_text"));
        if (u == null) {
          send(s, "forgot_pass_find_user", obj("status", false));
          break;
        }
        List<String> methods = new ArrayList<>();
        if (u.email_verify)
          methods.add("email");
        if (u.security_password != null)
          methods.add("security_password");
        String phone = u.phone.length() > 3 ? "******" + u.phone.substring(u.phone.length() - 3) : "";
        send(s, "forgot_password_method", obj("part_phone", phone, "userid", String.valueOf(u.id), "sms_code", "", "list", methods));
        break;
      }
      case "forgot_password/check_and_set_password_by_email": {
        User u = lookup(str(a, "userid"));
        if (u == null) {
          send(s, "forgot_pass_find_user", obj("status", false));
        } else if (!u.email_verify) {
          error(s, "not saved");
        } else {
          String code = digits(6);
          keep("reset", String.valueOf(u.id), u.id, u.email, code, 30);
          mail(u.email, "your password reset code is " + code);
          notify(s, "info", "verification email sent", obj("email", u.email));
        }
        break;
      }
      case "forgot_password/verify_email_code": {
        User u = lookup(str(a, "userid"));
        Pending p = u == null ? null : codes.get("reset:" + u.id);
        if (p == null || p.expires < System.currentTimeMillis() || !p.code.equals(str(a, "code"))) {
          error(s, "invalid reset password code or code expired");
        } else {
          codes.remove("reset:" + u.id);
          s.resetUser = u.id;
          send(s, "reset_password_checked", obj("userid", String.valueOf(u.id)));
        }
        break;
      }
      case "forgot_password/check_can_set_by_security_password": {
        User u = lookup(str(a, "userid"));
        if (u == null || u.security_password == null || !u.security_password.equals(str(a, "secondarypassword"))) {
          error(s, "incorrect password");
        } else {
          s.resetUser = u.id;
          send(s, "reset_password_checked", obj("userid", String.valueOf(u.id)));
        }
        break;
      }
      case "forgot_password/reset_password": {
        User u = lookup(str(a, "userid"));
        String password = str(a, "newpassword");
        String bad = u == null || s.resetUser == null || s.resetUser != u.id
            ? "invalid reset password code or code expired" : passwordError(password, u.security_password);
        if (bad != null) {
          error(s, bad);
        } else {
          u.password = password;
          s.resetUser = null;
          log(u, s, "reset password");
          info(s, "forgot password.new account password was saved");
        }
        break;
      }

      // ---- payments (authenticated by the token they carry) ----
      case "sabay_wallet/generate_token":
      case "sabay_wallet/generate_deposit_token": {
        boolean deposit = cmd.equals("generate_deposit_token");
        User u = byToken(str(a, "token"));
        int token = -1;
        if (u != null) {
          do {
            token = 10000000 + random.nextInt(90000000);
          } while (codes.containsKey((deposit ? "deposit:" : "payment:") + token));
          keep(deposit ? "deposit" : "payment", String.valueOf(token), u.id, "", "", deposit ? 30 : 5);
        }
        send(s, deposit ? "sabay_wallet_user_deposit_token" : "sabay_wallet_token", obj("token", token));
        break;
      }
      case "sabay_wallet/get_payment_confirmation_by_trx_key": {
        User u = byToken(str(a, "token"));
        Payment p = data.payment(str(a, "trx_key"), null);
        if (u == null || p == null || p.user != 0 && p.user != u.id) {
          send(s, "sabay_wallet_payment_request", obj("status", u == null ? -6 : -1));
          break;
        }
        // The app shows a paid request from the confirmation, so that comes first.
        if (p.status == 1)
          send(s, "sabay_wallet_purchase_confirmation", confirmation(p));
        send(s, "sabay_wallet_payment_request", obj("status", p.status, "trx_id", p.trx_id, "merchant_id", p.merchant_id,
            "merchant_name", p.merchant_name, "amount", String.valueOf(p.amount), "items", p.items));
        break;
      }
      case "sabay_wallet/confirm_payment": {
        User u = byToken(str(a, "token"));
        Payment p = data.payment(null, str(a, "trx_id"));
        if (u == null || p == null || p.user != 0 && p.user != u.id) {
          send(s, "sabay_wallet_purchase_confirmation", obj("status", u == null ? -6 : -1, "trx_id", num(a, "trx_id")));
          break;
        }
        boolean approve = str(a, "confirmation").equals("approve");
        if (p.status == 0 && approve && u.coin < p.amount) {
          JsonObject c = confirmation(p);
          c.addProperty("status", -7);
          send(s, "sabay_wallet_purchase_confirmation", c);
          break;
        }
        if (p.status == 0) {
          p.user = u.id;
          p.status = approve ? 1 : -4;
          if (approve) {
            u.coin -= p.amount;
            p.invoice_number = "INV-" + p.trx_id;
            row("wallet", u, p.amount).service_code = p.merchant_name;
          }
          log(u, s, approve ? "approve payment" : "cancel payment");
        }
        send(s, "sabay_wallet_purchase_confirmation", confirmation(p));
        if (p.status == 1 && approve)
          header(u);
        break;
      }

      // ---- shops ----
      case "broad_online_shop/get_shop_items":
        send(s, "online_shop_items", obj("items", shopList(data.shops)));
        break;
      case "broad_online_shop/get_shop_status":
        for (Shop t : data.telcos)
          send(s, "online_shop_status", obj("info", obj("code", t.code, "name", t.name, "description", t.description, "icon", t.icon)));
        break;
      case "generic_online_shop/get_online_shop":
        send(s, "generic_online_shop_items", obj("items", shopList(data.game_shops)));
        break;
      case "online_shop_card/get_list_items":
        itemList(s, data.shop(data.shops, str(a, "code")));
        break;
      case "online_shop_card/purchase_item":
        purchase(s, me, a);
        break;
      case "online_shop_card/get_purchase_history": {
        JsonArray items = new JsonArray();
        for (int i = data.purchases.size() - 1; i >= 0; i--) {
          Purchase p = data.purchases.get(i);
          if (p.user == me.id && p.shop.equals(str(a, "code")))
            items.add(tree(p, "user", "shop"));
        }
        send(s, "online_shop_card_purchase_history", obj("items", items));
        break;
      }

      // ---- games and transfers ----
      case "broad_game/get_user_status":
        for (Game g : data.games) {
          JsonArray accounts = new JsonArray();
          boolean facebook = g.code.equals("ykaw");
          for (Account x : accounts(me, g))
            accounts.add(obj(facebook ? "facebook_name" : "login_name", x.name, facebook ? "facebook_id" : "id", x.id));
          send(s, "game_status", obj("code", g.code, "info", obj("service_name", g.service_name), "account", accounts));
        }
        break;
      case "transfer_sabay_gold/transfer_gold_info": {
        User to = lookup(str(a, "account_id"));
        int amount = num(a, "amount");
        if (to == null) {
          error(s, "user does not exist");
        } else if (to == me || amount <= 0 || me.gold < amount) {
          error(s, "cannot transfer coin");
        } else {
          me.gold -= amount;
          to.gold += amount;
          for (User u : new User[]{me, to}) {
            Row r = row("transfergold", u, amount);
            r.gold = amount;
            r.user_id = (int) to.id;
            r.from_user_id = (int) me.id;
          }
          log(me, s, "transfer gold");
          header(to);
          header(me);
          info(s, "successfull transfer gold");
        }
        break;
      }

      // ---- histories ----
      case "transfer/get_reload_history":
        history(s, me, a, "reload", "reload_history");
        break;
      case "transfer/get_gold_transfer_history":
        history(s, me, a, "gold", "gold_transfer_history");
        break;
      case "transfer/get_reseller_transfer_history":
        history(s, me, a, "coin", "reseller_transfer_user_history");
        break;
      case "transfer/get_transfer_to_service_history":
        history(s, me, a, "game", "transfer_to_service_history");
        break;
      case "transfer/get_transfer_to_onlineshop_history":
        history(s, me, a, "onlineshop", "transfer_to_onlineshop_history");
        break;
      case "transfer/get_transfer_with_wallet_history":
        history(s, me, a, "wallet", "transfer_with_wallet_history");
        break;
      case "transfer/get_transfer_gold_history":
        history(s, me, a, "transfergold", "transfer_gold_history");
        break;
      case "log/get_history": {
        List<JsonObject> rows = new ArrayList<>();
        for (Log l : data.logs) {
          if (l.user == me.id && inRange(l.timestamp, a))
            rows.add(obj("text", obj("key", l.key).toString(), "service", l.service, "login_name", l.login_name, "timestamp", l.timestamp, "ip", l.ip));
        }
        page(s, a, "log_history", "list", rows);
        break;
      }

      default: {
        Shop telco = data.shop(data.telcos, queue);
        Game game = data.game(queue);
        if (telco != null && cmd.equals("get_list_items"))
          itemList(s, telco);
        else if (telco != null && cmd.equals("purchase_phone_card"))
          topUp(s, me, telco, a);
        else if (game != null && cmd.equals("check_agent_can_transfer_coins"))
          transferCoin(s, me, game, a);
        else if (queue.startsWith("game_shop_") && cmd.equals("get_purchase_history"))
          gameShopHistory(s, me, queue.substring(10));
        else if (queue.startsWith("game_shop_") && cmd.equals("get_ticket_qrcode_image"))
          ticket(s, me, num(a, "log_id"));
        else
          ack(s);
      }
    }
  }

  // ---- login ----

  void loginV2(Session s, JsonObject a) {
    String provider = str(a, "provider");
    if (provider.equals("wallet")) {
      Token t = data.token(str(a, "token"));
      User u = t == null ? null : data.user(t.user);
      if (u == null)
        error(s, "failed to login");
      else
        login(s, u, t.provider, t.token, false);
    } else if (provider.equals("facebook")) {
      // Any access token is taken as a Facebook identity; a new one gets a new account.
      String fb = str(a, "access_token");
      User u = fb.isEmpty() ? null : data.userByFacebook(fb);
      if (fb.isEmpty()) {
        error(s, "failed to login");
      } else if (u != null) {
        login(s, u, "facebook", null, false);
      } else {
        u = newUser("facebook");
        u.facebook = fb;
        login(s, u, "facebook", null, true);
      }
    } else {
      String name = str(a, "username");
      User u = data.userByUsername(name);
      Long until = blocked.get(name);
      if (until != null && until > System.currentTimeMillis()) {
        long minutes = (until - System.currentTimeMillis() + 59999) / 60000;
        notify(s, "error", "user temporary blocked login", obj("unblocked_duration", minutes + " minutes"));
      } else if (u == null || !str(a, "password").equals(u.password)) {
        // Five wrong passwords in a row block the username's login for 15 minutes.
        int failed = failures.merge(name, 1, Integer::sum);
        if (failed >= 5) {
          failures.remove(name);
          blocked.put(name, System.currentTimeMillis() + 15 * 60000);
        }
        error(s, "incorrect username or password");
      } else {
        failures.remove(name);
        login(s, u, "sabay", null, false);
      }
    }
  }

  /** Logs the session in; a null token issues a new one for this device. */
  void login(Session s, User u, String provider, String token, boolean created) {
    if (token == null) {
      Token t = new Token();
      t.token = hex(16);
      t.user = u.id;
      t.provider = provider;
      data.tokens.add(t);
      token = t.token;
    }
    s.user = u.id;
    s.admin = false;
    s.token = token;
    log(u, s, created ? "create user account" : "login");
    if (created)
      live(s, "create user account");
    send(s, "user_login_status", obj("user__id", u.id, "provider", provider, "token", token));
  }

  /** login_by_phone sends a 4-digit code; register_new_account_by_phone a 6-digit one. */
  void sendPhoneCode(Session s, JsonObject a, boolean join) {
    String phone = str(a, "username");
    if (!phone.matches("0\\d{8,9}")) {
      error(s, "invalid phone number format");
      return;
    }
    if (join && data.userByPhone(phone) != null) {
      error(s, "phone already in use by other");
      return;
    }
    String key = hex(8), code = digits(join ? 6 : 4);
    keep(join ? "join" : "login", key, 0, phone, code, 5).password = str(a, "password");
    sms(phone, "your wallet " + (join ? "sign-up" : "login") + " code is " + code);
    info(s, join ? "successfully send sms 6-digit code" : "successfully send sms 4-digit code");
    send(s, "wallet_user_temporary_key", obj("key", key, "code", ""));
  }

  void checkPhoneCode(Session s, JsonObject a, boolean join) {
    String kind = join ? "join" : "login";
    Pending p = codes.get(kind + ":" + str(a, "key"));
    if (p == null || p.expires < System.currentTimeMillis() || !p.code.equals(str(a, "code"))) {
      error(s, "invalid reset password code or code expired");
      return;
    }
    codes.remove(kind + ":" + str(a, "key"));
    User u = data.userByPhone(p.to);
    boolean created = u == null;
    if (created) {
      u = newUser("phone");
      u.phone = p.to;
      if (join)
        u.password = p.password;
    }
    u.phone_verify = true;
    u.phone_verify_code = 0;
    login(s, u, "phone", null, created);
  }

  User newUser(String provider) {
    User u = new User();
    u.id = data.nextUserId();
    u.provider = provider;
    data.users.add(u);
    return u;
  }

  User byToken(String token) {
    Token t = data.token(token);
    return t == null ? null : data.user(t.user);
  }

  /** A user by id, username or phone number. */
  User lookup(String text) {
    text = text.trim();
    try {
      User u = data.user(Long.parseLong(text));
      if (u != null)
        return u;
    } catch (NumberFormatException e) {
      // not an id
    }
    User u = data.userByUsername(text);
    return u != null ? u : data.userByPhone(text);
  }

  /** Null when the password is acceptable, else the error text. */
  static String passwordError(String password, String otherPassword) {
    if (password.equals(otherPassword))
      return "cannot the same with a security password and account password";
    return password.length() < 8 || password.length() > 55 ? "not saved" : null;
  }

  // ---- profile ----

  void saveProfile(Session s, User me, JsonObject a) {
    String phone = str(a, "phone"), email = str(a, "email"), birthday = str(a, "birthday"), sex = str(a, "sex");
    User other = data.userByPhone(phone);
    if (!phone.isEmpty() && !phone.matches("\\d{9,10}")) {
      error(s, "invalid phone number format");
      return;
    }
    if (other != null && other != me) {
      error(s, "phone already in use by other");
      return;
    }
    // A verified phone or e-mail changes only in admin mode.
    if (!s.admin && (me.phone_verify && !phone.equals(me.phone) || me.email_verify && !email.equals(me.email))) {
      error(s, "not saved");
      return;
    }
    if (!email.equals(me.email)) {
      me.email = email;
      me.email_verify = false;
      me.verify_email_sent = false;
    }
    if (!phone.equals(me.phone)) {
      me.phone = phone;
      me.phone_verify = false;
      me.phone_verify_code = 0;
      if (!phone.isEmpty())
        newPhoneCode(me);
    }
    me.name = str(a, "name");
    if (!birthday.isEmpty())
      me.birthday = birthday;
    if (!sex.isEmpty())
      me.sex = sex;
    log(me, s, "change profile");
    send(s, "user_profile_status", profile(me));
    info(s, "all saved");
  }

  /** The profile shows the code; the phone's owner texts it back to verify the number. */
  void newPhoneCode(User u) {
    u.phone_verify_code = 1000 + random.nextInt(9000);
    System.out.println("phone " + u.phone + " verifies by texting " + u.phone_verify_code
        + " (http://127.0.0.1:" + port() + "/verify?phone=" + u.phone + "&code=" + u.phone_verify_code + ")");
  }

  JsonObject profile(User u) {
    List<String> providers = new ArrayList<>();
    if (u.username != null)
      providers.add("sabay");
    if (u.phone_verify)
      providers.add("phone");
    if (u.facebook != null)
      providers.add("facebook");
    return obj("user__id", String.valueOf(u.id), "name", u.name, "birthday", u.birthday, "sex", u.sex, "phone", u.phone,
        "email", u.email, "photo_id", u.photo_id, "phone_verify", u.phone_verify, "verify_email_sent", u.verify_email_sent,
        "email_verify", u.email_verify, "enable_sms_password_recovery", u.phone_verify,
        "enable_email_password_recovery", u.email_verify, "phone_verify_code", u.phone_verify_code,
        "provider", u.provider, "provider_list", providers);
  }

  static JsonObject headerOf(User u) {
    return obj("coin", u.coin, "gold", u.gold, "vip_point", u.vip_point, "secondary_password_set", u.security_password != null,
        "reseller_coin", u.reseller_coin, "new_message", u.new_message);
  }

  /** Pushes the user's balances to every session the user is logged in on. */
  void header(User u) {
    push(u.id, obj("user_header_info", headerOf(u)).toString());
  }

  // ---- shops ----

  static JsonArray shopList(List<Shop> shops) {
    JsonArray list = new JsonArray();
    for (Shop shop : shops)
      list.add(tree(shop, "items", "comment", "type"));
    return list;
  }

  void itemList(Session s, Shop shop) {
    JsonArray items = new JsonArray();
    if (shop != null) {
      for (Item i : shop.items) {
        JsonObject item = tree(i, "cards");
        item.addProperty("total", i.cards.size());
        items.add(item);
      }
    }
    send(s, "online_shop_card_list_item", obj("items", items, "comment", shop == null ? "coming soon" : shop.comment,
        "type", shop == null ? "info" : shop.type));
  }

  void purchase(Session s, User me, JsonObject a) {
    Shop shop = null;
    Item item = null;
    for (Shop sh : data.shops) {
      for (Item i : sh.items) {
        if (i.id == num(a, "id") && i.sku.equals(str(a, "sku"))) {
          shop = sh;
          item = i;
        }
      }
    }
    if (item == null || item.cards.isEmpty()) {
      error(s, "not enough card in stock");
      return;
    }
    if (me.coin < item.value) {
      error(s, "error purchase online shop item not enough coin");
      return;
    }
    Card card = item.cards.remove(0);
    me.coin -= item.value;
    Purchase p = new Purchase();
    p.user = me.id;
    p.shop = shop.code;
    p.item_id = item.id;
    p.name = item.name;
    p.date = now();
    p.expiry_date = LocalDate.now().plusYears(1).toString();
    p.code = card.image != null ? "NO_TRANSCRIPTION" : card.no != null ? "{\"no\": \"" + card.no + "\", \"pin\": \"" + card.pin + "\"}" : card.pin;
    p.image_file = card.image != null ? card.image : "";
    data.purchases.add(p);
    row("onlineshop", me, item.value).name = item.name;
    log(me, s, "purchase online shop item");
    send(s, "online_shop_card_purchase_status", obj("card_type", item.card_type,
        "item", obj("code", p.code, "image_file", card.image != null ? "data:image/png;base64," + card.image : "")));
    header(me);
  }

  void topUp(Session s, User me, Shop telco, JsonObject a) {
    String phone = str(a, "phone_number");
    Item item = null;
    for (Item i : telco.items) {
      if (i.sku.equals(str(a, "sku")))
        item = i;
    }
    if (item == null || !phone.matches("\\d{9,10}")) {
      notify(s, "error", "unable to top up phone_number", obj("phone_number", phone));
      return;
    }
    if (me.coin < item.value) {
      error(s, "error purchase online shop item not enough coin");
      return;
    }
    me.coin -= item.value;
    row("onlineshop", me, item.value).name = item.name;
    log(me, s, "top up phone");
    sms(phone, "your number was topped up with " + item.name);
    header(me);
    notify(s, "info", "successful top up phone_number", obj("card_name", item.name, "phone_number", phone));
  }

  void gameShopHistory(Session s, User me, String code) {
    JsonArray items = new JsonArray();
    for (GameLog l : data.game_logs) {
      if (l.user == me.id && l.shop.equals(code))
        items.add(tree(l, "user", "shop"));
    }
    send(s, "generic_online_shop_purchase_history", obj("code", code, "items", items));
  }

  void ticket(Session s, User me, int logId) {
    String image = "";
    for (GameLog l : data.game_logs) {
      if (l.user == me.id && l.id == logId)
        image = l.ticket_qrcode;
    }
    send(s, "generic_online_shop_ticket_qrcode", obj("log_id", logId, "image", image));
  }

  // ---- games ----

  static List<Account> accounts(User u, Game g) {
    List<Account> list = u.games.get(g.code);
    return list == null ? Collections.<Account>emptyList() : list;
  }

  void transferCoin(Session s, User me, Game g, JsonObject a) {
    int amount = num(a.getAsJsonObject("info"), "amount");
    Account account = null;
    for (Account x : accounts(me, g)) {
      if (x.id.equals(str(a, "account_id")))
        account = x;
    }
    if (account == null) {
      error(s, "user does not exist");
      return;
    }
    if (amount <= 0) {
      error(s, "unable to transfer coin");
      return;
    }
    if (me.coin < amount) {
      error(s, "cannot transfer coin");
      return;
    }
    me.coin -= amount;
    account.balance += amount * g.rate;
    Row r = row("game", me, amount);
    r.service_code = g.code;
    r.gold = amount * g.rate;
    log(me, s, "transfer coin to service");
    send(s, "transfer_coin_status", obj("success", true));
    header(me);
    info(s, "successful transfer coin to service");
  }

  // ---- histories ----

  Row row(String kind, User u, int amount) {
    Row r = new Row();
    r.kind = kind;
    r.user = u.id;
    r.id = data.histories.size() + 1;
    r.user_id = (int) u.id;
    r.amount = amount;
    r.date = now();
    data.histories.add(r);
    return r;
  }

  void log(User u, Session s, String key) {
    Log l = new Log();
    l.user = u.id;
    l.key = key;
    l.login_name = u.username != null ? u.username : !u.phone.isEmpty() ? u.phone : String.valueOf(u.id);
    l.timestamp = now();
    l.ip = s.ip;
    data.logs.add(l);
  }

  void history(Session s, User me, JsonObject a, String kind, String key) {
    List<JsonObject> rows = new ArrayList<>();
    for (Row r : data.histories) {
      if (r.user == me.id && r.kind.equals(kind) && inRange(r.date, a))
        rows.add(tree(r, "kind", "user"));
    }
    page(s, a, key, "trans_result", rows);
  }

  /** Rows are kept oldest first and listed newest first, "par_page" to a page. */
  void page(Session s, JsonObject a, String key, String listKey, List<JsonObject> rows) {
    Collections.reverse(rows);
    int page = Math.max(1, num(a, "page")), size = num(a, "par_page");
    if (size <= 0)
      size = 8;
    JsonArray list = new JsonArray();
    for (int i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++)
      list.add(rows.get(i));
    send(s, key, obj("paging", obj("is_next_page", rows.size() > page * size, "page", page), listKey, list));
  }

  static boolean inRange(String date, JsonObject a) {
    String day = date.substring(0, 10);
    LocalDate today = LocalDate.now();
    switch (str(a, "date")) {
      case "period":
        return day.compareTo(str(a, "start_date")) >= 0 && day.compareTo(str(a, "end_date")) <= 0;
      case "week":
        return day.compareTo(today.minusWeeks(1).toString()) >= 0;
      case "month":
        return day.compareTo(today.minusMonths(1).toString()) >= 0;
      case "all":
      default:
        return true;
    }
  }

  static JsonObject confirmation(Payment p) {
    return obj("status", p.status, "invoice_number", p.invoice_number, "merchant_reference", p.merchant_reference,
        "amount", p.amount, "trx_id", Integer.parseInt(p.trx_id));
  }

  // ---- codes and messages ----

  Pending keep(String kind, String key, long user, String to, String code, int minutes) {
    Pending p = new Pending();
    p.user = user;
    p.to = to;
    p.code = code;
    p.expires = System.currentTimeMillis() + minutes * 60000L;
    codes.put(kind + ":" + key, p);
    return p;
  }

  /** Removes and returns an unexpired code. */
  Pending take(String kind, String key) {
    Pending p = codes.remove(kind + ":" + key);
    return p == null || p.expires < System.currentTimeMillis() ? null : p;
  }

  void sms(String phone, String text) {
    System.out.println("SMS to " + phone + ": " + text);
    outbox.put(phone, text);
  }

  void mail(String address, String text) {
    System.out.println("mail to " + address + ": " + text);
    outbox.put(address, text);
  }

  String digits(int n) {
    StringBuilder b = new StringBuilder();
    while (b.length() < n)
      b.append(random.nextInt(10));
    return b.toString();
  }

  String hex(int bytes) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < bytes; i++)
      b.append(String.format("%02x", random.nextInt(256)));
    return b.toString();
  }

  static String now() {
    return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
  }

  // ---- frames ----

  static void send(Session s, String key, Object body) {
    s.sendText(obj(key, body).toString());
  }

  static void notify(Session s, String type, String text, JsonObject param) {
    JsonObject body = obj("class", type, "text", text);
    if (param != null)
      body.add("param", param);
    send(s, "general_notify", body);
  }

  static void info(Session s, String text) {
    notify(s, "info", text, null);
  }

  static void error(Session s, String text) {
    notify(s, "error", text, null);
  }

  /** An empty info: answers the request without a callback in the app. */
  static void ack(Session s) {
    notify(s, "info", "", null);
  }

  /** A log entry pushed to the session; the app leaves admin mode on any key but "logged in as admin". */
  static void live(Session s, String key) {
    send(s, "live_log_history", obj("text", obj("key", key, "timestamp", now()).toString()));
  }

  static JsonObject obj(Object... keysAndValues) {
    JsonObject o = new JsonObject();
    for (int i = 0; i < keysAndValues.length; i += 2)
      o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
    return o;
  }

  static JsonObject tree(Object value, String... drop) {
    JsonObject o = GSON.toJsonTree(value).getAsJsonObject();
    for (String key : drop)
      o.remove(key);
    return o;
  }

  static String str(JsonObject o, String key) {
    JsonElement e = o == null ? null : o.get(key);
    return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  static int num(JsonObject o, String key) {
    try {
      return Integer.parseInt(str(o, key).trim());
    } catch (NumberFormatException e) {
      return -1;
    }
  }
}
