/*
 * An empty Fragment subclass with no view or behaviour of its own.
 */
package dk.alvivia.cirk.fragments;

import android.support.v4.app.Fragment;

public class LogFragment extends Fragment {
}
