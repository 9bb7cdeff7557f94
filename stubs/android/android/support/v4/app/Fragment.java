package android.support.v4.app;

/**
 * Link-time bridge for Glide 3.8.0's Glide.with(Fragment) overload and its
 * SupportRequestManagerFragment; see FragmentActivity in this package. The app never uses it.
 */
public class Fragment extends androidx.fragment.app.Fragment {
}
