package net.obdefen.myojiWorld;

import android.app.Application;

/**
 * Holds the app-wide settings that the screens read. Nothing else assigns them, so the values
 * set here are the ones in force.
 */
public class MyojiWorldApplication extends Application {

    // アカウントの状態("8"は凍結)
    public String status = "";

    // 対象画面のバナーを折りたたみ式にするか
    public boolean showCollapsibleBanner = false;

    // トップ画面のアプリ一覧を表示するか
    public boolean showAppsWebView = true;

    // セール中(チャージのダイヤ2倍)か
    public boolean isSale = false;

    // 採掘画面のダイヤ出現間隔(ミリ秒)
    public long diaSpeed = 6000;
}
