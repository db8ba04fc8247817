/*
 * Shows a four-day weather forecast for one saved city. Each onResume first fills the screen from
 * SharedPreferences, using defaults when nothing is saved, then starts GetWeatherThread to fetch
 * the city's JSON by cityid. On success the thread parses the JSON, saves it and messages handler,
 * which redraws through initWeatherInfo on the main thread. A tap on the header opens
 * CityListActivity.
 */
package com.melvalor.xuanwen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvalor.xuanwen.entity.WeatherEntity;
import com.melvalor.xuanwen.http.APIHttpClientConnection;
import com.test.R;
import com.wgf.entity.ResultData;
import com.wgf.manager.ResultManager;
import com.wgf.util.CommonUtil;
import com.wgf.util.ToastUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends BaseActivity {
	private static final String TAG = "WeatherActivity";

	private WeatherEntity weather = null;
	/**
	 * Weekday names in order from Sunday; initWeatherInfo finds today's index here and steps
	 * forward to name the next three days.
	 */
	private final List<String> weeks = Arrays.asList("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六");

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webapplist);
		findViewById(R.id.file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(CityListActivity.class);
				overridePendingTransition(R.anim.push_left_in, R.anim.zoom_exit);
			}
		});
	}

	/**
	 * Default values: with nothing stored, the fixed city and cityid are used and the forecast
	 * fields show "/".
	 */
	private WeatherEntity getWeatherFromSp() {
		WeatherEntity weather = new WeatherEntity();
		final String SP_NAME = "weather";
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		weather.city = sp.getString("city", "南京");
		weather.city_en = sp.getString("city_en", "Nanjing");
		weather.cityid = sp.getString("cityid", "101190101");

		weather.week = sp.getString("week", "/");
		weather.temp1 = sp.getString("temp1", "/");
		weather.temp2 = sp.getString("temp2", "/");
		weather.temp3 = sp.getString("temp3", "/");
		weather.temp4 = sp.getString("temp4", "/");
		weather.weather1 = sp.getString("weather1", "/");
		weather.weather2 = sp.getString("weather2", "/");
		weather.weather3 = sp.getString("weather3", "/");
		weather.weather4 = sp.getString("weather4", "/");
		weather.fx1 = sp.getString("fx1", "");
		weather.index_co = sp.getString("index_co", "");

		return weather;
	}

	private void setWeatherIcon(ImageView iv) {
	}

	private void initWeatherInfo() {
		((TextView) findViewById(R.id.weather1)).setText(weather.city);
		// Capitalises the first letter in place, e.g. "nanjing" becomes "Nanjing".
		if (!CommonUtil.isBlank(weather.city_en)) {
			String tmp = String.valueOf(weather.city_en.charAt(0)).toUpperCase();
			weather.city_en = weather.city_en.substring(1, weather.city_en.length());
			weather.city_en = tmp + weather.city_en;
		}
		((TextView) findViewById(R.id.temp1)).setText(weather.city_en);

		String today = weather.week;
		String tomorrow = weather.week;
		String dayAfterTomorrow = weather.week;
		String inThreeDays = weather.week;
		// Finds today's index and adds 1, 2 and 3, subtracting 7 when past the end. Example: 星期五
		// is index 5, so tomorrow is 6 (星期六), 5+2=7 wraps to 0 (星期日), 5+3=8 wraps to 1 (星期一). If
		// week matches no name, such as the default "/", all four labels show week unchanged.
		for (int i = 0; i < weeks.size(); i ++) {
			if (today.equals(weeks.get(i))) {
				if (i + 1 >= weeks.size()) {
					tomorrow = weeks.get(i + 1 - weeks.size());
				} else {
					tomorrow = weeks.get(i + 1);
				}

				if (i + 2 >= weeks.size()) {
					dayAfterTomorrow = weeks.get(i + 2 - weeks.size());
				} else {
					dayAfterTomorrow = weeks.get(i + 2);
				}

				if (i + 3 >= weeks.size()) {
					inThreeDays = weeks.get(i + 3 - weeks.size());
				} else {
					inThreeDays = weeks.get(i + 3);
				}

				break;
			}
		}
		((TextView) findViewById(R.id.week2)).setText(today);
		((TextView) findViewById(R.id.weather3)).setText(tomorrow);
		((TextView) findViewById(R.id.weather4)).setText(dayAfterTomorrow);
		((TextView) findViewById(R.id.edit_group)).setText(inThreeDays);
		((TextView) findViewById(R.id.temp2)).setText(weather.temp1);
		((TextView) findViewById(R.id.week4)).setText(weather.temp2);
		((TextView) findViewById(R.id.group_click)).setText(weather.temp3);
		((TextView) findViewById(R.id.pull_to_refresh_image)).setText(weather.temp4);
		((TextView) findViewById(R.id.weather2)).setText(weather.weather1);
		((TextView) findViewById(R.id.temp3)).setText(weather.weather2);
		((TextView) findViewById(R.id.temp4)).setText(weather.weather3);
		((TextView) findViewById(R.id.fl_inner)).setText(weather.weather4);
		((TextView) findViewById(R.id.week3)).setText(weather.fx1 + "\n" + weather.index_co);

		// Sizes the two panels from screen width: the left one is a square a third wide and the
		// right one is twice that tall. Example: 1080 px gives a 360 by 360 left panel and a 720
		// px tall right panel.
		final int SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
		LinearLayout ll_left = (LinearLayout)findViewById(R.id.week1);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(SCREEN_WIDTH / 3, SCREEN_WIDTH / 3);
		lp.addRule(RelativeLayout.ALIGN_TOP, findViewById(R.id.weather_extra).getId());
		ll_left.setLayoutParams(lp);

		final int HEIGHT = SCREEN_WIDTH / 3 * 2;
		LinearLayout ll_right = (LinearLayout)findViewById(R.id.weather_extra);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, HEIGHT);
		lp.addRule(RelativeLayout.RIGHT_OF, ll_left.getId());
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		ll_right.setLayoutParams(lp);
	}

	/**
	 * Writes the same keys getWeatherFromSp reads, so the next onResume shows this data before the
	 * network answers.
	 */
	private void saveWeatherToSp(WeatherEntity weather) {
		if (weather != null) {
			final String SP_NAME = "weather";
			SharedPreferences.Editor sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
			sp.putString("city", weather.city);
			sp.putString("cityid", weather.cityid);
			sp.putString("city_en", weather.city_en);

			sp.putString("week", weather.week);
			sp.putString("temp1", weather.temp1);
			sp.putString("temp2", weather.temp2);
			sp.putString("temp3", weather.temp3);
			sp.putString("temp4", weather.temp4);
			sp.putString("weather1", weather.weather1);
			sp.putString("weather2", weather.weather2);
			sp.putString("weather3", weather.weather3);
			sp.putString("weather4", weather.weather4);
			sp.putString("fx1", weather.fx1);
			sp.putString("index_co", weather.index_co);
			sp.commit();
		}
	}

	/**
	 * Created with the Activity, so it handles messages on the main thread, where initWeatherInfo
	 * can change views after the worker thread finishes.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initWeatherInfo();
		}
	};
	class GetWeatherThread extends Thread {
		@Override
		public void run() {
			// Builds the URL from the cityid loaded in onResume, so it follows the saved city.
			String url = String.format("http://m.weather.com.cn/data/%s.html", weather.cityid);
			ResultData result = APIHttpClientConnection.get(url, getApplicationContext());
			if(ResultManager.isOk(result)) {
				try {
					JSONObject obj = new JSONObject((String)result.getData());
					// Replaces the shared field from this worker thread; the redraw is left to the
					// handler.
					weather = WeatherEntity.getInstanceFromJson(obj);
					saveWeatherToSp(weather);
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ToastUtils.showShort(this, "正在更新天气信息...");
		// Reloads from preferences on every resume, so a city chosen in CityListActivity shows up
		// on return if it was saved to the same keys.
		weather = getWeatherFromSp();
		initWeatherInfo();
		new GetWeatherThread().start();
	}
}
