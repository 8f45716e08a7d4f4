/*
 * Exposes app settings as a single enum instance whose methods read and write preference values
 * through SecurePrefs, each with a default that applies until a value is stored. Most settings are
 * a get/set pair over one key, and some are per user, circle or topic by appending the id to the
 * key. Reminder settings work differently. Two stored integers, an item mask and an action mask,
 * are loaded into a PrivacySettings object when INSTANCE is built, and the reminder getters test
 * single bits of that object instead of rereading storage. The mask setters write storage and also
 * update the object, so the two stay in step.
 */
package cn.dradaria.neoshare;

import cn.dradaria.neoshare.profile.model.PrivacySettings;

public enum Settings {
    INSTANCE;

    private final static String SETTING_PREFERENCE = "settings_preference";
    private final String SETTING_LOCATION = "settings_location";
    public static final Boolean SETTING_LOCATION_ENABLE = true;
    private static final String KEY_CIRCLE_NOTICE_PRE = "circle_notice";

    @Deprecated
    public Boolean getLocationValue() {
        // The default comes from SETTING_LOCATION_ENABLE (true), and the call names the
        // "settings_preference" file, unlike most accessors here.
        return SecurePrefs.getBooleanIn(XApplication.getContext(), SETTING_PREFERENCE, SETTING_LOCATION, SETTING_LOCATION_ENABLE);
    }

    public void setLocationValue(Boolean value) {
        SecurePrefs.putBooleanIn(XApplication.getContext(), SETTING_PREFERENCE, SETTING_LOCATION, value);
    }


    // reminder switch,link to local item.
    PrivacySettings reminderSwitch = new PrivacySettings();

    /**
     * Runs once, when the enum is first used. It reads preferences through
     * XApplication.getContext(), so that context must be available by then.
     */
    Settings() {
        reminderSwitch.setCode(getReminderMsgItem());
        reminderSwitch.setLevel(getReminderAction());
    }

    // 循环位移法，即对二级制的各个位进行取值(0,1),返回值:0关闭,1打开
    public boolean getReminderSystemMsg() {
        // The bit getters read the cached object. A mask written to storage without going through
        // the setters is not seen until INSTANCE is built again in a new process.
        return reminderSwitch.getCodeBit6() == 1;
    }

    public boolean getReminderAtMsg() {
        return reminderSwitch.getCodeBit3() == 1;
    }

    public boolean getReminderPrivateLetter() {
        return reminderSwitch.getCodeBit0() == 1;
    }

    public boolean getReminderComment() {
        return reminderSwitch.getCodeBit4() == 1;
    }

    public boolean getReminderFavor() {
        return reminderSwitch.getCodeBit2() == 1;
    }

    public boolean getReminderFollow() {
        return reminderSwitch.getCodeBit1() == 1;
    }

    /**
     * The default 7 is binary 111, which sets level bits 0, 1 and 2, the bits read by
     * getReminderSound, getReminderVibration and getNoDisturbingMode.
     */
    public int getReminderAction() {
        return SecurePrefs.getPrivateInt(XApplication.getContext(), "key_msg_reminder_action",
                7);
    }

    public void setReminderAction(int action) {
        SecurePrefs.putPrivateInt(XApplication.getContext(), "key_msg_reminder_action", action);
        // Reads the stored value back instead of using the argument; after the put the two are
        // equal.
        reminderSwitch.setLevel(getReminderAction());
    }

    public int getReminderMsgItem() {
        // The default 127 is binary 1111111, so code bits 0 to 6, read by the seven code-bit
        // getters, are all 1 until a mask is stored. For example, storing 126 clears only bit 0,
        // so getReminderPrivateLetter returns false.
        return SecurePrefs.getPrivateInt(XApplication.getContext(), "key_msg_reminder_item",
                127);
    }

    public void setReminderMsgItem(int item) {
        SecurePrefs.putPrivateInt(XApplication.getContext(), "key_msg_reminder_item", item);
        // Uses the argument directly to update the cached code, so the getters see the new mask at
        // once.
        reminderSwitch.setCode(item);
    }

    public boolean getReminderCircle() {
        return reminderSwitch.getCodeBit5() == 1;
    }

    public boolean getReminderSound() {
        return reminderSwitch.getLevelBit0() == 1;
    }

    public boolean getReminderVibration() {
        return reminderSwitch.getLevelBit1() == 1;
    }

    public void setFeedListDisplayMode(int mode) {
        SecurePrefs.putInt(XApplication.getContext(), "pre_key_feedlist_display_mode", mode);
    }

    public int getFeedListDisplayMode() {
        // The default display mode is 1 when nothing is stored.
        return SecurePrefs.getInt2(XApplication.getContext(),
                "pre_key_feedlist_display_mode", 1);
    }

