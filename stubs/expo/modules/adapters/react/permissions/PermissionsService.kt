// Stand-in for Expo's react PermissionsService: hands a permission result to the request waiting on its code.
package expo.modules.adapters.react.permissions

class PermissionsService {
    val pendingRequests = HashMap<Int, (Array<String>, IntArray) -> Unit>()

    companion object {
        /** True when a request was waiting on requestCode. */
        fun deliverPermissionResult(service: PermissionsService, requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
            val request = service.pendingRequests.remove(requestCode) ?: return false
            request(permissions, grantResults)
            return true
        }
    }
}
