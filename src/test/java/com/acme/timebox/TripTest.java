package com.acme.timebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TripTest {

	private static int seq = (int) (System.nanoTime() % 100000);

	private static String phone() {
		return String.format("134%08d", (seq++ % 100000000));
	}

	/** A signed-in leader with a plan of two days whose trip is under way; returns {planid, goingid}. */
	private static String[] tripUnderWay(String name) throws Exception {
		JSONObject user = Session.signIn(RuntimeEnvironment.getApplication(), phone(), "队长" + seq);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		JSONObject plan = Session.call("/timebox/plan/app/interface.do", Session.request("submitplanbase", "token",
				user.getString("token"), "planid", "", "name", name, "day", 2, "depart_placeid", "", "des_placeid", "",
				"depart_time", today, "type", "0", "fileid", ""));
		String planid = plan.getString("planid");
		JSONObject going = Session.call("/timebox/going/app/interface.do", Session.request("submitgoing", "token",
				user.getString("token"), "planid", planid, "isopengps", "1"));
		return new String[] { planid, going.getString("goingid") };
	}

	@Test
	public void departTabOpensTheTrip() throws Exception {
		String[] ids = tripUnderWay("西湖三日");
		RuntimeEnvironment.getApplication().getSharedPreferences("my_pref", 0).edit().putString("guide_activity", "false").commit();
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(com.acme.timebox.chat.service.MucService.INTENT_ACTION);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Host.waitFor(() -> Host.launched.size() > 0 && Host.launched.get(Host.launched.size() - 1) instanceof MainActivity);
		Activity main = Host.launched.get(Host.launched.size() - 1);
		main.findViewById(R.id.action_depart).performClick();
		Host.idle();
		System.out.println(Host.texts(main.getWindow().getDecorView()));
		main.findViewById(R.id.action_project).performClick();
		for (int i = 0; i < 30; i++) { Host.idle(); Thread.sleep(50); }
		main.findViewById(R.id.action_depart).performClick();
		Host.idle();
		System.out.println(Host.texts(main.getWindow().getDecorView()));
		main.findViewById(R.id.depart_plan).performClick();
		Activity go = Host.follow();
		System.out.println(go);
		for (int i = 0; i < 30; i++) { Host.idle(); Host.follow(); Thread.sleep(50); }
		System.out.println(Host.texts(go.getWindow().getDecorView()));
	}
}
