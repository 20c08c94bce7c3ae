/*
 * Holds static error-reporting settings and helpers that test them against the device. setOption
 * reads an optional configuration class found by name, and each of its declared fields must be an
 * accessible static int named after a known option, or nothing changes. optMode then picks a
 * preset, and fields the class declares override it. The other helpers compare SDK_INT with
 * thresholds, check notification permission and foreground state, and call optional string
 * providers by reflection, falling back to empty strings.
 */
package util001.notification;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;

public class ErrUtil {

    // ===============================================================================================================
    // Fields

    // オプションモード
    public static int optMode;


    // ===============================================================================================================
    // Constants

    public static final boolean NOTIFICATION_VALID = true;
    public static final boolean NOTIFICATION_INVALID = false;

    // アプリの起動状態
    public static final int APPSTATUS_DEFAULT = 0;
    public static final int APPSTATUS_FOREGROUND = 0x1;
    public static final int APPSTATUS_BACKGROUND = 0x2;

    public static final int DIRECT_NOTIFY_WAIT = 2000;

    /**
     * Maximum length of the string returned by callGetErrLogString.
     */
    public static final int ERRLOG_STRINGLIMIT = 100;

    /**
     * Starting value of minApiNotif; setOption may replace it.
     */
    public static final int MINAARSUPPORTAPI = 21;

    // 定数
    public static final String getDataClass = "util001.notification.ErrReportCustom";
    /**
     * Looked up by name in setOption; when the class is absent, every setting keeps its current
     * value.
     */
    public static final String configClass = "util001.notification.CustomOption";
    /**
     * Names of no-argument static methods on the getDataClass class, called by the two call
     * helpers.
     */
    public static final String getCustomToastMessage = "getCustomToastMessage";
    public static final String getErrLogString = "getErrLogString";

    // 使用する ErrorReport 初期化メソッドを決める API level
    public static int minApiNotif = MINAARSUPPORTAPI;

    // 通知機能関係
    public static int minApiNewNotif;
    /**
     * Flag fields without an initializer start at 0; isOptionEnable reads only 1 as enabled.
     */
    public static int useDirectNotif; // ダイレクト Notification で通知する
    public static int useBackGroundNotif = 1; // バックグランド時のみ Notification で通知する
    public static int useToast; // Toast で通知する

    // 新しい途中終了メソッド機能関係
    public static int minApiNewFinMethods;

    // トースト機能関係
    public static int addErrLog; // toast にログタグを追加する
    public static int useCustomToast; // toast に独自メッセージを追加する

    /**
     * Presets set this to 2 for mode 101 and 1 for mode 102; other values come only from a
     * declared field.
     */
    public static int useOldFinMethodsPartly;

    // ===============================================================================================================
    // Methods

