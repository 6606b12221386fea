/*
 * Pairs an environment's base URL with its display name; equality compares both.
 */
package app.environment

data class EnvironmentItem(
    val url: String,
    val name: String) {

    override fun toString(): String {
        return "EnvionmentItem(url=$url, name=$name)"
    }

}
