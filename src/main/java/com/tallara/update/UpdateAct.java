/*
 * Shows a full-screen update prompt built from a serialized UpdateBean that arrives in the
 * launching intent under "bean", and fills the title, log text and confirm label from it, using
 * string resources for empty values. Each showing bumps a counter in shared preferences and
 * reports an analytics event. A Handler reveals the close button after the bean's delay. Confirm
 * reports which showing led to the install, resets the counter and hands the downloaded APK to the
 * system viewer. Closing, confirming and finish all go through finish, which drops any pending
 * handler message.
 */
package com.tallara.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pdragon.common.BaseAct;
import com.pdragon.common.BaseActivityHelper;
import com.pdragon.common.R;
import com.pdragon.common.UserApp;
import com.pdragon.common.utils.TypeUtil;

import java.io.File;
import java.util.Locale;

public class UpdateAct extends BaseAct implements View.OnClickListener {
    private static final String dbt_EVENT = "update_info";
    /**
     * Shared-preference key for how many times the prompt has appeared since the last confirm;
     * onCreate increments it and onClick resets it to "0".
     */
    private static final String KEY_UPDATA_DIALOG_COUNT = "update_dialog_count";

    public static String TAG = "Dobest Update";

    private UpdateBean bean;
    private int count = 0;
    private static final int HANDLE_MSG_SHOW_CLOSE_BUTTOM = 10;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dbt_update_dialog);
        //适配全面屏，强行全屏显示
        BaseActivityHelper.setDisplayCutoutMode(this, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);

        // The intent must carry an extras Bundle holding a Serializable UpdateBean under "bean",
        // as UpdateConfig.showUpdateInfo builds it.
        bean  = (UpdateBean) this.getIntent().getExtras().getSerializable("bean");
        UserApp.LogD(TAG, bean.toString());
        TextView dbt_update_title = this.findViewById(R.id.dbt_update_title);
        TextView dbt_update_content = this.findViewById(R.id.dbt_update_content);
        Button dbt_update_id_ok = this.findViewById(R.id.dbt_update_id_ok);
        final Button dbt_update_id_close = this.findViewById(R.id.dbt_update_id_close);

        String title = bean.getTitle();
        if(title == null || title.length() == 0)
            title = this.getResources().getString(R.string.UMUpdateTitle);
        String confirmTitle = bean.getConfirm_content();
        if(confirmTitle == null || confirmTitle.length() == 0)
            confirmTitle = this.getResources().getString(R.string.UMUpdateNow);
        // Server logs may contain the two characters backslash and n, which are turned into real
        // line breaks here; UpdateConfig refuses to save a bean whose log is null.
        String content = bean.getUpdateLog().replace("\\n", "\n");
        dbt_update_title.setText(title);
        dbt_update_content.setText(content);
        dbt_update_id_ok.setText(confirmTitle);

        dbt_update_id_ok.setOnClickListener(this);
        dbt_update_id_close.setOnClickListener(this);

        // Read, increment, write back: a stored "2" becomes 3, and a confirm in this showing then
        // reports "confirm_3".
        count = TypeUtil.ObjectToInt(UserApp.getSharePrefParamValue(this, KEY_UPDATA_DIALOG_COUNT, "0"));
        count ++;
        UserApp.setSharePrefParamValue(this, KEY_UPDATA_DIALOG_COUNT, String.valueOf(count));
        BaseActivityHelper.onEvent(this, dbt_EVENT, "ShowDailog");

        // Handles only HANDLE_MSG_SHOW_CLOSE_BUTTOM, which makes the close button visible.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case HANDLE_MSG_SHOW_CLOSE_BUTTOM:
                        dbt_update_id_close.setVisibility(View.VISIBLE);
                        break;
                }
                super.handleMessage(msg);
            }
        };
        //延迟弹出关闭按钮
        handler.sendEmptyMessageDelayed(HANDLE_MSG_SHOW_CLOSE_BUTTOM, bean.getDelay_show_close_button() * 1000);
    }

    @Override
    public void onClick(View v) {
        String params = "";
        int id = v.getId();
        if (R.id.dbt_update_id_ok == id) {
            // Counts 1 to 5 are reported one by one as "confirm_1" to "confirm_5"; any higher
            // count is lumped into "confirm_morethen5".
            if(count <= 5) {
                params = String.format(Locale.getDefault(),"confirm_%d", count);
            }else params = "confirm_morethen5";
            BaseActivityHelper.onEvent(this, dbt_EVENT, params);
            UserApp.setSharePrefParamValue(this, KEY_UPDATA_DIALOG_COUNT, "0");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Uses the APK MIME type so the system package installer opens the file at the path
            // UpdateConfig recorded when it started the download.
            intent.setDataAndType(Uri.fromFile(new File(bean.getFile_path())), "application/vnd.android.package-archive");
            this.startActivity(intent);
            this.finish();
        } else if (R.id.dbt_update_id_close == id) {
            this.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Removes the delayed message so the close-button callback cannot run after finishing;
        // nulling the field makes a second finish call skip this block.
        if(handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the back key never closes the prompt and only the two buttons
        // can.
        UserApp.LogE(TAG, "返回键还想退出，不可能的。");
    }
}