    public static boolean isErrorReportInit(int apiLevel) {
        // A level of 0 means off; otherwise true once SDK_INT reaches the level, so level 33 on an
        // API 34 device gives true and on API 32 gives false.
        if(apiLevel != 0 && Build.VERSION.SDK_INT >= apiLevel) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Same test as isErrorReportInit.
     */
    public static boolean isNewNotification(int apiLevel) {
        if(apiLevel != 0 && Build.VERSION.SDK_INT >= apiLevel) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Same test as isErrorReportInit.
     */
    public static boolean isNewFinishMethods(int apiLevel) {
        if(apiLevel != 0 && Build.VERSION.SDK_INT >= apiLevel) {
            return true;
        }else {
            return false;
        }
    }

    public static boolean isNotification() {
        // Below Android N, or with no context or manager, notifications count as enabled; only
        // areNotificationsEnabled on N and later can report false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Context context = ErrReport.getApplicationContext();
            if(context != null) {
                NotificationManager manager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                if(manager != null) {
                    return manager.areNotificationsEnabled();
                }else {
                    return true;
                }
            }else {
                return true;
            }
        }else {
            return true;
        }
    }

    public static int isAppStatus() {
        // Stays APPSTATUS_DEFAULT only when there is no application context.
        int appStatus = APPSTATUS_DEFAULT;
        Context context = ErrReport.getApplicationContext();
        if(context != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // With no list, or no process of the package's name in it, app stays null and the
            // status is background.
            List<ActivityManager.RunningAppProcessInfo> appList = manager.getRunningAppProcesses();
            ActivityManager.RunningAppProcessInfo app = null;
            if (appList != null) {
                for(ActivityManager.RunningAppProcessInfo tmp : appList) {
                    if(tmp.processName.equals(context.getPackageName())) {
                        app = tmp;
                        break;
                    }
                }
            }
            // The ternary yields FOREGROUND or DEFAULT, and the next branch turns DEFAULT into
            // BACKGROUND. A found process with lower importance, such as a merely visible one,
            // therefore counts as background.
            appStatus = app != null && app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? APPSTATUS_FOREGROUND : APPSTATUS_DEFAULT;
            if(appStatus != APPSTATUS_DEFAULT) {
                appStatus = APPSTATUS_FOREGROUND;
            }else {
                appStatus = APPSTATUS_BACKGROUND;
            }
        }
        return appStatus;
    }

    public static void setOption() {
        // 外部クラスのフィールド配列
        Field[] cls = null;

        boolean flag = true;

        // The keys list the only field names the configuration class may declare; any other name
        // rejects the whole class. Values start null and are filled in by the second pass.
        HashMap<String, Object> op = new HashMap<>();
        op.put("optMode", null);
        op.put("minApiNewNotif", null);
        op.put("minApiNewFinMethods", null);
        op.put("useOldFinMethodsPartly", null);
        op.put("useBackGroundNotif", null);
        op.put("useDirectNotif", null);
        op.put("useToast", null);
        op.put("minApiNotif", null);
        op.put("addErrLog", null);
        op.put("useCustomToast", null);

        Class cl = null;
        try {
            cl = Class.forName(configClass);
        } catch (ClassNotFoundException e) {
            cl = null;
        }

        // Labeled so that any failing field can leave the whole check at once with flag false.
        loop:
        if (cl != null) {
            cls = cl.getDeclaredFields();
            for (Field field : cls) {
                Class<?> f = null;
                String name = null;
                Object obj = null;
                try {
                    f = field.getType();
                    name = field.getName();
                    // get(null) reads a static field. An instance field throws
                    // NullPointerException and an inaccessible one throws IllegalAccessException,
                    // and either rejects the class.
                    obj = field.get(null);
                } catch (IllegalAccessException e) {
                    flag = false;
                    break loop;
                } catch (NullPointerException e) {
                    flag = false;
                    break loop;
                }
                // Only fields of primitive int type with a known name pass.
                if (f.getName().equals("int")) {
                    if (op.containsKey(name)) {
                        if (obj != null) {
                        } else {
                            flag = false;
                            break loop;
                        }
                    } else {
                        flag = false;
                        break loop;
                    }
                } else {
                    flag = false;
                    break loop;
                }
            }
        } else {
            flag = false;
        }

        // The second pass runs only after every field passed, and copies each field's value into
        // op under its name.
        if (flag) {
            // op の値を取得
            cl = null;
            try {
                cl = Class.forName(configClass);
            } catch (ClassNotFoundException e) {
                cl = null;
            }

            // 値を取得
            loop:
            if (cl != null) {
                cls = cl.getDeclaredFields();
                for (Field field : cls) {
                    Object obj = null;
                    try {
                        obj = field.get(null);
                        op.put(field.getName(), obj);
                    } catch (IllegalAccessException e) {
                        flag = false;
                        break loop;
                    } catch (NullPointerException e) {
                        flag = false;
                        break loop;
                    }
                }
            } else {
                flag = false;
            }
        }

        // 変更の反映
        if (flag) {
            // Without an optMode field, the current value, 0 before any change, picks the preset.
            if(op.get("optMode") != null) {
                optMode = (Integer) op.get("optMode");
            }

            // optMode ベースの初期化
            if(optMode == 0) {
                flag = true;
            }else if(optMode == 1) {
                minApiNewNotif = 33;
                minApiNewFinMethods = 33;
                useBackGroundNotif = 0;
                useToast = 1;
                flag = true;
            }else if(optMode == 2) {
                minApiNewNotif = 33;
                minApiNewFinMethods = 33;
                useBackGroundNotif = 0;
                useDirectNotif = 1;
                flag = true;
            }else if(optMode == 101) {
                minApiNewFinMethods = 33;
                useOldFinMethodsPartly = 2;
                flag = true;
            }else if(optMode == 102) {
                minApiNewNotif = 33;
                minApiNewFinMethods = 33;
                useOldFinMethodsPartly = 1;
                useBackGroundNotif = 0;
                flag = true;
            }else {
                flag = false;
            }

            // Declared fields take precedence over the preset. For example, optMode 1 with
            // minApiNewNotif 30 ends with minApiNewNotif 30 while useToast stays 1.
            if(flag) {
                // field 優先でオプション指定を上書きする
                if(op.get("minApiNewNotif") != null) {
                    minApiNewNotif = (Integer) op.get("minApiNewNotif");
                }

                if(op.get("minApiNewFinMethods") != null) {
                    minApiNewFinMethods = (Integer) op.get("minApiNewFinMethods");
                }

                if(op.get("useOldFinMethodsPartly") != null) {
                    useOldFinMethodsPartly = (Integer) op.get("useOldFinMethodsPartly");
                }

                if(op.get("useBackGroundNotif") != null) {
                    useBackGroundNotif = (Integer) op.get("useBackGroundNotif");
                }

                if(op.get("useDirectNotif") != null) {
                    useDirectNotif = (Integer) op.get("useDirectNotif");
                }

                if(op.get("useToast") != null) {
                    useToast = (Integer) op.get("useToast");
                }

                if(op.get("minApiNotif") != null) {
                    minApiNotif = (Integer) op.get("minApiNotif");
                }

                if(op.get("addErrLog") != null) {
                    addErrLog = (Integer) op.get("addErrLog");
                }

                if(op.get("useCustomToast") != null) {
                    useCustomToast = (Integer) op.get("useCustomToast");
                }
            }
        }
    }

    public static String callGetCustomToastMessage() {
        String message = null;
        try {
            // Any reflection failure, including an exception thrown inside the provider and
            // wrapped as InvocationTargetException, leaves message null, which becomes an empty
            // string.
            message = (String)Class.forName(getDataClass).getMethod(getCustomToastMessage).invoke(null);
        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }

        if(message == null) {
            message = "";
        }

        return message;
    }

    public static String callGetErrLogString() {
        String message = null;
        try {
            message = (String)Class.forName(getDataClass).getMethod(getErrLogString).invoke(null);
        } catch (ClassNotFoundException e) {

        } catch (NoSuchMethodException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        }

        if(message == null) {
            message = "";
        }else {
            // Longer results are cut to ERRLOG_STRINGLIMIT characters; a 150-character string
            // returns its first 100.
            int limit = ERRLOG_STRINGLIMIT;
            int length = message.length();
            if(length > limit) {
                message = message.substring(0, limit);
            }
        }

        return message;
    }

    public static boolean isOptionEnable(int option) {
        // Only 1 counts as enabled; 0 and every other value, such as 2, give false.
        switch(option) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return false;
        }
    }
}
