/*
 * Lets the user create a new travel plan, or view and edit an existing one, and submits it to the
 * server. The form holds a name, a day count, departure, destination and return places, a
 * departure date and a cropped cover picture. If the host activity's intent carries a DataPlan
 * under "plan", the form is filled from it and locked when the plan's type or state forbids
 * editing. Place, date and picture choices come back through onActivityResult by request code and
 * are kept in fields that saveProject checks and copies into the DataPlan it submits. A successful
 * submit stores the plan locally, updates the shared plan list and opens PlanDetailActivity; a
 * successful delete removes the local records and files and finishes the activity.
 */
package com.acme.timebox.plan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.acme.timebox.PlaceAddActivity;
import com.acme.timebox.PlanDateActivity;
import com.acme.timebox.PlanDetailActivity;
import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.chat.service.MucService;
import com.acme.timebox.db.DaoDay;
import com.acme.timebox.db.DaoPlan;
import com.acme.timebox.db.PlanPicManager;
import com.acme.timebox.dialog.SureDialogFragment;
import com.acme.timebox.image.crop.CameraActivity;
import com.acme.timebox.image.crop.CropActivity;
import com.acme.timebox.protocol.data.DataCity;
import com.acme.timebox.protocol.data.DataDay;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.manager.DeletePlanManager;
import com.acme.timebox.protocol.manager.SubmitPlanBaseManager;
import com.acme.timebox.protocol.request.DeletePlanRequest;
import com.acme.timebox.protocol.request.SubmitPlanBaseRequest;
import com.acme.timebox.protocol.request.SubmitPlanBaseResponse;
import com.acme.timebox.utils.FileUtil;
import com.acme.timebox.utils.ToastUtil;
import com.acme.timebox.utils.UserInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One onClick serves both the buttons in the fragment layout and the camera, album and cancel
 * buttons of the picture chooser popup.
 */
