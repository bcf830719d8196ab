package push.subscription;

import android.content.Context;

import lh.PushConfig;
import push.util.PushLog;

/**
 * This class is final.
 * This class builds subscription client object.
 * Please use this class.
 */
public final class SubscriptionClientBuilder {

    private static String TAG = "e";

    /***
     * Configure subscription client.
     * when build this object following parameter must given.
     * prodId, apiCode, authType, segmentType
     * @param ctx Context
     * @param conf Push configuration.
     */
    static public SubscriptionClient create(Context ctx, PushConfig conf) {
        SubscriptionClient sc;

        // Every failed check logs and returns null rather than throwing, so callers must test the
        // result for null.
        if (ctx == null) {
            PushLog.e(TAG, "Context must not be null.");
            return null;
        }
        if (conf == null) {
            PushLog.e(TAG, "PushConfig must not be null.");
            return null;
        }

        if (conf.apiCode == null) {
            PushLog.e(TAG, "conf.apiCode must not be null.");
            return null;
        }

        if (conf.segmentType == null) {
            PushLog.e(TAG, "conf.segmentType must not be null.");
            return null;
        }


        // Settings require for two authorization type.
        if (conf.prodId == null) {
            PushLog.e(TAG, "ProdId of PushConfig must not be null.");
            return null;
        }

        if (conf.target == null) {
            PushLog.e(TAG, "AppTarget of PushConfig must not be null.");
            return null;
        }

        // Only 0 is rejected; negative values pass.
        if (conf.resultNumber == 0) {
            PushLog.e(TAG, "resultNumber of PushConfig must not be 0.");
            return null;
        }

        switch (conf.authType) {
            case AUTH:
                // The AUTH client gets no app id, so its User-Agent carries an empty app id.
                sc = new AuthSubscriptionClient(ctx);
                PushLog.i(TAG, "PushAuthSubscriptionClient created.");
                break;
            case NO_AUTH:
                sc = new NoAuthSubscriptionClient(ctx);
                sc.setAppId(conf.appId);
                PushLog.i(TAG, "PushNoAuthSubscriptionClient created.");
                break;
            case OTHER_AUTH:
                sc = new OtherAuthSubscriptionClient(ctx);
                sc.setAppId(conf.appId);
                PushLog.i(TAG, "PushOtherAuthSubscriptionClient created.");
                break;
            default:
                PushLog.e(TAG, "Please set auth type with PushConfig.AuthType.");
                return null;
        }

        sc.setProdId(conf.prodId);

        // Set specified target.
        sc.setTarget(conf.target);

        // Set api server.
        sc.setApiCode(conf.apiCode);
        sc.setEnvironment(conf.segmentType);

        // Set same result number as registration client.
        sc.setResultNumber(conf.resultNumber);

        PushLog.i(TAG, "SubscriptionClient build complete.");
        return sc;
    }
}
