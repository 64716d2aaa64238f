package com.jaldavan.npf.sdk.analytics;

import org.json.JSONObject;

/**
 * Analytics クラスは、ユーザー行動データを収集して、集計するためのロガーです。<br>
 * - イベント種別とパラメータは、自由に設定可能です。<br>
 */
public class Analytics {
  /**
   * デフォルトコンストラクタです。外部でインスタンスを生成できないようにするための宣言です。
   */
  private Analytics() {
  }

  /**
   * 実体を保持します。
   */
  private static class Holder {
    /** 実体の参照 */
    final static com.jaldavan.npf.sdk.c.a_2 instance = com.jaldavan.npf.sdk.c.a_2.a_3.b();
  }

  /** Analytics logger を停止します。本メソッドを呼ぶと、Analytics logger のロギング処理が中断されます。 */
  public static void suspend() {
    Holder.instance.p().a();
  }

  /** Analytics logger を再開します。本メソッドを呼ぶと、Analytics logger のロギング処理が再開します。 */
  public static void resume() {
    Holder.instance.p().b();
  }

  /**
   * Analytics logger の中断状態を取得します。
   *
   * @return 中断の場合は true, そうでない場合は false を返します。
   */
  public static boolean isSuspended() {
    return Holder.instance.p().c();
  }

  /**
   * Analytics logger に、イベントを登録します。
   *
   * @param type 登録するイベント種別を指定します。
   * @param uiPageId UI ページ ID を指定します。
   * @param eventDetail 任意のイベント詳細情報を {@link org.json.JSONObject JSONObject} で指定します。
   * @param data {@link org.json.JSONObject JSONObject} で設定された、複数の {@code キー-値} の組を、表データとして登録する際に使用します。
   */
  public static void reportEvent(String type, String uiPageId, JSONObject eventDetail, JSONObject data) {
    Holder.instance.p().a(type, uiPageId, eventDetail, data);
  }
}
