package app.download;

import java.util.ArrayList;
import java.util.HashMap;

import app.config.AppConfig;

/**
 * PORTALアプリが接続するサーバーの設定情報です。
 */
public final class ServerConfig {
    /** ゲーム内ダウンロードが現在接続しているホスト */
    public static String host;
    /** ダウンロードの基底のアドレス */
    public static String baseUrl;
    /** ダウンロードしているコンテンツのバージョンを取得するURL */
    public static String currentVersionUrl;
    /** コンテンツをダウンロードするためのURLを取得する */
    public static String resourceUrl;
    public static String myFigureUrl;
    public static String myFigureCrcUrl;
    public static String downloadFinishUrl;
    public static String contentUnionUrl;
    public static String commonDataVersionUrl;
    public static String webRoot;

    static {
        final ArrayList list = new ArrayList();
        final int serverType = AppConfig.serverType;
        // Any serverType not listed keeps this host.
        host = "prod.host.example";
        switch (serverType) {
            case 0:
            case 1:
                host = "prod.host.example";
                break;
            case 2:
                host = "stage1.host.example";
                break;
            case 3:
                host = "stage2.host.example";
                break;
            case 5:
                host = "stage3.host.example";
                break;
            case 6:
                host = "stage4.host.example";
                break;
            case 7:
                host = "dev.host.example";
                break;
        }

        // All endpoint URLs are derived from host once, when the class loads; changing host later
        // does not update them.
        baseUrl = "https://" + host;
        currentVersionUrl = baseUrl + "/downloader/getCurrentVersion"; // ダウンロードしているコンテンツのバージョンを取得するURL
        resourceUrl = baseUrl + "/downloader/getResourceUrl"; // コンテンツをダウンロードするためのURLを取得する
        myFigureUrl = baseUrl + "/downloader/myFigure";
        myFigureCrcUrl = baseUrl + "/downloader/myFigureCrc";
        downloadFinishUrl = baseUrl + "/gameapp/downloadFinish";
        contentUnionUrl = baseUrl + "/downloader/getContentUnion";
        webRoot = baseUrl;
        commonDataVersionUrl = baseUrl + "/downloader/getCommonDataVersion"; //ポータル共通データのアップデート確認

        // Ascending values from 1000 to 1000000 held in a local list that is not stored.
        list.add(1000);
        list.add(3000);
        list.add(5000);
        list.add(10000);
        list.add(30000);
        list.add(50000);
        list.add(100000);
        list.add(200000);
        list.add(1000000);
        // Maps setting names to numeric ids; bonus_name_0..7 share 121 and bonus_count_0..7 share
        // 122. The map is local and discarded when this block ends.
        final HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
        hashMap.put("app_id", 1);
        hashMap.put("package_name", 2);
        hashMap.put("peace", 101);
        hashMap.put("give_peace", 102);
        hashMap.put("charged_coin", 103);
        hashMap.put("request_init", 104);
        hashMap.put("app_sound", 105);
        hashMap.put("bonus_auto", 106);
        hashMap.put("pay_vib", 107);
        hashMap.put("push_order", 108);
        hashMap.put("reel_speed", 109);
        hashMap.put("reel_blur", 110);
        hashMap.put("sub_reel", 111);
        hashMap.put("wait_cut", 112);
        hashMap.put("full_scale", 113);
        hashMap.put("give_peace_flag", 114);
        hashMap.put("config_flag", 115);
        hashMap.put("diff_coin", 116);
        hashMap.put("coin", 117);
        hashMap.put("invest_coin", 118);
        hashMap.put("diff_peace", 119);
        hashMap.put("total_play_count", 120);
        hashMap.put("bonus_name_0", 121);
        hashMap.put("bonus_name_1", 121);
        hashMap.put("bonus_name_2", 121);
        hashMap.put("bonus_name_3", 121);
        hashMap.put("bonus_name_4", 121);
        hashMap.put("bonus_name_5", 121);
        hashMap.put("bonus_name_6", 121);
        hashMap.put("bonus_name_7", 121);
        hashMap.put("bonus_count_0", 122);
        hashMap.put("bonus_count_1", 122);
        hashMap.put("bonus_count_2", 122);
        hashMap.put("bonus_count_3", 122);
        hashMap.put("bonus_count_4", 122);
        hashMap.put("bonus_count_5", 122);
        hashMap.put("bonus_count_6", 122);
        hashMap.put("bonus_count_7", 122);
        hashMap.put("enable_cancel_flag", 123);
        hashMap.put("case_sound", 124);
        hashMap.put("push_vib", 125);
        hashMap.put("handle_auto", 126);
        hashMap.put("total_play_left", 127);
        new HashMap<String, Integer>();
    }
}
