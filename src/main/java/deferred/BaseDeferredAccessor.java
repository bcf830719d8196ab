/*
 * Reads the API scheme, API host and app id from ApproachManager's config into static fields
 * whenever an accessor is built, and keeps the given Context. Because the fields are static, each
 * construction overwrites the values that every instance and subclass sees.
 */
package deferred;

import android.content.Context;
import android.os.AsyncTask;

import app.network.HttpResponse;

import approach.sdk.ApproachConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import jp.co.weltalin.approach.ApproachManager;

public abstract class BaseDeferredAccessor {
	protected static String baseUrl = "";
	protected static String basePath = "";
	protected static String mapPath = "";
	protected static String appIdentifier = "";

	private Context context = null;
	private List<Object> pendingRequests = new ArrayList<Object>();

	private AsyncTask<Void, Void, HttpResponse> task = null;
	private CountDownLatch latch = null;

	protected String lastUrl = null;
	protected Map<String, String> headers = null;

	/**
	 * Rejects a null Context before anything else runs. loadUrlConfig is then dispatched
	 * virtually, so a subclass override also runs from here.
	 */
	public BaseDeferredAccessor(Context context) {
		if (context==null) throw new IllegalArgumentException();

		this.context = context;
		loadUrlConfig();
	}

	protected void loadUrlConfig() {
		ApproachConfig config = ApproachManager.getConfig();
		baseUrl = config.getApiScheme();
		basePath = config.getApiHost();
		appIdentifier = config.getAppId();
	}
}
