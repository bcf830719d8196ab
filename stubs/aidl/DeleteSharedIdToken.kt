// Stand-in for the login SDK's shared-ID-token remover (aidl.DeleteSharedIdToken, not served by any
// registry): the SDK shares the ID token with the maker's other apps over AIDL; no app shares one
// here, so there is nothing to delete and completion is reported at once.
package aidl

class DeleteSharedIdToken {
    operator fun invoke(onComplete: () -> Unit) {
        onComplete()
    }
}
