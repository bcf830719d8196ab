/*
 * Holds one InfoTab value as the link name of an anchor-link module.
 */
package app.listing2

import app.endpoints.InfoTab

data class AnchorLinkModuleObject(val linkName: InfoTab)
