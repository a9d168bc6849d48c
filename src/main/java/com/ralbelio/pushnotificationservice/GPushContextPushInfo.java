package com.ralbelio.pushnotificationservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An app's push settings: kept by GPushInterface until the service is bound, and by GPushService
 * for each registered app.
 */
public class GPushContextPushInfo {
    public boolean m_bIsPushStoped = false;
    public String m_strAlias;
    public Set<String> m_setTags;
    /** Days of the week, 0 Sunday to 6 Saturday; null for every day. */
    public Set<Integer> m_setPushDays;
    public int m_nPushStartHour = 0;
    public int m_nPushEndHour = 23;
    public int m_nMaxReservedNotifications = 0;
    public int m_nSlienceTimeStartHour = -1;
    public int m_nSlienceTimeStartMinute = 0;
    public int m_nSlienceTimeEndHour = -1;
    public int m_nSlienceTimeEndMinute = 0;
    public GPushBasicNotificationBuilder m_basicBuilder;
    public Map<Integer, GPushCustomNotificationBuilder> m_mapCustomBuilder = new HashMap<Integer, GPushCustomNotificationBuilder>();
    /** The ids of the notifications shown, oldest first. */
    public List<Integer> m_listNotificationIDs = new ArrayList<Integer>();
}