public class PlanAddFragment extends Fragment implements View.OnClickListener {
	/**
	 * Bounds that setRegion's watcher enforces on the travel day field, for example typed 45
	 * becomes 31 and typed 0 becomes 1.
	 */
	private static final int MAX_MARK = 31;
	private static final int MIN_MARK = 1;
	/**
	 * Only obtained in edit mode, so it stays null for a new plan; cancelPlan and onDetach check
	 * it before use.
	 */
	private PlanManager mPlanManager;
	/**
	 * Plan passed in by the activity; null means a new plan is being created. saveProject fills
	 * this same object when it is present.
	 */
	private DataPlan mDataPlan;
	private PopupWindow mPopupWindow;
	/**
	 * Request codes that onActivityResult switches on; the crop screen answers with
	 * REQUEST_CODE_PHOTO_CUT whether the picture came from the album or the camera.
	 */
	public static final int REQUEST_CODE_DEPART_PLACE = 1;
	public static final int REQUEST_CODE_DEST_PLACE = 2;
	public static final int REQUEST_CODE_BACK_PLACE = 3;
	public static final int REQUEST_CODE_DEPART_DATE = 4;
	public static final int REQUEST_CODE_PICK_IMAGE = 321;
	public static final int REQUEST_CODE_CAPTURE_CAMERA = 456;
	public static final int REQUEST_CODE_PHOTO_CUT = 789;
	/**
	 * Cleared when the plan's type is not "0" or its state is above 2; it then disables the inputs
	 * and hides the save and menu buttons.
	 */
	private boolean mEnableEdit = true;
	private SureDialogFragment mSureDialogFragment;
	/**
	 * While false, onDetach deletes the file at mPlanPic. It is set in edit mode and once a submit
	 * has started.
	 */
	private boolean mSavePlan = false;
	/**
	 * Path of the local cover file that deletePlanPic removes; edit mode replaces it with the
	 * plan's stored local picture path.
	 */
	private String mPlanPic = "0";
	/**
	 * Output path the crop screen writes to, chosen anew by each cropPhoto call; empty until a
	 * picture is picked.
	 */
	private String mTmpPlanPic = "";
	  /**
	   * Set when a cropped picture is shown. saveProject then leaves the file id empty and sends
	   * mTmpPlanPic; gotoPlanDetailActivity clears it when it starts the upload.
	   */
	  private boolean mUploadFile = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance and reused by every delete confirmation.
		mSureDialogFragment = new SureDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_plan_add, container,
				false);
		// The clamping watcher goes on before any text is set, so edit mode's stored day count is
		// clamped as well.
		final EditText et = (EditText) view.findViewById(R.id.travel_day);
		setRegion(et);
		view.findViewById(R.id.action_add_plan_detail).setOnClickListener(this);
		view.findViewById(R.id.body_update_fc).setOnClickListener(this);
		view.findViewById(R.id.action_travel_sub_day).setOnClickListener(this);
		view.findViewById(R.id.action_travel_add_day).setOnClickListener(this);
		view.findViewById(R.id.action_plan_pic).setOnClickListener(this);
		view.findViewById(R.id.action_back).setOnClickListener(this);
		view.findViewById(R.id.action_depart_place).setOnClickListener(this);
		view.findViewById(R.id.action_dest_place).setOnClickListener(this);
		view.findViewById(R.id.action_back_place).setOnClickListener(this);
		view.findViewById(R.id.action_depart_date).setOnClickListener(this);
		view.findViewById(R.id.action_edit_plan).setOnClickListener(this);
		view.findViewById(R.id.action_cancel_plan).setOnClickListener(this);
		view.findViewById(R.id.action_delete_plan).setOnClickListener(this);
		view.findViewById(R.id.menu_list).setOnClickListener(this);
		// The menu list starts hidden; action_edit_plan toggles it through showMenuList.
		view.findViewById(R.id.menu_list).setVisibility(View.GONE);
		view.findViewById(R.id.wait_view).setVisibility(View.GONE);
		// One watcher instance is shared by four fields so the save button colour follows a change
		// in any of them.
		textChange tc1 = new textChange();
		TextView project_name = (TextView) view
				.findViewById(R.id.project_name);
		project_name.addTextChangedListener(tc1);
		TextView depart_place_text = (TextView) view
				.findViewById(R.id.depart_place_text);
		depart_place_text.addTextChangedListener(tc1);
		TextView dest_place_text = (TextView) view
				.findViewById(R.id.dest_place_text);
		dest_place_text.addTextChangedListener(tc1);
		TextView depart_date_text = (TextView) view
				.findViewById(R.id.depart_date_text);
		depart_date_text.addTextChangedListener(tc1);
		// Must run here because showChooser, hideChooser and the popup's own click handler assume
		// mPopupWindow is already built.
		initMenuView();
		return view;
	}

	/** Keeps the travel day count within MIN_MARK..MAX_MARK. */
	private void setRegion(final EditText et) { 
		et.addTextChangedListener(new TextWatcher() {  
            @Override  
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Only acts when the change starts at index 2 or later, that is on a third or
            	// later character; for example typing "100" gives 100 > 31, so the text is
            	// replaced by "31" with the cursor at the end.
            	if(start > 1){
            		int num = Integer.parseInt( s.toString());
            		if(num > MAX_MARK) {
                		CharSequence sequence = String.valueOf(MAX_MARK);  
                        et.setText(sequence);  
                        et.setSelection(sequence.length());  
            		}else if(num < MIN_MARK){
            			int len = String.valueOf(MIN_MARK).length();
            		}
            	} 
            }  
              
            @Override  
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                 
            }  
              
            @Override  
            public void afterTextChanged(Editable s) {  
                // Text that cannot be parsed, including an empty field, leaves markVal at 0, which
                // is below MIN_MARK, so clearing the field puts "1" back. Each setText fires this
                // watcher again, but the new value is in range, so the loop stops after one pass.
                if (s != null && !s.equals("")) {  
                    int markVal = 0;
                    try {
                    	markVal =  Integer.parseInt(s.toString()); 
					} catch (NumberFormatException e) {
					}
                    
                    if(markVal > MAX_MARK){
                        et.setText(String.valueOf(MAX_MARK));
                        et.setSelection(String.valueOf(MAX_MARK).length());  
                    }else if(markVal < MIN_MARK){
                        et.setText(String.valueOf(MIN_MARK));
                        et.setSelection(String.valueOf(MIN_MARK).length());  
                    }
                    
                } 
            }

        });
		
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		 
		super.onActivityCreated(savedInstanceState);
		// An exception while filling the edit form is only printed; the delayed keyboard step
		// below still runs.
		try {
			mDataPlan = (DataPlan) getActivity().getIntent().getSerializableExtra(
					"plan");
			// No plan extra means a new plan, so the only change is hiding the edit menu button.
			if (mDataPlan == null) {
				getView().findViewById(R.id.action_edit_plan).setVisibility(
						View.INVISIBLE);
			} else {
				// For example a plan in state 3, or of a type other than "0", gets the view-only
				// title and disabled controls.
				if (!"0".equals(mDataPlan.getType())) {
					mEnableEdit = false;
				}
				if (2 < mDataPlan.getState()) {
					mEnableEdit = false;
				}
				// Registers this fragment with the shared PlanManager; onDetach releases it
				// through destory.
				mPlanManager = PlanManager.getInstance(this);
				((TextView) getView().findViewById(R.id.action_add_plan_detail))
						.setText(R.string.action_save_plan);
				getView().findViewById(R.id.action_edit_plan).setVisibility(
						View.VISIBLE);
				TextView tv = (TextView) getView().findViewById(
						R.id.project_title);
				if (mEnableEdit) {
					tv.setText(R.string.title_edit_plan);
				} else {
					tv.setText(R.string.title_look_plan);
				}
				// Marked as saved so detaching from an existing plan does not delete its local
				// cover file.
				mSavePlan = true;
				// Rebuilds DataCity objects from the plan's flat fields so saveProject and the
				// save button check read them the same way as freshly picked places.
				mDepartPlace = new DataCity();
				mDepartPlace.setCityid(mDataPlan.getDepart_placeid());
				mDepartPlace.setCityname(mDataPlan.getDepart_place());
				mDepartPlace.setGdgps_x(mDataPlan.getDepart_gdgps_x());
				mDepartPlace.setGdgps_y(mDataPlan.getDepart_gdgpx_y());

				mDestPlace = new DataCity();
				mDestPlace.setCityid(mDataPlan.getDes_placeid());
				mDestPlace.setCityname(mDataPlan.getDes_place());
				mDestPlace.setGdgps_x(mDataPlan.getDes_gdgps_x());
				mDestPlace.setGdgps_y(mDataPlan.getDes_gdgps_y());

				mDepartDate = mDataPlan.getDepart_time();
				mPlanPic = mDataPlan.getLocalplanpic();
				ImageView iv = (ImageView) getView().findViewById(
						R.id.action_plan_pic);
				// The picture is displayed from the plan's planpic value, while mPlanPic keeps the
				// local path used for deletion.
				ImageLoader.getInstance().displayImage(
						mDataPlan.getPlanpic(),
						iv);
				EditText et = (EditText) getView().findViewById(
						R.id.project_name);
				et.setTextColor(getResources().getColor(R.color.color_a4a8ad));
				et.setText(mDataPlan.getName());
				et.setSelection(mDataPlan.getName().length());
				et.setEnabled(mEnableEdit);
				if (mEnableEdit) {
					et.requestFocus();
				}
				EditText et1 = (EditText) getView().findViewById(
						R.id.travel_day);
				et1.setTextColor(getResources().getColor(R.color.color_a4a8ad));
				et1.setText(String.valueOf(mDataPlan.getDay()));
				et1.setEnabled(mEnableEdit);
				TextView tv1 = (TextView) getView().findViewById(
						R.id.depart_place_text);
				tv1.setTextColor(getResources().getColor(R.color.color_a4a8ad));
				tv1.setText(mDataPlan.getDepart_place());
				et1.setEnabled(mEnableEdit);
				TextView tv2 = (TextView) getView().findViewById(
						R.id.dest_place_text);
				tv2.setTextColor(getResources().getColor(R.color.color_a4a8ad));
				tv2.setText(mDataPlan.getDes_place());
				et1.setEnabled(mEnableEdit);
				TextView tv3 = (TextView) getView().findViewById(
						R.id.back_place_text);
				tv3.setTextColor(getResources().getColor(R.color.color_a4a8ad));
				et1.setEnabled(mEnableEdit);
				TextView tv4 = (TextView) getView().findViewById(
						R.id.depart_date_text);
				tv4.setTextColor(getResources().getColor(R.color.color_a4a8ad));
				// The date is stored with dashes and shown with dots; mDepartDate keeps the dashed
				// form that saveProject submits.
				tv4.setText(mDepartDate.replace("-", "."));
				et1.setEnabled(mEnableEdit);
				// Every picker control follows mEnableEdit, so a view-only plan cannot start a
				// place, date or picture change.
				getView().findViewById(R.id.action_travel_sub_day).setEnabled(
						mEnableEdit);
				getView().findViewById(R.id.action_travel_add_day).setEnabled(
						mEnableEdit);
				getView().findViewById(R.id.action_edit_plan).setVisibility(
						mEnableEdit ? View.VISIBLE : View.INVISIBLE);
				getView().findViewById(R.id.body_update_fc).setVisibility(
						mEnableEdit ? View.VISIBLE : View.INVISIBLE);
				getView().findViewById(R.id.action_plan_pic).setEnabled(
						mEnableEdit);
				getView().findViewById(R.id.action_depart_place).setEnabled(
						mEnableEdit);
				getView().findViewById(R.id.action_dest_place).setEnabled(
						mEnableEdit);
				getView().findViewById(R.id.action_back_place).setEnabled(
						mEnableEdit);
				getView().findViewById(R.id.action_depart_date).setEnabled(
						mEnableEdit);
				getView().findViewById(R.id.action_add_plan_detail)
						.setVisibility(mEnableEdit ? View.VISIBLE
								: View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Posted to the view and run 100 ms later, so the keyboard request happens after this
		// callback returns, and only for an editable form.
		getView().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mEnableEdit) {
					showIM();
				}
			}
		}, 100);
	}

	/**
	 * Discards an unsaved cropped picture before leaving; an empty mTmpPlanPic names no existing
	 * file, so nothing is deleted then.
	 */
	public void onButtonPressed() {
		File file = new File(mTmpPlanPic);
		if (file.exists()) {
			file.delete();
		}
		getActivity().onBackPressed();
	}

	/**
	 * A plan that was never submitted loses its cover file at mPlanPic when the fragment detaches.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (!mSavePlan) {
			deletePlanPic();
		}
		if (mPlanManager != null) {
			mPlanManager.destory(this);
		}

	}

	/**
	 * Skips a null or empty path; any other value is deleted as a file path.
	 */
	private void deletePlanPic() {
		if (!TextUtils.isEmpty(mPlanPic)) {
			File file = new File(mPlanPic);
			file.delete();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			onButtonPressed();
			break;
		case R.id.cancel:
			hideChooser();
			break;
		case R.id.body_update_fc:
		// Both the cover image and the update control open the same chooser.
		case R.id.action_plan_pic:
			addPlanPic();
			break;
		case R.id.action_travel_sub_day:
			subDay();
			break;
		case R.id.action_travel_add_day:
			addDay();
			break;
		case R.id.action_depart_place:
			addPlace(R.id.action_depart_place);
			break;
		case R.id.action_dest_place:
			addPlace(R.id.action_dest_place);
			break;
		case R.id.action_back_place:
			addPlace(R.id.action_back_place);
			break;
		case R.id.action_depart_date:
			addDate();
			break;
		case R.id.action_add_plan_detail:
			MobclickAgent.onEvent(getActivity(), "BaoCunJiHuaBingTianJiaXiangQi");
			saveProject();
			break;
		case R.id.menu_list:
			getView().findViewById(R.id.menu_list).setVisibility(View.GONE);
			break;
		case R.id.action_cancel_plan:
			cancelPlan();
			break;
		case R.id.action_delete_plan:
			showDeleteSureDialog();
			break;
		case R.id.camera:
			onCameraClick();
			break;
		case R.id.album:
			onAlbumClick();
			break;
		case R.id.action_edit_plan:
			showMenuList();
			break;
		}
	}

	/**
	 * The album returns a content Uri under REQUEST_CODE_PICK_IMAGE, which onActivityResult passes
	 * to cropPhoto; the chooser is dismissed as soon as the picker starts.
	 */
	private void onAlbumClick() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				"image/*");
		this.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
		hideChooser();
	}

	/**
	 * CameraActivity's result must carry the image Uri in getData, because onActivityResult hands
	 * data.getData() straight to cropPhoto.
	 */
	private void onCameraClick() {
		Intent intent = new Intent(getActivity(), CameraActivity.class);
		 startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMERA);
		hideChooser();
	}

	private void showIM() {
		EditText et = (EditText) getView().findViewById(R.id.project_name);
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(et, 1);
		et.requestFocus();
	}

	/**
	 * Hides the keyboard for both text fields; addPlanPic calls it just before showing the
	 * chooser.
	 */
	private void hideIM() {
		EditText et = (EditText) getView().findViewById(R.id.project_name);
		InputMethodManager inputManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(et.getWindowToken(), 2);
		et = (EditText) getView().findViewById(R.id.travel_day);
		inputManager.hideSoftInputFromWindow(et.getWindowToken(), 2);
	}

	/**
	 * Sends the delete request through the shared DeletePlanManager; its listener is replaced on
	 * each call, so only the latest caller gets the result.
	 */
	private void deletePlanBase(final DataPlan dp) {
		DeletePlanRequest req = DeletePlanManager.getInstance().getRequest();
		req.setPlanId(dp.getPlanid());
		DeletePlanManager.getInstance().setListener(
				new DeletePlanManager.OnDeletePlanManagerListener() {

					@Override
					public void onUpdate(int stateCode, Object... data) {
						if (200 == stateCode) {
							// data[1] carries the request that was sent, so the plan id is read
							// back from it.
							DeletePlanRequest req = (DeletePlanRequest) data[1];
							// The chat id is read before the local row is deleted, because the
							// lookup uses that row; local rows are keyed as "<userId>_<planId>".
							String chatid = DaoPlan.queryChatIdByPlanId(getActivity(),UserInfo.getUserId(TimeBoxApplication.getInstance())+"_"+req.getPlanId());
							DaoPlan.delete(getActivity(), UserInfo.getUserId(TimeBoxApplication.getInstance())+"_"+req.getPlanId());
							MucService.sendChatroomDeleteBroadcast(getActivity(),chatid);
							// Local files are removed once the server confirms the delete.
							deletePlanPic();
							FileUtil.delFolder(PlanPicManager.getInstance().getNotePath()
									+ "/"
									+ mDataPlan.getPlanid());
							getActivity().finish();
						} else {
							getView().findViewById(R.id.wait_view).setVisibility(View.GONE);
							ToastUtil.show(TimeBoxApplication.getInstance(), "删除计划失败:"
									+ stateCode);
						}
					}

				});
		DeletePlanManager.getInstance().start();
	}

	/**
	 * On OK the dialog starts the delete before dismissing; cancel only dismisses.
	 */
	private void showDeleteSureDialog() {
		if (mSureDialogFragment != null) {
			mSureDialogFragment.setMessage(getString(R.string.sure_delete_plan_msg));
			mSureDialogFragment.updateMessage("确认删除计划？", "确认", "取消");
			mSureDialogFragment
					.setListener(new SureDialogFragment.OnSureDialogFragmentListener() {

						@Override
						public void onOkClick(SureDialogFragment fragment) {
							deletePlan();
							mSureDialogFragment.dismiss();
						}

						@Override
						public void onCancelClick(SureDialogFragment fragment) {
							mSureDialogFragment.dismiss();
						}
					});
			mSureDialogFragment.showSureDialog(getChildFragmentManager());
			// Toggles the menu list, so a menu that was open when delete was chosen is closed.
			showMenuList();
		}
	}

	private void deletePlan() {
		// The wait view stays up until the delete fails or the activity finishes.
		getView().findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.menu_list).setVisibility(View.GONE);
		deletePlanBase(mDataPlan);
	}

	/**
	 * Cancels through PlanManager only in edit mode, but finishes the activity in either case.
	 */
	private void cancelPlan() {
		getView().findViewById(R.id.menu_list).setVisibility(View.GONE);
		if (mPlanManager != null) {
			mPlanManager.doCancelPlan(mDataPlan);
		}
		getActivity().finish();
	}

	private void showMenuList() {
		if (getView().findViewById(R.id.menu_list).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.menu_list).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.menu_list).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The chosen date returns under REQUEST_CODE_DEPART_DATE and is handled by resultDestDate.
	 */
	private void addDate() {
		Intent intent = new Intent(getActivity(), PlanDateActivity.class);
		 startActivityForResult(intent, REQUEST_CODE_DEPART_DATE);
	}

	/**
	 * All three place buttons open the same PlaceAddActivity; only the request code tells
	 * onActivityResult which field the result belongs to. An unknown id leaves the code at 0.
	 */
	private void addPlace(int id) {
		int req = 0;
		switch (id) {
		case R.id.action_depart_place:
			req = REQUEST_CODE_DEPART_PLACE;
			break;
		case R.id.action_dest_place:
			req = REQUEST_CODE_DEST_PLACE;
			break;
		case R.id.action_back_place:
			req = REQUEST_CODE_BACK_PLACE;
			break;
		}
		Intent intent = new Intent(getActivity(), PlaceAddActivity.class);
		 startActivityForResult(intent, req);
	}

	private void addPlanPic() {
		hideIM();
		showChooser();
	}

	/**
	 * The chooser is anchored on the title view at bottom centre; update applies the popup's
	 * current settings.
	 */
	private void showChooser() {
		mPopupWindow.showAtLocation((View) getView().findViewById(R.id.title),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		mPopupWindow.update();
	}

	private void hideChooser() {
		mPopupWindow.dismiss();
	}

	/**
	 * The chooser fills the screen, and a tap on its background, outside its buttons, dismisses
	 * it; its camera, album and cancel buttons route to this fragment's onClick.
	 */
	private void initMenuView() {
		View menuView = View.inflate(getActivity(), R.layout.view_pic_choser,
				null);
		menuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});

		menuView.findViewById(R.id.camera).setOnClickListener(this);
		menuView.findViewById(R.id.album).setOnClickListener(this);
		menuView.findViewById(R.id.cancel).setOnClickListener(this);
		mPopupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, false);
		mPopupWindow
				.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#50000000")));
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setContentView(menuView);

	}

	 @Override
	 public void onActivityResult(int requestCode, int resultCode,
	 Intent data) {
	 super.onActivityResult(requestCode, resultCode, data);
	 // A cancelled or failed picker returns without touching any field, so earlier choices stay as
	 // they were.
	 if(resultCode != Activity.RESULT_OK){
		 return;
	 }
	 switch (requestCode) {
	 case REQUEST_CODE_DEPART_PLACE:
	 resultDepartPlace(data);
	 break;
	 case REQUEST_CODE_DEST_PLACE:
	 resultDestPlace(data);
	 break;
	 case REQUEST_CODE_BACK_PLACE:
	 resultBackPlace(data);
	 break;
	 case REQUEST_CODE_DEPART_DATE:
	 resultDestDate(data);
	 break;
	 // Album and camera results both go through the same crop step, whose result arrives as
	 // REQUEST_CODE_PHOTO_CUT.
	 case REQUEST_CODE_PICK_IMAGE:
	 case REQUEST_CODE_CAPTURE_CAMERA:
	 cropPhoto(data.getData());
	 break;
	 case REQUEST_CODE_PHOTO_CUT:
	 	 getImageFromIntent(data);
	 break;
	 }
	 }
	 
	 /**
	  * Ignores its argument and shows the file at mTmpPlanPic. Clearing the drawable first makes
	  * the view load the file again even when its URI is unchanged. Setting mUploadFile here is
	  * what makes saveProject send the new picture.
	  */
	 private void getImageFromIntent(Intent data){
		 	ImageView iv = (ImageView) getView().findViewById(
					R.id.action_plan_pic);
		 	iv.setImageDrawable(null);
		 	iv.setImageURI(Uri.parse(mTmpPlanPic));
			mUploadFile = true;
	 }

	/**
	 * Without result data, today's date is used.
	 */
	private void resultDestDate(Intent data) {
		if (data == null) {
			mDepartDate = convertTime(System.currentTimeMillis());
		} else {
			mDepartDate = convertTime(data.getLongExtra("date",
					System.currentTimeMillis()));
		}
		TextView tv = (TextView) getView().findViewById(R.id.depart_date_text);
		tv.setTextColor(getResources().getColor(R.color.color_a4a8ad));
		tv.setText(mDepartDate);
	}

	/**
	 * Calendar months start at 0, hence the +1; the %02d padding turns month index 0 into "01" and
	 * day 5 into "05".
	 */
	private String convertTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return String.format("%d-%02d-%02d", c.get(Calendar.YEAR),
				c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * The city is stored even when allow_select is not "1"; that flag only decides whether the
	 * label shows the city name.
	 */
	private void resultDestPlace(Intent data) {
		if (data != null) {
			DataCity dc = (DataCity) data.getSerializableExtra("datacity");
			if (dc != null) {
				mDestPlace = dc;
				if ("1".equals(dc.getAllow_select())) {
					TextView tv = (TextView) getView().findViewById(
							R.id.dest_place_text);
					tv.setText(dc.getCityname());
					tv.setTextColor(getResources()
							.getColor(R.color.color_a4a8ad));
				}
				mDestPlace = dc;
			}
		}
	}

	/**
	 * Same handling as the other place results, but the choice is kept in mBackPlace.
	 */
	private void resultBackPlace(Intent data) {
		if (data != null) {
			DataCity dc = (DataCity) data.getSerializableExtra("datacity");
			if (dc != null) {
				if ("1".equals(dc.getAllow_select())) {
					TextView tv = (TextView) getView().findViewById(
							R.id.back_place_text);
					tv.setText(dc.getCityname());
					tv.setTextColor(getResources()
							.getColor(R.color.color_a4a8ad));
				}
				mBackPlace = dc;
			}
		}
	}

	/**
	 * Place fields stay null until picked or loaded from a plan; saveProject and the save button
	 * check require the departure and destination ones.
	 */
	private DataCity mDepartPlace;
	private DataCity mDestPlace;
	private DataCity mBackPlace;
	private String mDepartDate;

	/**
	 * As with the destination, the city is kept even when its label is not updated.
	 */
	private void resultDepartPlace(Intent data) {
		if (data != null) {
			DataCity dc = (DataCity) data.getSerializableExtra("datacity");
			if (dc != null) {
				mDepartPlace = dc;
				if ("1".equals(dc.getAllow_select())) {
					TextView tv = (TextView) getView().findViewById(
							R.id.depart_place_text);
					tv.setText(dc.getCityname());
					tv.setTextColor(getResources()
							.getColor(R.color.color_a4a8ad));
				}
				mDepartPlace = dc;
			}
		}
	}

	private final void crop(Intent data) {
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(uri, "image/*");
				// crop为true是设置在开启的intent中设置显示的view可以剪裁
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 170);// 裁剪框比例
				intent.putExtra("aspectY", 79);
				intent.putExtra("scale", true);
				intent.putExtra("outputFormat", "JPEG");
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("return-data", true);
				 startActivityForResult(intent, REQUEST_CODE_PHOTO_CUT);
			}
		}
	}

	private final void mycrop(Intent data) {
		if (data == null || data.getData() == null) {
			return;
		}
		deletePlanPic();
		Intent intent = new Intent(getActivity(), CropActivity.class);
		intent.putExtra("aspectX", 170);// 裁剪框比例
		intent.putExtra("aspectY", 79);
		intent.setData(data.getData());
		if("0".equals(mPlanPic)){
			mPlanPic = PlanPicManager.getInstance().getPlanPicFilePath();
		}
		intent.putExtra("output", mPlanPic);
		 startActivityForResult(intent, REQUEST_CODE_PHOTO_CUT);
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Whenever a cropped file already exists at mTmpPlanPic, resuming shows it again and so
		// marks it for upload.
		if(!TextUtils.isEmpty(mTmpPlanPic) && new File(mTmpPlanPic).exists()){
			getImageFromIntent(null);
		}
		MobclickAgent.onPageStart("PlanAdd"); // 手动统计页面("PlanAdd"为页面名称，可自定义)
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("PlanAdd");
	}
	
	/**
	 * Each call picks a fresh output path and overwrites mTmpPlanPic, so only the latest crop is
	 * kept; the crop frame is 170:79 and the output is 170*6 by 79*6, that is 1020 by 474 pixels.
	 */
	public void cropPhoto(Uri uri) {  
		 Intent intent = new Intent(getActivity(),CropActivity.class);    // 裁剪意图  
		 intent.setDataAndType(uri, "image/*");  
		 
		 mTmpPlanPic = PlanPicManager.getInstance().getPlanPicFilePath();
		 intent.putExtra("output", Uri.fromFile(new File(mTmpPlanPic)));    // 放入存放截切完后图片的途径  
		 intent.putExtra("aspectX", 170);    // 裁剪框的X轴大小  
		 intent.putExtra("aspectY", 79);    // 裁剪框的Y轴大小  
		 intent.putExtra("outputX", 170 * 6);  
		 intent.putExtra("outputY", 79 * 6);    // 截切完图片的宽高  
		 
		 intent.putExtra("crop", true);    // 启用裁剪  
		 startActivityForResult(intent, REQUEST_CODE_PHOTO_CUT);
	}
	

	/**
	 * An empty field is left alone. The increment is not capped here; the setRegion watcher pulls
	 * it back, so 31 becomes 32 and is then reset to 31.
	 */
	private void addDay() {
		EditText et = (EditText) getView().findViewById(R.id.travel_day);
		et.requestFocus();
		String str_day = et.getText().toString();
		if (!TextUtils.isEmpty(str_day)) {
			str_day = str_day.trim();
			int day = Integer.parseInt(str_day) + 1;
			if (day > 0) {
				et.setText(String.valueOf(day));
				et.setSelection(et.getText().length());
			}
		}
	}

	/**
	 * Stops at 1: from 1 the result is 0, which fails day > 0, so the field is left unchanged.
	 */
	private void subDay() {
		EditText et = (EditText) getView().findViewById(R.id.travel_day);
		et.requestFocus();
		String str_day = et.getText().toString();
		if (!TextUtils.isEmpty(str_day)) {
			int day = Integer.parseInt(str_day.trim()) - 1;
			if (day > 0) {
				str_day = String.valueOf(day);
				et.setText(str_day);
				et.setSelection(str_day.length());
			}
		}
	}

	/**
	 * Checks the name, departure place, destination and date in that order and stops with a toast
	 * at the first one missing.
	 */
	private void saveProject() {
		EditText et = (EditText) getView().findViewById(R.id.project_name);
		String plan_name = et.getText().toString().trim();
		if (TextUtils.isEmpty(plan_name)) {
			ToastUtil.show(getActivity(), "计划名称不能为空");
			return;
		}
		if (mDepartPlace == null) {
			ToastUtil.show(getActivity(), "您没有选择出发地");
			return;
		}

		if (mDestPlace == null) {
			ToastUtil.show(getActivity(), "您没有选择目的地");
			return;
		}
		if (TextUtils.isEmpty(mDepartDate)) {
			ToastUtil.show(getActivity(), "您没有设定出发日期");
			return;
		}
		EditText et1 = (EditText) getView().findViewById(R.id.travel_day);
		int travel_day = Integer.parseInt(et1.getText().toString().trim());

		// Edit mode updates the passed plan in place, keeping its plan id and the fields the form
		// does not touch.
		DataPlan dp = mDataPlan;
		if (dp == null) {
			dp = new DataPlan();
		}
		dp.setName(plan_name);
		dp.setDay(travel_day);
		dp.setDepart_place(mDepartPlace.getCityname());
		dp.setDepart_placeid(mDepartPlace.getCityid());
		dp.setDepart_gdgps_x(mDepartPlace.getGdgps_x());
		dp.setDepart_gdgpx_y(mDepartPlace.getGdgps_y());

		dp.setDes_place(mDestPlace.getCityname());
		dp.setDes_placeid(mDestPlace.getCityid());
		dp.setDes_gdgps_x(mDestPlace.getGdgps_x());
		dp.setDes_gdgps_y(mDestPlace.getGdgps_y());
		// The submitted plan is always given type "0".
		dp.setType("0");
		dp.setDepart_time(mDepartDate);
		// A new plan, or a newly cropped cover, sends mTmpPlanPic as the local picture; a new plan
		// with no picture therefore sends an empty path.
		if (mUploadFile || mDataPlan == null) {
			dp.setLocalplanpic(mTmpPlanPic);
		}
		if (TextUtils.isEmpty(dp.getPlanid())) {
			dp.setPlanid("");
		}
		// Last modify time is set one below that of the stored plan returned by queryLastTimeOne,
		// for example 1000 gives 999.
		dp.setCreate_time(System.currentTimeMillis());
		DataPlan dbdp = DaoPlan.queryLastTimeOne(TimeBoxApplication.getInstance());
		dp.setLast_modify_time(dbdp.getLast_modify_time()-1);
		SubmitPlanBaseRequest req = SubmitPlanBaseManager.getInstance()
				.getRequest();
		// A newly picked cover is uploaded separately, so the old file id is only kept without one
		String fileid = "";
		if(mUploadFile){
		}else{
			if(mDataPlan != null){
				fileid = mDataPlan.getFileid();
			}
		}
		req.setFileid(fileid);
		req.setPlan(dp);
		// The shared SubmitPlanBaseManager keeps one listener, replaced by each save.
		SubmitPlanBaseManager.getInstance().setListener(
				new SubmitPlanBaseManager.OnSubmitPlanBaseListener() {

					@Override
					public void onUpdate(int stateCode, Object... data) {
						try {
							if (200 == stateCode) {
								// On success data[0] is the server response and data[1] the
								// submitted plan. Status "0" means accepted, and the server's plan
								// id, version, file id and chat id are copied onto the plan.
								if (data != null && data.length > 0) {
									SubmitPlanBaseResponse res = (SubmitPlanBaseResponse) data[0];
									if ("0".equals(res.getStatus())) {
										DataPlan dp = (DataPlan) data[1];
										String uid = UserInfo.getUserId(TimeBoxApplication.getInstance());
										dp.setPlanid(res.getPlanid());
										dp.setVersion(res.getVersion());
										dp.setFileid(res.getFileid());
										dp.setChat_id(res.getChat_id());
										if (mUploadFile) {
											dp.setLocalplanpic(mTmpPlanPic);
										}
										dp.setUser_id(uid);
										// The local key is "<userId>_<planId>"; an existing row is
										// updated, otherwise a new row is inserted.
										dp.setPlan_and_user_id(String.format("%s_%s",uid,dp.getPlanid()));
										DataPlan dbdp = DaoPlan.queryOne(TimeBoxApplication.getInstance(), dp.getPlan_and_user_id());
										if(dbdp == null){
											DaoPlan.insert(getActivity(), dp);
										}else{
											DaoPlan.update(getActivity(), dp);
											// Drop stored days beyond the new trip length
											ArrayList<DataDay> list = DaoDay.queryAny(TimeBoxApplication.getInstance(), dp.getPlan_and_user_id());
											if(list != null){
												if(dp.getDay() < list.size()){
													// Deletes from the end of the stored day list; for
													// example 5 stored days and a plan of 3 days runs i
													// = 0 and 1, removing list entries 4 and 3.
													for(int i=0;i<list.size()-dp.getDay();i++){
														DataDay dd	= list.get(list.size()-i-1);
														DaoDay.delete(TimeBoxApplication.getInstance(), dd.getUid_day_id());
													}
												}
											}
										}
										MucService.sendChatroomAddBroadcast(getActivity(), res.getChat_id());
										
										// When the modify flag is set, the entry in the shared
										// list is replaced; otherwise the plan is added. A page
										// total of 15 sends it to the page after the last index,
										// any other total to the last index.
										if(MyPlanManager.getInstance().isModifyFlag()){
											MyPlanManager.getInstance().getPlanManager()
											.replace(dp);
										}else{
											ArrayList<DataPlan> list = new ArrayList<DataPlan>();
											list.add(dp);
											PlanManager pm = MyPlanManager.getInstance().getPlanManager();
											if(15 == pm.getPageTotal()){
												pm.add(pm.getLastPageIndex()+1, list);
											}else{
												pm.add(pm.getLastPageIndex(), list);
											}
										}
										
										
										// A newly picked cover replaces the previous local cover file.
										if (mUploadFile) {
											deletePlanPic();
											mPlanPic = mTmpPlanPic;
										}
										gotoPlanDetailActivity(dp);

									} else {
										ToastUtil.show(TimeBoxApplication
												.getInstance(),
												"提交计划失败:" + res.getMsg());
										// A rejected submit shows the server message and hides the
										// wait view so the form can be used again.
										getView().findViewById(R.id.wait_view)
												.setVisibility(View.GONE);
									}
								}
							} else {
								getView().findViewById(R.id.wait_view)
										.setVisibility(View.GONE);
								ToastUtil.show(TimeBoxApplication.getInstance(), "提交计划失败:"
										+ stateCode);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onUploadPlanPic(DataPlan dp) {
						ToastUtil.show(TimeBoxApplication.getInstance(), "上传封面完成");
					}

				});
		// mSavePlan is set as soon as the request starts, so detaching before the reply arrives
		// still keeps the cover file.
		getView().findViewById(R.id.wait_view).setVisibility(View.VISIBLE);
		SubmitPlanBaseManager.getInstance().start();
		mSavePlan = true;
	}

	/**
	 * Recomputes the save button background from four conditions on each text change; it only
	 * changes colour and does not disable the button, since saveProject checks the same fields
	 * itself.
	 */
	class textChange implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			EditText etv = (EditText) getView()
					.findViewById(R.id.project_name);
			String plan_name = etv.getText().toString().trim();
			Button btn = (Button) getView().findViewById(
					R.id.action_add_plan_detail);
			boolean btnEnable = !TextUtils.isEmpty(mDepartDate);
			btnEnable &= !TextUtils.isEmpty(plan_name);
			btnEnable &= mDepartPlace != null;
			btnEnable &= mDestPlace != null;
			if (btnEnable) {
				btn.setBackground(getResources().getDrawable(
						R.drawable.ic_rect_radiu_ff9021));
			} else {
				btn.setBackground(getResources().getDrawable(
						R.drawable.ic_rect_radiu_909090));
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * The cover upload starts only here, after the server has assigned the plan id. Clearing the
	 * flag first means it is started once; the detail screen then opens and this activity
	 * finishes.
	 */
	private void gotoPlanDetailActivity(DataPlan dp) {
		 if(mUploadFile){
			 mUploadFile = false;
		 	SubmitPlanBaseManager.getInstance().uploadPlanPic(dp);
		 }
	 	Intent intent = new Intent(getActivity(), PlanDetailActivity.class);
	 	intent.putExtra("plan", dp);
		startActivity(intent);
		getActivity().finish();
	 	
	 }
}
