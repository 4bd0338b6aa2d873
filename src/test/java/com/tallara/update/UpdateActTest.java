/*
 * Robolectric tests that build UpdateAct from an intent whose bean extra is an UpdateBean parsed
 * from JSON. They check the texts the dialog shows and that the close button stays hidden until
 * delay_show_close_button seconds have passed. They also check that back does not dismiss the
 * dialog, and that OK starts a package-archive view of file_path, finishes, and reports confirm_2.
 */
package com.tallara.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pdragon.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The update dialog. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActTest {
	/**
	 * Has no title or confirm_content, so the default texts appear; the close button waits 3
	 * seconds, and OK opens /cache/u_2.apk.
	 */
	private static final String BEAN = "{\"updateLog\":\"\",\"file_path\":\"/cache/u_2.apk\",\"delay_show_close_button\":3}";

	@Test
	public void showsTheBeanOrTheDefaultTexts() {
		// The JSON holds a backslash followed by n, not a newline, and the dialog is expected to
		// turn it into a real line break.
		UpdateAct act = show("{\"title\":\"v2\",\"confirm_content\":\"OK\",\"updateLog\":\"fix\\\\nspeed\"}");
		assertEquals("v2", text(act, R.id.dbt_update_title));
		assertEquals("fix\nspeed", text(act, R.id.dbt_update_content));
		assertEquals("OK", text(act, R.id.dbt_update_id_ok));

		act = show(BEAN);
		assertEquals(act.getString(R.string.UMUpdateTitle), text(act, R.id.dbt_update_title));
		assertEquals(act.getString(R.string.UMUpdateNow), text(act, R.id.dbt_update_id_ok));
	}

	@Test
	public void closeAppearsLateOkInstallsAndBackStays() {
		UpdateAct act = show(BEAN);
		act.findViewById(R.id.dbt_update_id_close).performClick();
		assertTrue(act.isFinishing());
		act = show(BEAN);
		View close = act.findViewById(R.id.dbt_update_id_close);
		// Two seconds after setup the close button, delayed 3 seconds, is still gone; one more
		// second makes it visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, close.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, close.getVisibility());

		act.onBackPressed();
		assertFalse(act.isFinishing());
		act.findViewById(R.id.dbt_update_id_ok).performClick();
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File("/cache/u_2.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(act.isFinishing());
		assertTrue(reported("confirm_2"));
	}

	private static UpdateAct show(String json) {
		Intent intent = new Intent().putExtra("bean", new Gson().fromJson(json, UpdateBean.class));
		return Robolectric.buildActivity(UpdateAct.class, intent).setup().get();
	}

	private static String text(UpdateAct act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	private static boolean reported(String event) {
		return ShadowLog.getLogsForTag("onEvent").stream().anyMatch(log -> log.msg.equals("update_info:" + event));
	}
}
