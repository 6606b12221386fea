/*
 * Lists the two permission kinds; toString gives each a lowercase name, and fromName maps exactly
 * those names back, returning null for anything else, null included.
 */
package permissions

enum class PermissionKind {
    NOTIFICATION, LOCATION;

    override fun toString(): String {
        return when (this) {
            NOTIFICATION -> "notification"
            LOCATION -> "location"
        }
    }

    companion object {
        fun fromName(name: String?): PermissionKind? {
            if (name == "notification") return NOTIFICATION
            if (name == "location") return LOCATION

            return null
        }
    }
}
