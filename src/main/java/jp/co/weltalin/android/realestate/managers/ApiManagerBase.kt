/*
 * Binds every API manager subclass to the shared ApiClientHolder client.
 */
package jp.co.weltalin.android.realestate.managers

import android.content.Context

abstract class ApiManagerBase protected constructor(context: Context) :
    ApiRequest(context, ApiClientHolder.client)
