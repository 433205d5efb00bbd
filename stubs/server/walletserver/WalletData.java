// Replacement for the wallet server, used by the start command and the tests: the server's state,
// loaded from data.json beside this file (users, tokens, shops, games, payments, histories, logs).
package walletserver;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WalletData {

  public static class Version {
    String app_current_version;
    boolean required_app_update;
  }

  public static class User {
    public long id;
    public String username, password, security_password, facebook;
    public String name = "", email = "", birthday = "0000-00-00", sex = "Male", phone = "", photo = "", photo_id = "";
    public String provider = "sabay";
    public boolean phone_verify, email_verify, verify_email_sent;
    public int phone_verify_code;
    public int coin, gold, vip_point, new_message;
    public float reseller_coin;
    /** Game code to the user's accounts in that game. */
    public Map<String, List<Account>> games = new HashMap<>();
  }

  /** A game account; for the Facebook-linked game the name and id are the Facebook ones. */
  public static class Account {
    public String name, id;
    public int balance;
  }

  public static class Token {
    String token, provider;
    long user;
  }

  public static class Shop {
    int id;
    String code, name, description = "", help_note = "", icon = "", special_note = "";
    String comment = "", type = "info";
    List<Item> items = new ArrayList<>();
  }

  public static class Item {
    int id, value, max = 1, ordering;
    String sku, name, currency = "coin", image = "", card_type, m_name;
    /** Stock: each card is a pin, a number and pin, or an image (base64 PNG). */
    List<Card> cards = new ArrayList<>();
  }

  public static class Card {
    String no, pin, image;
  }

  public static class Purchase {
    long user;
    String shop, name, code, date, expiry_date, image_file = "";
    int item_id;
  }

  public static class Game {
    String code, service_name;
    int rate = 1;
  }

  public static class GameLog {
    int id, amount, given_status, status;
    long user;
    String shop, item, item_name, item_type, ticket_qrcode = "", date, image = "";
  }

  public static class Payment {
    public String trx_key, trx_id, merchant_name, merchant_reference = "", invoice_number = "";
    public int merchant_id, amount, status;
    public long user;
    List<PaymentItem> items = new ArrayList<>();
  }

  public static class PaymentItem {
    String name, unit;
    int qty, price;
  }

  /** A transfer history row; kind is reload, gold, coin, game, onlineshop, wallet or transfergold. */
  public static class Row {
    String kind;
    long user;
    int id, user_id, gold, status = 1, commission_status, cashier_id, reseller_id, from_user_id;
    String name = "", service_code = "", date;
    float amount, commission_rate, payout_rate;
  }

  public static class Log {
    long user;
    String key, service = "wallet", login_name = "", timestamp, ip = "";
  }

  Version version;
  Map<String, String> images = new HashMap<>();
  List<User> users = new ArrayList<>();
  List<Token> tokens = new ArrayList<>();
  List<Shop> shops = new ArrayList<>(), telcos = new ArrayList<>(), game_shops = new ArrayList<>();
  List<GameLog> game_logs = new ArrayList<>();
  List<Game> games = new ArrayList<>();
  List<Payment> payments = new ArrayList<>();
  List<Row> histories = new ArrayList<>();
  List<Log> logs = new ArrayList<>();
  List<Purchase> purchases = new ArrayList<>();

  static WalletData load() {
    try (Reader in = new InputStreamReader(WalletData.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
      return new Gson().fromJson(in, WalletData.class);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  User user(long id) {
    for (User u : users)
      if (u.id == id) return u;
    return null;
  }

  User userByUsername(String name) {
    for (User u : users)
      if (name != null && name.equalsIgnoreCase(u.username)) return u;
    return null;
  }

  User userByPhone(String phone) {
    for (User u : users)
      if (!phone.isEmpty() && phone.equals(u.phone)) return u;
    return null;
  }

  User userByFacebook(String token) {
    for (User u : users)
      if (token.equals(u.facebook)) return u;
    return null;
  }

  Token token(String token) {
    for (Token t : tokens)
      if (t.token.equals(token)) return t;
    return null;
  }

  Shop shop(List<Shop> list, String code) {
    for (Shop s : list)
      if (s.code.equals(code)) return s;
    return null;
  }

  Game game(String code) {
    for (Game g : games)
      if (g.code.equals(code)) return g;
    return null;
  }

  Payment payment(String trxKey, String trxId) {
    for (Payment p : payments)
      if (p.trx_key.equals(trxKey) || p.trx_id.equals(trxId)) return p;
    return null;
  }

  long nextUserId() {
    long id = 1000000;
    for (User u : users) id = Math.max(id, u.id);
    return id + 1;
  }
}
