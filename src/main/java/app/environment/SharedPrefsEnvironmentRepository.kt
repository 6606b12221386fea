/*
 * Stores the selected environment in a private SharedPreferences file as two separate strings, a
 * name and a URL, and rebuilds the item on read. getCurrent falls back key by key to the
 * Production entry from getDefault, so nothing needs to be written before the first read.
 * environments builds a new list of the fixed choices on each access.
 */
package app.environment

import android.content.Context
import androidx.core.content.edit

class SharedPrefsEnvironmentRepository(private val context: Context) : EnvironmentRepository {

    override fun getCurrent(): EnvironmentItem {
        // Each key uses its own default, so a file holding only a name yields that name with the
        // Production URL.
        val name = context.getSharedPreferences(ENVIRONMENT_SHARED, Context.MODE_PRIVATE)
            .getString(CURRENT_ENVIRONMENT_NAME, getDefault().name)
        val url = context.getSharedPreferences(ENVIRONMENT_SHARED, Context.MODE_PRIVATE)
            .getString(CURRENT_ENVIRONMENT_URL, getDefault().url)

        if (url != null && name != null){
            return EnvironmentItem(url, name)
        } else {
            return getDefault()
        }
    }

    override fun setCurrent(environment: EnvironmentItem) {
        val sharedPreferences = context.getSharedPreferences(ENVIRONMENT_SHARED, Context.MODE_PRIVATE)

        // Both keys are written in one edit so the pair is stored together; the core-ktx edit
        // applies asynchronously by default.
        sharedPreferences.edit {
            putString(CURRENT_ENVIRONMENT_NAME, environment.name)
            putString(CURRENT_ENVIRONMENT_URL, environment.url)
        }
    }

    override val environments: List<EnvironmentItem>
        get() {
            val result = mutableListOf(
                EnvironmentItem("https://www.site-one.example/", "Production"),
                EnvironmentItem("https://www.site-two.example/", "Stage"),
                EnvironmentItem("https://test-three.site-env.example/", "QA"),
            )

            if ("https://test-four.site-env.example/".isNotBlank()) {
                result.add(EnvironmentItem("https://test-four.site-env.example/", "Pre-Stage"))
            }
            return result
        }

    /**
     * Same values as the first entry of environments, and the fallback getCurrent uses for missing
     * keys.
     */
    internal fun getDefault() : EnvironmentItem {
        return EnvironmentItem("https://www.site-one.example/", "Production")
    }

    companion object {
        const val ENVIRONMENT_SHARED = "environmentShared"
        const val CURRENT_ENVIRONMENT_URL = "currentEnvironmentUrl"
        const val CURRENT_ENVIRONMENT_NAME = "currentEnvironmentName"
    }
}
