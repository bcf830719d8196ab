/*
 * An empty serializable class with no properties, so it encodes with no fields.
 */
package com.linecorp.line.videohub.network.response

import kotlinx.serialization.Serializable

@Serializable
class ApiResultCompletable
