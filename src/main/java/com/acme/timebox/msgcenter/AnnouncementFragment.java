/*
 * Empty support-library fragment with no layout, state or behaviour of its own.
 */
package com.acme.timebox.msgcenter;

import android.support.v4.app.Fragment;

public class AnnouncementFragment extends Fragment{
	
	
}
