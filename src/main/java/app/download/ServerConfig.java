/*
 * Works out once, at class load, the host for the server chosen by AppConfig.serverType, and
 * builds the endpoint URLs from it. Every value is a public static field that other code reads
 * directly. The fields are not final, so changing host later does not rebuild baseUrl or any URL
 * derived from it.
 */
package app.download;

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
        host = "prod.host.example";
        // Types 0 and 1 keep the same host as the default. Any type without a case, such as 4,
        // also keeps the default assigned just above.
        switch (AppConfig.serverType) {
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

        // Every URL is https on the chosen host plus a fixed path; for example, contentUnionUrl is
        // baseUrl followed by /downloader/getContentUnion, and webRoot is baseUrl itself.
        baseUrl = "https://" + host;
        currentVersionUrl = baseUrl + "/downloader/getCurrentVersion"; // ダウンロードしているコンテンツのバージョンを取得するURL
        resourceUrl = baseUrl + "/downloader/getResourceUrl"; // コンテンツをダウンロードするためのURLを取得する
        myFigureUrl = baseUrl + "/downloader/myFigure";
        myFigureCrcUrl = baseUrl + "/downloader/myFigureCrc";
        downloadFinishUrl = baseUrl + "/gameapp/downloadFinish";
        contentUnionUrl = baseUrl + "/downloader/getContentUnion";
        webRoot = baseUrl;
        commonDataVersionUrl = baseUrl + "/downloader/getCommonDataVersion"; //ポータル共通データのアップデート確認
    }
}
