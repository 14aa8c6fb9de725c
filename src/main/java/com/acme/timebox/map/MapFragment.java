/*
 * Lets the user pick a place on an AMap map and returns it to the hosting activity. The user
 * either types a keyword, which starts an asynchronous POI search drawn through a
 * TimeBoxPoiOverlay, or long-presses the map, which reverse geocodes that spot into a new marker.
 * Tapping a result marker or creating a long-press marker sets mSelectedMarker and
 * mSelectedPoiItem. The finish button saves that place through SaveCustomPointManager and finishes
 * the activity with a DataCity result. A "plan" extra on the launching intent hides the header and
 * finish button and leaves long-press off. mAMap must be fetched in onActivityCreated before any
 * callback uses it, and mRegeocodeType tells onRegeocodeSearched which path started the reverse
 * geocode.
 */
package com.acme.timebox.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.acme.timebox.R;
import com.acme.timebox.TimeBoxApplication;
import com.acme.timebox.db.DaoDay;
import com.acme.timebox.plan.place.SearchDataManager;
import com.acme.timebox.protocol.data.DataCity;
import com.acme.timebox.protocol.data.DataDay;
import com.acme.timebox.protocol.data.DataPlan;
import com.acme.timebox.protocol.manager.SaveCustomPointManager;
import com.acme.timebox.protocol.manager.SubmitCityManager;
import com.acme.timebox.protocol.request.SaveCustomPointRequest;
import com.acme.timebox.protocol.request.SaveCustomPointResponse;
import com.acme.timebox.protocol.request.SubmitCityRequest;
import com.acme.timebox.protocol.request.SubmitCityResponse;
import com.acme.timebox.utils.AMapUtil;
import com.acme.timebox.utils.ToastUtil;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapFragment extends Fragment implements View.OnClickListener, PoiSearch.OnPoiSearchListener,
		AMap.OnMarkerClickListener, GeocodeSearch.OnGeocodeSearchListener, AMap.InfoWindowAdapter,
		AMap.OnMapLongClickListener {

	private OnFragmentInteractionListener mListener;

	private AMap mAMap;

	// 要输入的poi搜索关键字
	private String keyWord = "";
	private PoiSearch poiSearch;
	/**
	 * Kept so onPoiSearched can drop replies to any query but the latest, since each keystroke
	 * issues a new search.
	 */
	private PoiSearch.Query query;// Poi查询条件类
	private PoiResult poiResult; // poi返回的结果
	/**
	 * Built only when a search yields POIs and set back to null by doSearchQuery, so a non-null
	 * value means markers from the latest successful search may be on the map.
	 */
	private TimeBoxPoiOverlay mTimeBoxPoiOverlay;// poi图层

	private GeocodeSearch geocoderSearch;

	private int currentPage = 0;// 当前页面，从0开始计数
	/**
	 * Set only by a city-level reverse geocode; doSearchQuery uses it once and resets it to empty,
	 * so the next typed keyword searches without a city again.
	 */
	private String searchCity = "";// 查询设置的城市
	/**
	 * City used by the search in flight; when it is empty, onPoiSearched may retry a
	 * suggestion-only result with a geocoded city, and a non-empty value stops that retry from
	 * repeating.
	 */
	private String mQueryCity = "";// 当前查询所用的城市

	private static final int REGEOCODE_ADD_MARKER = 0; // 逆地址编码后，增加Marker点
	private static final int REGEOCODE_SEARCH = 1; // 逆地址编码后，去查周边
	/**
	 * Set just before each getAddress call; -1 matches neither case, so a result arriving before
	 * any request has set it only hides the wait view.
	 */
	private int mRegeocodeType = -1; // 逆编码类型
	private Marker mSelectedMarker;
	/**
	 * Read from the launching intent's "searchtype" extra and passed as the type argument of every
	 * PoiSearch.Query.
	 */
	private String mSearchType = "";
	/**
	 * Defaults to 5 when the intent has no "pointtype" extra and is sent as the point type of the
	 * saved custom point.
	 */
	private int mPointType = 5;
	/**
	 * The place sent on finish: either a tapped overlay POI or one built from a reverse geocode
	 * result for a long-press marker.
	 */
	private PoiItem mSelectedPoiItem;
	/**
	 * Text the screen was opened with; endCustomPoint returns it as the city name instead of the
	 * POI's own city.
	 */
	private String mSearchString = "";
	
	/**
	 * 长按地图经逆地理编码后创建的Marker存放到该集合中
	 */
	private Map<Marker, Boolean> mLongClickMarkers;

	public MapFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One geocoder serves the whole fragment, so long-press lookups and city lookups share the
		// same listener and differ only by mRegeocodeType.
		geocoderSearch = new GeocodeSearch(getActivity());
		geocoderSearch.setOnGeocodeSearchListener(this);
		mLongClickMarkers = new HashMap<Marker, Boolean>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_map, container, false);
		EditText et = (EditText) view.findViewById(R.id.title_search_text);
		// Every non-empty edit starts a new search at once; clearing the field does not search, so
		// old markers stay until the next keyword.
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s)) {
					keyWord = s.toString();
					doSearchQuery();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		view.findViewById(R.id.action_finish).setOnClickListener(this);
		view.findViewById(R.id.action_back).setOnClickListener(this);
		view.findViewById(R.id.action_search_text_clear).setOnClickListener(
				this);
		return view;
	}

	/**
	 * 获取地图对象
	 */
	private void setUpMapIfNeeded() {
		// The map comes from the child SupportMapFragment in fragment_map and is cached after the
		// first lookup; it is fetched in onActivityCreated and again in onResume.
		if (mAMap == null) {
			mAMap = ((SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.map)).getMap();
		}

	}
	
	 @Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUpMapIfNeeded();
		mAMap.setOnMarkerClickListener(this);
		mAMap.setInfoWindowAdapter(this);
		// Any exception while reading the intent or views is only printed, leaving the fragment in
		// whatever partial state it had reached.
		try {
			Intent intent = getActivity().getIntent();
			// A "plan" extra turns the screen into a view-only map: no long-press markers, no
			// header and no finish button.
			if( intent != null && intent.hasExtra("plan") ){
				DataPlan dp = (DataPlan) getActivity().getIntent().getSerializableExtra("plan");
				if( dp != null ){
					ArrayList<DataDay> dd_list = DaoDay.queryAny(getActivity(), dp.getPlan_and_user_id());
					mAMap.addPolyline(new PolylineOptions().
							add(new LatLng(43.828,87.621),new LatLng(45.808,126.55)).
							color(Color.RED));
					for(int i=0;i<dd_list.size();i++ ){
						DataDay dd = dd_list.get(i);
					}
				}
				showWait(false);
				getView().findViewById(R.id.header).setVisibility(View.GONE);
				getView().findViewById(R.id.action_finish).setVisibility(View.GONE);
			}else{
				// Long-press to add a place is enabled only in picking mode.
				mAMap.setOnMapLongClickListener(this);
				mSearchType = getActivity().getIntent().getStringExtra("searchtype");
				String searchtext = getActivity().getIntent().getStringExtra("searchtext");
				// A preset search text fills the status bar and the search box; setting the box
				// text fires the TextWatcher, which starts the first search.
				if( !TextUtils.isEmpty(searchtext) ){
					TextView tv = (TextView) getView().findViewById(R.id.custom_state_bar_text);
					tv.setText(getString(R.string.custom_place_name, searchtext));
					EditText et = (EditText) getView().findViewById(R.id.title_search_text);
					et.setText(searchtext);
					et.setSelection(searchtext.length());
					mSearchString = searchtext;
				}
				mPointType = getActivity().getIntent().getIntExtra("pointtype", 5);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();

	}

	

	/**
	 * 开始进行poi搜索
	 */
	protected void doSearchQuery() {
		// Each call restarts from page 0 with a fresh query object, which onPoiSearched compares
		// replies against to ignore stale ones.
		showWait(true);
		currentPage = 0;
		query = new PoiSearch.Query(keyWord, mSearchType, searchCity);// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
		query.setPageSize(20);// 设置每页最多返回多少条poiitem
		query.setPageNum(currentPage);// 设置查第一页

		poiSearch = new PoiSearch(getActivity(), query);
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
		// The city is captured before searchCity is cleared, so a city found by reverse geocoding
		// applies to this one search only.
		mQueryCity = searchCity;
		searchCity = "";
		// 清理之前搜索结果的marker
		if (mTimeBoxPoiOverlay != null) {
			// Old result markers are removed as soon as a new search starts, before its reply
			// arrives.
			mTimeBoxPoiOverlay.removeFromMap();
			 mTimeBoxPoiOverlay = null;
		}

	}

	public void onButtonPressed() {
		 getActivity().onBackPressed();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_back:
			onButtonPressed();
			break;
		case R.id.action_search_text_clear:
			onClearClick();
			break;
		case R.id.action_finish:
			onFinishClick();
			break;
		default:
			break;
		}
	}

	private void onClearClick() {
		EditText et = (EditText) getView().findViewById(R.id.title_search_text);
		et.setText("");
	}

	private void onFinishClick() {
		// Does nothing until a place is selected; otherwise it fills the shared save request, and
		// the listener finishes through endCustomPoint once the server answers 200.
		if( mSelectedPoiItem != null ){
			SaveCustomPointRequest req = SaveCustomPointManager.getInstance().getRequest();
			req.setPoint_id("");
			req.setPoint_type(mPointType);
			req.setPoint_name(mSelectedPoiItem.getTitle());
			// Type 2 marks a place created by long-press and type 1 one chosen from search
			// results; endCustomPoint applies the same rule to the result type.
			if (mLongClickMarkers.containsKey(mSelectedMarker)) {
				req.setType(2);
			} else {
				req.setType(1);
			}
			req.setAddress(mSelectedPoiItem.getAdName());
			req.setCity_name(mSelectedPoiItem.getCityName());
			req.setProvice_name(mSelectedPoiItem.getProvinceName());
			req.setDistance(mSelectedPoiItem.getDistance());
			req.setPoint_url(mSelectedPoiItem.getWebsite());
			req.setPoint_phone(mSelectedPoiItem.getTel());
			// gdgps_x carries the longitude and gdgps_y the latitude, here and in the returned
			// DataCity.
			req.setGdgps_x(mSelectedPoiItem.getLatLonPoint().getLongitude());
			req.setGdgps_y(mSelectedPoiItem.getLatLonPoint().getLatitude());
			SaveCustomPointManager.getInstance().setListener(new SaveCustomPointManager.OnSaveCustomPointManagerListener(){

				@Override
				public void onUpdate(int stateCode, Object... data) {
					// The reply can arrive after the user has left the screen, so it is ignored
					// once the fragment has no activity or view.
					if (getActivity() == null || getView() == null) {
						return;
					}
					// Any status other than 200 only shows a toast with the code and leaves the
					// user on the map to try again.
					if( 200 == stateCode ){
						if( data != null && data.length > 0 ){
							SaveCustomPointResponse res = (SaveCustomPointResponse) data[0];
							SaveCustomPointRequest req = (SaveCustomPointRequest) data[1];
							// The server-assigned point id becomes the city id of the returned
							// DataCity.
							req.setPoint_id(res.getPoint_id());
							endCustomPoint( req.getPoint_id() );
						}
					}else{
						ToastUtil.show(TimeBoxApplication.getInstance(), "save custom state:"+stateCode);
					}
					
				}});
			SaveCustomPointManager.getInstance().start();
		}
	}

	/**
	 * Builds the DataCity result from the selected place and stores it and its type both in
	 * SearchDataManager and in the result intent, then finishes the activity.
	 */
	private void endCustomPoint( String cityid ) {
		DataCity dc = new DataCity();
		dc.setAllow_select("1");
		if (mSelectedMarker != null) {
			// The address is the city name, area name and title joined by single spaces, in that
			// order.
			StringBuffer sb = new StringBuffer();
			sb.append(mSelectedPoiItem.getCityName());
			sb.append(" ");
			sb.append(mSelectedPoiItem.getAdName());
			sb.append(" ");
			sb.append(mSelectedPoiItem.getTitle());
			dc.setAddr(sb.toString());
			dc.setCityname(mSearchString);
			dc.setGdgps_x(mSelectedPoiItem.getLatLonPoint().getLongitude());
			dc.setGdgps_y(mSelectedPoiItem.getLatLonPoint().getLatitude());
		}
		dc.setCityid(cityid);
		EditText et = (EditText) getView().findViewById(R.id.title_search_text);
		Intent intent = new Intent();
		intent.putExtra("datacity", dc);
		int type = 0;
		if( mLongClickMarkers == null ){
			type = 0;
			intent.putExtra("type", type);
		}else if (mLongClickMarkers.containsKey(mSelectedMarker)) {
			type = 2;
			intent.putExtra("type", type);
		} else {
			type = 1;
			intent.putExtra("type", type);
		}
		SearchDataManager.getInstance().setCustomDataCity(dc);
		SearchDataManager.getInstance().setCustomSearchType(type);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
	}
	
	private void submitCity( String cityid ) {
		DataCity dc = new DataCity();
		dc.setAllow_select("1");
		if (mSelectedMarker != null) {
			dc.setCityname(mSelectedPoiItem.getCityName());
			dc.setGdgps_x(mSelectedPoiItem.getLatLonPoint().getLongitude());
			dc.setGdgps_y(mSelectedPoiItem.getLatLonPoint().getLatitude());
		}
		dc.setCityid(cityid);
		EditText et = (EditText) getView().findViewById(R.id.title_search_text);
		SubmitCityRequest req = SubmitCityManager.getInstance().getRequest();
		req.reset();
		req.setSearchText(et.getText().toString());
		req.setDataCity(dc);
		if (mLongClickMarkers.containsKey(mSelectedMarker)) {
			req.setType(2);
		} else {
			req.setType(1);
		}
		SubmitCityManager.getInstance().setListener(
				new SubmitCityManager.OnSubmitCityManagerListener() {

					@Override
					public void onUpdate(int stateCode, Object... data) {
						SubmitCityRequest req = SubmitCityManager
								.getInstance().getRequest();
						DataCity dc = req.getDataCity();
						SubmitCityResponse res = (SubmitCityResponse) data[0];
						dc.setCityid(res.getCityid());
						dc.setVersion(res.getDay_version());

						Intent intent = new Intent();
						intent.putExtra("datacity", dc);
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();
					}
				});
		SubmitCityManager.getInstance().start();
	}

	@Override
	public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1) {

	}

	/**
	 * 响应逆地理编码
	 */
	public void getAddress(final LatLonPoint latLonPoint) {
		// The wait view stays up until onRegeocodeSearched hides it.
		showWait(true);
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	/**
	 * POI信息查询回调方法
	 */
	@Override
	public void onPoiSearched(PoiResult result, int rcode) {
		// rcode 0 is success; 27 and 32 show the network and key error messages, and any other
		// code is appended to a generic error text.
		if (rcode == 0) {
			if (result != null && result.getQuery() != null) {// 搜索poi的结果
				// Replies to an older query are dropped silently, though the wait view is still
				// hidden below.
				if (result.getQuery().equals(query)) {// 是否是同一条
					poiResult = result;
					List<PoiItem> poiItems = poiResult.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					List<SuggestionCity> suggestionCities = poiResult
							.getSearchSuggestionCitys();
					if (poiItems != null && poiItems.size() > 0) {
						// Clearing the whole map removes every marker, long-press ones included,
						// before the new results are drawn.
						mAMap.clear();// 清理之前的图标
						// doSearchQuery sets the overlay to null before each search, so this
						// builds a new one for the current results.
						if (mTimeBoxPoiOverlay == null) {
							mTimeBoxPoiOverlay = new TimeBoxPoiOverlay(mAMap,
									poiItems);
						}
						mTimeBoxPoiOverlay.removeFromMap();
						mTimeBoxPoiOverlay.addToMap();
						mTimeBoxPoiOverlay.zoomToSpan();
					} else if (suggestionCities != null
							&& suggestionCities.size() > 0
							&& TextUtils.isEmpty(mQueryCity)) {
						// With no POIs but suggested cities, a search without a city reverse geocodes
						// the map centre to find a city and is repeated there once.
						LatLng ll = mAMap.getCameraPosition().target;
						mRegeocodeType = REGEOCODE_SEARCH;
						getAddress(AMapUtil.convertToLatLonPoint(ll));
					} else {
						if (getActivity() != null) {
							ToastUtil.show(getActivity(), R.string.no_result);
						}
					}
				}
			} else {
				if (getActivity() != null) {
					ToastUtil.show(getActivity(), R.string.no_result);
				}
			}
		} else if (rcode == 27) {
			if (getActivity() != null) {
				ToastUtil.show(getActivity(), R.string.error_network);
			}
		} else if (rcode == 32) {
			if (getActivity() != null) {
				ToastUtil.show(getActivity(), R.string.error_key);
			}
		} else {
			if (getActivity() != null) {
				ToastUtil.show(getActivity(),
						getString(R.string.error_other) + rcode);
			}
		}
		// Runs on every path, so it also hides the wait view that getAddress has just shown for a
		// city lookup.
		showWait(false);
	}

	/**
	 * Needs the fragment's view to exist.
	 */
	private void showWait(boolean show) {
		getView().findViewById(R.id.wait_view).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 点击marker时切换为选中图标
	 */
	@Override
	public boolean onMarkerClick(Marker m) {
		// The previously selected marker returns to the normal icon before the tapped one gets the
		// selected icon.
		if (mSelectedMarker != null) {
			mSelectedMarker.setIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.ic_custom_place_marker));
		}
		if( mTimeBoxPoiOverlay != null ){
			// A marker this overlay did not add maps to index -1, which keeps the current
			// mSelectedPoiItem.
			int poiIndex = mTimeBoxPoiOverlay.getPoiIndex(m);
			if (poiIndex >= 0) {
				mSelectedPoiItem = mTimeBoxPoiOverlay.getPoiItem(poiIndex);
			}
		}
		mSelectedMarker = m;
		m.setIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.ic_custom_place_selected_marker));
		// Returning false lets the map also run its default marker-click handling.
		return false;
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rcode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rcode) {
		// Late results after the fragment has lost its activity or view are ignored, since the
		// toasts and showWait need both.
		if (getActivity() == null || getView() == null) {
			return;
		}
		showWait(false);
		if (rcode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				// mRegeocodeType decides whether the address becomes a new selected marker or the
				// city for a repeated search.
				switch (mRegeocodeType) {
				case REGEOCODE_ADD_MARKER:
					MarkerOptions mo = new MarkerOptions();
					mo.anchor(0.5f, 0.5f);
					mo.position(AMapUtil.convertToLatLng(result
							.getRegeocodeQuery().getPoint()));
					mo.title(result.getRegeocodeAddress().getFormatAddress());
					mo.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_custom_place_selected_marker));
					// The new marker becomes the selection and is recorded as a long-press marker,
					// so saving sends type 2.
					mSelectedMarker = mAMap.addMarker(mo);
					mLongClickMarkers.put(mSelectedMarker, true);
					mSelectedMarker.showInfoWindow();
					// A PoiItem is built from the marker id, the point and the formatted address,
					// so onFinishClick can treat it like a search result; tel and website are set
					// to empty.
					mSelectedPoiItem = new PoiItem(mSelectedMarker.getId(),
							result.getRegeocodeQuery().getPoint(),
							mSelectedMarker.getTitle(),
							mSelectedMarker.getSnippet());
					mSelectedPoiItem.setCityName(result.getRegeocodeAddress()
							.getCity());
					mSelectedPoiItem.setProvinceName(result
							.getRegeocodeAddress().getProvince());
					mSelectedPoiItem.setAdName(result.getRegeocodeAddress()
							.getFormatAddress());
					mSelectedPoiItem.setTel("");
					mSelectedPoiItem.setWebsite("");
					break;
				case REGEOCODE_SEARCH:
					// Falls back to the province when the address has no city, so the repeated
					// search still has an area.
					if (!TextUtils.isEmpty(result.getRegeocodeAddress().getCity())) {
						searchCity = result.getRegeocodeAddress().getCity();
					} else {
						searchCity = result.getRegeocodeAddress().getProvince();
					}
					// When the city or province is non-empty, the repeated search sets mQueryCity,
					// so its reply cannot start another city lookup.
					doSearchQuery();
					break;
				}
			} else {
				ToastUtil.show(getActivity(), R.string.no_result);
			}
		} else if (rcode == 27) {
			ToastUtil.show(getActivity(), R.string.error_network);
		} else if (rcode == 32) {
			ToastUtil.show(getActivity(), R.string.error_key);
		} else {
			ToastUtil.show(getActivity(),
					getString(R.string.error_other) + rcode);
		}
	}

	@Override
	public View getInfoContents(Marker arg0) {
		// getInfoWindow supplies the whole window, so no separate contents view is built.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A new view is inflated on every call and filled from the marker's title and snippet.
		View infoWindow = getLayoutInflater(null).inflate(
				R.layout.custom_info_window, null);

		render(marker, infoWindow);
		return infoWindow;
	}

	/**
	 * 自定义infowinfow窗口
	 */
	public void render(Marker marker, View view) {
		// A null title or snippet is shown as empty text.
		String title = marker.getTitle();
		TextView titleUi = ((TextView) view.findViewById(R.id.title));
		if (title != null) {
			SpannableString titleText = new SpannableString(title);
			titleUi.setText(titleText);

		} else {
			titleUi.setText("");
		}
		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		if (snippet != null) {
			SpannableString snippetText = new SpannableString(snippet);
			snippetUi.setText(snippetText);
		} else {
			snippetUi.setText("");
		}
	}

	@Override
	public void onMapLongClick(LatLng latlng) {
		// The long press only starts a reverse geocode; the marker appears when
		// onRegeocodeSearched gets a usable address, while the old selection is reset to the
		// normal icon right away.
		mRegeocodeType = REGEOCODE_ADD_MARKER;
		if (mSelectedMarker != null) {
			mSelectedMarker.setIcon(BitmapDescriptorFactory
					.fromResource(R.drawable.ic_custom_place_marker));
		}
		getAddress(AMapUtil.convertToLatLonPoint(latlng));
	}

}
