/*
 * Builds a three-level tree of administrative divisions from the tbl_districts table: provinces,
 * each holding its cities, each holding its districts. getProvinces opens the application's
 * readable database and walks the province rows, calling getCities for each one; getCities calls
 * getDistricts for each city, so every level is a separate query keyed by the parent's adcode.
 * Parent cursors stay open while the child queries run, and each non-null cursor is closed in a
 * finally block. A level with no matching rows comes back as null, not as an empty list.
 */
package cn.dradaria.neoshare.service.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dradaria.neoshare.XApplication;
import cn.dradaria.neoshare.profile.model.CategoryGroup;
import cn.dradaria.neoshare.profile.model.ItemGroup;
import cn.dradaria.neoshare.profile.model.TagItem;
import cn.dradaria.neoshare.utils.NeoLog;

import com.welvilio.agent.android.instrumentation.Instrumented;
import com.welvilio.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

@Instrumented
public class AddressDao {
	public static List<CategoryGroup> provinces;

	/**
	 * Returns null when the database is null or has no province rows. It runs 1 + P + C queries
	 * for P provinces and C cities in total, all on the calling thread; for example, 2 provinces
	 * with 3 cities each cost 1 + 2 + 6 = 9 queries.
	 */
	public static List<CategoryGroup> getProvinces(Context context){
		long start_t = System.currentTimeMillis();
		XApplication app = (XApplication) context.getApplicationContext();
		SQLiteDatabase database = app.getDatabaseHelper().getOpenHelper().getReadableDatabase();

		List<CategoryGroup> provinceCategory = null;
        if(database != null) {
            String[] columns = {"adcode", "name"};
            Cursor cursor = null;
            // The database variable is typed SQLiteDatabase, so for the non-null value here this
            // test is false and the instrumented call is the one that runs.
            if(!(database instanceof SQLiteDatabase)) {
                // Distinct rows with GROUP BY adcode give one row per adcode; no ORDER BY is
                // passed, so row order is whatever SQLite returns.
                cursor = database.query(true, "tbl_districts", columns, "level='province'", null, "adcode", null, null, null);
            }else {
                cursor = SQLiteInstrumentation.query(database,true, "tbl_districts", columns, "level='province'", null, "adcode", null, null, null);
            }

            try {
                // moveToFirst is false for an empty result, which leaves provinceCategory null.
                if (cursor != null && cursor.moveToFirst()) {
                    NeoLog.info("AddressDao", "queryAllProvince:" + cursor.getCount());
                    provinceCategory = new ArrayList<CategoryGroup>(cursor.getCount());
                    do {
                        CategoryGroup province = new CategoryGroup();
                        // The adcode goes into the title and getCities is keyed by that title, so
                        // the two must stay in step.
                        province.setTitle(cursor.getString(cursor.getColumnIndex("adcode")));
                        province.setDescription(cursor.getString(cursor.getColumnIndex("name")));
                        province.setGroups(getCities(database, province.getTitle()));
                        provinceCategory.add(province);
                    } while (cursor.moveToNext());

                    long end_t = System.currentTimeMillis();
                    // Timing is logged only when at least one province row was read.
                    NeoLog.info("AddressDao", "queryAllProvince time = " + (end_t - start_t));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
		return provinceCategory;
	}
	
	/**
	 * Maps each city under the given province code to an ItemGroup whose name holds the adcode,
	 * url holds the display name and description holds the parent code; returns null when the
	 * province has no cities.
	 */
	private static List<ItemGroup> getCities(SQLiteDatabase database, String parent_adcode){
		List<ItemGroup> cityCategory = null;
		String[] columns = {"adcode", "name", "parent_adcode"};
        Cursor cursor = null;
        if(!(database instanceof SQLiteDatabase)) {
            cursor = database.query(true, "tbl_districts", columns, "level='city' and parent_adcode=?", new String[] { parent_adcode }, "adcode", null, null, null);
        }else {
            cursor = SQLiteInstrumentation.query(database,true, "tbl_districts", columns, "level='city' and parent_adcode=?", new String[] { parent_adcode }, "adcode", null, null, null);
        }
        try{
            if (cursor != null && cursor.moveToFirst()) {
                cityCategory = new ArrayList<ItemGroup>(cursor.getCount());
                do {
                    ItemGroup city = new ItemGroup();
                    city.setName(cursor.getString(cursor.getColumnIndex("adcode")));
                    city.setUrl(cursor.getString(cursor.getColumnIndex("name")));
                    city.setDescription(parent_adcode);
                    // Recurses one level down using the city's adcode, which is held in name.
                    city.setItems(getDistricts(database, city.getName()));
                    cityCategory.add(city);
                } while (cursor.moveToNext());

            }
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
		
		return cityCategory;
	}
	
	/**
	 * Leaf level: district rows under the given city code become TagItems with code = adcode, name
	 * = name and iconUrl = the parent city code, and no further queries run.
	 */
	private static List<TagItem> getDistricts(SQLiteDatabase database, String parent_adcode){
		List<TagItem> districtCategory = null;
		String[] columns = {"adcode", "name", "parent_adcode"};
        Cursor cursor = null;
        if(!(database instanceof SQLiteDatabase)) {
            cursor = database.query(true, "tbl_districts", columns, "level='district' and parent_adcode=?", new String[] { parent_adcode }, "adcode", null, null, null);
        }else {
            cursor = SQLiteInstrumentation.query(database,true, "tbl_districts", columns, "level='district' and parent_adcode=?", new String[] { parent_adcode }, "adcode", null, null, null);
        }

        try {
            if (cursor != null && cursor.moveToFirst()) {
                districtCategory = new ArrayList<TagItem>(cursor.getCount());
                do {
                    TagItem district = new TagItem();
                    district.setCode(cursor.getString(cursor.getColumnIndex("adcode")));
                    district.setName(cursor.getString(cursor.getColumnIndex("name")));
                    district.setIconUrl(parent_adcode);
                    districtCategory.add(district);
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
		return districtCategory;
	}
}
