/*
 * Runs one permission request from inside a fragment: newInstance packs a permission name and a
 * settings flag into the arguments, and onCreate reads them back, registers three result launchers
 * and at once launches either the system permission dialog or an app settings screen. Whichever
 * launcher returns, its callback finishes the host activity, so the activity lasts only as long as
 * one request.
 */
package permissions

import android.Manifest
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.Fragment
import androidx.activity.result.contract.ActivityResultContracts

class PermissionFragment : Fragment() {

    companion object {

        /**
         * These keys match the ones read in onCreate, and the permission string must be one of
         * PermissionKind's names to have any effect.
         */
        fun newInstance(permission: String, isGoToSettingsRequired: Boolean): PermissionFragment {
            val args = Bundle()
            args.putString("PERMISSION_EXTRA", permission)
            args.putBoolean("GO_TO_SETTINGS_EXTRA", isGoToSettingsRequired)

            val fragment = PermissionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var permission: PermissionKind? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments win; saved state is read only when the arguments are missing or lack the key,
        // and an unknown name gives null, which launches nothing and leaves the activity open.
        permission = PermissionKind.fromName(arguments?.getString("PERMISSION_EXTRA")
                                                 ?: savedInstanceState?.getString("PERMISSION_EXTRA"))
        // getBoolean on a present bundle returns false for a missing key, so the true fallback
        // applies only when both bundles are null.
        val goToSettings = arguments?.getBoolean("GO_TO_SETTINGS_EXTRA")
            ?: savedInstanceState?.getBoolean("GO_TO_SETTINGS_EXTRA") ?: true

        // The launchers are registered in onCreate because AndroidX requires registration before
        // the fragment is started.
        val oneButtonResultLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            requireActivity().finish()
        }

        val twoButtonResultLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            requireActivity().finish()
        }

        val settingResultLauncher = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
            requireActivity().finish()
        }

        when (permission) {
            PermissionKind.NOTIFICATION -> {
                // Below API 33 nothing is launched, and the activity is not finished here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (goToSettings) {
                        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", requireActivity().packageName)

                        val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            FLAG_UPDATE_CURRENT
                        } else {
                            FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        }
                        // Request codes 3 and 4 keep the notification and location PendingIntents
                        // distinct.
                        val pendingIntent = PendingIntent.getActivity(requireContext(), 3, intent, flags)

                        settingResultLauncher.launch(IntentSenderRequest.Builder(pendingIntent).build())
                    } else {
                        oneButtonResultLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }
            PermissionKind.LOCATION -> {
                val permissions = arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                if (goToSettings) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // The package: URI points the details screen at this app.
                    val uri = Uri.parse("package:" + requireActivity().packageName)
                    intent.data = uri

                    // FLAG_IMMUTABLE exists only from API 23, so older devices get
                    // FLAG_UPDATE_CURRENT alone.
                    val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        FLAG_UPDATE_CURRENT
                    } else {
                        FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    }
                    val pendingIntent = PendingIntent.getActivity(requireContext(), 4, intent, flags)

                    settingResultLauncher.launch(IntentSenderRequest.Builder(pendingIntent).build())
                } else {
                    // Coarse and fine location are asked for together in one system dialog.
                    twoButtonResultLauncher.launch(permissions)
                }
            }
            else -> {
                // Missing or unknown permission: nothing to request
            }
        }
    }
}
