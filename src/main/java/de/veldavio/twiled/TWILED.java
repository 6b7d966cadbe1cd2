/*
 * Main activity of the controller app. It checks for a Bluetooth adapter, builds one Comm, and
 * hands that same Comm to the message handler and to all thirteen tab fragments. Device state
 * lives in the static records info, config, scheduleArray, expert, expertWeather and chart. The
 * options menu edits these records and sends them through Comm, and the handler reads info and
 * config for the subtitle. Comm traffic returns as HandlerClass messages: each one calls the
 * matching Comm getter and then asks the affected fragments to redraw. Connection state from those
 * messages gates the menu and the fragments' enabled state, and the ViewPager and the action-bar
 * tabs each move the other.
 */
package de.veldavio.twiled;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TWILED extends Activity implements ActionBar.TabListener
{
  /**
   * The pager and the action-bar tabs share positions 0 to 12, and a change in either one is
   * copied to the other.
   */
  ViewPager mViewPager;
  SectionsPagerAdapter mSectionsPagerAdapter;

  /**
   * Set only by the handler on connect or disconnect; onPrepareOptionsMenu reads it to enable or
   * grey out the mode and command groups.
   */
  public boolean Connected = false;
  private static final int REQUEST_ENABLE_BT = 0;

  public static final String TAG = "ECOTWILED 1x4";

  /**
   * Message.what codes handled by HandlerClass; each code decides which Comm getter runs and which
   * fragments redraw.
   */
  public static final int MSG_DISPLAY_STATE = 0;
  public static final int MSG_DISPLAY_INFO = 1;
  public static final int MSG_DISPLAY_CONFIG = 2;
  public static final int MSG_DISPLAY_SCHEDULEARRAY = 3;
  public static final int MSG_DISPLAY_EXPERT = 4;
  public static final int MSG_DISPLAY_EXPERTWEATHER = 5;
  public static final int MSG_DISPLAY_CHART = 6;
  public static final boolean D = false;
  /**
   * Bundle keys read from a MSG_DISPLAY_STATE message: the device address for the connecting
   * subtitle and an optional toast text.
   */
  public static final String DEVICE_ADDRESS = "device_addr";
  public static final String TOAST = "toast";

  /**
   * Static, so every class in the package sees a single copy of each record, and recreating the
   * activity does not reset them.
   */
  static tInfo info = new tInfo();
  static tConfig config = new tConfig();
  static tScheduleArray scheduleArray = new tScheduleArray();
  static tExpert expert = new tExpert();
  static tExpertWeather expertWeather = new tExpertWeather();
  static tChart chart = new tChart();

  public Comm mComm;
  /**
   * Created with the activity and passed to Comm as its message target; it drops every message
   * until setComm has run.
   */
  private HandlerClass mHandler = new HandlerClass(this);

  /**
   * SectionsPagerAdapter.getItem returns these same instances by position, so calls made on them
   * here reach the pages the pager shows.
   */
  FrgConnection frgConnection = new FrgConnection();
  FrgChannels frgChannels = new FrgChannels();
  FrgSchedule frgSchedule = new FrgSchedule();
  FrgConfig frgConfig = new FrgConfig();
  FrgGeo frgGeo = new FrgGeo();
  FrgChart frgChart = new FrgChart();
  FrgWeather frgWeather = new FrgWeather();
  FrgWeatherDelay frgWeatherDelay = new FrgWeatherDelay();
  FrgMoon frgMoon = new FrgMoon();
  FrgExpert frgExpert = new FrgExpert();
  FrgBalance frgBalance = new FrgBalance();
  FrgLightning frgLightning = new FrgLightning();
  FrgJMPPin frgJMPPin = new FrgJMPPin();

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The saved fragments are not restored: the pager shows this activity's own fragments, which
    // get the Comm below.
    super.onCreate(null);
    setContentView(R.layout.main);

    // Without an adapter the activity shows a toast and finishes; the rest of onCreate sits in the
    // else branch, so none of it runs in that case.
    if (BluetoothAdapter.getDefaultAdapter() == null)
    {
      Toast.makeText(this, "Bluetooth ist nicht verf\u00fcgbar", Toast.LENGTH_LONG).show();
      finish();
    }
    else
    {
      if (mComm != null)
      {
        mComm.disconnect();
      }

      // The handler gets the new Comm before the fragments do, because handleMessage ignores
      // everything while its own Comm is null.
      mComm = new Comm(mHandler, this);

      mHandler.setComm(mComm);
      frgConnection.setComm(mComm);
      frgChannels.setComm(mComm);
      frgSchedule.setComm(mComm);
      frgConfig.setComm(mComm);
      frgGeo.setComm(mComm);
      frgChart.setComm(mComm);
      frgWeather.setComm(mComm);
      frgWeatherDelay.setComm(mComm);
      frgMoon.setComm(mComm);
      frgExpert.setComm(mComm);
      frgBalance.setComm(mComm);
      frgLightning.setComm(mComm);
      frgJMPPin.setComm(mComm);

      // Uses the last known fix without waiting for a new one. GPS is preferred, but the network
      // fix wins when both exist and it is newer; with neither, config keeps its earlier Lat and
      // Lon.
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      Location loc = (gps != null) ? gps : net;

      if ( (gps != null) && (net != null) && (net.getTime() > gps.getTime()) )
      {
        loc = net;
      }

      if (loc != null)
      {
        // Stored in tenths of a degree and cut toward zero by the int cast: latitude 52.37 gives
        // 523, longitude -13.47 gives -134.
        config.Lat = (int)(loc.getLatitude() * 10);
        config.Lon = (int)(loc.getLongitude() * 10);
      }

      ActionBar actionBar = getActionBar();

      if (actionBar != null)
      {
        actionBar.setTitle(TAG);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
      }

      // The adapter is set before the tabs are built, because the tab loop asks it for the page
      // count and titles.
      mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
      mViewPager = (ViewPager) findViewById(R.id.pager);
      mViewPager.setAdapter(mSectionsPagerAdapter);
      // Swiping to a page selects the matching tab, and onTabSelected does the reverse, so taps
      // and swipes stay in step.
      mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

          public void onPageSelected(int position)
          {
            if (actionBar != null) actionBar.setSelectedNavigationItem(position);
          }

          public void onPageScrollStateChanged(int state){}
        }
      );

      if (actionBar != null)
      {
        // One tab per page, 12 or 13 depending on BuildConfig.JMPMode; a NullPointerException
        // while adding one tab only skips that tab.
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++)
        {
          try
          {
            ActionBar.Tab tab = actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this);
            actionBar.addTab(tab);
          }
          catch (NullPointerException e) { }
        }
      }
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Checked on every resume, so coming back with Bluetooth off asks again; the user's answer
    // arrives in onActivityResult.
    if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
    {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    // The Comm is told to disconnect before the activity is torn down.
    if (mComm != null)
    {
      mComm.disconnect();
    }

    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Only the enable-Bluetooth request is handled. On success, a fresh Comm replaces the old one
   * and is wired to the handler and every fragment as in onCreate, and then the connection tab
   * redraws. On refusal, a message is shown and the activity closes.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_ENABLE_BT:
        // When the request to enable Bluetooth returns
        if (resultCode == Activity.RESULT_OK)
        {
          // Bluetooth is now enabled, so set up Comm Session
          mComm = new Comm(mHandler, this);

          mHandler.setComm(mComm);
          frgConnection.setComm(mComm);
          frgChannels.setComm(mComm);
          frgSchedule.setComm(mComm);
          frgConfig.setComm(mComm);
          frgGeo.setComm(mComm);
          frgChart.setComm(mComm);
          frgWeather.setComm(mComm);
          frgWeatherDelay.setComm(mComm);
          frgMoon.setComm(mComm);
          frgExpert.setComm(mComm);
          frgBalance.setComm(mComm);
          frgLightning.setComm(mComm);
          frgJMPPin.setComm(mComm);
          frgConnection.display();
        }
        else
        {
          // User did not enable Bluetooth or an error occurred
          Toast.makeText(this, R.string.msg_nobluetooth, Toast.LENGTH_SHORT).show();
          finish();
        }
    }
  }

  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
  {
    // Moves the pager to the page whose index matches the chosen tab.
    mViewPager.setCurrentItem(tab.getPosition());
  }

  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

  public void displayToast(String str)
  {
    Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onBackPressed()
  {
    // Back leaves the app only from the connection tab; from any other tab it first returns to tab
    // 0 with a hint, so a second press exits.
    if (mViewPager.getCurrentItem() == 0)
    {
      super.onBackPressed();
    }
    else
    {
      mViewPager.setCurrentItem(0, true);
      displayToast(this.getString(R.string.msg_pressexit));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Runs again after each invalidateOptionsMenu call from the handler. The reef group is shown
    // only when the build enables it and a device is connected.
    SubMenu m = menu.findItem(R.id.mTWILED).getSubMenu();
    m.setGroupEnabled(R.id.gMode, Connected);
    m.setGroupEnabled(R.id.gCommand, Connected);
    m.setGroupVisible(R.id.gReef, BuildConfig.Reef & Connected);

    // Checks the menu item matching config.Mode; a mode outside these five leaves the check marks
    // as they were.
    switch (config.Mode)
    {
      case tConfig.MOD_MANUAL: m.findItem(R.id.mModeManual).setChecked(true); break;
      case tConfig.MOD_AUTO: m.findItem(R.id.mModeAuto).setChecked(true); break;
      case tConfig.MOD_GEO: m.findItem(R.id.mModeGeo).setChecked(true); break;
      case tConfig.MOD_RGBDEMO: m.findItem(R.id.mModeRGBDemo).setChecked(true); break;
      case tConfig.MOD_FLASH: m.findItem(R.id.mModeFlash).setChecked(true); break;
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      // Each mode item changes only config.Mode and then sends the whole config record with
      // setConfig.
      case R.id.mModeManual:
        config.Mode = tConfig.MOD_MANUAL;
        mComm.setConfig();
        return true;
      case R.id.mModeAuto:
        config.Mode = tConfig.MOD_AUTO;
        mComm.setConfig();
        return true;
      case R.id.mModeGeo:
        config.Mode = tConfig.MOD_GEO;
        mComm.setConfig();
        return true;
      case R.id.mModeRGBDemo:
        config.Mode = tConfig.MOD_RGBDEMO;
        mComm.setConfig();
        return true;
      case R.id.mModeFlash:
        config.Mode = tConfig.MOD_FLASH;
        mComm.setConfig();
        return true;
      case R.id.mAllOff:
        // The three level items write one value to each of the first COUNT_CHANNELS entries (0,
        // the fixed 819, or MAX_COLOR) and then send info.
        for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++)
        {
          info.ScheduleLine.Color16.Index[i] = 0;
        }

        mComm.setInfo(false, true, false);
        return true;
      case R.id.mAll20:
        for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++)
        {
          info.ScheduleLine.Color16.Index[i] = 819;
        }

        mComm.setInfo(false, true, false);
        return true;
      case R.id.mAllOn:
        for (int i = 0; i < BuildConfig.COUNT_CHANNELS; i++)
        {
          info.ScheduleLine.Color16.Index[i] = BuildConfig.MAX_COLOR;
        }

        mComm.setInfo(false, true, false);
        return true;
      case R.id.mRefresh:
        // Refresh and EEPROM save change no local record; they only pass a request to Comm.
        mComm.refresh();
        return true;
      case R.id.mEEPROMSave:
        mComm.setCommand(1);
        return true;
      case R.id.mIRLearn:
        // Toggle the learn flag on every IR code
        for (int i = 0; i < expert.IRCode.length; i++)
        {
          // XOR flips that bit, so choosing the item a second time sends the codes back to their
          // earlier values.
          expert.IRCode[i] ^= 0x1000;
        }
        mComm.setExpert();
        return true;
      case R.id.mLoadReef:
        mComm.setCommand(4);
        mComm.refresh();
        return true;
      case R.id.mBTOffExit:
        // BluetoothAdapter.disable turns Bluetooth off for the whole phone, not only for this app,
        // and then the activity closes.
        BluetoothAdapter.getDefaultAdapter().disable();
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Maps pager positions to the fixed fragment fields and tab titles; any position outside 0 to 12
   * falls back to the connection fragment and title.
   */
  private class SectionsPagerAdapter extends FragmentPagerAdapter
  {
    SectionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int i)
    {
      Fragment fragment = frgConnection;

      switch (i)
      {
        case 0: fragment = frgConnection; break;
        case 1: fragment = frgChannels; break;
        case 2: fragment = frgSchedule; break;
        case 3: fragment = frgGeo; break;
        case 4: fragment = frgConfig; break;
        case 5: fragment = frgChart; break;
        case 6: fragment = frgWeather; break;
        case 7: fragment = frgWeatherDelay; break;
        case 8: fragment = frgMoon; break;
        case 9: fragment = frgExpert; break;
        case 10: fragment = frgLightning; break;
        case 11: fragment = frgBalance; break;
        case 12: fragment = frgJMPPin; break;
      }

      return fragment;
    }

    @Override
    public int getCount()
    {
      // Position 12, the JMP pin page, exists only when BuildConfig.JMPMode is set.
      return (BuildConfig.JMPMode) ? 13 : 12;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
      CharSequence title = TWILED.this.getString(R.string.tab_connection);

      switch (position)
      {
        case 0: title = TWILED.this.getString(R.string.tab_connection); break;
        case 1: title = TWILED.this.getString(R.string.tab_channels); break;
        case 2: title = TWILED.this.getString(R.string.tab_schedule); break;
        case 3: title = TWILED.this.getString(R.string.tab_geo); break;
        case 4: title = TWILED.this.getString(R.string.tab_config); break;
        case 5: title = TWILED.this.getString(R.string.tab_chart); break;
        case 6: title = TWILED.this.getString(R.string.tab_weather); break;
        case 7: title = TWILED.this.getString(R.string.tab_weatherdelay); break;
        case 8: title = TWILED.this.getString(R.string.tab_moon); break;
        case 9: title = TWILED.this.getString(R.string.tab_expert); break;
        case 10: title = TWILED.this.getString(R.string.tab_lightningmask); break;
        case 11: title = TWILED.this.getString(R.string.tab_balance); break;
        case 12: title = TWILED.this.getString(R.string.tab_jmppin); break;
      }

      return title;
    }
  }

  /**
   * Created during activity construction with no Looper argument, so it runs on the main thread
   * and turns Comm messages into screen updates there.
   */
  private static class HandlerClass extends Handler
  {
    /**
     * The activity is reached through this weak reference, read with get() at each use.
     */
    private final WeakReference<TWILED> mTarget;
    private Context mContext;
    private Comm mComm;
    /**
     * Counts info messages from 0 to 23; divided by 4, it picks which of the six subtitle texts is
     * shown.
     */
    private int subtitle = 0;

    HandlerClass(TWILED context)
    {
      mContext = context;
      mTarget = new WeakReference<>(context);
    }

    public void setComm(Comm comm)
    {
      mComm = comm;
    }

    @Override
    public void handleMessage(Message msg)
    {
      if (mComm != null)
      {
        // When the activity has no action bar, every subtitle update below is skipped, but the
        // rest of the handling still runs.
        ActionBar actionBar = mTarget.get().getActionBar();
        switch (msg.what)
        {
          case MSG_DISPLAY_STATE:
            String deviceAddress = msg.getData().getString(DEVICE_ADDRESS);
            String toast = msg.getData().getString(TOAST);
            if (toast == null) toast = "";
            // msg.arg1 carries the connection state. Any toast text is shown after the state is
            // handled, whatever that state is.
            switch (msg.arg1)
            {
              case Comm.STATE_CONNECTED:
                // Connected
                mTarget.get().Connected = true;
                mTarget.get().invalidateOptionsMenu();
                mTarget.get().frgConnection.display();
                mTarget.get().frgChannels.setEnabled(true);
                mTarget.get().frgSchedule.setEnabled(true);
                mTarget.get().frgConfig.setEnabled(true);
                mTarget.get().frgWeather.setEnabled(true);
                mTarget.get().frgWeatherDelay.setEnabled(true);
                mTarget.get().frgMoon.setEnabled(true);
                mTarget.get().frgExpert.setEnabled(true);
                mTarget.get().frgBalance.setEnabled(true);
                mTarget.get().frgLightning.setEnabled(true);
                mTarget.get().frgJMPPin.setEnabled(true);

                // Only moves away from the connection tab: auto and geo modes jump to the schedule
                // page (2), other modes to the channels page (1). A user already on another tab
                // stays there.
                if (mTarget.get().mViewPager.getCurrentItem() == 0)
                {
                  switch (config.Mode)
                  {
                    case tConfig.MOD_AUTO:
                    case tConfig.MOD_GEO: mTarget.get().mViewPager.setCurrentItem(2, true); break;
                    default: mTarget.get().mViewPager.setCurrentItem(1, true); break;
                  }
                }
                break;
              case Comm.STATE_CONNECTING:
                // Connecting
                String s = String.format(mContext.getString(R.string.msg_connectingto), deviceAddress);
                if (actionBar != null) actionBar.setSubtitle(s);
                break;
              case Comm.STATE_DISCONNECTED:
                // Disconnected
                String s2 = mContext.getString(R.string.msg_disconnected) + " (Build " + Integer.toString(BuildConfig.VERSION_CODE) + ")";
                if (actionBar != null) actionBar.setSubtitle(s2);
                // Clears Connected and rebuilds the menu, returns the pager to the connection tab,
                // and disables the pages that edit device data.
                mTarget.get().Connected = false;
                mTarget.get().invalidateOptionsMenu();
                mTarget.get().frgConnection.display();
                mTarget.get().mViewPager.setCurrentItem(0, true);
                mTarget.get().frgChannels.setEnabled(false);
                mTarget.get().frgSchedule.setEnabled(false);
                mTarget.get().frgConfig.setEnabled(false);
                mTarget.get().frgWeather.setEnabled(false);
                mTarget.get().frgWeatherDelay.setEnabled(false);
                mTarget.get().frgMoon.setEnabled(false);
                mTarget.get().frgExpert.setEnabled(false);
                mTarget.get().frgBalance.setEnabled(false);
                mTarget.get().frgLightning.setEnabled(false);
                mTarget.get().frgJMPPin.setEnabled(false);
                break;
            }

            if (!toast.isEmpty())
            {
              mTarget.get().displayToast(toast);
            }
            break;
          case MSG_DISPLAY_INFO:
            // Like every data message below, it calls the matching Comm getter first and then asks
            // each fragment that shows that data to redraw.
            mComm.getInfo();

            mTarget.get().frgChannels.displayInfo();
            mTarget.get().frgConfig.displayInfo();
            mTarget.get().frgGeo.displayInfo();
            mTarget.get().frgExpert.displayInfo();
            mTarget.get().frgJMPPin.displayInfo();

            // The subtitle rotates through the cases below, four messages each;
            // undefined values skip ahead to the next case
            String summary = "";
            switch (subtitle / 4)
            {
              case 0:
                // Date/Time in the Subtitle
                Calendar cal = Calendar.getInstance();
                // The device year is two digits counted from 2000, and its months start at 1 while
                // Calendar months start at 0, hence the -1.
                cal.set(Calendar.YEAR, info.DateTime.Year + 2000);
                cal.set(Calendar.MONTH, info.DateTime.Month - 1);
                cal.set(Calendar.DAY_OF_MONTH, info.DateTime.Day);
                cal.set(Calendar.HOUR_OF_DAY, info.DateTime.Hour);
                cal.set(Calendar.MINUTE, info.DateTime.Minute);
                cal.set(Calendar.SECOND, info.DateTime.Second);
                cal.set(Calendar.MILLISECOND, 0);
                Date date = cal.getTime();
                summary = DateFormat.getDateInstance(DateFormat.FULL).format(date) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(date);
                break;
              case 1:
                // Voltage in the Subtitle
                if (info.Voltage != tInfo.MEASURE_NONE)
                {
                  // Voltage comes in hundredths, so 1234 shows as 12.34 Volt, with the default
                  // locale's decimal mark.
                  summary = mContext.getString(R.string.config_voltage) + ": " + String.format(Locale.getDefault(), "%.02f Volt", info.Voltage / 100.0);
                  break;
                }
                else subtitle += 4;
              // When a value is MEASURE_NONE, adding 4 moves subtitle into the next case's range
              // and control falls through. For example, at subtitle 4 with no voltage it becomes 8
              // and the board temperature is shown; messages 9 to 11 stay on that case, so the
              // cycle shrinks by four.
              case 2:
                // Temperature Board in the Subtitle
                if (info.TempBoard != tInfo.MEASURE_NONE)
                {
                  summary = mContext.getString(R.string.config_tempboard) + ": " + config.formatTemperatureUnit(info.TempBoard);
                  break;
                }
                else subtitle += 4;
              case 3:
                // Temperature Water in the Subtitle
                if (info.TempWater != tInfo.MEASURE_NONE)
                {
                  summary = mContext.getString(R.string.config_tempwater) + ": " + config.formatTemperatureUnit(info.TempWater);
                  break;
                }
                else subtitle += 4;
              case 4:
                // Temperature Slave in the Subtitle
                if (info.TempSlave != tInfo.MEASURE_NONE)
                {
                  summary = "Slave: " + config.formatTemperatureUnit(info.TempSlave);
                  break;
                }
                else subtitle += 4;
              // Starts from the mode name and appends a comma-separated word for each active
              // status flag; cloud and storm are listed only in auto and geo modes.
              case 5:
                // Show Status in the Subtitle
                switch (config.Mode)
                {
                  case tConfig.MOD_MANUAL: summary = mContext.getString(R.string.mode_manual); break;
                  case tConfig.MOD_AUTO: summary = mContext.getString(R.string.mode_auto); break;
                  case tConfig.MOD_GEO: summary = mContext.getString(R.string.mode_geo); break;
                  case tConfig.MOD_RGBDEMO: summary = mContext.getString(R.string.mode_rgbdemo); break;
                  case tConfig.MOD_FLASH: summary = mContext.getString(R.string.mode_flash); break;
                }

                switch (config.Mode)
                {
                  case tConfig.MOD_AUTO:
                  case tConfig.MOD_GEO:
                    if (info.isStatusCloud()) { summary += ", " + mContext.getString(R.string.sub_cloud); }
                    if (info.isStatusStorm()) { summary += ", " + mContext.getString(R.string.sub_storm); }
                }

                if (info.isStatusCooler()) { summary += ", " + mContext.getString(R.string.sub_cooler); }
                if (info.isStatusHeater()) { summary += ", " + mContext.getString(R.string.sub_heater); }
                if (info.isStatusTimer()) { summary += ", " + mContext.getString(R.string.sub_timer); }
                if (info.isFlagEEPROMSave()) { summary += ", " + mContext.getString(R.string.sub_saving); }
                break;
            }
            // Wraps 23 back to 0, so the cases repeat every 24 info messages when nothing is
            // skipped. Fall-through never raises subtitle past 23 before this increment.
            if (++subtitle > 23) subtitle -= 24;

            if (actionBar != null) actionBar.setSubtitle(summary);
            break;
          case MSG_DISPLAY_SCHEDULEARRAY:
            mComm.getScheduleArray();
            mTarget.get().frgSchedule.display();
            break;
          case MSG_DISPLAY_CONFIG:
            // The menu is rebuilt because the mode check marks come from config, then every page
            // that shows config redraws.
            mComm.getConfig();
            mTarget.get().invalidateOptionsMenu();
            mTarget.get().frgChannels.displayConfig();
            mTarget.get().frgSchedule.display();
            mTarget.get().frgConfig.displayConfig();
            mTarget.get().frgGeo.displayConfig();
            mTarget.get().frgWeather.displayConfig();
            mTarget.get().frgWeatherDelay.displayConfig();
            mTarget.get().frgMoon.displayConfig();
            mTarget.get().frgExpert.displayConfig();
            mTarget.get().frgBalance.displayConfig();
            mTarget.get().frgLightning.displayConfig();
            break;
          case MSG_DISPLAY_EXPERT:
            // Expert and weather-expert data go only to the pages listed under each case; pages
            // not listed keep what they showed before.
            mComm.getExpert();
            mTarget.get().frgConfig.displayExpert();
            mTarget.get().frgExpert.displayExpert();
            mTarget.get().frgBalance.displayExpert();
            mTarget.get().frgJMPPin.displayExpert();
            break;
          case MSG_DISPLAY_EXPERTWEATHER:
            mComm.getExpertWeather();
            mTarget.get().frgWeather.displayExpertWeather();
            mTarget.get().frgWeatherDelay.displayExpertWeather();
            mTarget.get().frgMoon.displayExpertWeather();
            mTarget.get().frgBalance.displayExpertWeather();
            mTarget.get().frgLightning.displayExpertWeather();
            break;
          case MSG_DISPLAY_CHART:
            mComm.getChart();
            mTarget.get().frgChart.displayChart();
            break;
        }
      }
    }
  }

}
