/*
 * Abstracts listing the available environments and reading or storing the selected one.
 */
package app.environment

interface EnvironmentRepository {
    fun getCurrent(): EnvironmentItem
    fun setCurrent(environment: EnvironmentItem)
    val environments: List<EnvironmentItem>
}
