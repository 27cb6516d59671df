// Stand-in for Google Cast's ExpandedControllerActivity (play-services-cast-framework, not served by any registry
// here): the full-screen controller of the cast media. The stand-in is a plain activity with no controls of its own.
package com.google.android.gms.cast.framework.media.widget;

import androidx.appcompat.app.AppCompatActivity;

public class ExpandedControllerActivity extends AppCompatActivity {
}
