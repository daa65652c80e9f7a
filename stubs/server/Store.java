package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the backend stand-in (see {@link BackendServer}): the in-memory store of shops (tenants) with their
 * settings and roles, accounts, their staff records in each shop, sessions with expiring tokens, and SMS codes.
 */
public final class Store {

    public static final class Tenant {
        public String id;
        public String name;
        public String tenantTypeId;
        /** the shop's service period (trial or paid), in epoch millis */
        public long serviceStart;
        public long serviceEnd;
        public boolean paid;
        /** system rules by key (GET /base/v1/ruleInfos/...) */
        public final Map<String, Rule> rules = new LinkedHashMap<>();
        /** tenant settings by type (GET /base/v1/tenantSetting/queryByType/{type}) */
        public final Map<String, String> settings = new LinkedHashMap<>();
        /** basis settings by code (POST /simple/basis/setting/...) */
        public final Map<String, BasisSetting> basis = new LinkedHashMap<>();
        /** seats bought for staff logins beyond the free ones (bought in WeChat, which this stand-in cannot reach) */
        public int paidSeats;
        /** the devices the shop's staff use, by deviceUuid, as the app reported them */
        public final Map<String, Object> devices = new LinkedHashMap<>();
    }

    /** a system rule: its value and, for some, a JSON detail */
    public static final class Rule {
        public String svalue;
        public String ruleValue;

        public Rule(String svalue, String ruleValue) {
            this.svalue = svalue;
            this.ruleValue = ruleValue;
        }
    }

    public static final class BasisSetting {
        public long id;
        public String attribute;
    }

    /** a staff role in one shop: the function codes it grants and its sensitive-data switches; a disabled one grants none */
    public static final class Role {
        public String id;
        public String tenantId;
        public String name;
        public boolean enabled = true;
        public final List<String> functions = new ArrayList<>();
        public final Map<String, String> sensitive = new LinkedHashMap<>();
    }

    public static final class Account {
        public String id;
        public String phone;
        public String name;
        /** null until a password is set: such an account logs in by SMS code */
        public String password;
        /** the reminder to set a password was turned off */
        public boolean pwdRemindClosed;
        /** the WeChat user bound to the account (signs in with WeChat), or null */
        public String wechatUser;
    }

    /** an account's place in one shop */
    public static final class Employee {
        public String id;
        public String accountId;
        public String tenantId;
        public String name;
        public boolean superEmployee;
        public final List<String> roleIds = new ArrayList<>();
        /** may log in to the shop (holds a seat) */
        public boolean authLogin = true;
        /** the data permissions given, and each list's time range (1..7, see MainStart.TIME_RANGES) and day count */
        public final List<String> dataPermissions = new ArrayList<>();
        public final Map<String, Integer> timeRanges = new LinkedHashMap<>();
        public final Map<String, Integer> days = new LinkedHashMap<>();
    }

    public static final class Session {
        public String token;
        public String refreshToken;
        public Employee employee;
        public long expiresAt;
        public String clientId;
        /** the employee's permissions changed since the session began (answered A0327 until confirmed) */
        public boolean resourceChanged;
    }

    private final SecureRandom random = new SecureRandom();
    private long nextId = 1000;

    /** how long a token lasts; a test may shorten it */
    public long tokenLifeMillis = 2 * 60 * 60 * 1000L;
    /** the key the app encrypts passwords with (GET the AES key) */
    public final String aesKey = randomText(16);

    public final Map<String, Tenant> tenants = new LinkedHashMap<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Employee> employees = new LinkedHashMap<>();
    public final Map<String, Role> roles = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();

    public synchronized String newId() {
        return String.valueOf(++nextId);
    }

    private String randomText(int length) {
        String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(letters.charAt(random.nextInt(letters.length())));
        return sb.toString();
    }

    /** "Sends" a 6-digit code to the phone: this stand-in's phone is its standard output. */
    public synchronized String sendSms(String phone) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        smsCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": your code is " + code);
        return code;
    }

    /** the last code sent to the phone (what its owner reads off the phone) */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Checks and uses up the phone's code. */
    public synchronized void useSmsCode(String phone, String code) {
        if (code == null || code.isEmpty() || !code.equals(smsCodes.get(phone))) {
            throw new BackendServer.Fail("400", "A0240", "验证码错误");
        }
        smsCodes.remove(phone);
    }

    public synchronized Account accountByPhone(String phone) {
        for (Account a : accounts.values()) if (a.phone.equals(phone)) return a;
        return null;
    }

    public synchronized List<Employee> employeesOf(Account account) {
        List<Employee> list = new ArrayList<>();
        for (Employee e : employees.values()) if (e.accountId.equals(account.id)) list.add(e);
        return list;
    }

    public synchronized Session open(Employee employee) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString();
        s.refreshToken = UUID.randomUUID().toString();
        s.employee = employee;
        s.expiresAt = System.currentTimeMillis() + tokenLifeMillis;
        sessions.put(s.token, s);
        sessions.put("refresh:" + s.refreshToken, s);
        return s;
    }

    public synchronized Session session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Refuses a request without a live session: unknown token 50003 (log in again), expired 401 (refresh). */
    public synchronized void check(Session session, String token) {
        if (session == null || token.startsWith("refresh:")) {
            throw new BackendServer.Fail("50003", "A0301", "未登录或登录已失效");
        }
        if (System.currentTimeMillis() > session.expiresAt) {
            throw new BackendServer.Fail("401", "A0311", "token已过期");
        }
        if (session.resourceChanged) throw new BackendServer.Fail("50003", "A0327", "角色权限发生变化，需要刷新权限");
    }

    /** The role's permissions changed: its staff's open sessions are to reload them. */
    public synchronized void permissionsChanged(String roleId) {
        for (Session s : sessions.values()) if (s.employee.roleIds.contains(roleId)) s.resourceChanged = true;
    }

    /** A new token pair for the refresh token; the old pair stops working. */
    public synchronized Session refresh(String refreshToken) {
        Session old = sessions.get("refresh:" + refreshToken);
        if (old == null) throw new BackendServer.Fail("402", "A0312", "refreshToken无效");
        close(old);
        Session s = open(old.employee);
        s.clientId = old.clientId;
        return s;
    }

    /** the push client ids the employee's sessions bound */
    public synchronized Set<String> clientIds(Employee employee) {
        Set<String> ids = new LinkedHashSet<>();
        for (Session s : sessions.values()) if (s.employee.id.equals(employee.id) && s.clientId != null) ids.add(s.clientId);
        return ids;
    }

    public synchronized void close(Session s) {
        sessions.remove(s.token);
        sessions.remove("refresh:" + s.refreshToken);
    }

    /** Ends the employee's sessions (its login was withdrawn or moved to another phone). */
    public synchronized void closeAll(Employee employee) {
        sessions.values().removeIf(s -> s.employee == employee);
    }

    /** Removes the account, its places in shops and their sessions. */
    public synchronized void cancel(Account account) {
        sessions.values().removeIf(s -> s.employee.accountId.equals(account.id));
        employees.values().removeIf(e -> e.accountId.equals(account.id));
        accounts.remove(account.id);
    }
}
