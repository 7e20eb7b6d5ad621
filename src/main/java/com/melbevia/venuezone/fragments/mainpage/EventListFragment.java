/*
 * Shows the cached or freshly fetched event list, narrowed by a FilterModel passed in as JSON
 * arguments and sorted with EventComparator. Lifecycle callbacks call fetchEventList, whose
 * success path stores the response in VenuApp, rebuilds the adapter through showEvents, then
 * checks fine-location permission before calling VpnFlowManager.init. When permission is missing,
 * the request-code 55 callback or the return from the settings screen with 7777 resumes that same
 * start, using the resetGeofences field saved by the last fetch. Location updates from
 * NetworkManager recompute distances and filters on the cached response and redraw unless the
 * current event says we are inside it.
 */
package com.melbevia.venuezone.fragments.mainpage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melbevia.venuezone.R;
import com.melbevia.venuezone.activities.MainActivity;
import com.melbevia.venuezone.adapters.EventListRecyclerAdapter;
import com.melbevia.venuezone.application.VenuApp;
import com.melbevia.venuezone.application.WebService;
import com.melbevia.venuezone.bases.BaseFragment;
import com.melbevia.venuezone.comparators.EventComparator;
import com.melbevia.venuezone.enums.FilterType;
import com.melbevia.venuezone.enums.ServiceType;
import com.melbevia.venuezone.fragments.detail.EventDetailFragment;
import com.melbevia.venuezone.interfaces.DistanceInterface;
import com.melbevia.venuezone.network.models.objects.FilterModel;
import com.melbevia.venuezone.network.models.responses.EventListResponse;
import com.melbevia.venuezone.network.models.submodels.SponsoredDataEvent;
import com.melbevia.venuezone.utils.NetworkManager;
import com.melbevia.venuezone.utils.Utils;
import com.melbevia.venuezone.utils.VpnFlowManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EventListFragment extends BaseFragment implements DistanceInterface
{

	private static final String       TAG      = EventListFragment.class.getSimpleName();
	/**
	 * Both views are set by ButterKnife.inject in onCreateView and set back to null by
	 * ButterKnife.reset in onDestroyView, so code that can run later checks them for null first.
	 */
	@InjectView(R.id.recyclerViewEventList) RecyclerView       mRecyclerView;
	@InjectView(R.id.swipeRefreshLayout) SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Null until showEvents first runs, and replaced on every showEvents call; refreshView and
	 * onDistanceChange do nothing while it is null.
	 */
	private              EventListRecyclerAdapter adapter;

	/**
	 * Decoded from the arguments in onCreate; its radius and filterType drive filterEvents, and
	 * its filterUpdated flag is cleared after the cached list is first shown.
	 */
	private FilterModel filterModel;

	/**
	 * Last value passed to fetchEventList, read when the permission prompt or settings screen
	 * returns to decide whether VpnFlowManager.disconnect runs before init.
	 */
	private boolean resetGeofences = false;

	/**
	 * The filter travels as a Gson string under "extra_filterModel"; onCreate reads it back with
	 * that same key, so the two strings must match.
	 */
	public static EventListFragment newInstance(FilterModel filterModel)
	{
		EventListFragment fragment = new EventListFragment();
		Bundle            bundle   = new Bundle();
		bundle.putString("extra_filterModel", new Gson().toJson(filterModel));
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		NetworkManager.getInstance().initializeLocationListener(getActivity());
		// Registers for onDistanceChange, which re-filters the list when the location moves, until
		// onDestroy.
		NetworkManager.getInstance().addDistanceListener(this);
		filterModel = new Gson().fromJson(getArguments().getString("extra_filterModel"), FilterModel.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_main, null);
		ButterKnife.inject(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// With a cached response that holds a list, no fetch starts here and the list is only
		// redrawn when filterUpdated is set; onResume, which runs after this, fetches in every
		// case.
		if (VenuApp.getInstance().getEventListResponse() != null && VenuApp.getInstance().getEventListResponse().sponsoredDataEventList != null)
		{
			if(filterModel.filterUpdated)
			{
				showEvents(VenuApp.getInstance().getEventListResponse());
				filterModel.filterUpdated = false;
			}
			// Unlike the fetch path, this start depends only on NetworkManager.isLocationEnabled,
			// not on canInitializeFlowManager or the permission check.
			if (NetworkManager.isLocationEnabled())
			{
				Log.d(TAG,"init() from onViewCreated() EventListFragement");
				VpnFlowManager.getInstance().init(VenuApp.getInstance());
			}
		}
		else
		{
			fetchEventList(false);
		}

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A pull to refresh asks for a disconnect before re-init only when there is no
				// current event or we are not inside it; inside an event the connection is kept.
				if(VenuApp.getInstance().getEvent() != null)
				{
					if(VenuApp.getInstance().getEvent().areWeInEvent)
					{
						Log.d(TAG,"User refreshed ELS we are currently in an event, don't reset GeoFences");
						fetchEventList(false);
					}
					else
					{
						Log.d(TAG,"User refreshed ELS we are currently not in an event, ok to reset GeoFences");
						fetchEventList(true);
					}
				}
				else
				{
					Log.d(TAG,"User refreshed ELS we are currently not in an event (event NULL), ok to reset GeoFences");
					fetchEventList(true);
				}

			}
		});
	}

	/**
	 * Casts to MainActivity, so the fragment must be hosted by that activity; the title text comes
	 * from the activity's own filter setting.
	 */
	@Override public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		((MainActivity) activity).setToolbarTitle(((MainActivity) activity).setElsTitleTextByFilterSetting());
		((MainActivity) activity).changeToolbarForListPage();
	}

	/**
	 * Each time the fragment resumes, the toolbar is set again and the list is fetched without a
	 * geofence reset.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		((MainActivity) getActivity()).setToolbarTitle(((MainActivity) getActivity()).setElsTitleTextByFilterSetting());
		((MainActivity) getActivity()).changeToolbarForListPage();

		fetchEventList(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Code 7777 is the app-settings screen opened from either permission dialog; the result code
	 * is ignored and the permission is checked directly, because the user may or may not have
	 * granted it there.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 7777)
		{
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				NetworkManager.getInstance().initializeLocationListener(getActivity());
				if(VenuApp.getInstance().canInitializeFlowManager)
				{
					if(resetGeofences)
					{
						VpnFlowManager.getInstance().disconnect();
					}
					Log.d(TAG,"init() from onActivityResult() EventListFragement");
					VpnFlowManager.getInstance().init(VenuApp.getInstance());
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 55 matches the requestPermissions call in handleSuccess.
		if (requestCode == 55)
		{

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{

				if (VenuApp.getInstance().canInitializeFlowManager)
				{
					if(resetGeofences)
					{
						VpnFlowManager.getInstance().disconnect();
					}
					Log.d(TAG,"init() from onRequestPermissionsResult() EventListFragement");
					VpnFlowManager.getInstance().init(VenuApp.getInstance());
				}
			}
			else
			{
				// Denied: a non-cancelable dialog whose only button opens this app's settings page
				// with code 7777, so onActivityResult picks the flow up again.
				new MaterialDialog.Builder(getActivity()).title(getString(R.string.app_name)).content(R.string.permissions_location_access).positiveText(getString(R.string.generalsettings)).positiveColor(getResources().getColor(R.color.colorAccent)).cancelable(false).callback(new MaterialDialog.ButtonCallback()
				{
					@Override public void onPositive(MaterialDialog dialog)
					{
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivityForResult(intent, 7777);
					}
				}).build().show();
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/////////////////////////
	/////////SERVER REQ//////
	/////////////////////////

	public void fetchEventList(final boolean resetGeofence)
	{
		// Both the field and the callback's captured flag hold the same value. The field serves
		// the later permission callbacks. An answer that comes once the fragment is detached from
		// its activity is dropped.
		resetGeofences = resetGeofence;
		// EVENT_LIST is one shared enum constant; initWith stores this callback on it and returns
		// the constant for WebService.call.
		WebService.call(ServiceType.EVENT_LIST.initWith(new Callback<EventListResponse>()
		{

			@Override
			public void success(EventListResponse model, Response response)
			{
				if (getActivity() != null)
				{
					handleSuccess(model, response, resetGeofence);
				}
			}

			@Override
			public void failure(RetrofitError error)
			{
				// The spinner is stopped whenever its view still exists, even if the activity is
				// already gone.
				if (swipeRefreshLayout != null)
				{
					swipeRefreshLayout.setRefreshing(false);
				}
				if (getActivity() != null)
				{
					// Shows only the name of Retrofit's error kind, such as NETWORK or HTTP.
					Toast.makeText(getActivity(), error.getKind().toString(), Toast.LENGTH_SHORT).show();
				}
			}
		}));
	}

	/**
	 * A null sponsoredDataEventList counts as no events: VpnFlowManager is disconnected, a toast
	 * is shown, and the cached response in VenuApp is left as it was.
	 */
	private void handleSuccess(EventListResponse model, Response response, boolean resetGeofence)
	{
		if (model.sponsoredDataEventList != null)
		{
			VenuApp.getInstance().setEventListResponse(model);
			showEvents(model);
			// Calling init needs both fine-location permission and
			// VenuApp.canInitializeFlowManager; with resetGeofence set, disconnect runs first so
			// init follows a disconnect.
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				if(VenuApp.getInstance().canInitializeFlowManager)
				{
					if(resetGeofence)
					{
						Log.d(TAG,"restartGeofences disconnect() from fetchEventList");
						VpnFlowManager.getInstance().disconnect();
					}
					Log.d(TAG,"init() from fetchEventList");
					VpnFlowManager.getInstance().init(VenuApp.getInstance());
				}
			}
			else
			{
				// After an earlier denial this returns true and the settings dialog is shown;
				// otherwise the system prompt is requested and answered in
				// onRequestPermissionsResult.
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
				{
					new MaterialDialog.Builder(getActivity()).title(getString(R.string.app_name)).content(R.string.permissions_location_access).positiveText(getString(R.string.generalsettings)).positiveColor(getResources().getColor(R.color.colorAccent)).cancelable(false).callback(new MaterialDialog.ButtonCallback()
					{
						@Override public void onPositive(MaterialDialog dialog)
						{
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivityForResult(intent, 7777);
						}
					}).build().show();
				}
				else
				{
					requestPermissions(new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 55);
				}
			}
		}
		else
		{
			Log.e(TAG,"Event list no event found -> disconnect");
			VpnFlowManager.getInstance().disconnect();
			Toast.makeText(getActivity(), getString(R.string.no_event_could_be_found), Toast.LENGTH_SHORT).show();
		}
		// Runs after both branches, so a pull to refresh always ends its spinner once a response
		// arrives.
		if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with addDistanceListener in onCreate, so location updates stop reaching this
		// fragment.
		NetworkManager.getInstance().removeDistanceListener(this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		ButterKnife.reset(this);
	}

	/**
	 * Redraws the adapter's current data without refiltering; skipped while inside an event or
	 * before any adapter exists.
	 */
	public void refreshView()
	{
		if(adapter != null)
		{
			if(VenuApp.getInstance().getEvent() != null)
			{
				if(!VenuApp.getInstance().getEvent().areWeInEvent)
				{
					adapter.notifyDataSetChanged();
				}
				else
				{
					Log.d(TAG,"In event no need to refreshView");
				}
			}
			else
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Writes distanceInMiles into each event of the given list in place, so the objects in
	 * VenuApp's cached response change too, then returns a new filtered and sorted list.
	 */
	private ArrayList<SponsoredDataEvent> computeDistancesAndFilter(ArrayList<SponsoredDataEvent> list)
	{
		for (int i = 0; i< list.size(); i++)
		{
			SponsoredDataEvent model = list.get(i);
			// The "9999" below lets Double.parseDouble in filterEvents succeed and keeps such
			// events out of any radius under 9999.
			if (model.zone2Location.latitude != null && model.zone2Location.longitude != null && model.zone2Location.radius != null)
			{
				Location eventLocation = new Location("dest");
				eventLocation.setLatitude(Double.parseDouble(model.zone2Location.latitude));
				eventLocation.setLongitude(Double.parseDouble(model.zone2Location.longitude));
				// Commas become dots because the formatted distance may use a decimal comma and
				// Double.parseDouble accepts only dots; "1,5" becomes "1.5".
				list.get(i).distanceInMiles = Utils.getDistanceAsString(eventLocation).replace(",", ".");
			}
			else
			{
				// Fake distance if no coordinates are given
				list.get(i).distanceInMiles = "9999";
			}
		}
		ArrayList<SponsoredDataEvent> filteredList = filterEvents(list, filterModel);
		sortEvents(filteredList);
		return filteredList;
	}

	private void sortEvents(ArrayList<SponsoredDataEvent> list)
	{
		Collections.sort(list,new EventComparator());
	}

	/**
	 * Without a current location, distances are not computed and the list is shown unfiltered in
	 * server order; with one, filtering and sorting apply. The click handler reads the adapter
	 * field, which is always the newest adapter.
	 */
	private void showEvents(EventListResponse model)
	{
		if (getActivity() != null)
		{
			ArrayList<SponsoredDataEvent> events;
			if(NetworkManager.getInstance().getCurrentLocation() != null)
			{
				events = computeDistancesAndFilter(model.sponsoredDataEventList);
			}
			else
			{
				events = model.sponsoredDataEventList;
			}
			adapter = new EventListRecyclerAdapter(getActivity(), events);
			adapter.setAdapterListener(new EventListRecyclerAdapter.AdapterOnClickListener()
			{
				@Override public void onItemClick(int position)
				{
					replaceFragment(EventDetailFragment.newInstance(adapter.getDataSet().get(position)), true);
				}
			});
			// The view may already be reset when a response arrives after onDestroyView.
			if (mRecyclerView != null)
				mRecyclerView.setAdapter(adapter);
		}
	}

	/**
	 * Applies the radius first, then the date window. A radius of 0 leaves inRadius empty, so the
	 * result is empty for every filter type; radius 10 keeps events at "9.5" and "10" and drops
	 * "9999".
	 */
	private ArrayList<SponsoredDataEvent> filterEvents(ArrayList<SponsoredDataEvent> eventList, FilterModel filterModel)
	{
		ArrayList<SponsoredDataEvent> inRadius = new ArrayList<>();
		ArrayList<SponsoredDataEvent> inDateWindow = new ArrayList<>();
		ArrayList<SponsoredDataEvent> result = new ArrayList<>();
		if(filterModel.radius == 0)
		{
			inRadius.clear();
		}
		else
		{
			for (int i = 0; i< eventList.size(); i++)
			{
				if (Double.parseDouble(eventList.get(i).distanceInMiles) <= filterModel.radius)
				{
					inRadius.add(eventList.get(i));
				}
			}
		}
		// TODAY, WEEK and MONTH run the same loop and differ only in the type passed to
		// isInFilterRange; NONE keeps everything in radius, and default returns the empty result
		// list.
		switch (filterModel.filterType)
		{
			case TODAY:
				for (int i = 0; i< inRadius.size(); i++)
				{
					SponsoredDataEvent model = inRadius.get(i);
					if(isInFilterRange(model.startDate,model.endDate,filterModel.filterType))
					{
						inDateWindow.add(model);
					}
				}
				result = inDateWindow;
				break;
			case WEEK:
				for (int i = 0; i< inRadius.size(); i++)
				{
					SponsoredDataEvent model = inRadius.get(i);
					if(isInFilterRange(model.startDate,model.endDate,filterModel.filterType))
					{
						inDateWindow.add(model);
					}
				}
				result = inDateWindow;
				break;
			case MONTH:
				for (int i = 0; i< inRadius.size(); i++)
				{
					SponsoredDataEvent model = inRadius.get(i);
					if(isInFilterRange(model.startDate,model.endDate,filterModel.filterType))
					{
						inDateWindow.add(model);
					}
				}
				result = inDateWindow;
				break;
			case NONE:
				result = inRadius;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Dates parse as MM-dd-yyyy at midnight in the default time zone, and a string in any other
	 * form makes parseDateTime throw. An event is dropped from the day after its end date;
	 * otherwise it is kept if it starts before now, or before now plus a week for WEEK or a month
	 * for MONTH. An event starting five days ahead passes WEEK and MONTH but fails TODAY and NONE.
	 */
	private boolean isInFilterRange(String startDateString, String endDateString, FilterType type)
	{
		DateTimeFormatter format = DateTimeFormat.forPattern("MM-dd-yyyy");
		DateTime startDate = format.parseDateTime(startDateString);
		DateTime endDate = format.parseDateTime(endDateString);
		DateTime today = new DateTime();
		if (endDate.plusDays(1).isBefore(today))
		{
			return false;
		}
		today = new DateTime();
		switch (type)
		{
			case TODAY:
				break;
			case WEEK:
				today = today.plusWeeks(1);
				break;
			case MONTH:
				today = today.plusMonths(1);
				break;
			case NONE:
				break;
			default:
				break;
		}
		return startDate.isBefore(today);
	}

	/**
	 * Refilters the full cached response in VenuApp, not the adapter's shown list, so events
	 * filtered out earlier can come back; the new data set is stored even when the redraw is
	 * skipped inside an event.
	 */
	@Override public void onDistanceChange()
	{
		// No list shown yet, nothing to update
		if (adapter == null)
		{
			return;
		}
		adapter.setDataSet(computeDistancesAndFilter(VenuApp.getInstance().getEventListResponse().sponsoredDataEventList));
		if(VenuApp.getInstance().getEvent() != null)
		{
			if(!VenuApp.getInstance().getEvent().areWeInEvent)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}
}
