package com.pdragon.common;

import android.app.Activity;

/**
 * 应用内界面的基类
 */
public class BaseAct extends Activity {
}
