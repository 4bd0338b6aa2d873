/*
 * Adds nothing to Activity; the update tests start it to hand UpdateManager a context.
 */
package com.pdragon.common;

import android.app.Activity;

public class BaseAct extends Activity {
}
