/*
 * Records user actions for analytics by turning each named tracking call into a category and
 * action string pair and reporting it through MobclickAgent. Every event method except
 * reportResume and reportPause routes through sendEvent. sendEvent logs the pair, wraps it in a
 * two-element String array and queues it on one shared Handler bound to the looper that
 * XApplication.getXMainLooper() returns. That handler later logs the pair again and calls
 * MobclickAgent.onEvent with the category as event id and the action as label, so callers return
 * before anything is reported and may call from any thread. Session reporting is separate:
 * reportResume and reportPause call MobclickAgent and ReYun.INSTANCE directly on the caller's
 * thread.
 */
package cn.dradaria.neoshare.umeng;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.dradaria.neoshare.LogUtil2;
import cn.dradaria.neoshare.XApplication;

import com.umeng.analytics.MobclickAgent;

/**
 * Every member is static, so the class works as a namespace. The nested classes group event
 * methods by screen or feature, and all of them share the outer private sendEvent and its handler.
 */
public class UmengEventTracker {

    /**
     * Simple class name, used as the tag for both log lines each event produces: the one written
     * when the event is queued and the one written when it is handled.
     */
    private static final String LOG_TAG = UmengEventTracker.class.getSimpleName();

    /**
     * Created once, during class initialization, so the looper XApplication.getXMainLooper()
     * returns at that moment serves every event for the life of the process. Because it is static
     * and shared, all nested event groups feed the same message queue.
     */
    private static final Handler EVENT_HANDLER = new EventMessageHandler(
            XApplication.getXMainLooper());

    /**
     * The only what value handleMessage acts on. sendEvent always obtains its messages with this
     * value, so a message with any other what that reaches this handler falls into the default
     * branch and is dropped.
     */
    private static final int EVENT_MESSAGE_ID = 1;

    /**
     * Declared static, so it holds no reference to an enclosing UmengEventTracker instance. Its
     * only job is to unpack the pair built in sendEvent and hand it to MobclickAgent.
     */
    static class EventMessageHandler extends Handler {

        public EventMessageHandler(Looper looper) {
            super(looper);
        }
        /**
         * Runs on the handler's looper thread, one message at a time in queue order. Events sent
         * from a single thread therefore reach MobclickAgent.onEvent in the order sendEvent was
         * called; events from different threads are ordered only by when they were enqueued.
         */
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case EVENT_MESSAGE_ID:{
                    // msg.obj must be the two-element array built in sendEvent, with index 0 the
                    // category and index 1 the action. A message with this what but a different
                    // obj type would throw ClassCastException here.
                    String[] message = (String[])msg.obj;
                    // The "======" separator sets this handled-time log line apart from the ":"
                    // line sendEvent writes at queue time. Seeing one line without the other tells
                    // you whether the message was ever processed.
                    LogUtil2.logInfoTag(LOG_TAG, message[0] + "======" + message[1]);
                    // Uses the application context, not any caller's context, with the category as
                    // event id and the action as label. For example, trackCommentAt ends here as
                    // onEvent(context, "Comment", "comment_@").
                    MobclickAgent.onEvent(XApplication.getContext(), message[0], message[1]);
                } 
                break;
                