    public boolean getNoDisturbingMode() {
        return reminderSwitch.getLevelBit2() == 1;
    }

    public boolean getShowAttentionPageInterestPerson() {
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "pre_key_show_attentionpage_interest_person", true);
    }

    public void setShowAttentionPageInterestPerson(boolean show) {
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "pre_key_show_attentionpage_interest_person", show);
    }

    public boolean getShowAttentionPageRecommendFeed() {
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "pre_key_show_attentionpage_recommend_feed", true);
    }

    public boolean getCopyrightProtect() {
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "pre_key_copyright_protect", false);
    }

    public void setCopyrightProtect(boolean show) {
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "pre_key_copyright_protect", show);
    }

    public void setShowAttentionPageRecommendFeed(boolean show) {
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "pre_key_show_attentionpage_recommend_feed", show);
    }

    public void setSelectionRecommend(boolean recommend){
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "PRE_KEY_SHOW_SETSELECTION_RECOMMEND", recommend);
    }

    public boolean getSelectionRecommend(){
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "PRE_KEY_SHOW_SETSELECTION_RECOMMEND", false);
    }

    public long getLatestLoginTime(String userId) {
        // The key is the prefix plus userId, so each user has a separate entry; 0 means no login
        // time has been recorded.
        return SecurePrefs.getPrivateLong(XApplication.getContext(), "pre_key_latest_login_time" + userId, 0L);
    }

    public void setLatestLoginTime(String userId, long time) {
        SecurePrefs.putPrivateLong(XApplication.getContext(), "pre_key_latest_login_time" + userId, time);
    }

    public void setBitmapConfig(String name) {
        SecurePrefs.putString(XApplication.getContext(), "pre_key_bitmap_config", name);
    }

    public String getBitmapConfig() {
        return SecurePrefs.getString2(XApplication.getContext(), "pre_key_bitmap_config", "RGB_565");
    }

    public void setNeedJoinCircle(boolean flag) {
        SecurePrefs.putBoolean(XApplication.getContext(), "key_need_join_circle", flag);
    }

    public boolean getNeedJoinCircle() {
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "key_need_join_circle", false);
    }

    // when select,don't show anymore
    public boolean getShowTopicFeedSelectActionDialog(int id) {
        // default true, show
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(),
                "key_topic_feed_select_action" + id, true);
    }

    /**
     * One flag per topic id, with the id appended to the key. Writing false hides the dialog for
     * that id only.
     */
    public void setShowTopicFeedSelectActionDialog(int id, boolean show) {
        SecurePrefs.putPrivateBoolean(XApplication.getContext(),
                "key_topic_feed_select_action" + id, show);
    }

    public String getReadCircleNoticeId(String circleId) {
        // Returns "-1" for a circle that has no stored notice id.
        return SecurePrefs.getPrivateString(XApplication.getContext(),
                KEY_CIRCLE_NOTICE_PRE + circleId, "-1");
    }

    public void setCircleNoticeRead(String circleId, String noticeId) {
        SecurePrefs.putPrivateString(XApplication.getContext(),
                KEY_CIRCLE_NOTICE_PRE + circleId, noticeId);
    }

    public boolean getWifiWatching() {
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "pre_key_wifi_watching", true);
    }

    public void setWifiWatching(boolean enabled) {
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "pre_key_wifi_watching", enabled);
    }

    public boolean getSearchPhromPhone(){
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(),"pre_key_search_from_phone",true);
    }

    public void setSearchPhromPhone(boolean enabled){
        SecurePrefs.putPrivateBoolean(XApplication.getContext(),"pre_key_search_from_phone",enabled);
    }

    public boolean getSignRemind() {
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "pre_key_sign_remind", false);
    }

    public void setSignRemind(boolean enabled) {
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "pre_key_sign_remind", enabled);
    }

    /**
     * Whether search goes to the search-engine backend; the server's global config decides it
     * and the last answer is kept.
     */
    public boolean isSearchEsEnabled() {
        return SecurePrefs.getPrivateBoolean(XApplication.getContext(), "pre_key_search_es", false);
    }

    public void setSearchEsEnabled(boolean enabled) {
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "pre_key_search_es", enabled);
    }

    /** The 2016 review hint on the follow page shows until the user closes it. */
    public boolean shouldShowReview2016Hint() {
        // The stored flag means "hidden", so its false default is negated and the hint shows.
        return !SecurePrefs.getPrivateBoolean(XApplication.getContext(), "pre_key_review2016_hint_hidden", false);
    }

    public void hideReview2016Hint() {
        // Only ever stores true, and no method here clears the key, so once hidden the hint stays
        // hidden.
        SecurePrefs.putPrivateBoolean(XApplication.getContext(), "pre_key_review2016_hint_hidden", true);
    }
}
