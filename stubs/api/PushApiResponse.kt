// Stand-in for the push platform SDK's API response (api.PushApiResponse, part of the maker's push
// SDK that no registry serves). The push platform is not rebuilt: this only carries a status code.
package api

class PushApiResponse(@JvmField val code: Int)
