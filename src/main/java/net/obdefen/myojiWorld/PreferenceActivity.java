/*
 * Shows a settings menu whose rows open the user's page, back up the game to a server, restore it
 * with a transfer password, open a help page, or open an inquiry page in the browser. Backup runs
 * on a background AsyncTask. It asks the server for the numeric user id, gathers saved preference
 * values as text fields, zips the local user database under a password built from the stored uuid
 * and that id, and posts it all as a multipart form. The server's reply is shown to the user as
 * the transfer password. Restore sends the entered password, downloads the user's database zip,
 * extracts it into the files directory and renames it over the live database file. Its
 * onPostExecute then writes the returned JSON values back into shared preferences. Both tasks use
 * the database handle opened in onCreate. Background music plays while the screen is resumed and
 * is asked to stop on pause.
 */
package net.obdefen.myojiWorld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.ClipboardManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.obdefen.util.network.NetworkUtil;
import net.obdefen.util.string.IneCrypt;

import org.json.JSONObject;

public class PreferenceActivity extends TemplateActivity {
	private static final String SENDER_ID = "YOUR_SENDER_ID";
	/**
	 * SimpleAdapter keys and target views, paired by index: the "title" value goes into
	 * preferenceTitle and the "caption" value into preferenceCaption.
	 */
	private static final String[] FROM = {"title","caption"};
	private static final int[] TO = {R.id.preferenceTitle,R.id.preferenceCaption};
	String email;
	String hashedPassword;
	String prefsEmail= "", oldregId = "", str; 
	/**
	 * Sent as the app query parameter of the inquiry page URL built in OkListener.
	 */
	String appName = "myojiWorld";
	ListView listView;
	MyojiWorldUserData myojiWorldUserData;
	/**
	 * Opened in onCreate before any list row can be tapped; backup reads the file at its path, and
	 * restore renames the downloaded database over that same path.
	 */
	SQLiteDatabase myojiWorldUserDataDb;
	/**
	 * Created in restore's onPreExecute on the UI thread and dismissed in its onPostExecute, so it
	 * spans the whole background download.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Shared listener for the close button; finishing the activity triggers onPause, which stops
	 * the music.
	 */
	View.OnClickListener closeListener = new View.OnClickListener(){
		public void onClick(View v) {
			finish();
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Relaxes every thread-policy check for the calling thread; any exception from building or
    	// setting the policy is ignored and onCreate continues.
    	try{
			StrictMode.ThreadPolicy tp = new  StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(tp);
    	}catch(Exception e){
    		
    	};
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preference);
        // The helper is built with the asset manager, and the readable database handle taken from
        // it is kept in a field for the backup and restore tasks.
        myojiWorldUserData = MyojiWorldUserData.getInstance(this,getResources().getAssets());
		myojiWorldUserDataDb = myojiWorldUserData.getReadableDatabase();
		// Builds the menu rows and wires the click handler; it must run after setContentView,
		// because it looks up the list view by id.
		change();
		Button closeButton = (Button)findViewById(R.id.closeButton);
		closeButton.setOnClickListener(closeListener);
    }

	/**
	 * Starts the menu track each time the screen comes to the front, including on return from the
	 * screens that the rows open.
	 */
	protected void onResume() {
		super.onResume();
		BgmManager bgm = BgmManager.getInstance(this);
		bgm.playSound(R.raw.kaze_ni_yurarete);

	}

 	/**
 	 * Asks the music manager to stop by setting a mode rather than calling a stop method.
 	 */
 	protected void onPause() {
 		super.onPause();
 		BgmManager bgm = BgmManager.getInstance(this);
 		bgm.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
   
 	}

 	public void onStop() {
 		super.onStop();
 	}

 	protected void onStart() {
 		super.onStart();
 	}

