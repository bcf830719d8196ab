/*
 * Fetches a deferred deep link from the API and opens it, or opens a web fallback URL.
 * fetchDeferredLink picks an endpoint and builds the parameters. createRequest wraps the caller's
 * UriCallback in a DeferredLinkCallback and hands it to an ApiFetchTask. Responses then reach
 * handleDeferredResponse, which parses, validates and launches the link. The URL builders read
 * ApproachManager's config afresh on each call.
 */
package deferred;

import android.content.Context;
import android.net.Uri;

import app.network.ApiFetchTask;
import app.network.HttpResponse;

import approach.sdk.ApproachConfig;
import approach.sdk.ApproachLogger;
import approach.sdk.UriCallback;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import linking.DeepLinkLauncher;
import linking.UriUtils;

import jp.co.weltalin.approach.ApproachManager;
import jp.co.weltalin.approach.exception.ApproachException;

import org.json.JSONObject;

/**
 * DeepLinkを遅延リクエストするクラス
 */
public class DeferredLinkAccessor extends DeferredLinkRequester {
	/**
	 * Used both to launch links and to read the advertising id; unlike BaseDeferredAccessor, this
	 * constructor does not check it for null.
	 */
	private Context context;

	public DeferredLinkAccessor(Context context) {
		this.context = context;
	}

	/**
	 * 遅延DeepLinkを取得する。
	 * @param app_identifier アプリの識別子
	 * @param expire 有効期限
	 * @param referrer nullでなければ認証付きのエンドポイントへリクエストする
	 * @param callback コールバック。
	 * DeepLinkが見つからなければonFinish、失敗した場合はonErrorでコールバック。
	 */
	@Override
	public void fetchDeferredLink(String app_identifier, Integer expire, String referrer, final UriCallback callback) {
		ApproachConfig config = ApproachManager.getConfig();

		String url;
		Map<String, String> params = new HashMap<String, String>();
		params.put("app_identifier", app_identifier);
		// expire must be non-null, or toString throws NullPointerException before any request is
		// made.
		params.put("expire", expire.toString());

		// With no referrer the plain endpoint is used and appid is added. Otherwise the auth
		// endpoint is used without appid, and the referrer is passed to ApiFetchTask as its auth
		// argument.
		if (referrer==null) {
			url = buildApiUrl("/v1/deferred");
			params.put("appid", config.getAppId());
		} else {
			url =  buildApiUrl("/v1/deferredAuth");
		}

		// The outcome reaches the caller's callback only through the DeferredLinkCallback built in
		// createRequest.
		createRequest(url, params, referrer, callback).execute();
	}	/**
	 * フォールバック先URLを付けたリダイレクトURLを開くメソッド。
	 * @param fallback_url フォールバック先URL
	 */
	@Override
	public void fetchFallbackLink(String fallback_url, String app_identifier, Integer expire) {
		// Uses the web scheme and host, not the API ones. With web scheme S and host H, the result
		// is S + H + "/rd/get_deferred?" followed by the built query. The parameter order is not
		// fixed, because the map is a HashMap.
		String url = buildRequestUrl("/rd/get_deferred");

		Map<String, String> query = new HashMap<String, String>();
		query.put("fallback", fallback_url);
		query.put("app_identifier", app_identifier);
		query.put("expire", expire.toString());

		Uri uri =
			Uri.parse(url+"?"+UriUtils.buildQuery(query));

		DeepLinkLauncher.launchFallback(uri, context);
	}

