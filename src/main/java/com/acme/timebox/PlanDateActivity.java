/*
 * Lets the user pick a date on a CalendarView and returns it to the caller as the long extra
 * "date" with RESULT_OK. Dates earlier than one day before now are refused.
 */
package com.acme.timebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CalendarView;
import android.widget.Toast;

import java.util.Date;

public class PlanDateActivity extends ActionBarActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_date);
		findViewById(R.id.action_back).setOnClickListener(this);
		findViewById(R.id.action_finish_plan_date).setOnClickListener(this);
		CalendarView cv =(CalendarView)findViewById(R.id.calendar_view);
	}
	@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.action_back:
				onBackPressed();
				break;
			case R.id.action_finish_plan_date:
				onFinishClick();
				break;
			}
		}
	
	private void onFinishClick(){
		CalendarView cv =(CalendarView)findViewById(R.id.calendar_view);
		long date = cv.getDate();
		// The cutoff is now minus 86,400,000 ms, so a date up to 24 hours in the past still
		// passes. Anything earlier only shows a toast and leaves the screen open.
		if(date < (new Date().getTime() - 24 * 60 * 60 * 1000)){
			Toast.makeText(this, "日期选择错误", Toast.LENGTH_SHORT).show();
		}else{
			Intent data = new Intent();
			data.putExtra("date", date);
			setResult(Activity.RESULT_OK,data);
			finish();
		}
		
	}

}
