/*
 * Holds one discovery label, which may be a tag, a contest, an external activity or a subject, and
 * fills itself from a server JSON object in parse, which accepts both snake_case and camelCase
 * keys for most fields. getClassify derives a routing category from the type string and caches it.
 * The show methods use that category to pick the screen an Intent opens, and they pass the label
 * itself as a Serializable extra. convertListToJsonArray writes a subset of fields under camelCase
 * keys that parse also reads, so a stored list can be parsed back element by element. Equality and
 * hashing rest on id alone.
 */
package cn.dradaria.neoshare.discovery.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.dradaria.neoshare.LogUtil;
import cn.dradaria.neoshare.circle.view.CircleTopicDetailActivity;
import cn.dradaria.neoshare.contest.ContestActivity;
import cn.dradaria.neoshare.contest.model.ContestVoteInfo;
import cn.dradaria.neoshare.contest.model.InnerGroup;
import cn.dradaria.neoshare.discovery.label.LabelDetailActivity;

import com.welvilio.agent.android.instrumentation.Instrumented;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class NeoLabel implements ILabel, Serializable {

    /**
     * Fixing the UID keeps labels serialized into Intents readable after compatible field changes;
     * changing it makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -5816291767674350662L;

    public static final int CONTEST_ONGOING = 1;
    public static final int CONTEST_ONCHOSING = 2;
    public static final int CONTEST_END = 3;
    private int id;
    private String cover;
    private String status;
    /**
     * parse compares this with System.currentTimeMillis, so it is treated as epoch milliseconds; 0
     * means no expiry and never forces the expire status.
     */
    private long expirationTime;
    private int contestState;
    private long startTime;
    private String name;
    private String referralLink;
    private String type;
    /**
     * parse overwrites this only when a selectedGroupId key is present, so -1 survives any JSON
     * without it.
     */
    private int selectedGroupId = -1;// 默认-1
    private String homeLink;
    /**
     * Filled from the is_subscribe or isSubscribe key, which is a different key from
     * user_is_subscribe.
     */
    private boolean canSubscribe; // 是否可以订阅
    private int totalPost;
    private int limitPost;
    private int totalSubscribe;
    private boolean userIsSubscribe; // 用户是否已经订阅
    /**
     * Null until parse meets a group array; each such parse replaces it with a fresh list, and a
     * parse without the key leaves the old list in place.
     */
    private ArrayList<InnerGroup> innerGroups;
    private String awardsLink;
    private boolean ifsubject; // 是否是专题
    private String subjectid; // 专题id
    /**
     * Cache for getClassify: it stays NONE until a recognised type is seen and is then never
     * recomputed, even if type changes.
     */
    private ILabel.CLASSIFY classify = ILabel.CLASSIFY.NONE;

    private String description;

    private String award_description;

    private String shortAwardDesc;
    /**
     * Null when the prizes array is absent, and an empty list when the array is present but empty.
     */
    private List<PreviewedAward> previewedAwards;

    private boolean inVote;
    /**
     * parse stores this only when both is_vote and vote_detail are present.
     */
    private ContestVoteInfo contestvoteinfo;

    private int selectedWorksCount;
    private boolean needQualification;
    private String qualificationLink;
    private String source;

    public NeoLabel() {
    };

    /**
     * Integer.valueOf parses and unboxes the string, so a non-numeric or null id throws
     * NumberFormatException before name is set.
     */
    public NeoLabel(String id, String name) {
        this.id = Integer.valueOf(id);
        this.name = name;

    }

    public NeoLabel(int id, String name) {
        this.id = id;
        this.name = name;

    }

    public boolean isInVote() {
        return inVote;
    }

    public void setInVote(boolean inVote) {
        this.inVote = inVote;
    }

    public boolean getIfSubject() {
        return ifsubject;
    }

    public void setIfSubject(boolean isSubject) {
        this.ifsubject = isSubject;
    }

    public String getSubjectId() {
        return subjectid;
    }

    public void setSubjectId(String sub) {
        this.subjectid = sub;
    }

    public int getId() {
        return id;
    }


    public void setId(int id) {
        this.id = id;
    }


    public String getCover() {
        return cover;
    }


    public void setCover(String cover) {
        this.cover = cover;
    }


    public String getStatus() {
        return status;
    }


    public void setStatus(String status) {
        this.status = status;
    }


    public long getExpirationTime() {
        return expirationTime;
    }


    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }


    public int getContestState() {
        return contestState;
    }


    public void setContestState(int contestState) {
        this.contestState = contestState;
    }


    public long getStartTime() {
        return startTime;
    }


    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getReferralLink() {
        return referralLink;
    }


    public void setReferralLink(String referralLink) {
        this.referralLink = referralLink;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public boolean canSubscribe() {
        return canSubscribe;
    }


    public void setCanSubscribe(boolean canSubscribe) {
        this.canSubscribe = canSubscribe;
    }


    public int getTotalSubscribe() {
        return totalSubscribe;
    }


    public void setTotalSubscribe(int totalSubscribe) {
        this.totalSubscribe = totalSubscribe;
    }

    public int getTotalPost() {
        return totalPost;
    }

    public void setTotalPost(int totalPost) {
        this.totalPost = totalPost;
    }

    public void setPostLimit(int limitPost) {
        this.limitPost = limitPost;
    }

    public int getPostLimit() {
        return this.limitPost;
    }

    public boolean getUserIsSubscribe() {
        return userIsSubscribe;
    }


    public void setUserIsSubscribe(boolean userIsSubscribe) {
        this.userIsSubscribe = userIsSubscribe;
    }


    public ArrayList<InnerGroup> getInnerGroups() {
        return innerGroups;
    }


    public void setInnerGroups(ArrayList<InnerGroup> innerGroups) {
        this.innerGroups = innerGroups;
    }

    public void setAwardsLink(String link) {
        this.awardsLink = link;
    }

    public String getAwardsLink() {
        return this.awardsLink;
    }

    public int getSelectedGroupId() {
        return selectedGroupId;
    }

    public void setSelectedGroupId(int selectedGroupId) {
        this.selectedGroupId = selectedGroupId;
    }


    public String getHomeLink() {
        return homeLink;
    }


    public void setHomeLink(String homeLink) {
        this.homeLink = homeLink;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAwardDescription() {
        return award_description;
    }

    public void setAwardDescription(String awardDescription) {
        this.award_description = awardDescription;
    }

    public String getShortAwardDesc() {
        return shortAwardDesc;
    }

    public void setShortAwardDesc(String shortAwardDesc) {
        this.shortAwardDesc = shortAwardDesc;
    }

    public List<PreviewedAward> getPreviewedAwards() {
        return previewedAwards;
    }

    public void setPreviewedAwards(List<PreviewedAward> previewedAwards) {
        this.previewedAwards = previewedAwards;
    }

    public int getSelectedWorksCount() {
        return selectedWorksCount;
    }

    public void setSelectedWorksCount(int selectedWorksCount) {
        this.selectedWorksCount = selectedWorksCount;
    }

    public void setContestvoteinfo(ContestVoteInfo contestvoteinfo) {
        this.contestvoteinfo = contestvoteinfo;
    }
    
    public boolean isNeedQualification() {
        return needQualification;
    }

    public void setNeedQualification(boolean needQualification) {
        this.needQualification = needQualification;
    }

    public String getQualificationLink() {
        return qualificationLink;
    }

    public void setQualificationLink(String qualificationLink) {
        this.qualificationLink = qualificationLink;
    }

    public ContestVoteInfo getContestvoteinfo() {
        return contestvoteinfo;
    }

    /**
     * Keys guarded by has are written only when present, so parsing twice keeps earlier values for
     * absent keys. Description, award texts, previewed awards and qualification fields are always
     * overwritten, with "" or null when their key is missing. A JSONException, from malformed text
     * or a value that cannot be coerced to the requested type, stops parsing at that point. Fields
     * already set keep their new values.
     */
    @Override
    public void parse(String json) {
        try {
            JSONObject contest = new JSONObject(json);
            setDescription(contest.optString("description"));
            setAwardDescription(contest.optString("award_description"));
            setShortAwardDesc(contest.optString("rewards_short_desc"));
            setPreviewedAwards(parsePreviewedAwards(contest
                    .optJSONArray("prizes")));
            if (contest.has("id")) {
                setId(contest.getInt("id"));
            }

            if (contest.has("cover")) {
                setCover(contest.getString("cover"));
            }
            if (contest.has("status")) {
                setStatus(contest.getString("status"));
            }
            // The first matching key wins: end_time, then expiration_time, then expirationTime,
            // which is the form convertLabelToJson writes.
            if (contest.has("end_time")) {
                setExpirationTime(contest.getLong("end_time"));
            } else if (contest.has("expiration_time")) {
                setExpirationTime(contest.getLong("expiration_time"));
            } else if (contest.has("expirationTime")) {
                setExpirationTime(contest.getLong("expirationTime"));
            }
            if (contest.has("state")) {
                setContestState(contest.getInt("state"));
            }
            // Four spellings are tried in this order; startTime is the key convertLabelToJson
            // writes.
            if (contest.has("begin_time")) {
                setStartTime(contest.getLong("begin_time"));
            } else if (contest.has("start_time")) {
                setStartTime(contest.getLong("start_time"));
            } else if(contest.has("startingTime")){
                setStartTime(contest.getLong("startingTime"));
            } else if (contest.has("startTime")) {
                setStartTime(contest.getLong("startTime"));
            }
            if (contest.has("name")) {
                setName(contest.getString("name"));
            }
            if (contest.has("referral_link")) {
                setReferralLink(contest.getString("referral_link"));
            } else if (contest.has("referralLink")) {
                setReferralLink(contest.getString("referralLink"));
            }
            if (contest.has("type")) {
                setType(contest.getString("type"));
            }
            if (contest.has("total_post")) {
                setTotalPost(contest.getInt("total_post"));
            } else if (contest.has("totalPost")) {
                setTotalPost(contest.getInt("totalPost"));
            }
            if (contest.has("post_number_limit")) {
                setPostLimit(contest.getInt("post_number_limit"));
            } else if (contest.has("postNumberLimit")) {
                setPostLimit(contest.getInt("postNumberLimit"));
            }
            if (contest.has("user_is_subscribe")) {
                setUserIsSubscribe(contest.getBoolean("user_is_subscribe"));
            } else if (contest.has("userIsSubscribe")) {
                setUserIsSubscribe(contest.getBoolean("userIsSubscribe"));
            }
            // is_subscribe feeds canSubscribe, while user_is_subscribe above feeds
            // userIsSubscribe.
            if (contest.has("is_subscribe")) {
                setCanSubscribe(contest.getBoolean("is_subscribe"));
            } else if (contest.has("isSubscribe")) {
                setCanSubscribe(contest.getBoolean("isSubscribe"));
            }
            if (contest.has("total_subscribe")) {
                setTotalSubscribe(contest.getInt("total_subscribe"));
            } else if (contest.has("totalSubscribe")) {
                setTotalSubscribe(contest.getInt("totalSubscribe"));
            }
            if (contest.has("awards_link")) {
                setAwardsLink(contest.getString("awards_link"));
            } else if (contest.has("awardsLink")) {
                setAwardsLink(contest.getString("awardsLink"));
            }
            // optInt gives 0 when has_personal_info is missing or not numeric, so only an explicit
            // 1 turns qualification on.
            setNeedQualification(contest.optInt("has_personal_info") == 1);
            // Yields an empty string, not null, when qualification_url is absent.
            setQualificationLink(contest.optString("qualification_url",""));
            if (contest.has("group")) {
                // A new list replaces any previous groups. Every element must be an object, or
                // getJSONObject throws and ends the whole parse.
                this.innerGroups = new ArrayList<InnerGroup>();
                JSONArray arr = contest.getJSONArray("group");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    InnerGroup group = new InnerGroup();
                    if (obj.has("id")) {
                        group.setId(obj.getInt("id"));
                    }
                    if (obj.has("name")) {
                        group.setName(obj.getString("name"));
                    }
                    if (obj.has("count")) {
                        group.setCount(obj.getInt("count"));
                    }
                    innerGroups.add(group);
                }
            }
            if (contest.has("selectedGroupId")) {
                setSelectedGroupId(contest.getInt("selectedGroupId"));
            }
            if (contest.has("home_link")) {
                setHomeLink(contest.getString("home_link"));
            } else if (contest.has("homeLink")) {
                setHomeLink(contest.getString("homeLink"));
            }

            // 过期时间大于0并且早于当前时间的当成过期标签处理
            if (this.getExpirationTime() > 0
                    && (System.currentTimeMillis() - this.getExpirationTime()) > 0) {
                // This runs after status was read, so it overrides any parsed status. Example:
                // expirationTime 1000 and a current time of 5000 give 5000 - 1000 = 4000 > 0, so
                // status becomes expire; an expirationTime of 0 skips the check.
                this.setStatus("expire");
            }
            // 入选作品数
            if (contest.has("selected_works_count")) {
                this.setSelectedWorksCount(contest
                        .getInt("selected_works_count"));
            }
            // 投票相关信息
            if (contest.has("is_vote")) {
                
                // This object is built whenever is_vote exists, but it is attached to the label
                // only inside the vote_detail branch below.
                ContestVoteInfo contestvoteinfo = new ContestVoteInfo();
                // An is_vote of 1 means voting is open; any other integer means it is not.
                contestvoteinfo
                        .setCanvote(contest.getInt("is_vote") == 1 ? true
                                : false);
                if (contest.has("vote_detail")) {
                    JSONObject vote_detail = contest
                            .getJSONObject("vote_detail");
                    // The opt getters give "" or 0 for missing vote fields instead of throwing, so
                    // only a vote_detail that is not an object aborts here.
                    contestvoteinfo.setName(vote_detail.optString("vote_name"));
                    contestvoteinfo.setBeginTime(vote_detail
                            .optLong("begin_time"));
                    contestvoteinfo
                            .setEndTime(vote_detail.optLong("end_time"));
                    contestvoteinfo.setLast_day(vote_detail.optInt("last_day"));
                    contestvoteinfo
                            .setLast_hour(vote_detail.optInt("last_hour"));
                    if (vote_detail.has("vote_group")) {
                        // Vote groups are kept apart from innerGroups and also carry photoLimit
                        // and groupAllowPhoto, which are read with optInt and default to 0.
                        List<InnerGroup> voteGroups = new ArrayList<InnerGroup>();
                        JSONArray vote_groupArr = vote_detail
                                .getJSONArray("vote_group");
                        for (int j = 0; j < vote_groupArr.length(); j++) {
                            JSONObject vote_groupobj = vote_groupArr
                                    .getJSONObject(j);
                            InnerGroup vote_group = new InnerGroup();
                            if (vote_groupobj.has("id")) {
                                vote_group.setId(vote_groupobj.getInt("id"));
                            }
                            if (vote_groupobj.has("name")) {
                                vote_group.setName(vote_groupobj
                                        .getString("name"));
                            }
                            if (vote_groupobj.has("count")) {
                                vote_group.setCount(vote_groupobj
                                        .getInt("count"));
                            }
                            //原图尺寸限制  
                            vote_group.setPhotoLimit(vote_groupobj
                                    .optInt("photoLimit"));
                            //是否允许选择原图
                            vote_group.setGroupAllowPhoto(vote_groupobj
                                    .optInt("groupAllowPhoto"));
                           
                            voteGroups.add(vote_group);
                        }
                        contestvoteinfo.setGroups(voteGroups);
                    }
                    this.setContestvoteinfo(contestvoteinfo);

                }
            }

        } catch (JSONException e) {
            // The error is only printed, so callers get no signal that parsing stopped early.
            e.printStackTrace();
        }
    }

    /**
     * Maps each prizes element to a PreviewedAward built from its coverUrl and name, with "" for
     * either when missing. A null array returns null, an empty one returns an empty list, and a
     * non-object element throws.
     */
    private List<PreviewedAward> parsePreviewedAwards(JSONArray prizes)
            throws JSONException {
        if (prizes == null) {
            return null;
        }

        List<PreviewedAward> result = new ArrayList<>();
        for (int i = 0; i < prizes.length(); i++) {
            JSONObject item = prizes.getJSONObject(i);
            PreviewedAward previewedAward = new PreviewedAward(
                    item.optString("coverUrl"), item.optString("name"));
            result.add(previewedAward);
        }
        return result;
    }


    /**
     * Builds a JSON array whose elements are JSON strings rather than nested objects, so each
     * element is text that parse accepts. Null or empty input returns null, not "[]". A
     * JSONException would end the loop, and the labels added so far would still be returned.
     */
    public static String convertListToJsonArray(List<NeoLabel> list) {
        if (list == null || list.size() == 0) {
            return null;
        }

        JSONArray arr = new JSONArray();

        try {
            for (int i = 0; i < list.size(); i++) {
                String obj = convertLabelToJson(list.get(i));
                arr.put(obj);
            }
        } catch (JSONException e) {
        }

        return arr.toString();
    }

    /**
     * Writes only identity, cover, status, times, state, name, links, type and selected group,
     * under keys that parse reads back. org.json's put with a null value removes the key, so null
     * strings are left out. Subscription, post counts, groups and vote data are not written.
     */
    private static String convertLabelToJson(NeoLabel data)
            throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("id", data.getId());
        obj.put("cover", data.getCover());
        obj.put("status", data.getStatus());
        obj.put("expirationTime", data.getExpirationTime());
        obj.put("state", data.getContestState());
        obj.put("startTime", data.getStartTime());
        obj.put("name", data.getName());
        obj.put("referralLink", data.getReferralLink());
        obj.put("type", data.getType());
        obj.put("selectedGroupId", data.getSelectedGroupId());
        obj.put("homeLink", data.getHomeLink());

        return obj.toString();

    }

    /**
     * Sends only subjectid as the "subject" extra. The new-task flag lets a non-Activity context,
     * such as an application context, start the screen.
     */
    public void showSubjectDetailActivity(Context context) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("subject", subjectid);
        intent.setClass(context, getEnterSubjectClass());
        context.startActivity(intent);
    }

    /**
     * Putting the whole label in the "data" extra serializes everything reachable from it, so any
     * field added to this class must hold a serializable type. getEnterClass chooses the target
     * screen.
     */
    public void showLabelDetailActivity(Context context) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", this);
        intent.setClass(context, getEnterClass());
        context.startActivity(intent);
    }

    /**
     * Works like the one-argument form, plus a from_splash boolean extra; a source extra of splash
     * is added only when fromSplash is true.
     */
    public void showLabelDetailActivity(Context context, boolean fromSplash) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", this);
        intent.setClass(context, getEnterClass());
        intent.putExtra("from_splash", fromSplash);

        if (fromSplash) {
            intent.putExtra("source", "splash");
        }
        context.startActivity(intent);
    }

    /**
     * The new-task flag is left off because the result has to come back to the calling activity,
     * and onActivityResult sees request code 16.
     */
    public void showLabelDetailActivityForResult(Activity activity) {
        Intent intent = new Intent();
        intent.putExtra("data", this);
        intent.setClass(activity, getEnterClass());
        activity.startActivityForResult(intent, 16);
    }

    /**
     * A CONTEST classification opens ContestActivity; TAG, EXTERNAL and NONE all end on
     * LabelDetailActivity, which is the starting value.
     */
    private Class<?> getEnterClass() {
        Class<?> clz = LabelDetailActivity.class;

        ILabel.CLASSIFY classify = getClassify();
        if (classify == ILabel.CLASSIFY.CONTEST) {
            clz = ContestActivity.class;
        } else if (classify == ILabel.CLASSIFY.EXTERNAL) {
        } else if (classify == ILabel.CLASSIFY.TAG) {
            clz = LabelDetailActivity.class;
        }
        LogUtil.log("jdoe", clz.toString());
        return clz;
    }

    private Class<?> getEnterSubjectClass() {
        return CircleTopicDetailActivity.class;
    }


    /**
     * Maps type to a category the first time a known value is seen. The six tag types, or an empty
     * or null type, give TAG; activity gives CONTEST; external_activity gives EXTERNAL. An
     * unrecognised non-empty type leaves NONE and is rechecked on every call. A cached result
     * stays even if setType later changes type. Example: "topic" gives TAG, while "banner" gives
     * NONE.
     */
    public ILabel.CLASSIFY getClassify() {
        if (classify == ILabel.CLASSIFY.NONE) {
            if ("hot_tag".equals(type) || "hot_topic".equals(type)
                    || "official_certification_tag".equals(type)
                    || "official_creation_tag".equals(type)
                    || "topic".equals(type)
                    || "user_defined_tag".equals(type)) {
                classify = ILabel.CLASSIFY.TAG;
            } else if ("activity".equals(type)) {
                classify = ILabel.CLASSIFY.CONTEST;
            } else if ("external_activity".equals(type)) {
                classify = ILabel.CLASSIFY.EXTERNAL;
            } else if (TextUtils.isEmpty(type)) {
                classify = ILabel.CLASSIFY.TAG;
            }
        }

        return classify;
    }


    /**
     * Labels with the same id are equal whatever their other fields. Because instanceof accepts
     * subclasses, an OfficialContest equals a NeoLabel that has the same id.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof NeoLabel)) {
            return false;
        }

        return ((NeoLabel) o).getId() == getId();

    }

    /**
     * Derived from id alone to stay consistent with equals; an id of 5 hashes to 36.
     */
    @Override
    public int hashCode() {

        return id + 31;
    }


    /**
     * Prints the cached classify field as c, which can read NONE until getClassify has run.
     */
    @Override
    public String toString() {
        return "NeoLabel{id=" + id + ", cover='" + cover + "', status='"
                + status + "', expirationTime=" + expirationTime + ", state="
                + contestState + ", startTime=" + startTime + ", name='" + name
                + "', referralLink='" + referralLink + "', type='" + type
                + "', canSubscribe=" + canSubscribe + ", totalPost=" + totalPost
                + ", limitPost=" + limitPost + ", totalSubscribe="
                + totalSubscribe + ", userIsSubscribe=" + userIsSubscribe
                + ", innerGroups=" + innerGroups + ", awardsLink='" + awardsLink
                + "', ifsubject=" + ifsubject + ", subjectid='"
                + subjectid + "', c=" + classify + "}";
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return this.source;
    }

    /**
     * Unlike getClassify, this also counts external_activity as a contest, and it reads type
     * directly with no caching.
     */
    public boolean isContestType() {
        return "activity".equals(type) || "external_activity".equals(type);
    }

}
