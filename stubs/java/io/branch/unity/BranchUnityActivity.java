// Stand-in for the Unity player activity with Branch's Unity wrapper (the game engine; not served).
// A plain Activity, so that the project's launcher activity can run.
package io.branch.unity;

import android.app.Activity;

public class BranchUnityActivity extends Activity {
}
