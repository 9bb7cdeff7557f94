package android.support.v4.app;

/**
 * Stand-in for the old support library (not served here): a link-time bridge for Glide 3.8.0's Glide.with(Fragment) overload and its
 * SupportRequestManagerFragment; see FragmentActivity in this package. The app never uses it.
 */
public class Fragment extends androidx.fragment.app.Fragment {
}
