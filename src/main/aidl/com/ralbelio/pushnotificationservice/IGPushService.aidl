package com.ralbelio.pushnotificationservice;

import com.ralbelio.pushnotificationservice.GPushContextInfo;
import com.ralbelio.pushnotificationservice.GPushBasicNotificationBuilder;
import com.ralbelio.pushnotificationservice.GPushCustomNotificationBuilder;

// The push service's interface to the apps bound to it; each call names its app by the context info.
interface IGPushService {
    void stopPush(in GPushContextInfo contextInfo);
    void resumePush(in GPushContextInfo contextInfo);
    boolean isPushStopped(in GPushContextInfo contextInfo);
    void setAliasAndTags(in GPushContextInfo contextInfo, String alias, in List<String> tags);
    void setPushTime(in GPushContextInfo contextInfo, in List<String> pushDays, int startHour, int endHour);
    void setSilenceTime(in GPushContextInfo contextInfo, int startHour, int startMinute, int endHour, int endMinute);
    void setLatestNotificationNumber(in GPushContextInfo contextInfo, int maxNumber);
    void setBasicNotificationBuilder(in GPushContextInfo contextInfo, in GPushBasicNotificationBuilder builder);
    void setCustomNotificationBuilder(in GPushContextInfo contextInfo, int builderId, in GPushCustomNotificationBuilder builder);
    void clearAllNotifications(in GPushContextInfo contextInfo);
    void clearNotificationById(in GPushContextInfo contextInfo, int notificationId);
    void unregisterApp(String appId);
}
