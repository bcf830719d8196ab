/*
 * Holds an account's tokens, raw JSON payload, verification flag, error text, profile strings and
 * permission list as plain mutable fields with no logic.
 */
package app.listing2

import java.util.ArrayList
import org.json.JSONObject

class AccountProfile {
    var token: String? = null
    var accessToken: String? = null
    var refreshToken: String? = null
    var payload: JSONObject? = null
    var isVerified: Boolean = false
    var errorMessage: String? = null
    /**
     * Profile strings start empty rather than null like the token fields, though their types still
     * accept null.
     */
    var name: String? = ""
    var nickname: String? = ""
    var email: String? = ""
    var phone: String? = ""
    var city: String? = ""
    var zip: String? = ""
    var street: String? = ""
    var state: String? = ""
    var region: String? = ""
    var website: String? = ""
    var bio: String? = ""
    var avatar: String? = ""
    var username: String? = ""
    var displayName: String? = ""
    var permissions: MutableList<String> = ArrayList()
}
