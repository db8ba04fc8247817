/*
 * Lists cities from a bundled SQLite database and saves the chosen one in the "weather"
 * preferences. On create, city.db is copied from assets into the database folder if it is absent,
 * and every CityInfo row is loaded into cities_s with four named cities moved to the front. The
 * adapter draws either a grouped list with two header rows or, in search mode, a flat list of
 * cities. The search button toggles the static is_in_search flag, and the text watcher swaps
 * cities for a filtered list. Back leaves search mode before it leaves the screen, and the adapter
 * and click listener share one position-to-index mapping that must change together.
 */
package com.melvalor.xuanwen;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择城市
 */
public class CityListActivity extends BaseActivity {
	private final static String TAG="CityListActivity";
	private ListView lv=null;
	
	private EditText search_box=null;
	
	private SQLiteDatabase sql=null;
	
	/**
	 * The list the adapter shows; it points either at cities_s or at a filtered list built by the
	 * text watcher.
	 */
	private List<City> cities=null;
	/**
	 * Every city from the database, with the four named cities at the head; it is filled once in
	 * onCreate and never reassigned.
	 */
	private List<City> cities_s=new ArrayList<City>();
	
	/**
	 * Static, so it is shared across instances; onCreate resets it to false so each new screen
	 * starts in grouped mode.
	 */
	private static boolean is_in_search=false;
	
	private CityAdapter adapter=null;
	