	/**
	 * The order in which rows are added fixes their list positions 0 to 4, and the click switch
	 * below matches on those positions. Inserting or reordering a row therefore means renumbering
	 * the switch cases.
	 */
	private void change(){
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		settings.getString("oldregId", "");
		listView = (ListView)findViewById(R.id.preferenceListView);
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		// 1行目
		Map<String, String> row = new HashMap<String, String>();
		row.put("title", "マイページ");
		row.put("caption", "ニックネームの変更等を行います");
		data.add(row);
		// 2行目
		Map<String, String> row2 = new HashMap<String, String>();
		row2.put("title", "データをバックアップ");
		row2.put("caption", "他端末へデータを引き継ぎします");
		data.add(row2);
		//3行目
		Map<String, String> row3 = new HashMap<String, String>();
		row3.put("title", "データを引き継ぐ");
		row3.put("caption", "他端末でバックアップしたデータを引き継ぎます");
		data.add(row3);
		//4行目
		Map<String, String> row4 = new HashMap<String, String>();
		row4.put("title", "データ引き継ぎ方法");
		row4.put("caption", "データ引き継ぎの方法はこちらをご覧ください");
		data.add(row4);
		//5行目
		Map<String, String> row5 = new HashMap<String, String>();
		row5.put("title", "お問い合わせ");
		row5.put("caption", "お問い合わせページに移動します");
		data.add(row5);
 		// The adapter gets the application context, and FROM/TO map each row's two strings onto
 		// the preference_list layout.
 		listView.setAdapter(new SimpleAdapter(getApplicationContext(), data, R.layout.preference_list, FROM, TO));
 		
 		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each branch below treats a non-empty value under the key named by R.string.uuid
				// as proof that a village exists. An empty value shows a notice instead of the
				// action.
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
 				 	switch(position){
 				 		case 0:
						if(settings.getString(getText(R.string.uuid).toString(), "").length() != 0){
 			 				Intent intent = new Intent(PreferenceActivity.this, UserMyPageActivity.class);
 							startActivity(intent);
						}else{
							Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
							new AlertDialog.Builder(context).setTitle("お知らせ")
							.setMessage("まだ村が作られていません。村を作ると、マイページで情報の変更ができます。")
							.setNegativeButton("OK",null).show().setCanceledOnTouchOutside(false);
						}
 				 		break;
 				 		case 1:
 				 			// Backup is only offered once a village exists. The work itself starts
 				 			// in backupListener when OK is pressed; cancel does nothing.
 				 			if(settings.getString(getText(R.string.uuid).toString(), "").length() != 0){
 				 				Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
 				 				new AlertDialog.Builder(context).setTitle("データをバックアップ").setMessage("他の端末へゲームを引き継ぐため、データをバックアップします。\nよろしいですか？")
 				 				.setNegativeButton("キャンセル", null).setPositiveButton("OK",  new backupListener()).show().setCanceledOnTouchOutside(false);	
 				 			}else{
 								Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
 								new AlertDialog.Builder(context).setTitle("お知らせ")
 								.setMessage("まだ村が作られていません。")
 								.setNegativeButton("OK",null).show().setCanceledOnTouchOutside(false);
 							}
 				 		break;
 				 		case 2:
 				 			// The variable is declared inside case 2, but all cases of a switch
 				 			// share one block, so it is still in scope for case 4. Each path
 				 			// assigns it at most once, which keeps the final declaration legal.
 				 			final Context context;
 				 		
 			 				// Both branches build the same password dialog. They differ only in
 			 				// the message: when a village exists, it warns that the current
 			 				// village will be replaced.
 			 				if(settings.getString(getText(R.string.uuid).toString(), "").length() != 0){
 				 				Context context2 = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
 				 				final Dialog dialog = new Dialog(context2);
 		               			dialog.setContentView(R.layout.restore_dialog);
 		             			dialog.setTitle("データを引き継ぐ");
 		             			TextView textView = (TextView)dialog.findViewById(R.id.messageTextView);
 		             			textView.setText("引き継ぎパスワードを入力してください。この端末でプレイしている村の情報は引き継ぎ元の村に置き換えられ、消えてしまいますのでご注意ください。");
 		             			Button okButton = (Button)dialog.findViewById(R.id.okButton);
 		             			okButton.setOnClickListener(new View.OnClickListener() {
 									public void onClick(View v) {
 										TextView passwordText = (TextView)dialog.findViewById(R.id.passwordText);
 										String password = passwordText.getText().toString(); 	
 										// Restore starts while the password dialog stays open. Its
 										// progress and result dialogs appear on top of it.
 										restore(password);
 									}	
 		             			});
 		             			Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
 		             			cancelButton.setOnClickListener(new View.OnClickListener() {
 									public void onClick(View v) {
 										dialog.dismiss();
 									}	
 		             			});
 		             			dialog.show();
 			 				}else{
 				 				context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
 			 	
 				 				final Dialog dialog = new Dialog(context);
 				 				dialog.setContentView(R.layout.restore_dialog);
 				 				dialog.setTitle("データを引き継ぐ");
 				 				TextView textView = (TextView)dialog.findViewById(R.id.messageTextView);
 				 				textView.setText("引き継ぎパスワードを入力してください。");
 				 				Button okButton = (Button)dialog.findViewById(R.id.okButton);
 				 				okButton.setOnClickListener(new View.OnClickListener() {
 				 					public void onClick(View v) {
 				 						TextView passwordText = (TextView)dialog.findViewById(R.id.passwordText);
 				 						String password = passwordText.getText().toString(); 	
 		 								restore(password);
 		 							}	
 		         					});
 		         					Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
 		         					cancelButton.setOnClickListener(new View.OnClickListener() {
 		 								public void onClick(View v) {
 		 									dialog.dismiss();
 		 								}	
 		         					});
 		         				dialog.show();
 			 				}
 				 		break;
 				 		case 3:
 							// Opens the help screen; the "name" extra picks which help content to
 							// show.
 							Intent intent = new Intent(PreferenceActivity.this, HowToUseTopActivity.class);
				            intent.putExtra("name", "faq_restore");
							startActivity(intent);
						break;
 				 		case 4:
 							// Assigns the context declared in case 2; reaching this case skips
 							// that declaration's initialiser, so this is the only assignment on
 							// this path.
 							context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);

        					new AlertDialog.Builder(context).setTitle("お問い合わせ")
        					.setMessage("お問い合わせページに移動します。よろしいですか？(ブラウザが開きます)")
        					.setPositiveButton("OK", new OkListener())
        					.setNegativeButton("キャンセル", null)
        					.show().setCanceledOnTouchOutside(false);
							break;
 				 		default:
 				 			break;
 		         }
 				
			}
		});
        String version = "";
        try {
        	// Flags 0 fetch just the basic package info. If the lookup throws, version stays the
        	// empty string and the row shows an empty caption.
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	version =  packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
		// This row is added to the same list object the adapter was given above. Its position, 5,
		// has no case in the click switch and falls to default.
		Map<String, String> row6 = new HashMap<String, String>();
		row6.put("title", "バージョン");
		row6.put("caption", version);
		data.add(row6);


	}
	
	/**
	 * Acts only on the positive button. It opens the inquiry page with ACTION_VIEW, passing the
	 * app name and os=Android as query parameters.
	 */
	public class OkListener implements android.content.DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	final Intent inquiryIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www2.game-support.example/gameInquiryOther/main.htm?app=" + appName + "&os=Android"));
					startActivity(inquiryIntent);
                    break;
                default:
                    break;
            }
        }
	}
	/**
	 * On OK, runs the whole backup on a thread-pool AsyncTask. doInBackground fills result, and
	 * onPostExecute reads it to choose the success or failure dialog.
	 */
	public class backupListener implements android.content.DialogInterface.OnClickListener {
	    public void onClick(DialogInterface dialog, int which) {
	    	switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                		// Stays empty unless the server answers 200. onPostExecute treats an empty
                		// value, or the text "fail", as a failed backup.
                		String result = "";
                		String responseMesg, errorMseg;
                       
                		@Override 
                		protected void onPreExecute() {
                        }
                        @Override
                        protected Void doInBackground(Void... params) {
                            int userId;
                			// Blocking network lookup. A return of 0 means it failed, and leaving
                			// early keeps result empty, so the failure dialog is shown.
                			if((userId = getApplicationUserId()) == 0){
                				return null;
                			}
                			
                    		// Each string field defaults to "" when missing or empty. Each numeric
                    		// field is sent as "0" unless the stored value is non-zero, so a
                    		// stored 0 and a missing key look the same to the server.
                    		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    		String uuid = "";
                    		if(settings.getString("uuid","").length() != 0){
                    			uuid = settings.getString("uuid","");
                    		}
                    		String nickname = "";
                    		if(settings.getString("nickname","").length() != 0){
                    			nickname = settings.getString("nickname","");
                    		}
                    		String sex = "";
                    		if(settings.getString("sex","").length() != 0){
                    			sex = settings.getString("sex","");
                    		}
                    		String spouseKind = "";
                    		if(settings.getString("spouseKind","").length() != 0){
                    			spouseKind = settings.getString("spouseKind","");
                    		}
                    		String spouseName = "";
                    		if(settings.getString("spouseName","").length() != 0){
                    			spouseName = settings.getString("spouseName","");
                    		}
                    		String prefecture = "";
                    		if(settings.getString("prefecture","").length() != 0){
                    			prefecture = settings.getString("prefecture","");
                    		}
                    		String myoji = "";
                    		if(settings.getString("myoji","").length() != 0){
                    			myoji = settings.getString("myoji","");
                    		}
                    		// Points come from IneCrypt, not from this preferences file; restore
                    		// writes them back the same way.
                    		String diaPoints = Long.toString(IneCrypt.getInePoints(PreferenceActivity.this));
                    		String officeRank = "0";
                    		if(settings.getInt("officeRank",0) != 0){
                    			officeRank = Integer.toString(settings.getInt("officeRank",0));
                    		}
                    		String diaFace = "";
                    		if(settings.getString("diaFace","").length() != 0){
                    			diaFace = settings.getString("diaFace","");
                    		}
                    		String diaFace2 = "";
                    		if(settings.getString("diaFace2","").length() != 0){
                    			diaFace2 = settings.getString("diaFace2","");
                    		}   		
                    		// mapSize is the one numeric field whose fallback is not "0". A stored
                    		// 0 or missing value is sent as "5", and a stored 7 is sent as "7".
                    		String mapSize = "5";
                    		if(settings.getInt("mapSize",0) != 0){
                    			mapSize = Integer.toString(settings.getInt("mapSize",0));
                    		}
                    		String satisfactionLevel = "0";
                    		if(settings.getInt("satisfactionLevel",0) != 0){
                    			satisfactionLevel = Integer.toString(settings.getInt("satisfactionLevel",0));
                    		}
                    		String evalDialogTime = "0";
                    		if(settings.getLong("evalDialogTime",0) != 0){
                    			evalDialogTime = Long.toString(settings.getLong("evalDialogTime",0));
                    		}
                    		String bootTime = "0";
                    		if(settings.getLong("bootTime",0) != 0){
                    			bootTime = Long.toString(settings.getLong("bootTime",0));
                    		}
                    		String lastBootTime = "0";
                    		if(settings.getLong("lastBootTime",0) != 0){
                    			lastBootTime = Long.toString(settings.getLong("lastBootTime",0));
                    		}
                    		String battleTime = "0";
                    		if(settings.getLong("battleTime",0) != 0){
                    			battleTime = Long.toString(settings.getLong("battleTime",0));
                    		}
                    		String godTime = "0";
                    		if(settings.getLong("godTime",0) != 0){
                    			godTime = Long.toString(settings.getLong("godTime",0));
                    		}
                    		String visitTime = "0";
                    		if(settings.getLong("visitTime",0) != 0){
                    			visitTime = Long.toString(settings.getLong("visitTime",0));
                    		}
                    		String lastCommingUpTime = "0";
                    		if(settings.getLong("lastCommingUpTime",0) != 0){
                    			lastCommingUpTime = Long.toString(settings.getLong("lastCommingUpTime",0));
                    		}
                    		String lastCommingUpTime2 = "0";
                    		if(settings.getLong("lastCommingUpTime2",0) != 0){
                    			lastCommingUpTime2 = Long.toString(settings.getLong("lastCommingUpTime2",0));
                    		}
                    		String touristDivisionTime = "0";
                    		if(settings.getLong("touristDivisionTime",0) != 0){
                    			touristDivisionTime = Long.toString(settings.getLong("touristDivisionTime",0));
                    		}
                    		String governmentTime = "0";
                    		if(settings.getLong("governmentTime",0) != 0){
                    			governmentTime = Long.toString(settings.getLong("governmentTime",0));
                    		}
                    		String comeOverTime = "0";
                    		if(settings.getLong("comeOverTime",0) != 0){
                    			comeOverTime = Long.toString(settings.getLong("comeOverTime",0));
                    		}
                    		
                    		
                        	// Scheme and host come from string resources; backup and restore both
                        	// use the https pair.
                        	String URL = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiWorldWeb/backup.htm";
                        	try{
                    			HttpClient httpClient = HttpClients.createDefault();
                  	        	HttpPost httpPost = new HttpPost(URL);
                  	        	// The same ClientName header is sent on the restore GET.
                  	        	httpPost.setHeader("ClientName", "myojiAndroid");
                  	        	ContentType plainText = ContentType.create("text/plain", Consts.UTF_8);
                  	        	MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                  	        	// Browser-compatible mode with UTF-8, so Japanese nickname and
                  	        	// name text in the fields is encoded as UTF-8.
                  	        	multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(Charset.forName("UTF-8"));
                  				multipartEntityBuilder.addTextBody("uuid", uuid, plainText);
                  				multipartEntityBuilder.addTextBody("nickname", nickname, plainText);
                  				multipartEntityBuilder.addTextBody("sex", sex, plainText);
                  				multipartEntityBuilder.addTextBody("spouseKind", spouseKind, plainText);
                  				multipartEntityBuilder.addTextBody("spouseName", spouseName, plainText);
                  				multipartEntityBuilder.addTextBody("prefecture", prefecture, plainText);
                  				multipartEntityBuilder.addTextBody("myoji", myoji, plainText);
                  				multipartEntityBuilder.addTextBody("diaPoints", diaPoints, plainText);
                  				multipartEntityBuilder.addTextBody("officeRank", officeRank, plainText);
                  				multipartEntityBuilder.addTextBody("diaFace", diaFace, plainText);
                  				multipartEntityBuilder.addTextBody("diaFace2", diaFace2, plainText);
                  				multipartEntityBuilder.addTextBody("mapSize", mapSize, plainText);
                  				multipartEntityBuilder.addTextBody("satisfactionLevel", satisfactionLevel, plainText);
                  				multipartEntityBuilder.addTextBody("evalDialogTime", evalDialogTime, plainText);
                  				multipartEntityBuilder.addTextBody("bootTime", bootTime, plainText);
                  				multipartEntityBuilder.addTextBody("lastBootTime", lastBootTime, plainText);
                  				multipartEntityBuilder.addTextBody("battleTime", battleTime, plainText);
                  				multipartEntityBuilder.addTextBody("godTime", godTime, plainText);
                  				multipartEntityBuilder.addTextBody("visitTime", visitTime, plainText);
                  				multipartEntityBuilder.addTextBody("lastCommingUpTime", lastCommingUpTime, plainText);
                  				multipartEntityBuilder.addTextBody("lastCommingUpTime2", lastCommingUpTime2, plainText);
                  				multipartEntityBuilder.addTextBody("touristDivisionTime", touristDivisionTime, plainText);
                  				multipartEntityBuilder.addTextBody("governmentTime", governmentTime, plainText);
                  				multipartEntityBuilder.addTextBody("comeOverTime", comeOverTime, plainText);
                  				
 				            	// Reads the live database file directly from the path of the
 				            	// handle opened in onCreate.
 				            	String path = myojiWorldUserDataDb.getPath(); 
 								FileInputStream inputStreamForDb = new FileInputStream(new File(path));
 								
 								// ZIPのパスワードはuuidの先頭8文字とユーザーID
 								String zipPassword = settings.getString("uuid", "").substring(0, 8) + userId; 
 		 						
 		 						byte[] zipDatabase;
 			                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
 			                    // The zip writes entry names in UTF-8. All output goes to an
 			                    // in-memory buffer, so the whole database is held in memory twice,
 			                    // once raw and once zipped.
 			                    ZipOutputStream zos = new ZipOutputStream(byteArrayOutputStream, "UTF-8"); // 文字コード指定
 			                    try {
 			                    	// Set before the entry is opened so that the entry is written
 			                    	// with this password.
 			                    	zos.setPassword(zipPassword.getBytes("UTF-8"));
 			                        zos.putNextEntry(new ZipEntry("myojiWorldUser.db"));
 			                        // getBytes reads the whole database into a byte array before
 			                        // it is written into the zip entry.
 			                        zos.write(getBytes(inputStreamForDb));
 			                        // finish writes the zip's closing records into the buffer.
 			                        // toByteArray must come after it, or the archive would be
 			                        // incomplete.
 			                        zos.finish();
 			                        zipDatabase = byteArrayOutputStream.toByteArray();
 			                    } catch (UnsupportedEncodingException e) {
 			                        e.printStackTrace();
 			                        // Rethrown unchecked so the outer catch ends the backup with
 			                        // an empty result.
 			                        throw new RuntimeException(e);
 			                    } catch (IOException e) {
 			                        e.printStackTrace();
 			                        throw new RuntimeException(e);
 			                    } finally {
 			                        try {
 			                            zos.close();
 			                        } catch (IOException e1) {
 			                        }
 			                    }
 			                    
 								// The zipped database travels as the "userDb" part, named
 								// archive.zip.
 								multipartEntityBuilder.addBinaryBody("userDb", zipDatabase, ContentType.create("application/zip"), "archive.zip");

                  				HttpEntity multipartEntity = multipartEntityBuilder.build();
                  				httpPost.setEntity(multipartEntity);
                  				//リクエスト送信
                  				HttpResponse response = httpClient.execute(httpPost);
                  				//レスポンスのステータスコードの取得
                  				int statusCode = response.getStatusLine().getStatusCode();
                  				//ステータスコードが200(OK)じゃなかったら、エラー処理
                  				if(statusCode != HttpURLConnection.HTTP_OK){
                  					errorMseg = "ERROR:HttpStatus:" + statusCode;
                  				}
                  				else{
                  					ByteArrayOutputStream outstr = new ByteArrayOutputStream();
                  					HttpEntity entity = response.getEntity();
                  					entity.writeTo(outstr);
                  					// The body text becomes result; its trimmed or raw form is
                  					// what the user is told to keep as the transfer password.
                  					responseMesg = outstr.toString();
                  					result = responseMesg;
                  				}
                    		}catch(Exception e){
                    			e.printStackTrace();
                    		}
                    		return null;
                        }
                        @Override
                        protected void onPostExecute(Void result2) {
                            // Same failure test as elsewhere in the file: null, empty, or the
                            // literal "fail".
                            if(result == null || result.length() == 0 || result.equals("fail")){
                            	Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
								new AlertDialog.Builder(context).setTitle("お知らせ")
								.setMessage("バックアップが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。")
								.setPositiveButton("OK", null).show().setCanceledOnTouchOutside(false);
                            }else{
                            	// A final copy so the copy-button listener below can read the
                            	// password after this method returns.
                            	final String restoreKey = result;
                           	 	Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
    							new AlertDialog.Builder(context).setTitle("バックアップ")
    							.setMessage("バックアップが完了しました。他の機種などにデータを引き継ぐには次のパスワードが必要になります。メモなどに記録し、忘れないようにしてください。\nパスワード：" + result)
    							.setPositiveButton("OK", null)
    							.setNeutralButton("パスワードをコピー",
    									new android.content.DialogInterface.OnClickListener() {
    	            				        public void onClick(DialogInterface dialog, int which) {
    	            				        	// Uses the text-only clipboard API. The copied text
    	            				        	// adds a label before the password.
    	            				        	ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
    	            				        	clipboard.setText("世界村引き継ぎパスワード：" + restoreKey);
    	            				        	
    	            				        	Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);

    										new AlertDialog.Builder(context).setTitle("バックアップ")
    										.setMessage("パスワードをコピーしました。\nパスワード：" + restoreKey)
    										.setPositiveButton("OK", null)
    										.show().setCanceledOnTouchOutside(false);      	
    	            				        }
    	            				    }
    							).show().setCanceledOnTouchOutside(false);
                            }
                        }
                        
                    };
                    // Runs on the thread pool instead of the default serial executor, so this task
                    // does not wait behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                break;
	            default:
	                break;
	        }
	    }
	}
	
	/**
	 * Blocking GET to the my-page JSON endpoint with the stored uuid, so it must be called off the
	 * UI thread; the backup task calls it from doInBackground. It returns USERID from the JSON.
	 * org.json's get throws on a missing key, so a missing USERID, bad JSON, a network error, or a
	 * "fail" reply all end in the catch and return 0.
	 */
	int getApplicationUserId(){
		SharedPreferences settings;
		settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		String getUrl = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiWorldWeb/userMyPageJSON.htm?";
		try{
			ArrayList<NameValuePair> param  = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("uuid", settings.getString(getText(R.string.uuid).toString(), "")));
			NetworkUtil nw = new NetworkUtil();
			nw.doGetHttp(getUrl, param);
			String result = nw.getData();
			if(result != null && result.length() != 0 && !result.equals("fail")){
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.get("USERID") != null){
					return jsonObject.getInt("USERID");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}
	   /**
	    * Copies the stream one byte at a time into memory. On an IOException it returns whatever
	    * was read before the error; the input stream is left open.
	    */
	   private static byte[] getBytes(InputStream is) {
	        ByteArrayOutputStream os = new ByteArrayOutputStream();
	        OutputStream bufOs = new BufferedOutputStream(os);
	        try {
	            int b;
	            while ((b = is.read()) != -1) {
	                bufOs.write(b);
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            try {
	                bufOs.flush();
	                bufOs.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        return os.toByteArray();
	    }

	/**
	 * Compares canonical paths. Example: with dir /data/files, "sub/a.db" resolves to
	 * /data/files/sub/a.db and passes, while "../x" resolves to /data/x and fails. Appending the
	 * separator stops a sibling such as /data/files2 from matching the prefix.
	 */
	private static boolean isWithinDirectory(File dir, String name) throws IOException {
		String base = dir.getCanonicalPath();
		String target = new File(dir, name).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}
	
	/**
	 * The entered password is used twice: as the key query parameter, and as the password of the
	 * downloaded zip.
	 */
	void restore(String maida){
		final String key = maida;
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
    		String result = "";
           
    		@Override 
    		protected void onPreExecute() {
    			// Shown on the UI thread before doInBackground starts, and kept in the field so
    			// onPostExecute can dismiss it.
    			progressDialog = new ProgressDialog(PreferenceActivity.this);
            	progressDialog.setMessage("引き継ぎしています。\n途中で操作するとデータが破損する事がありますので、そのままお待ちください。");
           	 	progressDialog.setIndeterminate(false);
           	 	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
           	 	progressDialog.show();
           }
            @Override
            protected Void doInBackground(Void... params) {
        		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        		SharedPreferences.Editor editor = settings.edit();
        		
            	String URL = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiWorldWeb/restoreJSON.htm?";
            	try{
            		List<NameValuePair> param  = new ArrayList<NameValuePair>();
        			param.add(new BasicNameValuePair("key", key));
        			// The key is URL-encoded as UTF-8 and appended after the "?" already in the
        			// URL.
        			String paramStr = URLEncodedUtils.format(param, "UTF-8");
        			URL = URL + paramStr;
        			try {        
        				HttpGet httpGet = new HttpGet(URL);
        	        	httpGet.setHeader("ClientName", "myojiAndroid");
        	        	BasicHttpParams params1 = new BasicHttpParams();
        	        	// 50,000 ms limits for both connecting and waiting on the socket for this
        	        	// request.
        	        	HttpConnectionParams.setConnectionTimeout(params1, 50000);
        	        	HttpConnectionParams.setSoTimeout(params1, 50000);
        				HttpClient httpClient = new DefaultHttpClient(params1);
        				HttpResponse response = httpClient.execute(httpGet);
        				// A status other than 200 throws into the inner catch, which clears
        				// result.
        				if(response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK){
        	        		throw new Exception("");
        	        	}
        				result = EntityUtils.toString(response.getEntity(), "UTF-8");  				
        				// The reply must be non-empty and not "fail" before anything on disk is
        				// touched.
        				if(result != null && result.length() != 0 && !result.equals("fail")){
    				        File dbFile = new File(myojiWorldUserDataDb.getPath()); 
        					
	    					// Json で userDataをもらう。
							JSONObject jsonObject = new JSONObject(result);
        					// userIdを指定して、ダウンロード。
        					String userDbUrl = getText(R.string.https).toString() + getText(R.string.serverUrlHttps).toString() + "/myojiWorldWeb/userDb/" + jsonObject.getString("userId") + ".zip";
        					HttpURLConnection http = (HttpURLConnection) (new URL(userDbUrl)).openConnection();
        		            http.setAllowUserInteraction(false);
        		            // Redirects are followed, and only a final 200 is accepted.
        		            http.setInstanceFollowRedirects(true);
        		            http.setRequestMethod("GET");
        		            http.connect();
        		            if(http.getResponseCode() != HttpURLConnection.HTTP_OK){
        		            	throw new Exception();
        		            }
        		            DataInputStream stream = new DataInputStream(http.getInputStream());
        		            // The body is copied in 4096-byte chunks into download.zip in the
        		            // app's files directory.
        		            byte data[] = new byte[4096];
        		            File zipDb = new File(getFilesDir(), "download.zip");
        		            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(zipDb.getAbsolutePath())));
        		            int count;
        		            while(-1 != (count = stream.read(data))){
        		            	output.write(data, 0, count);
        		            }
        		            stream.close();
        		            output.close();
        		            
            				ZipFile zipFile = new ZipFile(zipDb);
            				// The password is applied only when the archive reports encryption; an
            				// unencrypted archive is extracted without it.
            				if (zipFile.isEncrypted()) {
            				    zipFile.setPassword(key.toCharArray());
            				}
            				// ダウンロード先に解凍し、解凍できてから現在のデータベースファイルと置き換える
            				File extractDir = getFilesDir();
            				// Every entry name is checked before anything is extracted. One entry
            				// that resolves outside the files directory aborts the restore with
            				// nothing written.
            				for (Object header : zipFile.getFileHeaders()) {
            					if (!isWithinDirectory(extractDir, ((FileHeader) header).getFileName())) {
            						throw new Exception();
            					}
            				}
            				zipFile.extractAll(extractDir.getPath());
            				// The extracted file with the same name as the live database is moved
            				// onto the database path. If the rename fails, for example because no
            				// such entry exists, the restore is reported as failed.
            				if (!new File(extractDir, dbFile.getName()).renameTo(dbFile)) {
            					throw new Exception();
            				}
        		            
        		            // The temporary zip is marked for deletion when the process exits, not
        		            // deleted now.
        		            if(zipDb.exists()){
        		            	zipDb.deleteOnExit();
        		            }
        				}
            		}catch(Exception e){
            			e.printStackTrace();
            			// Clearing result is what makes onPostExecute show the failure dialog for
            			// any error in the download or extraction.
            			result = "";
            		}
            	}catch(Exception e){
            		
            	}
            	return null;
            }
            @Override
            protected void onPostExecute(Void result2) {
	            	try{
	            		// The progress dialog is dismissed before either result dialog appears.
	            		if (progressDialog != null && progressDialog.isShowing()) {
	            			progressDialog.dismiss();
	            		}
	                    if(result == null || result.length() == 0 || result.equals("fail")){
						    Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
							new AlertDialog.Builder(context).setTitle("お知らせ")
							.setMessage("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。")
							.setPositiveButton("OK",  null).show().setCanceledOnTouchOutside(false);
	                    	
	                    }else{
	    					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    			    	 SharedPreferences.Editor editor = settings.edit();
	    			    	// All fields are read and parsed before commit. If one is missing or
	    			    	// not numeric, the catch shows the failure dialog and none of the
	    			    	// preferences are written, even though the database file may already
	    			    	// have been replaced.
	    			    	JSONObject jsonObject = new JSONObject(result);
		    				editor.putString("uuid", jsonObject.getString("uuid"));
		    				editor.putString("nickname", jsonObject.getString("nickname"));
		    				editor.putString("sex", jsonObject.getString("sex"));
		    				editor.putString("spouseKind", jsonObject.getString("spouseKind"));
		    				editor.putString("spouseName", jsonObject.getString("spouseName"));
		    				editor.putString("prefecture", jsonObject.getString("prefecture"));
		    				editor.putString("myoji", jsonObject.getString("myoji"));
		    				editor.putInt("officeRank",  Integer.parseInt(jsonObject.getString("officeRank")));
		    				editor.putString("diaFace", jsonObject.getString("diaFace"));
		    				editor.putString("diaFace2", jsonObject.getString("diaFace2"));
		    				editor.putInt("mapSize", Integer.parseInt(jsonObject.getString("mapSize")));
		    				editor.putInt("satisfactionLevel", Integer.parseInt(jsonObject.getString("satisfactionLevel")));
		    				editor.putLong("evalDialogTime", Long.parseLong(jsonObject.getString("evalDialogTime")));
		    				editor.putLong("bootTime", Long.parseLong(jsonObject.getString("bootTime")));
		    				editor.putLong("lastBootTime", Long.parseLong(jsonObject.getString("lastBootTime")));
		    				editor.putLong("battleTime", Long.parseLong(jsonObject.getString("battleTime")));
		    				editor.putLong("godTime", Long.parseLong(jsonObject.getString("godTime")));
		    				editor.putLong("visitTime", Long.parseLong(jsonObject.getString("visitTime")));
		    				editor.putLong("lastCommingUpTime", Long.parseLong(jsonObject.getString("lastCommingUpTime")));
		    				editor.putLong("lastCommingUpTime2", Long.parseLong(jsonObject.getString("lastCommingUpTime2")));
		    				editor.putLong("touristDivisionTime", Long.parseLong(jsonObject.getString("touristDivisionTime")));
		    				editor.putLong("governmentTime", Long.parseLong(jsonObject.getString("governmentTime")));
		    				editor.putLong("comeOverTime", Long.parseLong(jsonObject.getString("comeOverTime")));
		    				// commit writes synchronously, so the values are stored before the
		    				// dialogs below can exit the process.
		    				editor.commit();
		    				// Points are saved only when the user taps OK, through IneCrypt rather
		    				// than this preferences file.
		    				final long inePoints = Long.parseLong(jsonObject.getString("diaPoints"));
		    	            // On API 26 and above, the OK button ends the whole process with
		    	            // System.exit(0) after saving points. Below that, it only finishes
		    	            // this screen.
		    	            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		    	            	Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
		    	            	new AlertDialog.Builder(context).setTitle("引き継ぎ完了").setMessage("データの引き継ぎが完了しました。一旦アプリを終了しますので、再度起動してください。")
		    					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            	IneCrypt.setInePoints(PreferenceActivity.this, inePoints);
		                            	System.exit(0);
		                            }
		                       }).show().setCanceledOnTouchOutside(false);	
		    	            	
		    	            } else {
			                     Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
			                     new AlertDialog.Builder(context).setTitle("引き継ぎ完了")
			                            .setMessage("データの引き継ぎが完了しました。世界村をお楽しみください！")
			                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                                public void onClick(DialogInterface dialog, int which) {
			                                    IneCrypt.setInePoints(PreferenceActivity.this, inePoints);
			                                    PreferenceActivity.this.finish();
			                                }
			                           }).show().setCanceledOnTouchOutside(false);	
		    	            }
	                    }	
	            	}catch(Exception e){
	            		e.printStackTrace();

			            Context context = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	            		new AlertDialog.Builder(context).setTitle("お知らせ")
						.setMessage("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。")
						.setPositiveButton("OK",  null).show().setCanceledOnTouchOutside(false);
	            	}
	            }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
	    private final BroadcastReceiver mHandleMessageReceiver =
	            new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            intent.getExtras().getString("hoge");
	        }
	    };
   
}