                // Unknown message kinds are ignored without logging.
                default:
                break;
            }
        }
    }

    // use to track event collection
    public static void trackCommentText() {
        // Every outer-class Comment method shares the event id "Comment" and differs only in its
        // label, so reports list them as labels of one event rather than as separate events.
        sendEvent("Comment", "comment_text");
    }

    public static void trackCommentWithPhoto() {
        sendEvent("Comment", "comment_withPhoto");
    }

    public static void trackCommentWithFace() {
        sendEvent("Comment", "comment_withFace");
    }

    public static void trackCommentAt() {
        // The label keeps the '@' character exactly as written. Labels are compared as exact
        // strings, so any change here starts a new label in reports.
        sendEvent("Comment", "comment_@");
    }

    public static void trackCommentOnFeed() {
        // The uppercase labels here and in trackCommentOnDetail sit under the same "Comment" id as
        // the mixed-case labels above. Case matters, so each spelling is its own label.
        sendEvent("Comment", "COMMENT_ON_FEED");
    }

    public static void trackCommentOnDetail() {
        sendEvent("Comment", "COMMENT_ON_DETAIL");
    }
    /**
     * comment_PhotoSuccess
     */
    public static void trackCommentPhotoSuccess() {
        // Also reported under "Comment". Only the label separates a successful photo comment from
        // trackCommentWithPhoto's comment_withPhoto.
        sendEvent("Comment", "comment_PhotoSuccess");
    }

    public static void trackTopicDetailJoinOutside() {
        // Files under Circle_TopicDetail, the same category TopicDetailEvents holds in its
        // TOPIC_DETAIL field, so this label appears beside TopicDetail_JoinTopic and the others in
        // one event.
        sendEvent("Circle_TopicDetail", "TopicDetail_JoinTopicOutside");
    }
   
    /**
     * 设置主持人
     */
    public static void trackCircleSetHost() {
        // Sends exactly the same category and label as CircleManageEvents.setHost, so reports
        // cannot tell which of the two methods was called.
        sendEvent("CircleManage", "Circle_SetHost");
    }
   
    /**
     * 取消主持人
     */
    public static void trackCircleDeleteHost() {
        // Same pair as CircleManageEvents.deleteHost; the two calls merge in reports.
        sendEvent("CircleManage", "Circle_DeleteHost");
    }
   
    /**
     * 退出发布流程
     */
    public static void closeUploadFlow() {
        // Shares the FeedPublish category with trackCameraVideoEditCancel; the two differ only by
        // label.
        sendEvent("FeedPublish", "closeUploadFlow");
    }

    /**
     * 取消视频编辑
     */
    public static void trackCameraVideoEditCancel() {
        sendEvent("FeedPublish", "cameraVideoEditCancel");
    }
   
    /**
     * 推荐标签点击事件
     */
    public static void trackRecommendLabel() {
        // The "Label" category is shared with every LabelEvents method, so Recommend_Label is
        // reported as one more label of that event.
        sendEvent("Label", "Recommend_Label");
    }


    // 事件交给主线程的Handler上报
    private static void sendEvent(final String category, final String actionName) {
        // Logged on the caller's thread before the message is queued, so this line appears even
        // when the handler has not yet run. Null arguments print as "null" here through string
        // concatenation.
        LogUtil2.logInfoTag(LOG_TAG, category + ":" + actionName);
        // obtainMessage takes a Message from the shared pool and sets both its what and its target
        // to EVENT_HANDLER. sendToTarget relies on that target.
        Message message = EVENT_HANDLER.obtainMessage(EVENT_MESSAGE_ID);
        // A fresh array for each call, because earlier messages may still be waiting in the queue.
        // Reusing one array would let a later call overwrite a pair that has not yet been
        // reported.
        message.obj = new String[]{
                category, actionName
        };
        // Enqueues the message for immediate delivery and returns at once. Nothing is waited for
        // or checked, and the MobclickAgent call happens later on the handler's thread.
        message.sendToTarget();
    }

    public static void reportResume(Context context) {
        // Unlike the event methods, this runs synchronously on the caller's thread. MobclickAgent
        // is told first and ReYun.INSTANCE second, between a start and an end log line; a start
        // without an end in the logs means one of the two calls did not return normally.
        LogUtil2.logInfoTag(LOG_TAG, "umengapi onResume start");
        // MobclickAgent tracks sessions by pairing onResume with onPause, so each reportResume
        // should be matched by a reportPause on the same Context.
        MobclickAgent.onResume(context);
        // 热云数据Android SDK 启动及使用方法
        ReYun.INSTANCE.onResume(context);
        LogUtil2.logInfoTag(LOG_TAG, "umengapi onResume end");
    }

    public static void reportPause(Context context) {
        LogUtil2.logInfoTag(LOG_TAG, "umengapi onPause start");
        // Same order as reportResume, MobclickAgent and then ReYun.INSTANCE, so the two SDKs see
        // pause in the same sequence as they saw resume.
        MobclickAgent.onPause(context);
        // 热云数据Android SDK 启动及使用方法
        ReYun.INSTANCE.onPause(context);
        LogUtil2.logInfoTag(LOG_TAG, "umengapi onPause end");
    }

    /**
     * A single event: category black_list with label add_black_list, queued like every other
     * event.
     */
    public static class BlackListEvents {
        public static void addToBlackList() {
            sendEvent("black_list", "add_black_list");
        }
    }

    /**
     * Three labels under one special_follow event: setting a special follow and switching the list
     * between special follows and all follows.
     */
    public static class SpecialFollowEvents {
        public static void setSpecialFollow() {
            sendEvent("special_follow", "set_special_follow");
        }

        public static void switchSpecialFollow() {
            sendEvent("special_follow", "switch_special_follow");
        }

        public static void switchAllFollow() {
            sendEvent("special_follow", "switch_all_follow");
        }
    }

    /**
     * Shares the "Label" category with the outer trackRecommendLabel, so all six label-related
     * actions are reported as labels of one event.
     */
    public static class LabelEvents {
        /**
         * 点击标签
         */
        public static void openLabelDetail() {
            sendEvent("Label", "Label_Detail");
        }
        
        /**
         * 订阅标签
         */
        public static void subscribeLabel() {
            sendEvent("Label", "Subscribe");
        }

        /**
         * 取消订阅标签
         */
        public static void cancelSubscribeLabel() {
            sendEvent("Label", "Subscribe_Cancel");
        }

        /**
         * 参与标签
         */
        public static void joinLabel() {
            sendEvent("Label", "Join_Label");
        }

        /**
         * 添加订阅标签 (the subscribed labels page's add button)
         */
        public static void addSubscribeLabel() {
            sendEvent("Label", "Add_Subscribe");
        }

    }

    public static class SystemMessageEvents {
        /**
         * Prepended to every label in this group, followed by a type word, a colon and the
         * caller's value. Its value is read at each call, since it is a plain static field.
         */
        private static String PREFIX = "system_notification_click_";

        /**
         * 点击feed系统消息
         */
        public static void feedClick(String id) {
            // The id becomes part of the label. For example, feedClick("42") reports
            // "system_notification_click_feed:42", and a null id reports
            // "system_notification_click_feed:null" through string concatenation, so each distinct
            // id yields a distinct label.
            sendEvent("SystemMessageEvent", PREFIX + "feed:" + id);
        }

        /**
         * 点击link系统消息
         */
        public static void linkClick(String url) {
            // The whole url is placed in the label unchanged, so two urls that differ in any
            // character are counted apart.
            sendEvent("SystemMessageEvent", PREFIX + "link:" + url);
        }

        /**
         * 点击user系统消息
         */
        public static void userClick(String id) {
            sendEvent("SystemMessageEvent", PREFIX + "user:" + id);
        }

        /**
         * 点击contest系统消息
         */
        public static void contestClick(String id) {
            sendEvent("SystemMessageEvent", PREFIX + "contest:" + id);
        }

        /**
         * 点击topic系统消息
         */
        public static void topicClick(String topic) {
            // Takes topic text rather than an id, but builds the label the same way: prefix,
            // "topic:", then the value as given.
            sendEvent("SystemMessageEvent", PREFIX + "topic:" + topic);
        }

        /**
         * 点击album系统消息
         */
        public static void albumClick(String id) {
            sendEvent("SystemMessageEvent", PREFIX + "album:" + id);
        }

        /**
         * 点击circle系统消息
         */
        public static void circleClick(String circle) {
            // Like topicClick, the circle string goes into the label verbatim after "circle:".
            sendEvent("SystemMessageEvent", PREFIX + "circle:" + circle);
        }
    }

    /**
     * Five labels under FollowRecommend: three interactions with a recommended item and the two
     * positions of the recommendation switch.
     */
    public static class FollowRecommendEvents {
        /**
         * 单击赞
         */
        public static void clickPraise() {
            sendEvent("FollowRecommend", "FollowRecommendPraise");
        }

        /**
         * 单击关注
         */
        public static void clickFollow() {
            sendEvent("FollowRecommend", "FollowRecommendFollow");
        }

        /**
         * 单击评论
         */
        public static void clickComment() {
            sendEvent("FollowRecommend", "FollowRecommendComment");
        }

        /**
         * 推荐帖子开关 打开
         */
        public static void switchOn() {
            sendEvent("FollowRecommend", "FollowRecommendOn");
        }

        /**
         * 推荐帖子开关 关闭
         */
        public static void switchOff() {
            sendEvent("FollowRecommend", "FollowRecommendOff");
        }
    }

    /**
     * Actions on another user's info page. Three of them file under OtherInfo, but
     * clickPrivateLetter reports under new_PrivateLetter, so it does not appear in the OtherInfo
     * event.
     */
    public static class OtherInfoEvents {
        /**
         * 单击"关注"
         */
        public static void clickFollow() {
            sendEvent("OtherInfo", "OtherInfo_Follow");
        }

        /**
         * 单击"粉丝"
         */
        public static void clickFans() {
            sendEvent("OtherInfo", "OtherInfo_Fans");
        }

        /**
         * 单击头像
         */
        public static void clickHeadPortrait() {
            sendEvent("OtherInfo", "OtherInfo_HeadPortrait");
        }

        /**
         * 单击"私信"
         */
        public static void clickPrivateLetter() {
            // Category new_PrivateLetter with an OtherInfo_ label; look for it under
            // new_PrivateLetter, not under OtherInfo.
            sendEvent("new_PrivateLetter", "OtherInfo_PrivateLetter");
        }
    }

    /**
     * Every method reports under new_PersonalInfo. The labels Follow and Fans here are separate
     * from the Follow category used by FollowEvents, because labels are grouped by their event id.
     */
    public static class PersonalInfoEvents {
        /**
         * 进入个人信息页
         */
        public static void clickPersonalInfo() {
            sendEvent("new_PersonalInfo", "new_PersonalInfo_Click");
        }

        /**
         * 单击"关注"标签
         */
        public static void clickFollow() {
            sendEvent("new_PersonalInfo", "Follow");
        }

        /**
         * 单击"粉丝"标签
         */
        public static void clickFans() {
            sendEvent("new_PersonalInfo", "Fans");
        }

        /**
         * 单点头像
         */
        public static void clickHeadPortrait() {
            sendEvent("new_PersonalInfo", "UserHeadPortrait");
        }

        /**
         * 单点背景大图
         */
        public static void clickFrontPage() {
            sendEvent("new_PersonalInfo", "UserFrontPage");
        }

        /**
         * 单点等级
         */
        public static void clickLevel() {
            sendEvent("new_PersonalInfo", "UserLevel");
        }

        /**
         * 单点设置
         */
        public static void clickSetting() {
            sendEvent("new_PersonalInfo", "UserSetting");
        }
    }

    /**
     * Four labels under the Photography event, covering entry to a photo contest, joining it, and
     * viewing its rules and prizes.
     */
    public static class PhotographyEvents {
        /**
         * 参加摄影比赛
         */
        public static void joinContest() {
            sendEvent("Photography", "Join_Contest");
        }

        /**
         * 查看摄影比赛规则
         */
        public static void seeRule() {
            sendEvent("Photography", "See_rule");
        }

        /**
         * 进入摄影比赛
         */
        public static void enterContest() {
            sendEvent("Photography", "Enter_Contest");
        }

        /**
         * 查看摄影比赛奖品
         */
        public static void seePrize() {
            sendEvent("Photography", "See_prize");
        }
    }

    /**
     * Every method reports under message_notification. That one event mixes update-prompt choices,
     * message page navigation and taps on pushed alerts, told apart only by label.
     */
    public static class MessageNotificationEvents {
        /**
         * 取消版本更新
         */
        public static void cancelUpdateVersion() {
            sendEvent("message_notification", "Update_CancelVersion");
        }

        /**
         * 下载版本
         */
        public static void downloadUpdateVersion() {
            sendEvent("message_notification", "Update_DownloadVersion");
        }

        /**
         * 强制更新版本
         */
        public static void forceDownloadUpdate() {
            // Forced-update choices use the Update_Force prefix, so they stay distinct from the
            // optional-update labels Update_CancelVersion and Update_DownloadVersion.
            sendEvent("message_notification", "Update_ForceDownload");
        }

        /**
         * 取消强制更新版本
         */
        public static void forceCancelUpdate() {
            sendEvent("message_notification", "Update_ForceCancel");
        }


        /**
         * 进入消息页
         */
        public static void clickMessage() {
            sendEvent("message_notification", "message_Click");
        }

        /**
         * 消息页进入tab页
         */
        public static void clickSecondMessage() {
            sendEvent("message_notification", "messageSecond_Click");
        }

        /**
         * 消息页进入消息通知页
         */
        public static void clickMessageNotification() {
            sendEvent("message_notification", "messageNotification_Click");
        }


        /**
         * 对'消息通知页'上详情的点击
         */
        public static void clickMessageNotificationDetail() {
            sendEvent("message_notification", "messageNotificationDetail_Click");
        }

        /**
         * 对'评论页'详情的点击
         */
        public static void clickMessageComment() {
            sendEvent("message_notification", "messageComment_Click");
        }

        /**
         * 对'私信页'详情的点击
         */
        public static void clickMessagePrivate() {
            sendEvent("message_notification", "messagePrivate_Click");
        }

        /**
         * 对'我的页'详情的点击
         */
        public static void clickMessageMy() {
            sendEvent("message_notification", "messageMy_Click");
        }


        /**
         * 对'消息通知页-关注页'详情的点击
         */
        public static void clickMessageNotificationFollow() {
            sendEvent("message_notification", "messageNotificationFollow_Click");
        }

        /**
         * 对'消息通知页-喜欢页'详情的点击
         */
        public static void clickMessageNotificationLike() {
            sendEvent("message_notification", "messageNotificationLike_Click");
        }

        /**
         * 对'消息通知页-圈子页'详情的点击
         */
        public static void clickMessageNotificationCircle() {
            sendEvent("message_notification", "messageNotificationCircle_Click");
        }


        /**
         * 系统消息提醒的点击
         */
        public static void clickSystemNotification() {
            // This label matches SystemMessageEvents' prefix without its trailing underscore, but
            // it sits under message_notification instead of SystemMessageEvent, so the two are
            // separate events.
            sendEvent("message_notification", "system_notification_click");
        }

        /**
         * 关注页面的推送
         */
        public static void clickFollowAlert() {
            sendEvent("message_notification", "follow_notification_click");
        }

        /**
         * 喜欢页面的推送
         */
        public static void clickLikeAlert() {
            sendEvent("message_notification", "like_notification_click");
        }

        /**
         * @页面的推送
         */
        public static void clickAtMeAlert() {
            sendEvent("message_notification", "atMe_notification_click");
        }

        /**
         * 评论页面的推送
         */
        public static void clickCommentAlert() {
            sendEvent("message_notification", "comment_notification_click");
        }

        /**
         * 私信页面的推送
         */
        public static void clickPrivateLetterAlert() {
            // Last of the push-alert labels. Each follows the pattern type plus
            // _notification_click, where the type names the page the alert opens.
            sendEvent("message_notification", "private_letter_notification_click");
        }
    }

    public static class CircleManageEvents {
        /**
         * Holds "CircleManage", the same string the outer trackCircleSetHost and
         * trackCircleDeleteHost pass literally. All of them land in one event.
         */
        private static String CIRCLE_MANAGE = "CircleManage";

        /**
         * 删除话题
         */
        public static void deleteTopic() {
            // Topic management labels carry the Circle_ prefix, just like the host labels further
            // down.
            sendEvent(CIRCLE_MANAGE, "Circle_DeleteTopic");
        }

        /**
         * 置顶话题
         */
        public static void setTopTopic() {
            sendEvent(CIRCLE_MANAGE, "Circle_SetTopTopic");
        }

        /**
         * 编辑话题
         */
        public static void editTopic() {
            sendEvent(CIRCLE_MANAGE, "Circle_EditTopic");
        }

        /**
         * 设置主持人
         */
        public static void setHost() {
            sendEvent(CIRCLE_MANAGE, "Circle_SetHost");
        }

        /**
         * 删除主持人
         */
        public static void deleteHost() {
            sendEvent(CIRCLE_MANAGE, "Circle_DeleteHost");
        }

        /**
         * 更换主持人
         */
        public static void changeHost() {
            // changeHost has no counterpart in the outer class, unlike setHost and deleteHost.
            sendEvent(CIRCLE_MANAGE, "Circle_ChangeHost");
        }
    }

    public static class TopicDetailEvents {
        /**
         * Holds "Circle_TopicDetail", the category the outer trackTopicDetailJoinOutside also
         * uses.
         */
        private static String TOPIC_DETAIL = "Circle_TopicDetail";

        /**
         * 参加话题
         */
        public static void joinTopic() {
            // TopicDetail_JoinTopic and the outer TopicDetail_JoinTopicOutside are different
            // labels of the same event.
            sendEvent(TOPIC_DETAIL, "TopicDetail_JoinTopic");
        }

        /**
         * 圈子点击
         */
        public static void circleClick() {
            sendEvent(TOPIC_DETAIL, "TopicDetail_Circle");
        }

        /**
         * link点击
         */
        public static void linkClick() {
            sendEvent(TOPIC_DETAIL, "TopicDetail_LinkClick");
        }
    }

    /**
     * Seven labels under TaskLevel, each prefixed TaskLevel_. clickNote carries no doc comment and
     * reports TaskLevel_Note.
     */
    public static class TaskLevelEvents {
        /**
         * 发布点击
         */
        public static void publishClick() {
            sendEvent("TaskLevel", "TaskLevel_Publish_Click");
        }

        /**
         * 成长体系参加事件
         */
        public static void takePart() {
            sendEvent("TaskLevel", "TaskLevel_TakePart");
        }

        /**
         * 成长体系参加话题事件
         */
        public static void inTopic() {
            sendEvent("TaskLevel", "TaskLevel_Intopic");
        }

        /**
         * Ptobe入口点击
         */
        public static void clickPtobeEntry() {
            sendEvent("TaskLevel", "TaskLevel_Ptobe");
        }

        /**
         * Mito入口点击
         */
        public static void clickMito() {
            sendEvent("TaskLevel", "TaskLevel_Mito");
        }

        /**
         * 积分商城点击
         */
        public static void clickIntegralMall() {
            sendEvent("TaskLevel", "TaskLevel_IntegralMall");
        }

        public static void clickNote() {
            sendEvent("TaskLevel", "TaskLevel_Note");
        }
    }

    /**
     * Actions on a special post, all under the SpecialTopic category with SpecialTopic_ labels.
     */
    public static class SpecialTopicEvents {
        /**
         * 进入特别的帖子
         */
        public static void detail() {
            sendEvent("SpecialTopic", "SpecialTopic_Detail");
        }

        /**
         *点赞特别的帖子
         */
        public static void like() {
            sendEvent("SpecialTopic", "SpecialTopic_Like");
        }

        /**
         * 关注特别的帖子的发布者
         */
        public static void follow() {
            sendEvent("SpecialTopic", "SpecialTopic_Follow");
        }

        /**
         * 加入特别的帖子的圈子
         */
        public static void joinCircle() {
            sendEvent("SpecialTopic", "SpecialTopic_JoinCircle");
        }

        /**
         *加入特别的帖子的话题
         */
        public static void joinTopic() {
            sendEvent("SpecialTopic", "SpecialTopic_JoinTopic");
        }

        /**
         * 评论特别的帖子
         */
        public static void comment() {
            sendEvent("SpecialTopic", "SpecialTopic_Comment");
        }
    }
    
    /**
     * Share actions under new_Forward. Channel labels start with Forward_ and content-type labels
     * start with FORWARD_; because case matters, these form two distinct label families.
     */
    public static class ForwardEvents {
        /**
         * QQ
         */
        public static void qqForward() {
            sendEvent("new_Forward", "Forward_QQ");
        }

        /**
         * 微博
         */
        public static void weiboForward() {
            sendEvent("new_Forward", "Forward_Weibo");
        }

        /**
         * 微信
         */
        public static void weixinForward() {
            sendEvent("new_Forward", "Forward_Weixin");
        }
        /**
         * 微信朋友圈
         */
        public static void weixinFriendForward() {
            sendEvent("new_Forward", "Forward_WeiXinFriend");
        }
        /**
         * 复制链接
         */
        public static void copyLinkForward() {
            sendEvent("new_Forward", "Forward_Copylink");
        }
        /**
         * 点击分享的主题
         */
        public static void subjectForward() {
            sendEvent("new_Forward", "FORWARD_Subject");
        }
        /**
         * 点击分享的比赛
         */
        public static void contestForward() {
            sendEvent("new_Forward", "FORWARD_Contest");
        }
        /**
         * 点击分享的用户
         */
        public static void userForward() {
            sendEvent("new_Forward", "FORWARD_User");
        }
    }

    /**
     * Upload type choice, reported under UploadPhotoType with the labels SINGLE, GIF and the exact
     * string passed by selectVideoType.
     */
    public static class UploadPhotoTypeEvents {
        /**
         * 选择单图类型
         */
        public static void selectSinglePhotoType() {
            sendEvent("UploadPhotoType", "SINGLE");
        }

        /**
         * 选择gif类型
         */
        public static void selectGifType() {
            sendEvent("UploadPhotoType", "GIF");
        }

        /**
         * 选择video类型
         */
        public static void selectVideoType() {
            sendEvent("UploadPhotoType", "vedio");
        }
    }

    /**
     * Three video play contexts, all under VideoPlay, each label ending in VideoPlay.
     */
    public static class VideoPlayEvents {
        /**
         * follow,主页视频播放
         */
        public static void playFollowVideo() {
            sendEvent("VideoPlay", "followVideoPlay");
        }

        /**
         * 动态详情视频播放
         */
        public static void playFeedDetailVideo() {
            sendEvent("VideoPlay", "feedDetailVideoPlay");
        }

        /**
         * 全屏视频播放
         */
        public static void playFullscreenVideo() {
            sendEvent("VideoPlay", "fullscreenVideoPlay");
        }
    }

    /**
     * Ten labels under Follow. OtherInfoFollow and OtherInfoFans here are different from the
     * OtherInfo_Follow and OtherInfo_Fans labels that OtherInfoEvents sends under the OtherInfo
     * category.
     */
    public static class FollowEvents {
        /**
         * 进入关注详情
         */
        public static void detail() {
            sendEvent("Follow", "Follow_Detail");
        }

        /**
         * 关注收藏
         */
        public static void favorite() {
            sendEvent("Follow", "Follow_Favorite");
        }

        /**
         * 关注页面中的关注
         */
        public static void otherInfoFollow() {
            sendEvent("Follow", "OtherInfoFollow");
        }

        /**
         * 关注页面中的粉丝
         */
        public static void otherInfoFans() {
            sendEvent("Follow", "OtherInfoFans");
        }

        /**
         * 添加好友
         */
        public static void addFriend() {
            sendEvent("Follow", "AddFriend");
        }

        /**
         * 推荐用户点击量
         */
        public static void recommendUser() {
            sendEvent("Follow", "RecommendUser");
        }

        /**
         * 进入个人信息的点击量
         */
        public static void personInfo() {
            sendEvent("Follow", "PersonInfo");
        }

        /**
         * 关注顶部
         */
        public static void followTop() {
            sendEvent("Follow", "FollowTop");
        }

        /**
         * 关注消息
         */
        public static void followMessage() {
            sendEvent("Follow", "Follow_FollowMessage");
        }

        /**
         * 来自圈子的用户
         */
        public static void circleUser() {
            sendEvent("Follow", "CircleUser");
        }
    }

    /**
     * Photo detail page actions under PhotoDetail. The two feed labels carry a PhotoDetail_
     * prefix; the view and save labels do not.
     */
    public static class PhotoDetailEvents {
        public static void feedsDetail() {
            sendEvent("PhotoDetail", "PhotoDetail_feeds_Detail");
        }

        public static void feeds() {
            sendEvent("PhotoDetail", "PhotoDetail_feeds");
        }

        /**
         * 上报 拍摄参数
         */
        public static void exifInfo() {
            sendEvent("PhotoDetail", "ExifInfo");
        }

        /**
         * 上报 图片备注
         */
        public static void photoRemark() {
            sendEvent("PhotoDetail", "PhotoRemark");
        }

        /**
         * 上报 原图
         */
        public static void originPhoto() {
            sendEvent("PhotoDetail", "OriginPhoto");
        }

        /**
         * 上报 保存小图
         */
        public static void saveThumbnail() {
            sendEvent("PhotoDetail", "SaveThumbnail");
        }

        /**
         * 上报 保存原图
         */
        public static void savePhoto() {
            sendEvent("PhotoDetail", "SavePhoto");
        }

        /**
         * 上报 保存带Logo图
         */
        public static void saveLogoPhoto() {
            sendEvent("PhotoDetail", "SaveLogoPhoto");
        }
    }

    /**
     * Six labels under DetailMore, mostly with a detailmore_ prefix. privateLetter instead reports
     * detailPrivateLetter.
     */
    public static class DetailMoreEvents {
        public static void detailMoreFeed() {
            sendEvent("DetailMore", "detailmore_FEED");
        }

        public static void detailMore() {
            sendEvent("DetailMore", "detailmore");
        }

        public static void collect() {
            sendEvent("DetailMore", "detailmore_collect");
        }

        public static void privateLetter() {
            sendEvent("DetailMore", "detailPrivateLetter");
        }

        public static void report() {
            sendEvent("DetailMore", "detailmore_report");
        }

        public static void delete() {
            sendEvent("DetailMore", "detailmore_delete");
        }
    }

    /**
     * Favorite actions under userFavorite, split into PHOTO_ and MorePage_ label families.
     */
    public static class UserFavoriteEvents {
        public static void photoFeed() {
            sendEvent("userFavorite", "PHOTO_FEED");
        }

        public static void photoDetail() {
            sendEvent("userFavorite", "PHOTO_DETAIL");
        }

        public static void prettyPic() {
            sendEvent("userFavorite", "PHOTO_prettyPic");
        }

        public static void likeAvatar() {
            sendEvent("userFavorite", "MorePage_LikeAvatar");
        }

        public static void likeCount() {
            sendEvent("userFavorite", "MorePage_LikeCount");
        }
    }

    /**
     * Upload flow steps under Upload, each label starting upload_.
     */
    public static class UploadEvents {
        public static void releaseUpload() {
            sendEvent("Upload", "upload_release");
        }

        public static void reuploadRelease() {
            sendEvent("Upload", "upload_reupload_release");
        }

        public static void topicUpload() {
            sendEvent("Upload", "upload_topic");
        }

        public static void remindUpload() {
            sendEvent("Upload", "upload_remind");
        }

        public static void locationUpload() {
            sendEvent("Upload", "upload_location");
        }
    }

    /**
     * Share targets picked during upload, under UploadShareTarget; the Weixin label is spelled
     * exactly as written in shareWeixin.
     */
    public static class UploadShareTargetEvents {
        public static void shareQqSpace() {
            sendEvent("UploadShareTarget", "Upload_SHARE_QQSPACE");
        }

        public static void shareWeibo() {
            sendEvent("UploadShareTarget", "Upload_SHARE_WEIBO");
        }

        public static void shareWeixin() {
            sendEvent("UploadShareTarget", "Upload_SHARE_WEXIN");
        }
    }

    /**
     * The largest group, covering source selection, labels, failures and publish steps, all under
     * UpLoadPhoto. uploadPhotoFailed also writes to a second category, UploadPhotoFailType.
     */
    public static class UpLoadPhotoEvents {
        public static void selectCameraPhoto() {
            sendEvent("UpLoadPhoto", "SELECT_PHOTO_FROM_CAMERA");
        }

        public static void selectAlbumPhoto() {
            sendEvent("UpLoadPhoto", "SELECT_PHOTO_FROM_ALBUM");
        }

        public static void selectCameraVideo() {
            sendEvent("UpLoadPhoto", "SELECT_Video_FROM_CAMERA");
        }

        public static void atUser() {
            sendEvent("UpLoadPhoto", "SELECT_AT_USER");
        }

        public static void selectLocation() {
            sendEvent("UpLoadPhoto", "SELECT_LOCATION");
        }

        public static void originPhoto() {
            sendEvent("UpLoadPhoto", "ORIGIN_PHOTO");
        }

        public static void processedPhoto() {
            sendEvent("UpLoadPhoto", "PROCESSED_PHOTO");
        }

        public static void zeroSelectedLabel() {
            sendEvent("UpLoadPhoto", "ZERO_SELECTED_LABEL");
        }

        public static void selectedLabel() {
            sendEvent("UpLoadPhoto", "SELECTED_LABEL");
        }

        public static void customLabel() {
            sendEvent("UpLoadPhoto", "SELECT_CUSTOM_LABEL");
        }

        /**
         * Reports one failure as two events: a generic failure count, then one failure-type label
         * chosen by matching errorCode against fixed strings.
         */
        public static void uploadPhotoFailed(String errorCode) {
            // Sent before any matching, so it is recorded for every call regardless of errorCode.
            sendEvent("UpLoadPhoto", "POST_PHOTO_FAILED");
            // Calling equals on the literal means a null errorCode does not throw. Null simply
            // matches no branch and ends as SERVER_INTERNAL_ERROR. Matching is exact, so " 25000"
            // with a space also falls through to the last branch.
            if ("25000".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "HTTP_READ_TIMEOUT");
            } else if ("25001".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "HTTP_WRITE_TIMEOUT");
            } else if ("25002".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "HTTP_EXCEPTION");
            } else if ("25006".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "VIDEO_CUT_FAIL");
            } else if ("25007".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "VIDEO_ENCODE_FAIL");
            } else if ("1110".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "SUBJECT_DELETED");
            } else if ("100003".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "BLOCK_ORDER_ERROR");
            } else if ("100023".equals(errorCode)
                    || "100024".equals(errorCode)
                    || "100025".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "PHOTO_PROCESS_FAIL");
            } else if ("100028".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "WATERMARK_FAIL");
            } else if ("1006".equals(errorCode)) {
                // Only the exact string "1006" gets this label with its code suffix, which keeps
                // it apart from the catch-all SERVER_INTERNAL_ERROR below.
                sendEvent("UploadPhotoFailType", "SERVER_INTERNAL_ERROR_1006");
            } else if ("300001".equals(errorCode) 
                    || "300002".equals(errorCode) 
                    || "300003".equals(errorCode) 
                    || "300004".equals(errorCode)
                    || "9001".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "NEGOTIATE_ERROR");
            } else if ("25009".equals(errorCode)) {
                sendEvent("UploadPhotoFailType", "CREATE_HTTP_CONNECTION_ERROR");
            } else {
                // Catch-all for any code not listed above, including null and the empty string.
                // Exactly one UploadPhotoFailType event is sent per call, because the branches are
                // mutually exclusive.
                sendEvent("UploadPhotoFailType", "SERVER_INTERNAL_ERROR");
            }
        }
        /**
         * 发布
         */
        public static void publishClick() {
            // The publish-flow labels use SELECT_ for steps on the selection screen and POST_ for
            // steps on the posting screen.
            sendEvent("UpLoadPhoto", "SELECT_Publish_Click");
        }
        /**
         * 下一步
         */
        public static void nextClick() {
            sendEvent("UpLoadPhoto", "SELECT_Next");
        }
        /**
         * 确认发布
         */
        public static void postPublishClick() {
            sendEvent("UpLoadPhoto", "POST_Publish_Click");
        }
        /**
         * 取消发布
         */
        public static void postCancelClick() {
            sendEvent("UpLoadPhoto", "POST_Cancel_Click");
        }
        /**
         * 话题选择
         */
        public static void topicSelect() {
            sendEvent("UpLoadPhoto", "SELECT_TOPIC");
        }
        /**
         * 话题搜索
         */
        public static void topicSearch() {
            sendEvent("UpLoadPhoto", "SELECT_TOPIC_SEARCH");
        }
        /**
         * 添加文件
         */
        public static void addFile() {
            sendEvent("UpLoadPhoto", "POST_ADD_FILE");
        }
        /**
         * 查看文件
         */
        public static void seeFile() {
            sendEvent("UpLoadPhoto", "POST_SEE_FILE");
        }
        /**
         * 转载
         */
        public static void repostPhoto() {
            // Reposting reports REPOST_PHOTO, with no SELECT_ or POST_ prefix.
            sendEvent("UpLoadPhoto", "REPOST_PHOTO");
        }
        /**
         * 点击上传
         */
        public static void clickUpload() {
            sendEvent("UpLoadPhoto", "UpLoadPhoto_Click");
        }

        /**
         * The photo chooser's offer to download the phone maker's camera: taken, or declined.
         */
        public static void downloadCamera() {
            // Paired with cancelDownloadCamera below. The doc comment covers both, and each
            // reports its own label under UpLoadPhoto.
            sendEvent("UpLoadPhoto", "DOWNLOAD_CAMERA");
        }

        public static void cancelDownloadCamera() {
            sendEvent("UpLoadPhoto", "CANCEL_DOWNLOAD_CAMERA");
        }
    }

    /**
     * Settings page actions under Setting. The labels are mostly plain CamelCase names, with the
     * exception of the two FollowView_ view-mode labels.
     */
    public static class SettingEvents {
        public static void saveUserProfile() {
            sendEvent("Setting", "SaveUserProfile");
        }

        public static void messageSetOff() {
            sendEvent("Setting", "MessageSetOff");
        }

        public static void recommendSetOff() {
            sendEvent("Setting", "RecommendSetOff");
        }

        /**
         * followViewGrid and followViewCard report the two follow-list layouts as separate labels.
         */
        public static void followViewGrid() {
            sendEvent("Setting", "FollowView_Grid");
        }

        public static void followViewCard() {
            sendEvent("Setting", "FollowView_Card");
        }

        public static void recommendToFriend() {
            sendEvent("Setting", "RecommendToFriend");
        }

        public static void invitingToFriend() {
            sendEvent("Setting", "InvitingToFriend");
        }
        public static void cleanCache() {
            sendEvent("Setting", "CleanCache");
        }
        public static void checkVersion() {
            sendEvent("Setting", "CheckVersion");
        }
        public static void quitApp() {
            sendEvent("Setting", "QuitApp");
        }
        public static void feedback() {
            sendEvent("Setting", "Feedback");
        }
    }

    /**
     * One label under the lowercase category search.
     */
    public static class SearchEvents {
        public static void searchHotClick() {
            sendEvent("search", "search_hot_click");
        }
    }

    /**
     * Circle page actions, all under CirclePage, though outCircle and circleCenterBuilder use
     * CircleSetting_ and CircleCenter_ label prefixes.
     */
    public static class CirclePageEvents {
        /**
         * 退出圈子点击
         */
        public static void outCircle() {
            // The label starts with CircleSetting_ while the event id stays CirclePage.
            sendEvent("CirclePage",
                    "CircleSetting_OutCircle");
        }

        /**
         * 加入圈子点击
         */
        public static void joinCircle() {
            sendEvent("CirclePage",
                    "CirclePage_JoinCircle");
        }

        /**
         * 圈子设置点击
         */
        public static void setting() {
            sendEvent("CirclePage",
                    "CirclePage_Setting");
        }

        /**
         * person carries no doc comment and reports CirclePage_Person.
         */
        public static void person() {
            sendEvent("CirclePage", "CirclePage_Person");
        }

        /**
         * 话题形式点击
         */
        public static void topicFormat() {
            sendEvent("CirclePage",
                    "CirclePage_TopicFormat");
        }

        /**
         * 图片形式点击
         */
        public static void picFormat() {
            sendEvent("CirclePage",
                    "CirclePage_PicFormat");
        }

        /**
         * 圈子话题点击
         */
        public static void circleTopic() {
            sendEvent("CirclePage",
                    "CirclePage_CircleTopic");
        }

        /**
         * 创建话题点击
         */
        public static void buildTopic() {
            sendEvent("CirclePage",
                    "CirclePage_BuildTopic");
        }

        /**
         * 点赞点击
         */
        public static void like() {
            sendEvent("CirclePage", "CirclePage_Like");
        }

        /**
         * 申请按钮
         */
        public static void apply() {
            sendEvent("CirclePage", "CirclePage_Apply");
        }

        /**
         * 创建圈子
         */
        public static void circleCenterBuilder() {
            sendEvent("CirclePage",
                    "CircleCenter_Builder");
        }
    }

    /**
     * Circle list actions under Circle-List. The hyphen in the category is part of the event id
     * string.
     */
    public static class CircleListEvents {
        /**
         * 查看所有圈子点击
         */
        public static void all() {
            sendEvent("Circle-List", "Circle-List_All");
        }
        /**
         * The caller's type string becomes the label unchanged. A caller passing "Circle-List_All"
         * would therefore merge with the all() event's label.
         */
        public static void listClick(String type) {
            sendEvent("Circle-List", type);
        }
        public static void click() {
            sendEvent("Circle-List", "Circle-List_Click");
        }
        public static void joinCircle() {
            sendEvent("Circle-List",
                    "Circle-List_JoinCircle");
        }

    }

    /**
     * Actions on the hot section of discovery, under the Dis-hot category.
     */
    public static class DiscoveryHotEvents {
        /**
         * 热门 全部菜单点击
         */
        public static void allSpecial() {
            sendEvent("Dis-hot", "Dis-hot_All_Special");
        }

        /**
         * 热门 摄影大赛点击
         */
        public static void photocontestClick() {
            sendEvent("Dis-hot",
                    "Dis-hot_Photocontest_Click");
        }

        /**
         * 热门  摄影学堂点击
         */
        public static void schoolOfPhotographyClick() {
            sendEvent("Dis-hot",
                    "Dis-hot_Schoolofphotography_Click");
        }

        /**
         * 热门  身边美好点击
         */
        public static void nearTheBeautifulClick() {
            sendEvent("Dis-hot",
                    "Dis-hot_Nearthebeautiful_Click");
        }

        /**
         * 热门 美图推荐 fragment 点击
         */
        public static void prettyPictureFragmentClick() {
            sendEvent("Dis-hot",
                    "Dis-hot_PrettyPicture_Fragment_Click");
        }
    }

    /**
     * Discovery tab actions under the lowercase category discovery.
     */
    public static class DiscoveryEvents {
        /**
         * 发现菜单切换点击
         */
        public static void tabClick() {
            sendEvent("discovery", "discovery_tab_click");
        }

        /**
         * hotfragment 点击
         */
        public static void hotFragmentClick() {
            sendEvent("discovery",
                    "discovery_hot_fragment_click");
        }

        /**
         * 搜索按钮点击
         */
        public static void searchClick() {
            sendEvent("discovery", "discovery_search_click");
        }
    }

    /**
     * Home page navigation under HomePage, with labels prefixed HomePage_.
     */
    public static class HomePageEvents {
        /**
         * 单击主页
         */
        public static void click() {
            sendEvent("HomePage", "HomePage_Click");
        }

        /**
         * 关注
         */
        public static void follow() {
            sendEvent("HomePage", "HomePage_Follow");
        }

        /**
         * 进入订阅详情页
         */
        public static void subscribeDetail() {
            sendEvent("HomePage",
                    "HomePage_SubscribeDetail");
        }

        /**
         * 进入圈子
         */
        public static void circle() {
            sendEvent("HomePage", "HomePage_Circle");
        }

        /**
         * 进入圈子详情
         */
        public static void circleDetail() {
            sendEvent("HomePage",
                    "HomePage_CircleDetail");
        }
    }

    /**
     * A single HaveALook_Click label under HaveALook.
     */
    public static class HaveALookEvents {
        /**
         * “去瞅一眼”的点击
         */
        public static void haveALookClick() {
            sendEvent("HaveALook", "HaveALook_Click");
        }
    }

    /**
     * Registration entry and method choices under new_Register. The click label begins with an
     * uppercase New_, unlike the category.
     */
    public static class RegisterEvents {
        /**
         * 注册点击
         */
        public static void clickRegister() {
            sendEvent("new_Register", "New_Register_Click");
        }

        /**
         * 手机注册事件
         */
        public static void phoneRegister() {
            sendEvent("new_Register", "Register_Phone");
        }

        /**
         * 邮箱注册事件
         */
        public static void emailRegister() {
            sendEvent("new_Register", "Register_Email");
        }

        /**
         * QQ注册事件
         */
        public static void qqRegister() {
            sendEvent("new_Register", "Register_QQ");
        }

        /**
         * 微博注册事件
         */
        public static void weiboRegister() {
            sendEvent("new_Register", "Register_weibo");
        }

        /**
         * 微信注册事件
         */
        public static void wechatRegister() {
            sendEvent("new_Register", "Register_wechat");
        }
    }

    /**
     * Login method choices under new_Log_in. wechatLogin reports Log_wechat, while RegisterEvents
     * uses Register_wechat for the same channel.
     */
    public static class LoginEvents {
        /**
         * 登录点击
         */
        public static void clickLogin() {
            sendEvent("new_Log_in", "New_Log_in_Click");
        }

        /**
         * 手机号码登录事件
         */
        public static void phoneLogin() {
            sendEvent("new_Log_in", "Log_Phone");
        }

        /**
         * 邮箱登录事件
         */
        public static void emailLogin() {
            sendEvent("new_Log_in", "Log_Email");
        }

        /**
         * 微信登录事件
         */
        public static void wechatLogin() {
            sendEvent("new_Log_in", "Log_wechat");
        }

        /**
         * QQ登录事件
         */
        public static void qqLogin() {
            sendEvent("new_Log_in", "Log_QQ");
        }

        /**
         * 微博登录事件
         */
        public static void weiboLogin() {
            sendEvent("new_Log_in", "Log_weibo");
        }
    }

    public static class PhotoEditEvents {
        /** A photo edited with the editor's filter number n (1 to 14). */
        public static void photoFxUsed(int n) {
            // The filter number is appended to PhotoFx without a range check. For example, n = 3
            // reports "PhotoFx3", and n = 0 or n = -2 would report "PhotoFx0" or "PhotoFx-2".
            sendEvent("PhotoEdit", "PhotoFx" + n);
        }

        /** A photo of a new post edited in the editor and taken back. */
        public static void photoEdited() {
            // Under the same PhotoEdit category as photoFxUsed, so both appear as labels of one
            // event.
            sendEvent("PhotoEdit", "PhotoEdited");
        }
    }

    /** The experts' review home: an expert opened, a reviewed work opened, a work contributed. */
    public static class ExpertReviewEvents {
        /**
         * The two open actions report under ExpertReview.
         */
        public static void openExpert() {
            sendEvent("ExpertReview", "Open_expert");
        }

        public static void openReviewedWork() {
            sendEvent("ExpertReview", "Open_reviewed_work");
        }

        public static void contribute() {
            // Files under new_Export, not ExpertReview, so contributions appear as a separate
            // event from the two open actions above.
            sendEvent("new_Export", "Contribute");
        }
    }
}
