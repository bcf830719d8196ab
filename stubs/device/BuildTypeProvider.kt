// Stand-in for the speech SDK's device information (absent from the tree, served by no registry):
// what the SDK's request headers say about the app and the device.
package device

interface BuildTypeProvider {
    val userAgent: String
}
