/*
 * A deprecated, lazily created singleton whose one operation initializes the session store with
 * the context and then returns YJLoginManager's access token.
 */
package jp.co.weltalin.yconnect;

import session.SessionStore;

import android.content.Context;

@Deprecated
public class AppLoginExplicit {

	private static AppLoginExplicit instance = null;
	
	/**
	 * 
	 * @return AppLoginExplicitクラスのインスタンスを返却します
	 */
	public static synchronized AppLoginExplicit getInstance() {
		// The synchronized method ensures only one instance is ever created.
		if (instance == null) {
			instance = new AppLoginExplicit();
		}

		return instance;
	}

	/**
	 * アクセストークン取得メソッドです
	 * 
	 * @param context アプリケーションコンテキスト
	 * @return アクセストークン
	 */
	@Deprecated
	public String getAccessToken(Context context) {
		// The session store is initialized on every call, before the token is read.
		SessionStore.getInstance().initialize(context);
		return YJLoginManager.getInstance().getAccessToken(context);
	}

	private AppLoginExplicit() {
	}
}