	/**
	 * Copies only when no city.db exists yet, so an earlier copy is reused; the whole asset is
	 * read into one buffer sized by available() and written out in a single call.
	 */
	private void copyDatabaseFile(){
		File file = new File(getDatabasePath("city.db").getParent());
		if (!file.exists()){
			try{
				file.mkdir();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		
		File newFile = new File(file, "city.db");
		if (!newFile.exists()){
			try{
				if (newFile.exists()){
					newFile.delete();
				}
				newFile.createNewFile();
				InputStream is = getAssets().open("city.db");
				byte buffer[] = new byte[is.available()];
				is.read(buffer);
				is.close();

				FileOutputStream fos = new FileOutputStream(newFile);
				fos.write(buffer);
				fos.close();
			}catch (Exception e){
				e.printStackTrace();
				// Removing the partial file makes onCreate's exists check fail, so the screen
				// closes and the copy runs again on the next visit.
				newFile.delete();
			}
		}
	}
	
	class City{
		public String id;
		public String name;
	}
	
	class CityAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Grouped mode adds two header rows, at positions 0 and 5; search mode shows cities
			// one row per entry.
			return is_in_search?cities.size():cities.size()+2;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View item, ViewGroup parent) {
			View item_view=null;
			if(!is_in_search){
				// Grouped mapping: position 0 is the first header, positions 1–4 show cities 0–3,
				// position 5 is the "全部" header, and position 6 onward shows index position−2, so
				// position 6 shows cities.get(4).
				if(position==0){
					item_view=getLayoutInflater().inflate(R.layout.view_article_ctr_panel, null);
					((TextView) item_view.findViewById(R.id.time)).setText("热门城市");
				}else{
					if(position==5){
						item_view=getLayoutInflater().inflate(R.layout.view_article_ctr_panel, null);
						((TextView) item_view.findViewById(R.id.time)).setText("全部");
					}else{
						item_view=getLayoutInflater().inflate(R.layout.slidingmenumain, null);
						if(position<5){
							((TextView) item_view.findViewById(R.id.time)).setText(cities.get(position-1).name);
						}else{
							if(position>5){
								((TextView) item_view.findViewById(R.id.time)).setText(cities.get(position-2).name);
							}
						}
					}
				}
			}else{
				item_view=getLayoutInflater().inflate(R.layout.slidingmenumain, null);
				((TextView) item_view.findViewById(R.id.time)).setText(cities.get(position).name);
			}
			return item_view;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
	}
	
	/**
	 * Writes the name and id into the "weather" preferences, clears city_en, commits
	 * synchronously, then closes the screen with the exit animation.
	 */
	private void setWeather(City city){
		SharedPreferences preferences=getSharedPreferences("weather", 0);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString("city", city.name);
		editor.putString("cityid", city.id);
		editor.putString("city_en", "");
		editor.commit();
		
		defaultFinish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
	}
	
	@Override
	public void onBackPressed() {
		// In search mode back only restores the full list, hides the search box and resets the
		// icon; the screen stays open.
		if(is_in_search){
			is_in_search=false;
			cities=cities_s;
			findViewById(R.id.search_box).setVisibility(View.GONE);
			((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.search_btn).findViewById(R.id.line)).setImageResource(R.drawable.ic_sina_black);
			
			adapter.notifyDataSetChanged();
		}else{
			super.onBackPressed();
			overridePendingTransition(R.anim.zoom_enter, R.anim.push_right_out);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_citylist);
		is_in_search=false;
		
		findViewById(com.melvalor.kaoke.a69.R.id.spinner).setVisibility(View.GONE);
		
		SharedPreferences preferences=getSharedPreferences("weather", 0);
		((TextView)findViewById(R.id.title_area)).setText("当前城市-"+preferences.getString("city", "南京"));
		
		lv=(ListView) findViewById(R.id.list);
		
		search_box=(EditText) findViewById(R.id.clear);
		
		copyDatabaseFile();
		// No file at this path means the copy failed, so the screen closes before any query runs
		// against a missing table.
		if (!getDatabasePath("city.db").exists()) {
			// 城市库复制失败，下次进入时重试
			onBackPressed();
			return;
		}
		
		// 获取已存储的城市信息
		sql=SQLiteDatabase.openOrCreateDatabase(getDatabasePath("city.db"), null);
		Cursor cursor=sql.rawQuery("select * from CityInfo", null);
		while(cursor.moveToNext()){
			City city=new City();
			city.id=cursor.getString(cursor.getColumnIndex("citycode")).trim();
			city.name=cursor.getString(cursor.getColumnIndex("cityname"));
			// Each of these four names is inserted at index 0, so they end up first in reverse
			// table order; the grouped layout shows whatever four entries come first in rows 1–4.
			if(city.name.equals("北京")||city.name.equals("上海")||city.name.equals("南京")||city.name.equals("广州")){
				cities_s.add(0, city);
			}else{
				cities_s.add(city);
			}
		}
		cursor.close();
		
		cities=cities_s;
		
		adapter=new CityAdapter();
		
		// Uses the same mapping as getView; header positions 0 and 5 select nothing in grouped
		// mode.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				if(is_in_search){
					setWeather(cities.get(position));
				}else{
					if(position==0||position==5){
						// 分组标题行，不响应
					}else{
						if(position<5){
							setWeather(cities.get(position-1));
						}else{
							if(position>5){
								setWeather(cities.get(position-2));
							}
						}
					}
				}
			}
		});
		lv.setAdapter(adapter);
		
		search_box.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) //搜索框中内容发生变化时执行
            {
        		// An empty box restores the full list; otherwise cities becomes a new list of
        		// every cities_s entry whose name contains the lower-cased text, kept in cities_s
        		// order.
        		if (cs.length() != 0)
        		{
        			String word=cs.toString().toLowerCase();
                    List<City> list=new ArrayList<City>();
                    for (int i = 0; i < cities_s.size(); i++) 
                    {
                        if (cities_s.get(i).name.contains(word))
                        {
                            list.add(cities_s.get(i));
                        }
                    }
                    cities=list;
            		adapter.notifyDataSetChanged();
        		}else{
        			cities=cities_s;
        			adapter.notifyDataSetChanged();
        		}
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after)
            {
            	// 输入之前
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            	// 输入之后
            }
        });
		
		// Entering search only shows the box and swaps the icon, and cities stays as it was;
		// leaving search restores cities_s but keeps the typed text in the box.
		findViewById(com.melvalor.kaoke.a69.R.id.search_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(is_in_search){
					is_in_search=false;
					cities=cities_s;
					findViewById(R.id.search_box).setVisibility(View.GONE);
					((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.search_btn).findViewById(R.id.line)).setImageResource(R.drawable.ic_sina_black);
					
					adapter.notifyDataSetChanged();
				}else{
					is_in_search=true;
					findViewById(R.id.search_box).setVisibility(View.VISIBLE);
					((ImageView) findViewById(com.melvalor.kaoke.a69.R.id.search_btn).findViewById(R.id.line)).setImageResource(R.drawable.ic_sm_toggle);
					
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		findViewById(R.id.lv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged with length 0, which restores the full
				// list.
				search_box.setText(null);
			}
		});
	}
}
