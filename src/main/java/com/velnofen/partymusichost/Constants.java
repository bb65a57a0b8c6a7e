/*
 * Holds shared string and number constants: intent action names, a notification id and a
 * permission name. STARTFOREGROUND_ACTION is the action BackgroundWV.showAlert sets and
 * ForegroundService checks before it posts its notification.
 */
package com.velnofen.partymusichost;

public class Constants {
    public interface ACTION {
        public static String MAIN_ACTION = "com.velnofen.partymusichost.action.main";
        public static String PREV_ACTION = "com.velnofen.partymusichost.action.prev";
        public static String PLAY_ACTION = "com.velnofen.partymusichost.action.play";
        public static String NEXT_ACTION = "com.velnofen.partymusichost.action.next";
        public static String STARTFOREGROUND_ACTION = "com.velnofen.partymusichost.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.velnofen.partymusichost.action.stopforeground";
    }

    public interface NOTIFICATION_ID {
        public static int FOREGROUND_SERVICE = 101;
    }

    public interface permissions {
        public static String SYSTEM_ALERT_WINDOW = "android.permission.SYSTEM_ALERT_WINDOW";
    }

}
