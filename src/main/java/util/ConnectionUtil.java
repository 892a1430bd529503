package util;

import androidx.fragment.app.Fragment;

public class ConnectionUtil {

    /** True while the fragment is added to a live (not finishing) activity. */
    public static boolean isActive(Fragment fragment) {
        return fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing();
    }
}