	/**
	 * Any status other than 200 counts as "no link" and ends in onFinish, not onError.
	 */
	private void handleDeferredResponse(HttpResponse response, UriCallback callback) {
		try {
			if (response.getStatusCode()!=200) {
				ApproachLogger.info("DeferredDataAccesssor", "Deferred DeepLink not found.");
				callback.onFinish();
				return;
			}
			String responseBody = response.getBody();

			// A body that is not JSON, or that lacks "deeplink", throws JSONException, which the
			// catch below turns into onError.
			String deepLink =
				(new JSONObject(responseBody)).getString("deeplink");

			if (!UriUtils.isValid(deepLink)) {
				ApproachLogger.error("DeferredDataAccesssor", "Deferred DeepLink is broken!!");
				// Thrown only so that a broken link takes the same onError path as every other
				// failure.
				throw new ApproachException();
			}

			Uri uri = Uri.parse(deepLink);
			// On both the launch branch and the cancel branch, neither onFinish nor onError is
			// called, so the caller hears nothing further after shouldOverrideUri.
			if (callback.shouldOverrideUri(uri)) {
				ApproachLogger.debug("DeferredDataAccesssor", "Deferred DeepLinking -> "+uri.toString());
				DeepLinkLauncher.launch(uri, context);
			} else {
				ApproachLogger.debug("DeferredDataAccesssor", "Deferred DeepLinking canceled!!");
			}

		} catch (Exception ex) {
			ApproachLogger.errorWithTrace("DeferredDataAccesssor", "Deferred DeepLinking failed!!", ex);
			callback.onError(ex);
		}
	}


	/**
	 * Plain concatenation with no separator, so the configured host must end where the path's
	 * leading slash can follow it.
	 */
	public String buildApiUrl(String path) {
		ApproachConfig config = ApproachManager.getConfig();

		return config.getApiScheme() + config.getApiHost() + path;
	}

	public String buildRequestUrl(String path) {
		ApproachConfig config = ApproachManager.getConfig();

		return config.getWebScheme() + config.getWebHost() + path;
	}

	/**
	 * Returns the advertising id, or null when it is unavailable. Each failure is logged at debug
	 * level and folded into null. The platform call throws IllegalStateException on the main
	 * thread, so this must run on a worker thread to yield an id.
	 */
	public String getIdfa() {
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (adInfo == null) return null;

			return adInfo.getId();
		} catch (IOException e) {
			ApproachLogger.debugWithThrowable("DeferredDataAccesssor", "failed to get IDFA.", e);
		} catch (GooglePlayServicesNotAvailableException e) {
			ApproachLogger.debugWithThrowable("DeferredDataAccesssor", "failed to get IDFA.", e);
		} catch (GooglePlayServicesRepairableException e) {
			ApproachLogger.debugWithThrowable("DeferredDataAccesssor", "failed to get IDFA.", e);
		} catch (IllegalStateException e) {
			ApproachLogger.debugWithThrowable("DeferredDataAccesssor", "This method cannot be called in main thread!.", e);
		}

		return null;
	}

	/**
	 * Adapts the caller's UriCallback to the DeferredLinkCallback contract that ApiFetchTask
	 * receives. A null exception or a FileNotFoundException is reported as "not found" through
	 * onFinish, and any other exception through onError.
	 */
	protected ApiFetchTask createRequest(String url, Map<String, String> params, String auth, final UriCallback callback) {
		final DeferredLinkCallback deferredCallback = new DeferredLinkCallback() {
			@Override
			public void onResponse(HttpResponse response) {
				handleDeferredResponse(response, callback);
			}

			@Override
			public void onError(Exception exception) {
				ApproachLogger.errorWithTrace("DeferredDataAccesssor", "Deferred DeepLinking request failed!!", exception);

				if (exception==null || exception instanceof FileNotFoundException) {
					callback.onFinish();
				} else {
					callback.onError(exception);
				}
			}

			@Override
			public boolean appendIdfa(Map<String, String> params) {
				String idfa = getIdfa();
				if (idfa!=null) {
					params.put("idfa", idfa);
					return true;
				}
				return false;
			}
		};

		return new ApiFetchTask(url, params, auth, deferredCallback);
	}

	/**
	 * Contract between ApiFetchTask and this class: deliver the response, report a failure, and
	 * let the id be appended to the request parameters.
	 */
	public interface DeferredLinkCallback {
		public void onResponse(HttpResponse response);
		public void onError(Exception exception);
		public boolean appendIdfa(Map<String, String> params);
	}
}
