package cn.dradaria.apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-in for the app's content API server: the endpoints of the withdrawal and daily
 * sign-in jobs (the income and the monthly bills are SocialEndpoints', from its tables "bill" and
 * "withdraw"). The caller is known by its token (SocialEndpoints.userOf), the sign-in calls by their
 * user_id. Tables: "account" (the bound withdrawal accounts: user_id, type, open_id, union_id,
 * nick_name), "withdraw" (user_id, amount: with SocialEndpoints' income, the withdrawals asked for, with their
 * record's fields) and "sign" (user_id, date).
 * <p>
 * Coins (the caller known by its token, or by the access_key that signs a request without one, kept
 * in its "session" row): a user's coins are the sum of the records of table "wealth" (user_id, creditTaskName,
 * wealthNumber, createTime in ms), listed by month ({@code credit/get_user_wealth_list_by_month.action});
 * {@code userCredit/get_credit_url.action} answers them with the user's level row of table
 * "credit" (user_id, level, credit, medal_name, url: the coin mall's page; a user without one is
 * given the stand-in's level page, as ProfileEndpoints gives it).
 * <p>
 * Contacts: {@code system/user/get_contactions_info.action} finds the users of the caller's phone
 * contacts.
 * <p>
 * Recommendation: the new posts ({@code post/get_new_post_cards.action}, table "post") and a label's
 * chosen posts by the date they joined it ({@code post/get_mettle_post_cards_orderby_joindate.action},
 * table "tag_post"). Sharing: the post that a share to WeChat Moments sends
 * ({@code post/get_post_extend.action}).
 */
public class WalletEndpoints implements Endpoints {

    /** Lowest amount that can be withdrawn. */
    static final double THRESHOLD = 100;
    /** Most experience that one day's sign-in gives: the day of the streak that it makes, up to this. */
    static final int SIGN_EXPERIENCE = 5;

    @Override
    public void install() {
        ApiServer.register("user/bill/getWithdrawalAccount.action", WalletEndpoints::wallet);
        ApiServer.register("user/bill/bindWithdrawalAccount.action", WalletEndpoints::bindAccount);
        ApiServer.register("user/bill/applyWithdrawal.action", WalletEndpoints::applyWithdrawal);
        ApiServer.register("user/bill/getMyWithdrawalLog.action", WalletEndpoints::withdrawals);
        ApiServer.register("credit/check_is_sign.action", WalletEndpoints::checkSign);
        ApiServer.register("credit/sign.action", WalletEndpoints::sign);
        ApiServer.register("userCredit/get_credit_url.action", WalletEndpoints::credit);
        ApiServer.register("system/user/get_contactions_info.action", WalletEndpoints::usersByPhone);
        ApiServer.register("credit/get_user_wealth_list_by_month.action", WalletEndpoints::wealthByMonth);
        ApiServer.register("post/get_new_post_cards.action", WalletEndpoints::newPosts);
        ApiServer.register("post/get_mettle_post_cards_orderby_joindate.action", WalletEndpoints::labelPosts);
        // the post in the feed detail's form, as FeedEndpoints' post/get_news.action answers it
        ApiServer.register("post/get_post_extend.action", FeedEndpoints::post);
    }

    /**
     * The recommendation screen's new posts: every post of table "post", newest (highest id) first,
     * page_size a page below the id since_id.
     */
    static Object newPosts(Call call) {
        long since = call.longParam("since_id", Long.MAX_VALUE);
        List<JsonObject> posts = ApiServer.store().rows("post");
        posts.sort((a, b) -> Long.compare(Long.parseLong(b.get("id").getAsString()), Long.parseLong(a.get("id").getAsString())));
        JsonArray page = new JsonArray();
        for (JsonObject post : posts) {
            if (page.size() < call.intParam("page_size", 10) && Long.parseLong(post.get("id").getAsString()) < since) {
                page.add(SocialEndpoints.listForm(post));
            }
        }
        return page;
    }

    /**
     * The recommendation screen's chosen posts: the posts joined to the label tag_id (table
     * "tag_post": tag_id, post_id), the latest joined first, page_size a page; each carries its
     * join's id as tag_relate_post_id, the cursor that since_id gives back.
     */
    static Object labelPosts(Call call) {
        long since = call.longParam("since_id", Long.MAX_VALUE);
        List<JsonObject> joins = ApiServer.store().where("tag_post", "tag_id", call.param("tag_id", ""));
        JsonArray page = new JsonArray();
        for (int i = joins.size() - 1; i >= 0 && page.size() < call.intParam("page_size", 10); i--) {
            long joinId = Long.parseLong(joins.get(i).get("id").getAsString());
            JsonObject post = ApiServer.store().first("post", "id", joins.get(i).get("post_id").getAsString());
            if (post != null && joinId < since) {
                JsonObject card = SocialEndpoints.listForm(post);
                card.addProperty("tag_relate_post_id", joinId);
                page.add(card);
            }
        }
        return page;
    }

    /**
     * The users of table "user" whose "phone" is among the comma-joined phoneNums (the
     * caller's contacts), with the caller's relation to each (1: following, per table "follow").
     */
    static Object usersByPhone(Call call) throws ApiError {
        String caller = SocialEndpoints.userOf(call);
        List<String> phones = java.util.Arrays.asList(call.param("phoneNums", "").split(","));
        JsonArray users = new JsonArray();
        for (JsonObject user : ApiServer.store().rows("user")) {
            if (user.has("phone") && phones.contains(user.get("phone").getAsString())) {
                String id = user.get("user_id").getAsString();
                boolean following = false;
                for (JsonObject follow : ApiServer.store().where("follow", "user_id", caller)) {
                    following |= id.equals(follow.get("follow_user_id").getAsString());
                }
                JsonObject found = new JsonObject();
                found.addProperty("userid", id);
                found.addProperty("nickname", user.has("nickname") ? user.get("nickname").getAsString() : "");
                found.addProperty("number", user.get("phone").getAsString());
                found.addProperty("relation", following ? 1 : 0);
                users.add(found);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        return answer;
    }

    /** The caller's level, coins and page (the row's, else the stand-in's level page, as ProfileEndpoints gives it). */
    static Object credit(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        JsonObject row = ApiServer.store().first("credit", "user_id", user);
        JsonObject answer = row == null ? new JsonObject() : row.deepCopy();
        answer.remove("id");
        answer.addProperty("url", ProfileEndpoints.levelUrl(row, user));
        answer.addProperty("wealth", coins(user));
        return answer;
    }

    /** The user's coins: the sum of the user's records in "wealth". */
    static int coins(String user) {
        int wealth = 0;
        for (JsonObject record : ApiServer.store().where("wealth", "user_id", user)) {
            wealth += record.get("wealthNumber").getAsInt();
        }
        return wealth;
    }

    /** The caller of a request that carries no token: the session of its signing access_key. */
    static String signerOf(Call call) throws ApiError {
        String key = call.param("access_key");
        JsonObject session = key == null ? null : ApiServer.store().first("session", "access_key", key);
        if (session == null) {
            return SocialEndpoints.userOf(call);
        }
        return session.get("user_id").getAsString();
    }

    /** The caller's coin records of a month, newest first, page_index counting from 1. */
    static Object wealthByMonth(Call call) throws ApiError {
        String user = signerOf(call);
        int year = call.intParam("year", 0);
        int month = call.intParam("month", 0);
        int size = call.intParam("page_size", 18);
        int skip = (call.intParam("page_index", 1) - 1) * size;
        List<JsonObject> records = new ArrayList<>();
        Calendar when = Calendar.getInstance();
        for (JsonObject record : ApiServer.store().where("wealth", "user_id", user)) {
            when.setTimeInMillis(record.get("createTime").getAsLong());
            if (when.get(Calendar.YEAR) == year && when.get(Calendar.MONTH) + 1 == month) {
                records.add(record);
            }
        }
        records.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        JsonArray page = new JsonArray();
        for (int i = skip; i < records.size() && page.size() < size; i++) {
            page.add(records.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.add("wealth_consume_list", page);
        return answer;
    }

    /** What the user's sales brought in (the monthly bills), less what was withdrawn. */
    static double balance(String user) {
        double balance = 0;
        for (JsonObject bill : ApiServer.store().where("bill", "user_id", user)) {
            balance += bill.get("income").getAsDouble();
        }
        for (JsonObject withdrawal : ApiServer.store().where("withdraw", "user_id", user)) {
            balance -= withdrawal.get("amount").getAsDouble();
        }
        return balance;
    }

    /** Rows of the user's table, newest (highest id) first, below since_id, at most page_size. */
    static JsonArray page(Call call, String table, String userField, String user) {
        List<JsonObject> rows = new ArrayList<>(ApiServer.store().where(table, userField, user));
        rows.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        long since = call.longParam("since_id", Long.MAX_VALUE);
        int size = call.intParam("page_size", 18);
        JsonArray page = new JsonArray();
        for (JsonObject row : rows) {
            if (page.size() < size && row.get("id").getAsLong() < since) {
                page.add(row);
            }
        }
        return page;
    }

    static Object wallet(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        JsonObject answer = new JsonObject();
        answer.addProperty("balance", balance(user));
        answer.addProperty("threshold", THRESHOLD);
        answer.addProperty("rate", 0);
        JsonArray accounts = new JsonArray();
        for (JsonObject account : ApiServer.store().where("account", "user_id", user)) {
            accounts.add(account);
        }
        answer.add("account_list", accounts);
        return answer;
    }

    /** Binds (or rebinds) the user's account of a type. */
    static Object bindAccount(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        String type = call.required("type", "1001");
        String openId = call.required("open_id", "1001");
        for (JsonObject account : ApiServer.store().where("account", "user_id", user)) {
            if (type.equals(account.get("type").getAsString())) {
                ApiServer.store().remove("account", "id", account.get("id").getAsString());
            }
        }
        JsonObject account = new JsonObject();
        account.addProperty("user_id", user);
        account.addProperty("type", Integer.parseInt(type));
        account.addProperty("open_id", openId);
        account.addProperty("union_id", call.param("union_id", ""));
        account.addProperty("nick_name", call.param("nick_name", ""));
        ApiServer.store().add("account", account);
        return null;
    }

    /** Takes a withdrawal to a bound account, of at least the threshold and at most the balance. */
    static Object applyWithdrawal(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        String type = call.required("type", "1001");
        double money;
        try {
            money = Double.parseDouble(call.required("money", "1001"));
        } catch (NumberFormatException e) {
            throw new ApiError("1001", "bad money");
        }
        JsonObject bound = null;
        for (JsonObject account : ApiServer.store().where("account", "user_id", user)) {
            if (type.equals(account.get("type").getAsString())) {
                bound = account;
            }
        }
        if (bound == null) {
            throw new ApiError("2002", "no account bound");
        }
        if (money < THRESHOLD || money > balance(user)) {
            throw new ApiError("2001", "amount not allowed");
        }
        JsonObject withdrawal = new JsonObject();
        withdrawal.addProperty("user_id", user);
        withdrawal.addProperty("amount", money);
        withdrawal.addProperty("userId", user);
        withdrawal.addProperty("withdrawalMoney", money);
        withdrawal.addProperty("withdrawalAccountType", type);
        withdrawal.addProperty("rate", 0);
        withdrawal.addProperty("rateMoney", 0);
        withdrawal.addProperty("createTime", String.valueOf(System.currentTimeMillis()));
        withdrawal.addProperty("state", 0);
        withdrawal.addProperty("withdrawalOpenId", bound.get("open_id").getAsString());
        withdrawal.addProperty("withdrawalNickName", bound.get("nick_name").getAsString());
        ApiServer.store().add("withdraw", withdrawal);
        return null;
    }

    static Object withdrawals(Call call) throws ApiError {
        String user = SocialEndpoints.userOf(call);
        return page(call, "withdraw", "user_id", user);
    }

    static String day(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    static boolean signed(String user, String day) {
        for (JsonObject sign : ApiServer.store().where("sign", "user_id", user)) {
            if (day.equals(sign.get("date").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Days in a row that the user signed in, up to today (up to yesterday while today is not signed). */
    static int streak(String user) {
        int days = 0;
        for (int ago = signed(user, day(0)) ? 0 : 1; signed(user, day(ago)); ago++) {
            days++;
        }
        return days;
    }

    /**
     * The experience of today's sign-in (what it gives, or gave once made): the day of the streak
     * that it makes, at most SIGN_EXPERIENCE, as the sign-in dialog's tip promises it.
     */
    static int experience(String user) {
        return Math.min(streak(user) + (signed(user, day(0)) ? 0 : 1), SIGN_EXPERIENCE);
    }

    /** The streak tasks: the days in a row, the task's id and the experience that the sign-in reaching them gives. */
    static final int[][] STREAK_TASKS = {{3, 10000024, 10}, {7, 10000025, 30}, {30, 10000026, 200}};

    /** Today's sign-in: its experience, and the streak task that it completed (0 for none). */
    static JsonObject signInfo(String user) {
        JsonObject info = new JsonObject();
        info.addProperty("today_experience", signed(user, day(0)) ? experience(user) : 0);
        info.addProperty("continuity_sign_task", 0);
        info.addProperty("continuity_sign_task_experience", 0);
        for (int[] task : STREAK_TASKS) {
            if (signed(user, day(0)) && streak(user) == task[0]) {
                info.addProperty("continuity_sign_task", task[1]);
                info.addProperty("continuity_sign_task_experience", task[2]);
            }
        }
        return info;
    }

    static Object checkSign(Call call) throws ApiError {
        String user = call.required("user_id", "1001");
        JsonObject answer = new JsonObject();
        answer.addProperty("is_sign", signed(user, day(0)) ? 1 : 0);
        answer.add("sign_info", signInfo(user));
        JsonObject recommend = new JsonObject();
        recommend.addProperty("continuitySignDays", streak(user));
        // the newest post (objectType 1) with its caption and cover, and the greeting of the hour (1 morning, 3 mid-day, 2 night)
        JsonArray newest = (JsonArray) newPosts(call);
        if (newest.size() > 0) {
            JsonObject post = newest.get(0).getAsJsonObject();
            recommend.addProperty("objectType", 1);
            recommend.add("objectId", post.get("id"));
            recommend.addProperty("name", post.has("content") ? post.get("content").getAsString() : "");
            recommend.addProperty("cover", post.has("cover_detail_url") ? post.get("cover_detail_url").getAsString() : "");
        }
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        recommend.addProperty("showType", hour >= 5 && hour < 12 ? 1 : hour >= 12 && hour < 18 ? 3 : 2);
        answer.add("recommend_object", recommend);
        answer.addProperty("expect_experience", experience(user));
        return answer;
    }

    /** Signs the user in for today, once. */
    static Object sign(Call call) throws ApiError {
        String user = call.required("user_id", "1001");
        if (!signed(user, day(0))) {
            JsonObject sign = new JsonObject();
            sign.addProperty("user_id", user);
            sign.addProperty("date", day(0));
            ApiServer.store().add("sign", sign);
        }
        JsonObject answer = new JsonObject();
        answer.add("sign_info", signInfo(user));
        answer.addProperty("current_time", System.currentTimeMillis() / 1000);
        return answer;
    }
}
