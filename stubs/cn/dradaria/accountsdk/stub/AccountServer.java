package cn.dradaria.accountsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the account server (a sign-in service, which is not rebuilt). It speaks the
 * account SDK's sealed format: a request carries "auth_token_id" (the app id) and
 * "format_data_result", the form parameters under AES-128-CBC (key = app secret, iv = app id,
 * each cut or zero-padded to 16 characters) as hex; the answer is the JSON reply, behind an
 * 8-character prefix, sealed the same way. It keeps accounts in memory: phone registration with
 * an SMS code (the code is not sent anywhere: {@link #lastSmsCode} hands it over), login with
 * what was registered, password reset and change, profile changes, a change of the mobile after
 * an SMS identity check, and third-party binding (also
 * of a third-party login to a mobile, with an SMS code). It draws image captchas (kept per device,
 * its "unique_id", until a request uses them: {@link #lastCaptcha}) and "mails" links that confirm
 * an e-mail (kept per address: {@link #lastMailLink}; opening one confirms it): an e-mail bound to
 * the account, an identity check by the bound e-mail and a change of the e-mail after it. An
 * account marked by {@link #ban} is refused at login with code 2001. The app's server asks it
 * about accounts (static calls on the running one): a password, a login, a bound mobile or
 * e-mail, whether a name is used, a code sent to a mobile or e-mail that it then binds, and the
 * account that a third-party account is bound to.
 * Point the SDK at it with the system property "neoshare.account.base" = {@link #baseUrl()}.
 */
public class AccountServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Server codes, as the app's login error handler reads them. */
    public static final int OK = 0;
    public static final int ERR_PHONE_USED = 10002;
    public static final int ERR_ACCOUNT_EMPTY = 10004;
    public static final int ERR_PASSWORD_EMPTY = 10005;
    public static final int ERR_ACCOUNT = 10006;
    public static final int ERR_THIRD_NOT_BOUND = 10008;
    public static final int ERR_THIRD_BOUND = 10009;
    public static final int ERR_CODE = 10010;
    public static final int ERR_USER_NOT_EXIST = 401;
    public static final int ERR_TOKEN = 411;
    public static final int ERR_PARAM = 100;
    public static final int ERR_EMAIL_USED = 10003;
    public static final int ERR_CAPTCHA = 10012;
    public static final int ERR_EMAIL_NOT_CONFIRMED = 10014;
    public static final int ERR_BANNED = 2001;
    /** A password reset's mobile that no account has, as the reset screen reads it. */
    public static final int ERR_PHONE_NOT_REGISTERED = 2015;

    /**
     * Keys of the codes that the SDK asks for without a type: the identity check's SMS to the
     * bound mobile, and the SMS to a new mobile that is to replace it ({@link #lastSmsCode}).
     */
    public static final int SMS_USER_VERIFY = 20;
    public static final int SMS_MODIFY_MOBILE = 21;

    private final String appId;
    private final String appSecret;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private final Map<String, Account> accountsByName = new HashMap<String, Account>();
    private final Map<String, Account> accountsByToken = new HashMap<String, Account>();
    private final Map<String, Account> accountsByThirdId = new HashMap<String, Account>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private long nextUid = 10001;
    /** The image captcha issued to each device (its unique_id), until a request uses it. */
    private final Map<String, String> captchas = new HashMap<String, String>();
    /** The link that the server last mailed to each address, the account of each link, and the keys of the links opened. */
    private final Map<String, String> mailLinks = new HashMap<String, String>();
    private final Map<String, Account> mailed = new HashMap<String, Account>();
    private final Set<String> openedKeys = new HashSet<String>();
    private final Set<String> banned = new HashSet<String>();

    private static final String[] INFO_NAMES = {null, "nickname", "sex", "birthday", "area"};

    static class Account {
        String uid;
        String username;
        String mobile;
        String password;
        final Map<String, String> info = new HashMap<String, String>();
        String tokenId;
        String tokenKey;
        final Map<String, String> thirdIds = new HashMap<String, String>();
        /** What a passed identity check gives; a change of the mobile needs it. */
        String verifyCode;
        String email;
        /** An e-mail to be bound (or to replace the bound one) and the key of the link mailed to it. */
        String newEmail;
        String newEmailKey;
        /** The key of the identity check's link, mailed to the bound e-mail. */
        String verifyMailKey;
        /** The key of the link mailed for a new password, whose page sets the password it is given. */
        String resetKey;
        /** A third-party account ("type/union_id") and its nickname, bound once the e-mail is. */
        String newThirdId;
        String newThirdNickname;
    }

    public AccountServer(String appId, String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /** The account server that runs on this machine, which the app's server asks about accounts. */
    private static AccountServer running;

    public AccountServer start() {
        server.start();
        synchronized (AccountServer.class) {
            running = this;
        }
        return this;
    }

    public void stop() {
        server.stop(0);
        synchronized (AccountServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    /**
     * The unique code of the account with this name and password at the running account server,
     * or null: what the app's server learns when it checks a password for the app.
     */
    public static String uniqueCodeOf(String name, String password) {
        AccountServer server;
        synchronized (AccountServer.class) {
            server = running;
        }
        if (server == null || name == null) {
            return null;
        }
        synchronized (server) {
            Account account = server.accountsByName.get(name);
            return account != null && account.password.equals(password) ? account.uid : null;
        }
    }

    /**
     * The token of the account's current login (by its unique code) at the running account server,
     * or null: what the app's server learns when it vouches for an account.
     */
    public static String sessionOf(String uniqueCode) {
        AccountServer server;
        synchronized (AccountServer.class) {
            server = running;
        }
        if (server == null) {
            return null;
        }
        synchronized (server) {
            for (Account account : server.accountsByToken.values()) {
                if (account.uid.equals(uniqueCode)) {
                    return account.tokenId;
                }
            }
        }
        return null;
    }

    /**
     * The mobile of the account with this unique code at the running account server, or null: what
     * the app's server tells the app of an account's bound mobile.
     */
    public static String mobileOf(String uniqueCode) {
        AccountServer server;
        synchronized (AccountServer.class) {
            server = running;
        }
        if (server == null || uniqueCode == null) {
            return null;
        }
        synchronized (server) {
            for (Account account : server.accountsByName.values()) {
                if (account.uid.equals(uniqueCode)) {
                    return account.mobile;
                }
            }
        }
        return null;
    }

    /**
     * The e-mail of the account with this unique code at the running account server, or null: what
     * the app's server tells the app of an account's bound e-mail.
     */
    public static String emailOf(String uniqueCode) {
        AccountServer server;
        synchronized (AccountServer.class) {
            server = running;
        }
        if (server == null || uniqueCode == null) {
            return null;
        }
        synchronized (server) {
            for (Account account : server.accountsByName.values()) {
                if (account.uid.equals(uniqueCode)) {
                    return account.email;
                }
            }
        }
        return null;
    }

    /**
     * The unique code of the account that a third-party account (its type and union_id) is bound
     * to at the running account server, or null: what the app's server learns of a platform's users.
     */
    public static String uniqueCodeOfThird(int type, String unionId) {
        AccountServer server = running();
        if (server == null) {
            return null;
        }
        synchronized (server) {
            Account account = server.accountsByThirdId.get(type + "/" + unionId);
            return account == null ? null : account.uid;
        }
    }

    private static AccountServer running() {
        synchronized (AccountServer.class) {
            return running;
        }
    }

    /**
     * Whether an account at the running account server goes by this name (a mobile or an
     * e-mail): what the app's server asks before it binds one.
     */
    public static boolean isUsed(String name) {
        AccountServer server = running();
        if (server == null) {
            return false;
        }
        synchronized (server) {
            return server.accountsByName.containsKey(name);
        }
    }

    /**
     * A code "sent" by the running account server to the mobile (an SMS) or the e-mail (a mail) for
     * this purpose (type), as the app's server asks it to ({@link #lastSmsCode}); false when none runs.
     */
    public static boolean sendCode(String name, int type) {
        AccountServer server = running();
        if (server == null) {
            return false;
        }
        synchronized (server) {
            server.smsCodes.put(name + "/" + type, String.format("%06d", server.random.nextInt(1000000)));
        }
        return true;
    }

    /**
     * Binds the mobile or e-mail to the account with this unique code, with the code of this type
     * that was sent to it (and a new password when one is given), as the app's server asks it to;
     * the account then logs in by it. OK, or the error code.
     */
    public static int bind(String uniqueCode, String name, int type, String code, String password) {
        AccountServer server = running();
        if (server == null) {
            return ERR_USER_NOT_EXIST;
        }
        synchronized (server) {
            String sent = server.smsCodes.get(name + "/" + type);
            if (sent == null || !sent.equals(code)) {
                return ERR_CODE;
            }
            boolean email = name.contains("@");
            if (server.accountsByName.containsKey(name)) {
                return email ? ERR_EMAIL_USED : ERR_PHONE_USED;
            }
            for (Account account : server.accountsByName.values()) {
                if (account.uid.equals(uniqueCode)) {
                    server.smsCodes.remove(name + "/" + type);
                    String old = email ? account.email : account.mobile;
                    if (old != null && server.accountsByName.get(old) == account) {
                        server.accountsByName.remove(old);
                    }
                    if (email) {
                        account.email = name;
                    } else {
                        account.mobile = name;
                    }
                    server.accountsByName.put(name, account);
                    if (!empty(password)) {
                        account.password = password;
                    }
                    return OK;
                }
            }
            return ERR_USER_NOT_EXIST;
        }
    }

    /** Marks the account with this name as banned: its logins are refused (code 2001). */
    public synchronized void ban(String name) {
        banned.add(name);
    }

    /** The text of the image captcha that the server last drew for this device (unique_id). */
    public synchronized String lastCaptcha(String uniqueId) {
        return captchas.get(uniqueId);
    }

    /** The link that the server last "mailed" to this address; opening it confirms the address. */
    public synchronized String lastMailLink(String email) {
        return mailLinks.get(email);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The SMS code that the server last "sent" to this mobile for this purpose (type). */
    public synchronized String lastSmsCode(String mobile, int type) {
        return smsCodes.get(mobile + "/" + type);
    }

    private void answer(HttpExchange exchange) throws IOException {
        byte[] reply;
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/mail/open")) {
            // a mailed link, opened by the one who got the mail
            Map<String, String> link = parseForm(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                confirm(link.get("key"), link.get("password"));
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        try {
            Map<String, String> outer = parseForm(readBody(exchange));
            if (!appId.equals(outer.get("auth_token_id"))) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            Map<String, String> params = parseForm(decrypt(outer.get("format_data_result")));
            if (path.endsWith("/captcha/fetch_code.zte")) {
                reply = captchaImage(params.get("unique_id"));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
                return;
            }
            JSONObject json = handle(path, params);
            String prefix = Long.toString(System.currentTimeMillis() / 1000 % 100000000L + 100000000L).substring(1);
            reply = encrypt(prefix + json.toString()).getBytes(UTF8);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    synchronized JSONObject handle(String path, Map<String, String> p) throws JSONException {
        if (path.endsWith("/sms/fetch_code.zte")) {
            String mobile = p.get("mobile");
            int type = parseInt(p.get("type"));
            if (empty(mobile)) {
                return reply(ERR_ACCOUNT_EMPTY, null);
            }
            boolean registered = accountsByName.containsKey(mobile);
            if (type == 1 && registered) {
                return reply(ERR_PHONE_USED, null);
            }
            if (type == 0 && !registered) {
                return reply(ERR_PHONE_NOT_REGISTERED, null);
            }
            smsCodes.put(mobile + "/" + type, String.format("%06d", random.nextInt(1000000)));
            return reply(OK, null);
        } else if (path.endsWith("/sms/check_code.zte")) {
            return reply(codeMatches(p) ? OK : ERR_CODE, null);
        } else if (path.endsWith("/sms/set_info.zte")) {
            String mobile = p.get("mobile");
            if (!codeMatches(p)) {
                return reply(ERR_CODE, null);
            }
            if (empty(p.get("password"))) {
                return reply(ERR_PASSWORD_EMPTY, null);
            }
            Account account = accountsByName.get(mobile);
            if ("1".equals(p.get("type"))) {
                if (account != null) {
                    return reply(ERR_PHONE_USED, null);
                }
                account = new Account();
                account.uid = String.valueOf(nextUid++);
                account.username = mobile;
                account.mobile = mobile;
                accountsByName.put(mobile, account);
            } else if (account == null) {
                return reply(ERR_USER_NOT_EXIST, null);
            }
            account.password = p.get("password");
            smsCodes.remove(mobile + "/" + p.get("type"));
            return reply(OK, session(account));
        } else if (path.endsWith("/profile/check_password.zte")) {
            String name = p.get("username");
            if (empty(name)) {
                return reply(ERR_ACCOUNT_EMPTY, null);
            }
            if (empty(p.get("password"))) {
                return reply(ERR_PASSWORD_EMPTY, null);
            }
            if (banned.contains(name)) {
                return reply(ERR_BANNED, null);
            }
            Account account = accountsByName.get(name);
            if (account == null || !account.password.equals(p.get("password"))) {
                return reply(ERR_ACCOUNT, null);
            }
            return reply(OK, session(account));
        } else if (path.endsWith("/email/fetch_email.zte") || path.endsWith("/third_account/fetch_bind_email.zte")) {
            // A link mailed for a new password (type 3), or for an account made by e-mail
            // (registration, type 4, or a third-party login's binding), which is made when the
            // link is opened; a first send needs the device's captcha.
            String email = p.get("email");
            boolean again = "1".equals(p.get("again"));
            if (!again && !captchaMatches(p, true)) {
                return fail(ERR_CAPTCHA, "wrong captcha");
            }
            if (empty(email)) {
                return reply(ERR_ACCOUNT_EMPTY, null);
            }
            Account account = accountsByName.get(email);
            if ("3".equals(p.get("type"))) {
                if (account == null) {
                    return reply(ERR_USER_NOT_EXIST, null);
                }
                account.resetKey = mail(email, account);
                return reply(OK, null);
            }
            if (account != null) {
                return reply(ERR_EMAIL_USED, null);
            }
            for (Account pending : mailed.values()) {
                if (again && email.equals(pending.newEmail)) {
                    account = pending;
                }
            }
            if (account == null) {
                if (again) {
                    return reply(ERR_USER_NOT_EXIST, null);
                }
                if (empty(p.get("password"))) {
                    return reply(ERR_PASSWORD_EMPTY, null);
                }
                account = new Account();
                account.uid = String.valueOf(nextUid++);
                account.username = email;
                account.password = p.get("password");
            }
            if (path.endsWith("/third_account/fetch_bind_email.zte")) {
                account.newThirdId = p.get("third_account_type") + "/" + p.get("union_id");
                account.newThirdNickname = p.get("nickname");
                if (accountsByThirdId.containsKey(account.newThirdId)) {
                    return reply(ERR_THIRD_BOUND, null);
                }
            }
            account.newEmail = email;
            account.newEmailKey = mail(email, account);
            return reply(OK, null);
        } else if (path.endsWith("/email/check_active.zte") || path.endsWith("/third_account/check_bind_email.zte")) {
            // an account made by e-mail logs in once its link was opened
            Account account = accountsByName.get(p.get("email"));
            if (account == null || !account.password.equals(p.get("password"))) {
                return fail(ERR_EMAIL_NOT_CONFIRMED, "the e-mail's link has not been opened");
            }
            return reply(OK, session(account));
        } else if (path.endsWith("/captcha/check_code.zte")) {
            return captchaMatches(p, false) ? reply(OK, null) : fail(ERR_CAPTCHA, "wrong captcha");
        } else if (path.endsWith("/profile/is_exist.zte")) {
            return reply(OK, new JSONObject().put("result", accountsByName.containsKey(p.get("username")) ? 1 : 0));
        } else if (path.endsWith("/third_account/login.zte")) {
            Account account = accountsByThirdId.get(p.get("third_account_type") + "/" + p.get("union_id"));
            return account == null ? reply(ERR_THIRD_NOT_BOUND, null) : reply(OK, session(account));
        } else if (path.endsWith("/third_account/bind_new_mobile.zte")) {
            // A third-party account bound to a mobile (SMS code type 2): the mobile's account, made
            // with this password when the mobile has none, then logged in.
            String mobile = p.get("mobile");
            String key = p.get("third_account_type") + "/" + p.get("union_id");
            p.put("type", "2");
            if (!codeMatches(p)) {
                return reply(ERR_CODE, null);
            }
            if (accountsByThirdId.containsKey(key)) {
                return reply(ERR_THIRD_BOUND, null);
            }
            Account account = accountsByName.get(mobile);
            if (account == null) {
                if (empty(p.get("password"))) {
                    return reply(ERR_PASSWORD_EMPTY, null);
                }
                account = new Account();
                account.uid = String.valueOf(nextUid++);
                account.username = mobile;
                account.mobile = mobile;
                account.password = p.get("password");
                accountsByName.put(mobile, account);
            }
            smsCodes.remove(mobile + "/2");
            accountsByThirdId.put(key, account);
            account.thirdIds.put(p.get("third_account_type"), p.get("nickname"));
            return reply(OK, session(account));
        }
        Account account = accountsByToken.get(p.get("token_id"));
        if (account == null) {
            return reply(ERR_TOKEN, null);
        }
        if (path.endsWith("/profile/fetch_unique_code.zte")) {
            return reply(OK, new JSONObject().put("unique_code", account.uid));
        } else if (path.endsWith("/profile/change_password.zte")) {
            if (!account.password.equals(p.get("old_password"))) {
                return reply(ERR_ACCOUNT, null);
            }
            if (empty(p.get("new_password"))) {
                return reply(ERR_PASSWORD_EMPTY, null);
            }
            account.password = p.get("new_password");
            return reply(OK, null);
        } else if (path.endsWith("/profile/user/basic_update.zte")) {
            // The SDK's info types: 1 nickname, 2 sex, 3 birthday, 4 area.
            int type = parseInt(p.get("type"));
            if (type < 1 || type > 4) {
                return reply(ERR_PARAM, null);
            }
            account.info.put(INFO_NAMES[type], p.get("content"));
            return reply(OK, userInfo(account));
        } else if (path.endsWith("/third_account/bind_third_account.zte")) {
            String key = p.get("third_account_type") + "/" + p.get("union_id");
            if (accountsByThirdId.containsKey(key)) {
                return reply(ERR_THIRD_BOUND, null);
            }
            accountsByThirdId.put(key, account);
            account.thirdIds.put(p.get("third_account_type"), p.get("nickname"));
            return reply(OK, null);
        } else if (path.endsWith("/third_account/unbind_third_account.zte")) {
            String type = p.get("third_account_type");
            if (account.thirdIds.remove(type) == null) {
                return reply(ERR_THIRD_NOT_BOUND, null);
            }
            for (String key : new HashMap<String, Account>(accountsByThirdId).keySet()) {
                if (key.startsWith(type + "/") && accountsByThirdId.get(key) == account) {
                    accountsByThirdId.remove(key);
                }
            }
            return reply(OK, null);
        } else if (path.endsWith("/third_account/supplement_mobile.zte")) {
            // A mobile added to the caller's account (SMS code type 10); it then logs in by it.
            String mobile = p.get("mobile");
            p.put("type", "10");
            if (!codeMatches(p)) {
                return reply(ERR_CODE, null);
            }
            if (accountsByName.containsKey(mobile)) {
                return reply(ERR_PHONE_USED, null);
            }
            smsCodes.remove(mobile + "/10");
            account.mobile = mobile;
            accountsByName.put(mobile, account);
            return reply(OK, null);
        } else if (path.endsWith("/profile/user_verify.zte")) {
            // The identity check: verify_type 0 mails a link to the bound e-mail, 1 sends an SMS
            // code to the bound mobile.
            if (parseInt(p.get("verify_type")) == 0 && !empty(account.email)) {
                account.verifyMailKey = mail(account.email, account);
                return reply(OK, null);
            }
            if (parseInt(p.get("verify_type")) != 1 || empty(account.mobile)) {
                return reply(ERR_PARAM, null);
            }
            smsCodes.put(account.mobile + "/" + SMS_USER_VERIFY, String.format("%06d", random.nextInt(1000000)));
            return reply(OK, null);
        } else if (path.endsWith("/sms/user_verify_check.zte")) {
            // The identity check's code, answered with the verify_code that a change then carries.
            p.put("mobile", account.mobile);
            p.put("type", String.valueOf(SMS_USER_VERIFY));
            if (!codeMatches(p)) {
                return reply(ERR_CODE, null);
            }
            smsCodes.remove(account.mobile + "/" + SMS_USER_VERIFY);
            account.verifyCode = UUID.randomUUID().toString().replace("-", "");
            return reply(OK, new JSONObject().put("verify_code", account.verifyCode));
        } else if (path.endsWith("/sms/fetch_modify_code.zte") || path.endsWith("/sms/modify_mobile.zte")) {
            // A new mobile for an account that passed the identity check: first an SMS code to it,
            // then the change with that code; the account then logs in by the new mobile.
            String mobile = p.get("mobile");
            if (account.verifyCode == null || !account.verifyCode.equals(p.get("verify_code"))) {
                return reply(ERR_CODE, null);
            }
            if (empty(mobile)) {
                return reply(ERR_ACCOUNT_EMPTY, null);
            }
            if (accountsByName.containsKey(mobile)) {
                return reply(ERR_PHONE_USED, null);
            }
            if (path.endsWith("/sms/fetch_modify_code.zte")) {
                smsCodes.put(mobile + "/" + SMS_MODIFY_MOBILE, String.format("%06d", random.nextInt(1000000)));
                return reply(OK, null);
            }
            p.put("type", String.valueOf(SMS_MODIFY_MOBILE));
            if (!codeMatches(p)) {
                return reply(ERR_CODE, null);
            }
            smsCodes.remove(mobile + "/" + SMS_MODIFY_MOBILE);
            account.verifyCode = null;
            if (account.mobile != null && accountsByName.get(account.mobile) == account) {
                accountsByName.remove(account.mobile);
            }
            account.mobile = mobile;
            accountsByName.put(mobile, account);
            return reply(OK, null);
        } else if (path.endsWith("/email/user_verify_check.zte")) {
            // The identity check by e-mail, passed once its link was opened.
            if (account.verifyMailKey == null || !openedKeys.contains(account.verifyMailKey)) {
                return fail(ERR_EMAIL_NOT_CONFIRMED, "the e-mail's link has not been opened");
            }
            account.verifyMailKey = null;
            account.verifyCode = UUID.randomUUID().toString().replace("-", "");
            return reply(OK, new JSONObject().put("verify_code", account.verifyCode));
        } else if (path.endsWith("/third_account/fetch_supplement_email.zte")
                || path.endsWith("/email/fetch_modify_email.zte")) {
            // A link mailed to an e-mail that is to be bound to the account (a change of the bound
            // one needs a passed identity check); a first send needs the device's captcha.
            String email = p.get("email");
            if (path.endsWith("/email/fetch_modify_email.zte")
                    && (account.verifyCode == null || !account.verifyCode.equals(p.get("verify_code")))) {
                return reply(ERR_CODE, null);
            }
            if (!"1".equals(p.get("again")) && !captchaMatches(p, true)) {
                return fail(ERR_CAPTCHA, "wrong captcha");
            }
            if (empty(email)) {
                return reply(ERR_ACCOUNT_EMPTY, null);
            }
            if (accountsByName.containsKey(email)) {
                return reply(ERR_EMAIL_USED, null);
            }
            account.newEmail = email;
            account.newEmailKey = mail(email, account);
            return reply(OK, null);
        } else if (path.endsWith("/third_account/check_supplement_email.zte")
                || path.endsWith("/email/modify_email_check.zte")) {
            // whether the last e-mail mailed to was bound (its link opened)
            if (account.newEmailKey == null || !openedKeys.contains(account.newEmailKey)
                    || (p.containsKey("email") && !p.get("email").equals(account.email))) {
                return fail(ERR_EMAIL_NOT_CONFIRMED, "the e-mail's link has not been opened");
            }
            return reply(OK, null);
        } else if (path.endsWith("/third_account/fetch_bind_relation.zte")) {
            // each bound third-party account: its type, status 1 (bound) and nickname
            JSONArray relations = new JSONArray();
            for (Map.Entry<String, String> bind : account.thirdIds.entrySet()) {
                relations.put(new JSONObject().put("account_type", parseInt(bind.getKey())).put("status", 1)
                        .put("nickname", bind.getValue()));
            }
            return reply(OK, new JSONObject().put("relations", relations));
        }
        return reply(ERR_PARAM, null);
    }

    /** Whether the request carries the captcha drawn for its device; a use takes it away. */
    private boolean captchaMatches(Map<String, String> p, boolean use) {
        String captcha = captchas.get(p.get("unique_id"));
        boolean matches = captcha != null && captcha.equalsIgnoreCase(p.get("captcha"));
        if (matches && use) {
            captchas.remove(p.get("unique_id"));
        }
        return matches;
    }

    /** "Mails" a link to this address for this account; answers the link's key. */
    private String mail(String email, Account account) {
        String key = UUID.randomUUID().toString().replace("-", "");
        mailLinks.put(email, baseUrl() + "/mail/open?key=" + key);
        mailed.put(key, account);
        return key;
    }

    /**
     * A mailed link opened: an identity check's passes; a new e-mail's is bound to its account in
     * place of the bound one (and a passed identity check is used up), and the account logs in by it.
     */
    private void confirm(String key, String password) {
        Account account = mailed.get(key);
        if (account != null && key.equals(account.resetKey)) {
            // the page of a new password: it takes one, once
            if (!empty(password)) {
                account.password = password;
                account.resetKey = null;
                mailed.remove(key);
            }
            return;
        }
        openedKeys.add(key);
        mailed.remove(key);
        if (account == null || !key.equals(account.newEmailKey)) {
            return;
        }
        if (account.newThirdId != null) {
            accountsByThirdId.put(account.newThirdId, account);
            account.thirdIds.put(account.newThirdId.substring(0, account.newThirdId.indexOf('/')), account.newThirdNickname);
            account.newThirdId = null;
        }
        if (account.email != null && accountsByName.get(account.email) == account) {
            accountsByName.remove(account.email);
        }
        account.email = account.newEmail;
        account.newEmail = null;
        account.verifyCode = null;
        accountsByName.put(account.email, account);
    }

    /** Digits 0-9 in a 3x5 grid, row by row from the top, one bit a cell. */
    private static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};

    /** A new captcha of four digits for this device, drawn as a PNG. */
    private byte[] captchaImage(String uniqueId) throws IOException {
        String captcha = String.format("%04d", random.nextInt(10000));
        synchronized (this) {
            captchas.put(uniqueId, captcha);
        }
        int cell = 6;
        BufferedImage image = new BufferedImage(4 * 4 * cell + cell, 7 * cell, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int col = x / cell - 1;
                int row = y / cell - 1;
                boolean ink = col >= 0 && col % 4 < 3 && row >= 0 && row < 5
                        && (DIGITS[captcha.charAt(col / 4) - '0'] >> (14 - row * 3 - col % 4) & 1) == 1;
                image.setRGB(x, y, ink ? 0x202020 : 0xf0f0f0);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private boolean codeMatches(Map<String, String> p) {
        String code = smsCodes.get(p.get("mobile") + "/" + p.get("type"));
        return code != null && code.equals(p.get("active_code"));
    }

    /** A new token pair for a login; the previous one stops working. */
    private JSONObject session(Account account) throws JSONException {
        if (account.tokenId != null) {
            accountsByToken.remove(account.tokenId);
        }
        account.tokenId = UUID.randomUUID().toString().replace("-", "");
        account.tokenKey = UUID.randomUUID().toString().replace("-", "");
        accountsByToken.put(account.tokenId, account);
        return new JSONObject().put("unique_code", account.uid).put("token_id", account.tokenId)
                .put("token_key", account.tokenKey).put("user_info", userInfo(account));
    }

    private static JSONObject userInfo(Account account) throws JSONException {
        JSONObject user = new JSONObject().put("uid", Long.parseLong(account.uid)).put("username", account.username)
                .put("mobile", account.mobile == null ? "" : account.mobile)
                .put("email", account.email == null ? "" : account.email);
        for (Map.Entry<String, String> field : account.info.entrySet()) {
            user.put(field.getKey(), field.getValue());
        }
        return user;
    }

    /** A refusal comes with its message, which the SDK hands to the screens. */
    private static JSONObject reply(int code, JSONObject response) throws JSONException {
        JSONObject json = new JSONObject().put("code", code).put("message", message(code));
        if (response != null) {
            json.put("response", response);
        }
        return json;
    }

    private static String message(int code) {
        switch (code) {
            case OK: return "";
            case ERR_PHONE_USED: return "This mobile is already registered";
            case ERR_ACCOUNT_EMPTY: return "Enter the account";
            case ERR_PASSWORD_EMPTY: return "Enter the password";
            case ERR_ACCOUNT: return "Wrong account or password";
            case ERR_THIRD_NOT_BOUND: return "This account is not bound";
            case ERR_THIRD_BOUND: return "This account is already bound";
            case ERR_CODE: return "Wrong verification code";
            case ERR_USER_NOT_EXIST: return "This account does not exist";
            case ERR_TOKEN: return "The login has expired";
            case ERR_EMAIL_USED: return "This e-mail is already used";
            case ERR_BANNED: return "This account is banned";
            case ERR_PHONE_NOT_REGISTERED: return "This mobile is not registered";
            default: return "Bad request";
        }
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        String body = new String(buffer.toByteArray(), UTF8);
        String query = exchange.getRequestURI().getRawQuery();
        return query == null ? body : body.isEmpty() ? query : body + "&" + query;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private String encrypt(String plain) throws Exception {
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(UTF8));
        StringBuilder hex = new StringBuilder();
        for (byte b : sealed) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private String decrypt(String hex) throws Exception {
        byte[] sealed = new byte[hex.length() / 2];
        for (int i = 0; i < sealed.length; i++) {
            sealed[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(sealed), UTF8);
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(sixteen(appSecret).getBytes(UTF8), "AES"),
                new IvParameterSpec(sixteen(appId).getBytes(UTF8)));
        return cipher;
    }

    private static String sixteen(String s) {
        if (s.length() >= 16) {
            return s.substring(0, 16);
        }
        StringBuilder padded = new StringBuilder(s);
        while (padded.length() < 16) {
            padded.append('0');
        }
        return padded.toString();
    }
}
