/*
 * Stores a player's game state in a local SQLite database behind one shared helper that callers
 * get from getInstance. The state covers placed buildings with grid positions, owned and equipped
 * items, timed item effects, a ledger of resident entries, neighbouring prefectures and countries,
 * several history logs, and a key-value defaults table. Most methods open the database, run one
 * query or one write, and turn each cursor row into a HashMap keyed by column name. Summing
 * readers pick rows by item_effect or item_kind codes and return one number. Most methods catch
 * every exception and return their starting value: 0, false, an empty string, an empty list or an
 * empty map.
 */
package net.obdefen.myojiWorld;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyojiWorldUserData extends SQLiteOpenHelper {
    /**
     * The one shared helper. getInstance creates it lazily and then hands back the same object, so
     * every caller works through the same SQLiteOpenHelper and its cached database connection.
     */
    private static MyojiWorldUserData instance = null;
    /**
     * Private so that instances come only from getInstance. It names the database file and passes
     * schema version 4, so the framework calls onCreate for a new file and onUpgrade when the file
     * on disk carries a lower version number.
     */
    private MyojiWorldUserData(Context context, AssetManager as) {
        super(context, "myojiWorldUser.db", null, 4);
        this.as=as;
    }

    /**
     * Runs each time the framework opens the database, after any onCreate or onUpgrade. Calling
     * the superclass first keeps the framework's own open handling before the journal setting is
     * changed.
     */
    @Override
    public void onOpen(SQLiteDatabase db){
        super.onOpen(db);
        // Write-ahead logging is switched off on every open, so this connection does not run in
        // WAL mode whatever the platform default is.
        db.disableWriteAheadLogging();
    }

    /**
     * Builds the whole schema for a fresh database file. Every statement uses IF NOT EXISTS, so
     * running it again on an existing file changes nothing. A table added here must also be added
     * to onUpgrade, or users upgrading from an older version will not get it.
     */
    public void onCreate(SQLiteDatabase db){
        // One row per placed building, with its grid cell in position_x and position_y. There is
        // no key, so the same item_id can appear many times, and getBuildingCount depends on that.
        // item_effect is TEXT but is compared against numeric code strings elsewhere.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS building " +
                        "(item_id INTEGER, item_name TEXT, item_kind TEXT, item_text TEXT, item_image TEXT, item_effect TEXT," +
                        "item_effect_percent REAL, item_rare TEXT, position_x INTEGER, position_y INTEGER); "
        );

        // One row per owned item_id, which insertItem keeps by reading item_count and incrementing
        // it instead of inserting again. item_fit holds '0' or '1' for equipped state, and the
        // effect readers sum only rows marked '1'.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS item " +
                        "(item_id INTEGER, item_name TEXT, item_count INTEGER, item_kind TEXT, item_text TEXT, item_image TEXT, item_effect TEXT, " +
                        "item_effect_text TEXT, item_effect_time INTEGER, item_effect_percent INTEGER, item_fit TEXT, item_rare TEXT); "
        );

        // Records items that have been used. item_from holds the use time in milliseconds, and
        // item_effect_time is a duration in seconds, so a row counts as active while item_from +
        // item_effect_time*1000 is after the current time.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS used_item " +
                        "(item_id INTEGER, item_name TEXT, item_kind TEXT, item_text TEXT, item_image TEXT, item_effect TEXT, item_effect_time INTEGER, item_effect_percent INTEGER, item_from INTEGER); "
        );
        // A ledger rather than one row per surname. insertResident appends a row on every call,
        // and the readers add up population over all rows for a surname.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "resident (myoji TEXT, population INTEGER, comming_kind TEXT, resident_kind TEXT, own_flg TEXT, comming_date INTEGER); "
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "aroundPrefecture (prefecture_id INTEGER, prefecture_name TEXT, kind TEXT,area INTEGER); "
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "country (country_id INTEGER, country_name TEXT, kind TEXT,area INTEGER); "
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "villageHistory (message TEXT, history_kind TEXT, history_time INTEGER); "
        );

        // dia_kind is the primary key, so each kind has at most one row. insertDiaHistory relies
        // on the resulting insert failure to switch to incrementing dia_count.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "diaHistory (dia_kind TEXT PRIMARY KEY, dia_count INTEGER); "
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "officeRankHistory (office_rank_name TEXT,prefecture TEXT,office_rank INTEGER,office_rank_date INTEGER); "
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "diaUseHistory (dia_use_kind TEXT,item_name TEXT,item_kind TEXT,item_image TEXT,dia INTEGER,current_dia INTEGER,dia_use_date INTEGER); "
        );

        // The only table with an autoincrementing _id. deleteButtonLinkAccessTemp removes entries
        // by it, and buttonLinkAccessTemp lists entries newest first by it.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "buttonLinkAccessTemp (_id integer PRIMARY KEY AUTOINCREMENT , buttonName text , year integer , month integer , day integer ); "
        );

        // key_name is the primary key, so insertDefaults with CONFLICT_REPLACE overwrites an
        // existing key instead of adding a second row.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "defaults (key_name TEXT PRIMARY KEY, val TEXT); "
        );

    }

    /**
     * Runs when the stored version is below 4. The checks are cumulative and do not return early,
     * so an old database passes through every later step. Upgrading from version 2, for example,
     * skips the first block and creates country and defaults. Because every statement uses IF NOT
     * EXISTS, a table that already exists is left untouched.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Databases at version 1 or lower get the aroundPrefecture table.
        if(oldVersion<=1){
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " +
                            "aroundPrefecture (prefecture_id INTEGER, prefecture_name TEXT, kind TEXT,area INTEGER); "
            );
        }

        // Databases at version 2 or lower get the country table. A version 1 database reaches this
        // step after the block above.
        if(oldVersion<=2){
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " +
                            "country (country_id INTEGER, country_name TEXT, kind TEXT,area INTEGER); "
            );
        }

        // Databases at version 3 or lower get the defaults table. This is the only step an upgrade
        // from version 3 runs.
        if(oldVersion<=3){
            db.execSQL(
                    "CREATE TABLE IF NOT EXISTS " +
                            "defaults (key_name TEXT PRIMARY KEY, val TEXT); "
            );
        }

    }

    /**
     * synchronized so that two threads calling at the same time cannot each build a helper. Only
     * the first call's Context and AssetManager are kept, and later calls return the existing
     * instance and ignore their arguments.
     */
    public static synchronized MyojiWorldUserData getInstance(Context current, AssetManager as) {
        if (instance == null) {
            instance = new MyojiWorldUserData(current,as);
        }
        return instance;
    }

    //建物保存処理
    public void insertBuilding(Map item, int x, int y){
        // Adds one building at cell (x, y) from a map that must hold all eight item_* keys. A
        // missing key makes toString throw, the exception is swallowed, and the finally block ends
        // the transaction without marking it successful, so no row is written. Nothing stops two
        // buildings from sharing one cell.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Each value goes in as its string form. SQLite's column affinity turns numeric text
            // such as "12" back into a number in INTEGER and REAL columns.
            values.put("item_id",item.get("item_id").toString());
            values.put("item_name",item.get("item_name").toString());
            values.put("item_kind",item.get("item_kind").toString());
            values.put("item_text",item.get("item_text").toString());
            values.put("item_image",item.get("item_image").toString());
            values.put("item_effect",item.get("item_effect").toString());
            values.put("item_effect_percent",item.get("item_effect_percent").toString());
            values.put("item_rare",item.get("item_rare").toString());
            // Grid coordinates are the only values taken as parameters. deleteBuilding later finds
            // the building by this same pair.
            values.put("position_x",x);
            values.put("position_y",y);

            // The insert result is not checked. A constraint failure does not throw here, so the
            // transaction is still marked successful.
            db.insert("building",null,values);
            // Because this comes after the insert, the finally block commits only when every put
            // and the insert ran without throwing.
            db.setTransactionSuccessful();
        }catch (Exception e){
        }finally {
            db.endTransaction();
        }
    }
    //住宅総容量読み込み
    public int getMaxPopulation(){
        // Adds up item_effect_percent over buildings whose item_effect is 6 and returns the total
        // as an int. A database error leaves the result at 0.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            // COALESCE applies only when SUM is NULL, which happens when no building matches. With
            // no matching building the result is 10. With one matching building of 5 the result is
            // 5, not 15, because the 10 is never added to a real sum.
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent),10) AS max_population "
                            +"FROM building WHERE item_effect=?",
                    new String[]{Integer.toString(6)});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //ダイヤ収入読み込み
    public int getMaxDia(){
        // Same pattern as getMaxPopulation, but it sums buildings with item_effect 7 and falls
        // back to 0 instead of 10 when none exist.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            // The code is bound as the string "7", so it is compared against the TEXT column
            // item_effect. Two matching rows of 3 and 4 give 7.
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent),0) AS max_dia " +
                           "FROM building WHERE item_effect = ?",
                    new String[]{Integer.toString(7)});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //訪問削減率読み込み
    public double getDecreaseVisit(){
        // Returns a double sum of item_effect_percent for buildings with item_effect 16, so
        // fractional percentages such as 2.5 + 1.5 = 4.0 survive. With no matching building the
        // result is 0.
        double result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent),0) AS visit " +
                            "FROM building WHERE item_effect=? "
                    ,
                    new String[]{Integer.toString(16)});
            if(sub.moveToNext()){
                result=sub.getDouble(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //政府削減率読み込み
    public double getDecreaseGovernment(){
        // Same double sum as getDecreaseVisit, for item_effect 17. With no matching building the
        // result is 0.
        double result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent),0) AS government " +
                            "FROM building WHERE item_effect=? "
                    ,
                    new String[]{Integer.toString(17)});
            if(sub.moveToNext()){
                result=sub.getDouble(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //神削減率読み込み
    public double getDecreaseGod(){
        // Same double sum, for item_effect 22. With no matching building the result is 0.
        double result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent),0) AS god " +
                            "FROM building WHERE item_effect=? "
                    ,
                    new String[]{Integer.toString(22)});
            if(sub.moveToNext()){
                result=sub.getDouble(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //建物読み込み
    public List getBuilding(){
        // Returns every building row as a map keyed by column name, including position_x and
        // position_y. An empty table gives an empty list. item_effect stays a String and
        // item_effect_percent becomes a Double.
        List result = new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            // The empty selection-argument array matches the query's lack of ? placeholders.
            Cursor sub=db.rawQuery(
                    "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent," +
                            "item_rare, position_x, position_y "+
                            "FROM building",
                    new String[]{});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                // Read as a double so fractional percentages are kept in the map. The insert side
                // stored them from their string form.
                tmp.put("item_effect_percent",sub.getDouble(6));
                tmp.put("item_rare",sub.getString(7));
                tmp.put("position_x",sub.getInt(8));
                tmp.put("position_y",sub.getInt(9));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //住宅読み込み
    public List getHouse(){
        // Uses the same filter, item_effect "6", as getMaxPopulation, so the rows listed here are
        // the ones that method sums.
        List result = new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, "+
                            "item_rare, position_x, position_y "+
                            "FROM building WHERE item_effect=?",
                    new String[]{"6"});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                tmp.put("item_effect_percent",sub.getDouble(6));
                tmp.put("item_rare",sub.getString(7));
                tmp.put("position_x",sub.getInt(8));
                tmp.put("position_y",sub.getInt(9));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //教会読み込み
    public List getChurch(){
        // Lists every placed building whose item_id is 174. The map leaves out item_rare, and
        // positions are read at indexes 7 and 8 because the SELECT has one column fewer than
        // getBuilding.
        List result = new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent,"+
                            "position_x, position_y "+
                            "FROM building WHERE item_id=?",
                    new String[]{Integer.toString(174)});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                tmp.put("item_effect_percent",sub.getDouble(6));
                tmp.put("position_x",sub.getInt(7));
                tmp.put("position_y",sub.getInt(8));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //レア建物読み込
    public List getRareBuildings(){
        // Lists buildings with item_rare '1'. As in getChurch, item_rare is not selected, so the
        // maps have no item_rare key, and positions sit at indexes 7 and 8.
        List result = new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, "+
                            "position_x, position_y "+
                            "FROM building WHERE item_rare='1'",
                    new String[]{});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                tmp.put("item_effect_percent",sub.getDouble(6));
                tmp.put("position_x",sub.getInt(7));
                tmp.put("position_y",sub.getInt(8));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //破壊する施設
    public Map getBreakBuilding(){
        // Picks one building at random for removal. Returns an empty map when no building
        // qualifies, so callers must check for a missing item_id before using the result.
        Map result = new HashMap();
        SQLiteDatabase db= getReadableDatabase();
        try{
            // Only buildings with item_kind "4" qualify, and the NOT IN list excludes fixed
            // item_ids. Those ids include 174 from getChurch and 177 from getConstruction. ORDER
            // BY RANDOM() LIMIT 1 returns at most one row, chosen afresh on every call.
            Cursor sub=db.rawQuery(
                    "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, "
                            +"position_x, position_y "
                            +"FROM building WHERE item_kind = ? "
                            +"AND item_id not in (88,89,91,92,93,94,95,96,97,98,102,103,104,105,106,107,110,111,112,113,114,120,121,122,123,124,125,126,127,128,129,130,131,132,134,135,136,137,141,142,143,144,145,153,174,176,177,188,189,194,195,197,210,211,212,213,214,215,216) "
                            +"ORDER BY RANDOM() LIMIT 1 ",
                    new String[]{"4"}
            );
            // Because of LIMIT 1, the loop runs once or not at all. It fills the result map
            // directly instead of building a list.
            while(sub.moveToNext()){
                result.put("item_id",sub.getInt(0));
                result.put("item_name",sub.getString(1));
                result.put("item_kind",sub.getString(2));
                result.put("item_text",sub.getString(3));
                result.put("item_image",sub.getString(4));
                result.put("item_effect",sub.getString(5));
                result.put("item_effect_percent",sub.getDouble(6));
                result.put("position_x",sub.getInt(7));
                result.put("position_y",sub.getInt(8));
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //工事中建物
    public List getConstruction(){
        // Lists buildings with item_id 177 or 178, using the full ten-column layout of
        // getBuilding, including item_rare.
        List result = new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id, item_name, item_kind, item_text, item_image, item_effect, item_effect_percent, "
                            +"item_rare, position_x, position_y "
                            +"FROM building WHERE item_id in (177,178)",
                    new String[]{}
            );
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                tmp.put("item_effect_percent",sub.getDouble(6));
                tmp.put("item_rare",sub.getString(7));
                tmp.put("position_x",sub.getInt(8));
                tmp.put("position_y",sub.getInt(9));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //建物所持チェック
    public boolean isOwnedBuilding(int id){
        // Returns true when at least one building row has the given item_id. The loop sets the
        // same flag for each matching row, so having several copies gives the same answer as
        // having one.
        boolean result = false;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id FROM building WHERE item_id=? ",
                    new String[]{Integer.toString(id)});
            while(sub.moveToNext()){
                result=true;
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //住民満足度建物読み込み
    public int getSatisfactionBuildings(){
        // Adds item_effect_percent over buildings with any of the listed effect codes and returns
        // an int. Code '4' is in this list and is also the code getBuildingDefense sums, so those
        // buildings count toward both.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            // There is no COALESCE here, so with no matching building SUM yields SQL NULL instead
            // of 0, unlike the COALESCE-wrapped readers above.
            Cursor sub=db.rawQuery(
                    "SELECT SUM(item_effect_percent) AS satisfaction "
                            +"FROM building WHERE item_effect in ('4','8','10','11','12','13','14','15','25','29') "
                    ,
                    new String[]{});
            while(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //ダイヤ施設読み込み
    public int getDiaBuildings(){
        // Sums item_effect_percent for buildings with item_effect "9". The column alias is never
        // used because the value is read by index 0. As in getSatisfactionBuildings, there is no
        // COALESCE.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT SUM(item_effect_percent) AS satisfaction "
                            +"FROM building WHERE item_effect=? "
                    ,
                    new String[]{"9"});
            while(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //建物防衛力読み込み
    public double getBuildingDefense(){
        // Returns the double sum of item_effect_percent for buildings with item_effect "4".
        // COALESCE turns the empty case into 0. Equipped items with the same code are summed
        // separately by getFitEffectDefense.
        double result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent),0) AS fit_effect " +
                            "FROM building WHERE item_effect=? "
                    ,
                    new String[]{"4"}
            );
            while(sub.moveToNext()){
                result=sub.getDouble(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //建物徴税力読み込み
    public double getBuildingElection(){
        // Same as getBuildingDefense, for item_effect "5". The equipped-item counterpart is
        // getFitEffectElection.
        double result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent),0) AS fit_effect " +
                            "FROM building WHERE item_effect=? "
                    ,
                    new String[]{"5"});
            while(sub.moveToNext()){
                result=sub.getDouble(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //建物個数読み込み
    public int getBuildingCount(int id){
        // Counts building rows with the given item_id. Each placed copy is its own row, so three
        // copies give 3. An id that was never placed gives 0.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COUNT(*) AS buildings "
                            +"FROM building WHERE item_id=? ",
                    new String[]{Integer.toString(id)});
            while(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //建物削除
    public void deleteBuilding(int x, int y){
        // Removes whatever is placed at cell (x, y). If several rows share that cell, all of them
        // are deleted, whatever their item_id.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            // The where clause is built by joining two ints into the string, which keeps it plain
            // digits and minus signs. A cell with no building deletes 0 rows without error.
            db.delete("building", "position_x="+x+" AND position_y="+y, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }
    //建物全削除
    public void deleteAllBuilding(){
        // Clears the whole building table. After this, the building sums fall back to their
        // empty-case values, for example 10 from getMaxPopulation.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            // The empty where clause adds no WHERE condition, so every row is removed.
            db.delete("building", "", null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }
    //アイテム取得処理
    public void insertItem(Map obtained){
        // Adds one of an item. The count lookup runs first, outside any transaction, and decides
        // whether the row is updated or created. If two writers interleave between the read and
        // the write, both can read the same count.
        SQLiteDatabase db= getWritableDatabase();
        Cursor sub=null;
        try{
            // item_id is bound as a string, and SQLite's column affinity compares it numerically
            // against the INTEGER column.
            sub=db.rawQuery(
                    "SELECT item_count FROM item WHERE item_id = ? ",
                    new String[]{obtained.get("item_id").toString()}
            );

            //すでに入っている
            if(sub.moveToNext()){
                db.beginTransaction();
                ContentValues values = new ContentValues();
                // The new count is the value just read plus one. An item held 3 times becomes 4.
                // The update matches every row with this item_id, so duplicates would all get the
                // same count.
                values.put("item_count", sub.getInt(0) + 1);
                db.update("item", values, "item_id=" + obtained.get("item_id").toString(),null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }else{//初めて取得
                db.beginTransaction();
                ContentValues values = new ContentValues();
                // A first-time item needs every listed key in the map, while the existing-item
                // branch needs only item_id. So a sparse map can add to a known item but cannot
                // create one.
                values.put("item_id",obtained.get("item_id").toString());
                values.put("item_name",obtained.get("item_name").toString());
                values.put("item_count",1);
                values.put("item_kind",obtained.get("item_kind").toString());
                values.put("item_text",obtained.get("item_text").toString());
                values.put("item_image",obtained.get("item_image").toString());
                values.put("item_effect",obtained.get("item_effect").toString());
                values.put("item_effect_time",obtained.get("item_effect_time").toString());
                values.put("item_effect_percent",obtained.get("item_effect_percent").toString());
                // New items always start unequipped. Only fitItem changes item_fit after this.
                values.put("item_fit","0");
                values.put("item_rare",obtained.get("item_rare").toString());
                db.insert("item", null, values);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }catch (Exception e){
            // A missing field throws inside the transaction, which is ended here unmarked.
            if(db.inTransaction()){
                db.endTransaction();
            }
        }finally {
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }
    }
    //アイテムまとめ取得処理
    public void insertItem(Map obtained,int num){
        // Same as insertItem(Map) but adds num at once. The first read and the insert-or-update
        // choice work exactly as in the single version.
        SQLiteDatabase db= getWritableDatabase();
        Cursor sub=null;
        try{
            sub=db.rawQuery(
                    "SELECT item_count FROM item WHERE item_id = ? ",
                    new String[]{obtained.get("item_id").toString()}
            );

            //すでに入っている
            if(sub.moveToNext()){
                db.beginTransaction();
                ContentValues values = new ContentValues();
                // For an existing item the count rises by num. Holding 3 and adding 5 gives 8. No
                // sign check is made, so a negative num lowers the count without removing the row.
                values.put("item_count", sub.getInt(0) + num);
                db.update("item", values, "item_id=" + obtained.get("item_id").toString(),null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }else{//初めて取得
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("item_id",obtained.get("item_id").toString());
                values.put("item_name",obtained.get("item_name").toString());
                // A first-time item starts with num copies instead of 1. All other columns follow
                // insertItem(Map), including item_fit "0".
                values.put("item_count",num);
                values.put("item_kind",obtained.get("item_kind").toString());
                values.put("item_text",obtained.get("item_text").toString());
                values.put("item_image",obtained.get("item_image").toString());
                values.put("item_effect",obtained.get("item_effect").toString());
                values.put("item_effect_time",obtained.get("item_effect_time").toString());
                values.put("item_effect_percent",obtained.get("item_effect_percent").toString());
                values.put("item_fit","0");
                values.put("item_rare",obtained.get("item_rare").toString());
                db.insert("item", null, values);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }catch (Exception e){
            // A missing field throws inside the transaction, which is ended here unmarked.
            if(db.inTransaction()){
                db.endTransaction();
            }
        }finally {
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }
    }

    //アイテム使用処理（１個消費）
    public void useItem(Map item){
        // Consumes one of an item. A count above 1 is decremented, and any other count removes the
        // row, so the item disappears rather than staying at zero. An item_id with no row does
        // nothing.
        SQLiteDatabase db= getWritableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_count FROM item WHERE item_id = ? ",
                    new String[]{item.get("item_id").toString()}
            );
            if(sub.moveToNext()){
                int count=sub.getInt(0);
                // Holding 2 leaves 1. Holding 1 removes the row, so isOwnedItem and getItems no
                // longer see it.
                if(count>1){
                    db.beginTransaction();
                    ContentValues values = new ContentValues();
                    values.put("item_count", count - 1);
                    db.update("item", values, "item_id=" + item.get("item_id").toString(),null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }else{
                    db.beginTransaction();
                    db.delete("item", "item_id=" + item.get("item_id").toString(), null);
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
    }

    //全アイテム読み込み
    public List getItems(){
        // Returns every item with a non-null name, ordered by item_id. Counts come back as
        // Integer, percents as Double, and item_fit as the '0' or '1' string.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            // The IS NOT NULL filter hides rows created without a name. Update paths such as
            // changeItem and fitItem write only their own column and never create rows.
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit "+
                            "FROM item WHERE item_name IS NOT NULL order by item_id",
                    new String[]{});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_count",sub.getInt(2));
                tmp.put("item_kind",sub.getString(3));
                tmp.put("item_text",sub.getString(4));
                tmp.put("item_image",sub.getString(5));
                tmp.put("item_effect",sub.getString(6));
                tmp.put("item_effect_time",sub.getInt(7));
                tmp.put("item_effect_percent",sub.getDouble(8));
                tmp.put("item_rare",sub.getString(9));
                tmp.put("item_fit",sub.getString(10));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //指定IDのアイテム読み込み
    public List getChangeItems(){
        // Returns owned items whose id is in a fixed list, ordered by id. An id in the list that
        // the player does not own is simply absent from the result.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit "+
                            "FROM item WHERE item_id in(2,50,54,333,334,335,336,337,338,339,340,341,342,346,347,348,349) order by item_id",
                    new String[]{});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_count",sub.getInt(2));
                tmp.put("item_kind",sub.getString(3));
                tmp.put("item_text",sub.getString(4));
                tmp.put("item_image",sub.getString(5));
                tmp.put("item_effect",sub.getString(6));
                tmp.put("item_effect_time",sub.getInt(7));
                tmp.put("item_effect_percent",sub.getDouble(8));
                tmp.put("item_rare",sub.getString(9));
                tmp.put("item_fit",sub.getString(10));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //装備済アイテム読み込み
    public List getFitItems(){
        // Lists equipped items (item_fit '1') of item_kind '2' or '3', strongest first by
        // item_effect_percent. Unequipped items and items of other kinds are left out.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            // The '1' is bound as a parameter and compared with the TEXT item_fit that fitItem
            // writes. Passing "1" to fitItem is what makes an item appear here.
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit "+
                            "FROM item where item_fit = ? AND item_kind IN ('2','3') AND item_name IS NOT NULL order by item_effect_percent DESC",
                    new String[]{"1"});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_count",sub.getInt(2));
                tmp.put("item_kind",sub.getString(3));
                tmp.put("item_text",sub.getString(4));
                tmp.put("item_image",sub.getString(5));
                tmp.put("item_effect",sub.getString(6));
                tmp.put("item_effect_time",sub.getInt(7));
                tmp.put("item_effect_percent",sub.getDouble(8));
                tmp.put("item_rare",sub.getString(9));
                tmp.put("item_fit",sub.getString(10));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //装備済アイテム読み込み
    public List getFitElectionItems(){
        // Same as getFitItems but limited to equipped items of item_kind '4', strongest first.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit "+
                            "FROM item where item_fit = ? AND item_kind = '4' AND item_name IS NOT NULL order by item_effect_percent DESC",
                    new String[]{"1"});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_count",sub.getInt(2));
                tmp.put("item_kind",sub.getString(3));
                tmp.put("item_text",sub.getString(4));
                tmp.put("item_image",sub.getString(5));
                tmp.put("item_effect",sub.getString(6));
                tmp.put("item_effect_time",sub.getInt(7));
                tmp.put("item_effect_percent",sub.getDouble(8));
                tmp.put("item_rare",sub.getString(9));
                tmp.put("item_fit",sub.getString(10));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //アイテム消費
    public void changeItem(int id,int val){
        // Lowers an item's count by val. Unlike useItem, the row is kept even when the count
        // reaches zero. With 5 held and val 2 the count becomes 3, and with val 7 it becomes -2.
        // An unowned id does nothing.
        SQLiteDatabase db= getWritableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_count FROM item WHERE item_id = ? ",
                    new String[]{Integer.toString(id)}
            );
            if(sub.moveToNext()){
                db.beginTransaction();
                ContentValues values = new ContentValues();
                // The subtraction uses the count read just above, so the read and the update are
                // not atomic with each other.
                values.put("item_count", sub.getInt(0) - val);
                db.update("item", values, "item_id=" + id,null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
    }

    //アイテム装備
    public void fitItem(int id,String fit){
        // Writes fit into item_fit for the given id with no check that the item exists. An unknown
        // id updates 0 rows. The readers treat only the string "1" as equipped.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("item_fit", fit);
            db.update("item", values, "item_id=" + id,null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }

    //攻撃力取得
    public double getFitEffectOffense(){
        // Sums item_effect_percent times item_count for equipped items with item_effect 3, so
        // every held copy counts. Percent 2 with 3 copies, plus percent 1.5 with 1 copy, gives
        // 7.5. With nothing equipped the result is 0.
        double result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent*item_count),0) AS fit_effect FROM item WHERE item_effect=? AND item_fit='1' ",
                    new String[]{Integer.toString(3)}
            );
            if(sub.moveToNext()){
                result=sub.getDouble(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //防御力取得
    public double getFitEffectDefense(){
        // Same weighted sum as getFitEffectOffense, for equipped items with item_effect 4.
        double result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent*item_count),0) AS fit_effect FROM item WHERE item_effect=? AND item_fit='1' ",
                    new String[]{Integer.toString(4)}
            );
            if(sub.moveToNext()){
                result=sub.getDouble(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //徴税力取得
    public double getFitEffectElection(){
        // Same weighted sum, for equipped items with item_effect 5.
        double result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT COALESCE(SUM(item_effect_percent*item_count),0) AS fit_effect FROM item WHERE item_effect=? AND item_fit='1' ",
                    new String[]{Integer.toString(5)}
            );
            if(sub.moveToNext()){
                result=sub.getDouble(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //種別指定のアイテム取得
    public List getItemsByKind(String kind){
        // Returns every item whose item_kind equals the given string, equipped or not, with no
        // name filter and no order.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit "
                            +"FROM item WHERE item_kind=?",
                    new String[]{kind});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_count",sub.getInt(2));
                tmp.put("item_kind",sub.getString(3));
                tmp.put("item_text",sub.getString(4));
                tmp.put("item_image",sub.getString(5));
                tmp.put("item_effect",sub.getString(6));
                tmp.put("item_effect_time",sub.getInt(7));
                tmp.put("item_effect_percent",sub.getDouble(8));
                tmp.put("item_rare",sub.getString(9));
                tmp.put("item_fit",sub.getString(10));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //アイテム読み込(レアのみ)
    public List getRareItems(){
        // Returns items whose item_rare is '1', in the same map layout as getItems but without its
        // name filter and ordering.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_count,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_rare,item_fit "
                            +"FROM item WHERE item_rare='1'",
                    new String[]{});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_count",sub.getInt(2));
                tmp.put("item_kind",sub.getString(3));
                tmp.put("item_text",sub.getString(4));
                tmp.put("item_image",sub.getString(5));
                tmp.put("item_effect",sub.getString(6));
                tmp.put("item_effect_time",sub.getInt(7));
                tmp.put("item_effect_percent",sub.getDouble(8));
                tmp.put("item_rare",sub.getString(9));
                tmp.put("item_fit",sub.getString(10));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //アイテム所持チェック
    public boolean isOwnedItem(int id){
        // True when any row exists for the id, whatever its item_count. An item that changeItem
        // has taken down to 0 still counts as owned, while one that useItem consumed does not.
        boolean result = false;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id FROM item WHERE item_id=? ",
                    new String[]{Integer.toString(id)});
            while(sub.moveToNext()){
                result=true;
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //アイテム削除
    public void deleteItem(int id){
        // Removes every row for the id, whatever its count. The id is an int joined into the SQL
        // text.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            db.execSQL("DELETE FROM item WHERE item_id= "+id);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }

    //使用済アイテム保存処理
    public void insertUsedItem(Map item){
        // Records that an item was just used, stamping item_from with the current time in
        // milliseconds. item_id, item_effect_time and item_effect_percent must parse as int, int
        // and double. A parse failure or a missing key is swallowed, and the finally block ends
        // the transaction without committing.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // Values are parsed before the insert, so text like "3.0" for item_id throws
            // NumberFormatException and nothing is stored.
            values.put("item_id",Integer.parseInt(item.get("item_id").toString()));
            values.put("item_name",item.get("item_name").toString());
            values.put("item_kind",item.get("item_kind").toString());
            values.put("item_text",item.get("item_text").toString());
            values.put("item_image",item.get("item_image").toString());
            values.put("item_effect",item.get("item_effect").toString());
            values.put("item_effect_time",Integer.parseInt(item.get("item_effect_time").toString()));
            values.put("item_effect_percent",Double.parseDouble(item.get("item_effect_percent").toString()));
            // Wall-clock milliseconds. The active-effect queries compare this against SQLite's
            // current time scaled to milliseconds.
            values.put("item_from",System.currentTimeMillis());

            db.insert("used_item",null,values);
            db.setTransactionSuccessful();
        }catch (Exception e){
        }finally {
            // Because endTransaction sits in finally, the row is committed only when
            // setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    //使用済アイテム読み込
    public List getUsedItems(){
        // Returns the used items whose effect has not yet run out. Expired rows stay in the table
        // but are filtered out here.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            // strftime('%s','now') is the current Unix time in seconds, so both sides are in
            // milliseconds. An item used at 5,000,000 ms with item_effect_time 60 stays listed
            // while the current time is before 5,060,000 ms.
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_from "
                            +"FROM used_item WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000",
                    new String[]{});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                tmp.put("item_effect_time",sub.getInt(6));
                tmp.put("item_effect_percent",sub.getDouble(7));
                // item_from comes back as a Double even though it was stored as whole
                // milliseconds.
                tmp.put("item_from",sub.getDouble(8));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //成長アイテム読み込
    public List getIncreaseItems(){
        // Same expiry filter as getUsedItems, limited to active rows with item_effect 1 or 31.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_from "
                            +"FROM used_item WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 AND item_effect IN (?,?) ",
                    new String[]{"1","31"});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                tmp.put("item_effect_time",sub.getInt(6));
                tmp.put("item_effect_percent",sub.getDouble(7));
                tmp.put("item_from",sub.getDouble(8));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //成長アイテム読み込(ダイアログ用)
    public List getIncreaseItemsForDialog(){
        // Like getIncreaseItems but also includes item_effect 2, so the dialog lists the active
        // items getSecondHarvest returns as well.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_from "
                            +"FROM used_item WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 AND item_effect IN (?,?,?) ",
                    new String[]{"1","2","31"});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                tmp.put("item_effect_time",sub.getInt(6));
                tmp.put("item_effect_percent",sub.getDouble(7));
                tmp.put("item_from",sub.getDouble(8));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //セカンドハーベスト読み込
    public List getSecondHarvest(){
        // Active used items with item_effect 2 only. It shares the expiry test with getUsedItems.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT item_id,item_name,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_from "
                            +"FROM used_item WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 AND item_effect=? ",
                    new String[]{"2"});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("item_id",sub.getInt(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_text",sub.getString(3));
                tmp.put("item_image",sub.getString(4));
                tmp.put("item_effect",sub.getString(5));
                tmp.put("item_effect_time",sub.getInt(6));
                tmp.put("item_effect_percent",sub.getDouble(7));
                tmp.put("item_from",sub.getDouble(8));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //アイテム満足度読み込み
    public int getSatisfactionItem(){
        // Sums item_effect_percent over used items with effect 24 or 30. There is no expiry
        // condition, so rows count here even after getUsedItems stops listing them. With no
        // matching row SUM is NULL.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT SUM(item_effect_percent) AS satisfaction "
                            +"FROM used_item WHERE item_effect in ('24','30') "
                    ,
                    new String[]{});
            while(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //移動者登録
    public void insertResident(String myoji, int population, String comming_kind,String resident_kind,String own_flg){
        // Appends one ledger row for a surname with the given population and the current time. If
        // the surname already has a row, the stored resident_kind and own_flg replace the passed
        // ones, so those two fields keep their first recorded values.
        SQLiteDatabase db= getWritableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT myoji, population, comming_kind, resident_kind, own_flg, comming_date "
                            +"FROM resident WHERE myoji = ? ",
                    new String[]{myoji}
            );
            // Only the first row the query returns is consulted. The query has no ORDER BY, so if
            // stored rows disagree, which one wins is not fixed.
            if(sub.moveToNext()){
                //元の住民・派閥を維持
                if(!sub.getString(3).equals(resident_kind)){
                    resident_kind=sub.getString(3);
                }
                if(!sub.getString(4).equals(own_flg)){
                    own_flg=sub.getString(4);
                }
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
            // The insert runs whether or not the surname existed, so each call adds a row and the
            // totals come from summing.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("myoji",myoji);
            values.put("population",population);
            values.put("comming_kind",comming_kind);
            values.put("resident_kind",resident_kind);
            values.put("own_flg",own_flg);
            values.put("comming_date",System.currentTimeMillis());
            db.insert("resident",null,values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }

    //総人口読み込み
    public int getPopulation(){
        // Total population across all ledger rows with a surname. Entries with negative population
        // lower the total.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT SUM(population) AS population "
                            +"FROM resident WHERE myoji IS NOT NULL",
                    new String[]{});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //住民読み込
    public List getResident(){
        // One map per surname, resident_kind and own_flg group, with population summed over that
        // group's ledger rows.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            // ORDER BY puts own_flg '1' groups before '0' groups, then larger summed populations
            // first, because the alias population names the SUM.
            Cursor sub=db.rawQuery(
                    "SELECT myoji, SUM(population) as population, resident_kind, own_flg "
                            +"FROM resident WHERE myoji IS NOT NULL "
                            +"GROUP BY myoji, resident_kind, own_flg ORDER BY own_flg DESC, population DESC ",
                    new String[]{});
            while(sub.moveToNext()){
                // Groups whose rows cancel out, for example entries of 4 and -4, are left out, so
                // a surname that has fully left does not appear.
                if(sub.getInt(1)!=0){
                    Map tmp=new HashMap();
                    tmp.put("myoji",sub.getString(0));
                    tmp.put("population",sub.getInt(1));
                    tmp.put("resident_kind",sub.getString(2));
                    tmp.put("own_flg",sub.getString(3));
                    result.add(tmp);
                }
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //住民読み込２(人口多い順に２人以上)
    public List getResident2(){
        // Grouped residents like getResident, but built only from ledger rows whose own population
        // is at least 2. The maps read columns 0, 1, 3 and 4.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            // The WHERE test runs on each row before grouping. A surname with rows of 1 and 3 is
            // reported with 3, and one with rows of 1 and 1 is omitted.
            Cursor sub=db.rawQuery(
                    "SELECT myoji, SUM(population) as population, population, resident_kind, own_flg "
                            +"FROM resident where population >= 2 AND myoji IS NOT NULL "
                            +"GROUP BY myoji, resident_kind, own_flg ORDER BY population DESC ",
                    new String[]{});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("myoji",sub.getString(0));
                tmp.put("population",sub.getInt(1));
                tmp.put("resident_kind",sub.getString(3));
                tmp.put("own_flg",sub.getString(4));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //独立住民読み込
    public String getRevolutionResident(){
        // Picks one surname at random from groups whose resident_kind is not 0 and whose summed
        // population is over 5. Returns an empty string when no group qualifies.
        String result="";
        SQLiteDatabase db= getReadableDatabase();
        try{
            // The inner query sums per group first, so the outer population > 5 tests the total.
            // Rows of 3 and 4 give 7 and qualify, even though each row alone is under 5.
            Cursor sub=db.rawQuery(
                    "SELECT myoji, population, resident_kind, own_flg "
                            +"FROM (SELECT myoji, SUM(population) as population, resident_kind, own_flg FROM resident "
                            +"GROUP BY myoji, resident_kind, own_flg) "
                            +"WHERE resident_kind<>0 AND population>5 AND myoji IS NOT NULL "
                            +"ORDER BY RANDOM() LIMIT 1"
                    ,
                    new String[]{});
            if(sub.moveToNext()){
                result=sub.getString(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //離反住民読み込
    public Map getAwayResident(){
        // Returns one random group whose own_flg is not '1', with its summed population. Returns
        // an empty map when none exists.
        Map result = new HashMap();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT myoji, SUM(population) as population, resident_kind, own_flg "
                            +"FROM resident "
                            +"WHERE own_flg<>? AND myoji IS NOT NULL "
                            +"GROUP BY myoji, resident_kind, own_flg "
                            +"ORDER BY RANDOM() LIMIT 1"
                    ,
                    new String[]{"1"});
            if(sub.moveToNext()){
                result.put("myoji",sub.getString(0));
                result.put("population",sub.getInt(1));
                result.put("resident_kind",sub.getString(2));
                result.put("own_flg",sub.getString(3));
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //名字人口読み込
    public int getMyojiPopulation(String myoji){
        // Sums population over one surname's ledger rows. Because of GROUP BY, an unknown surname
        // yields no row at all, so the result stays 0.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            // Grouping by the filtered surname alone gives at most one row, covering every
            // resident_kind and own_flg.
            Cursor sub=db.rawQuery(
                    "SELECT SUM(population) as population "
                            +"FROM resident WHERE myoji=? GROUP BY myoji",
                    new String[]{myoji});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //住民全削除
    public void deleteAllRegident(){
        // Empties the resident ledger, so getPopulation and every surname total drop to zero.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            db.execSQL("DELETE FROM resident");
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }
    //名字全削除
    public void deleteMyoji(String myoji){
        // Removes every ledger row for one surname, bound as a parameter, so getMyojiPopulation
        // then returns 0 for it.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            db.execSQL("DELETE FROM resident WHERE myoji= ?", new Object[]{myoji});
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }

    //指定住民読み込
    public List getResident(String myoji){
        // Returns the raw ledger rows for one surname, oldest first by comming_date, without
        // summing. comming_date comes back as a Double of milliseconds.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT myoji, population, comming_kind, resident_kind, own_flg, comming_date FROM resident WHERE myoji = ? ORDER BY comming_date "
                    ,
                    new String[]{myoji});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("myoji",sub.getString(0));
                tmp.put("population",sub.getInt(1));
                tmp.put("comming_kind",sub.getString(2));
                tmp.put("resident_kind",sub.getString(3));
                tmp.put("own_flg",sub.getString(4));
                tmp.put("comming_date",sub.getDouble(5));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //付近都道府県読み込
    public Map getAroundPrefecture(int prefecture_id){
        // Looks up one neighbouring prefecture by id. Returns an empty map when it has not been
        // stored.
        Map result = new HashMap();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT prefecture_id,prefecture_name,kind,area FROM aroundPrefecture WHERE prefecture_id=?",
                    new String[]{Integer.toString(prefecture_id)});
            if(sub.moveToNext()){
                result.put("prefecture_id",sub.getInt(0));
                result.put("prefecture_name",sub.getString(1));
                result.put("kind",sub.getString(2));
                result.put("area",sub.getInt(3));
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //支配下都道府県数
    public int getUnderControllAroundPrefecture(){
        // Counts prefectures whose kind is '2'. insertAroundPrefecture sets kind, so this count
        // follows its latest calls.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery("SELECT COUNT(*) AS aroundPrefectures FROM aroundPrefecture WHERE kind='2'",new String[]{});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //同盟下都道府県数
    public int getAllianceAroundPrefecture(){
        // Counts prefectures whose kind is '3', the companion to the kind '2' count above.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery("SELECT COUNT(*) AS aroundPrefectures FROM aroundPrefecture WHERE kind='3'",new String[]{});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //付近都道府県保存
    public void insertAroundPrefecture(int prefecture_id,String prefecture_name, String kind,int area){
        // Stores a prefecture or changes its kind. An existing prefecture_id gets only its kind
        // updated, and the passed name and area are ignored.
        SQLiteDatabase db= getWritableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT * FROM aroundPrefecture WHERE prefecture_id = ? ",
                    new String[]{Integer.toString(prefecture_id)}
            );
            // SELECT * is used only to test whether any row exists. None of its columns are read.
            if(sub.moveToNext()){
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("kind", kind);
                db.update("aroundPrefecture", values, "prefecture_id=?",new String[]{Integer.toString(prefecture_id)});
                db.setTransactionSuccessful();
                db.endTransaction();
            }else{
                db.beginTransaction();
                ContentValues values = new ContentValues();
                // id and area are stored as strings. The INTEGER affinity of those columns
                // converts them back to numbers, so the lookups that bind Integer.toString still
                // match.
                values.put("prefecture_id",Integer.toString(prefecture_id));
                values.put("prefecture_name",prefecture_name);
                values.put("kind", kind);
                values.put("area",Integer.toString(area));
                db.insert("aroundPrefecture",null,values);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
    }

    //付近国読み込
    public Map getCountry(int country_id){
        // Looks up one country by id. Returns an empty map when it has not been stored.
        Map result = new HashMap();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT country_id,country_name,kind,area FROM country WHERE country_id=?",
                    new String[]{Integer.toString(country_id)});
            if(sub.moveToNext()){
                result.put("country_id",sub.getInt(0));
                result.put("country_name",sub.getString(1));
                result.put("kind",sub.getString(2));
                result.put("area",sub.getInt(3));
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //支配下国数
    public int getUnderControllCountry(){
        // Counts every country of kind '2', across all areas.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery("SELECT COUNT(*) AS countries FROM country WHERE kind='2'",new String[]{});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //同盟下国数
    public int getAllianceCountry(){
        // Counts every country of kind '3', across all areas.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery("SELECT COUNT(*) AS countries FROM country WHERE kind='3'",new String[]{});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //支配下国数
    public int getUnderControllCountry(int area){
        // Same as the no-argument count but limited to one area. Countries of kind '2' in areas 1
        // and 2 give 1 for area 1.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery("SELECT COUNT(*) AS countries FROM country WHERE kind='2' AND area=? ",new String[]{Integer.toString(area)});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //同盟下国数
    public int getAllianceCountry(int area){
        // Kind '3' countries in one area, the companion to the per-area kind '2' count.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery("SELECT COUNT(*) AS countries FROM country WHERE kind='3' AND area=? ",new String[]{Integer.toString(area)});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //最大エリア
    public int getPlayingArea(){
        // Highest area among countries of kind '2' or '3'. Countries of any other kind do not
        // raise it. With none, MAX yields SQL NULL.
        int result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery("SELECT MAX(area) AS area FROM country WHERE kind='2' OR kind = '3' ",new String[]{});
            if(sub.moveToNext()){
                result=sub.getInt(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //付近国保存
    public void insertCountry(int country_id,String country_name, String kind,int area){
        // Same insert-or-update rule as insertAroundPrefecture. An existing country_id changes
        // only its kind, and name and area are fixed at first insert.
        SQLiteDatabase db= getWritableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT * FROM country WHERE country_id = ? ",
                    new String[]{Integer.toString(country_id)}
            );
            if(sub.moveToNext()){
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("kind", kind);
                db.update("country", values, "country_id=?",new String[]{Integer.toString(country_id)});
                db.setTransactionSuccessful();
                db.endTransaction();
            }else{
                db.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("country_id",Integer.toString(country_id));
                values.put("country_name",country_name);
                values.put("kind", kind);
                values.put("area",Integer.toString(area));
                db.insert("country",null,values);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
    }

    //村のあゆみ読み込
    public List getVillageHistory(){
        // Returns the whole village log, newest first. history_time comes back as a Long of
        // milliseconds.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT message,history_kind,history_time FROM villageHistory ORDER BY history_time DESC ",
                    new String[]{});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("message",sub.getString(0));
                tmp.put("history_kind",sub.getString(1));
                tmp.put("history_time",sub.getLong(2));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //指定種別の村のあゆみ読み込
    public List getVillageHistory(String kind){
        // Log entries of one history_kind, oldest first. The unfiltered overload sorts the other
        // way.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT message,history_kind,history_time FROM villageHistory WHERE history_kind=? ORDER BY history_time ",
                    new String[]{kind});
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("message",sub.getString(0));
                tmp.put("history_kind",sub.getString(1));
                tmp.put("history_time",sub.getLong(2));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //村の歴史挿入
    public void insertVillageHistory(String message,String kind){
        // Appends one log entry with the current time in milliseconds. There is no limit, so the
        // table grows with every call.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("message",message);
            values.put("history_kind",kind);
            values.put("history_time",System.currentTimeMillis());
            db.insert("villageHistory",null,values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }

    //ダイヤ履歴取得
    public List getDiaHistory(){
        // One map per dia_kind with its running count, ordered by kind as text.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT dia_kind,dia_count FROM diaHistory ORDER BY dia_kind ",
                    new String[]{}
            );
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("dia_kind",sub.getString(0));
                tmp.put("dia_count",sub.getLong(1));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //ダイヤ履歴合計取得
    public long getDiaHistoryCount(){
        // Total of all dia_count values. With an empty table SUM is NULL.
        long result=0;
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT SUM(dia_count) AS dia_count FROM diaHistory ",
                    new String[]{}
            );
            if(sub.moveToNext()){
                result=sub.getLong(0);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //ダイヤ履歴保存
    public void insertDiaHistory(String kind){
        // Counts one event for a kind. The first call for a kind inserts it with count 1, and each
        // later call raises it by one, so three calls give 3.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("dia_kind",kind);
            values.put("dia_count",1);

            // SQLiteDatabase.insert returns -1 instead of throwing when the primary key already
            // exists, so a result below 1 means the kind is present and its count is incremented
            // instead.
            long res = db.insert("diaHistory",null,values);
            if(res<1){
                db.execSQL("UPDATE diaHistory SET dia_count = dia_count+1 WHERE dia_kind = ?", new Object[]{kind});
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }

    //役職歴読み込
    public List getOfficeRankHistory(){
        // Full rank history, newest first. office_rank_date is read as a Double.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT office_rank_name,prefecture,office_rank,office_rank_date FROM officeRankHistory ORDER BY office_rank_date DESC ",
                    new String[]{}
            );
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("office_rank_name",sub.getString(0));
                tmp.put("prefecture",sub.getString(1));
                tmp.put("office_rank",sub.getInt(2));
                tmp.put("office_rank_date",sub.getDouble(3));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }
    //特定の役職歴読み込
    public Map getOfficeRankHistory(int rank){
        // Looks up history for one rank number. If several rows share the rank, each overwrites
        // the map, so the last row the unordered query returns is kept. The date is a Long here.
        Map result=new HashMap();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT office_rank_name,prefecture,office_rank,office_rank_date FROM officeRankHistory WHERE office_rank=? ",
                    new String[]{Integer.toString(rank)}
            );
            while(sub.moveToNext()){
                result.put("office_rank_name",sub.getString(0));
                result.put("prefecture",sub.getString(1));
                result.put("office_rank",sub.getInt(2));
                result.put("office_rank_date",sub.getLong(3));
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //役職歴保存
    public void insertOfficeRankHistory(String office_rank_name,String prefecture,int rank){
        // Appends a rank entry stamped with the current time in milliseconds. Repeated ranks add
        // more rows, which getOfficeRankHistory(int) then reduces to one.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("office_rank_name",office_rank_name);
            values.put("prefecture",prefecture);
            values.put("office_rank",rank);
            values.put("office_rank_date",System.currentTimeMillis());
            db.insert("officeRankHistory",null,values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }

    //ダイヤ使用履歴読み込
    public List getDiaUseHistory(){
        // Returns at most the 1000 newest dia usage entries with a non-null item_name. Older rows
        // stay stored but are not returned.
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();
        try{
            Cursor sub=db.rawQuery(
                    "SELECT dia_use_kind,item_name,item_kind,item_image,dia,current_dia,dia_use_date " +
                            "FROM diaUseHistory WHERE item_name IS NOT NULL ORDER BY dia_use_date DESC LIMIT 1000 ",
                    new String[]{}
            );
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                tmp.put("dia_use_kind",sub.getString(0));
                tmp.put("item_name",sub.getString(1));
                tmp.put("item_kind",sub.getString(2));
                tmp.put("item_image",sub.getString(3));
                tmp.put("dia",sub.getLong(4));
                tmp.put("current_dia",sub.getLong(5));
                tmp.put("dia_use_date",sub.getDouble(6));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //ダイヤ使用履歴保存
    public void insertDiaUseHistory(String dia_use_kind,String item_name,String item_kind,String item_image,long dia,long current_dia){
        // Appends one usage entry with the current time. dia and current_dia are stored exactly as
        // passed.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("dia_use_kind",dia_use_kind);
            values.put("item_name",item_name);
            values.put("item_kind",item_kind);
            values.put("item_image",item_image);
            values.put("dia",dia);
            values.put("current_dia",current_dia);
            values.put("dia_use_date",System.currentTimeMillis());

            db.insert("diaUseHistory",null,values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
        }finally {
        }
    }

    /**
     * Lists saved button entries, newest first by _id. year, month and day are stored as integers
     * but come back as Strings.
     */
    public List buttonLinkAccessTemp(){
        List result=new ArrayList();
        SQLiteDatabase db= getReadableDatabase();

        try{
            Cursor sub=db.rawQuery(
                    "SELECT _id, buttonName, year, month, day FROM buttonLinkAccessTemp ORDER BY _id DESC",
                    new String[]{}
            );
            while(sub.moveToNext()){
                Map tmp=new HashMap();
                // _id is read as a Long. deleteButtonLinkAccessTemp takes an int, so callers
                // convert it before deleting.
                tmp.put("_id",sub.getLong(0));
                tmp.put("buttonName",sub.getString(1));
                tmp.put("year",sub.getString(2));
                tmp.put("month",sub.getString(3));
                tmp.put("day",sub.getString(4));
                result.add(tmp);
            }
            if(sub!=null){
                sub.close();
                sub=null;
            }
        }catch (Exception e){
        }finally {
        }
        return result;
    }

    //情報保存
    public boolean insertButtonLinkAccessTemp(String buttonName,int year,int month,int day){
        // Returns true once the transaction ends after the insert, and false if any exception is
        // thrown. A failed insert that returns -1 without throwing still gives true.
        SQLiteDatabase db= getWritableDatabase();
        try{
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("buttonName",buttonName);
            values.put("year",year);
            values.put("month",month);
            values.put("day",day);
            db.insert("buttonLinkAccessTemp",null,values);
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }catch (Exception e){
            return false;
        }finally {
        }
    }
    /**
     * Deletes one entry by _id and reports true unless an exception is thrown. An id that matches
     * nothing still returns true.
     */
    public boolean deleteButtonLinkAccessTemp(int id){
        try {
            SQLiteDatabase db= getWritableDatabase();
            db.beginTransaction();
            db.delete("buttonLinkAccessTemp", "_id=" + id, null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }catch (Exception e){
            return false;
        }finally {
            // close() runs on both paths and closes the helper's open database. The next
            // getReadableDatabase or getWritableDatabase call on the shared instance opens it
            // again.
            close();
        }
        return true;
    }

    /**
     * Returns the stored value for key_name, or null when the key is absent. Unlike most readers
     * here it catches nothing, so database errors reach the caller.
     */
    public String getDefaults(String key_name){
        SQLiteDatabase db= this.getReadableDatabase();
        Cursor sub = db.rawQuery(
                "SELECT val FROM defaults WHERE key_name = ? ",
                new String[]{key_name}
        );
        // key_name is the primary key, so the loop below sees at most one row.
        String result = null;
        while(sub.moveToNext()){
            result = sub.getString(0);
        }
        if(sub!=null){
            sub.close();
            sub=null;
        }
        return result;
    }

    /**
     * Saves or overwrites one setting. CONFLICT_REPLACE drops any existing row for the key before
     * inserting. There is no try block, so an exception propagates to the caller.
     */
    public void insertDefaults(String keyName, String value){
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        ContentValues newVal = new ContentValues();
        newVal.put("key_name", keyName);
        newVal.put("val", value);
        db.insertWithOnConflict("defaults",null,newVal,SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Holds the AssetManager handed to the first getInstance call. It is set once in the
     * constructor and never reassigned.
     */
    AssetManager as;

}
