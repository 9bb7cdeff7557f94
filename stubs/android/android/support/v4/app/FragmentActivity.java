package android.support.v4.app;

/**
 * Stand-in for the old support library (not served here): a link-time bridge for libraries built against the old support library (Glide 3.8.0's
 * Glide.with(FragmentActivity) and RequestManagerRetriever, ACRA 4.9.2's BaseCrashReportDialog).
 * com.android.support is not served by the registries here, and this build has no Jetifier to
 * rewrite those references to androidx, so the name resolves to the androidx class it stands for.
 * The app's own activities never extend it: Glide treats them as plain Activities.
 */
public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
