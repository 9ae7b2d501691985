/*
 * Runs the game's network requests as a started Android service. Callers send an Intent whose
 * action selects one branch of onStartCommand. Most branches start a worker thread that calls
 * HTTPGet.GetURL on a server endpoint and answer with a broadcast carrying resultcode, payload or
 * reason extras and the caller's uniqueid. Authenticated branches first call getuser(), which
 * reloads stored credentials, encodes them and runs testlogin(); notloggedin() and weberror then
 * decide whether to go on. Those credential fields and flags are instance state shared by all
 * workers, so each request refreshes them itself. Each branch ends with stopSelf(startId).
 */
package com.cylara.geosword.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

//*********************************************************************************************
//NETWORK ACCESS RELATED CODE
//*********************************************************************************************
//This class runs all the code to run network access on a separate thread from the main UI

public class UploadService extends Service
{
	/**
	 * Log tag for every Log call in the class. It is the fully qualified class name, so the
	 * service's output can be filtered by class.
	 */
	private static final String TAG = "com.cylara.geosword.common.UploadService";
	
	
	public static final boolean TESTBATTLES = false;
	public static int TESTBATTLEMASK = 15;
	
	/**
	 * Reason codes for the AuthenticateActivity reason extra of a failed newuser broadcast. 1 is
	 * sent when the server replied with neither true nor false, or not at all. 3 is sent when it
	 * replied false. 4 is sent when local validation found a blank field before any network call.
	 */
	public static final int REGISTER_WEB_ERROR = 1;
	public static final int REGISTER_INVALID_USER = 3;
	public static final int REGISTER_BAD_CREDENTIALS = 4;
	
	/**
	 * Fixed request used by map3d.load. Unlike the other endpoints it does not end with '&' and
	 * gets no credentials appended, so it is requested exactly as written.
	 */
	private static final String URL_GETWORLDCAMPAIGN = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=88";
	
	/**
	 * Polled by the isserveralive branch; the body must be exactly ALIVE for the server to count
	 * as up.
	 */
	private static final String URL_ALIVE = "http://gamehost.example/convergence/game_php_pg_server2/pg_alive.php";
	//URL using 2 as code meaning join a game
	private static final String URL_JOINGAME = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=2&";
	//URL using 1 as code meaning create a new game
	private static final String URL_NEWGAME = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=1&";
	//URL using 4 as code meaning enter game
	private static final String URL_ENTERGAME = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=4&";
	
	/**
	 * Used by continue.load, which appends only the credentials; a non-empty reply is forwarded
	 * whole as the games extra.
	 */
	private static final String URL_GETMYONLINEGAMES = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=7&";
	/**
	 * Used by modifyai.update with valint, geindex, pid and sid; the server must reply exactly T
	 * for the change to count.
	 */
	private static final String URL_SETAISLIDERVALUE = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=22&";
	/**
	 * Paired with URL_GETSHIPARMAMENTS in shipdetails.load; both replies must be non-empty for
	 * that load to succeed.
	 */
	private static final String URL_GETSHIPINFO = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=19&";
	/**
	 * Second request of shipdetails.load, sent with the same ship ID as the info request.
	 */
	private static final String URL_GETSHIPARMAMENTS = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=18&";
	/**
	 * Used by launchattack.load with ID set to the player id. An empty reply is turned into none
	 * rather than treated as an error.
	 */
	private static final String URL_GETPOTENTIALFLEETSTOATTACK = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=13&";
	/**
	 * Requested by both ingamefrontmenu.load and launchattack.load with gameid. In both branches
	 * an empty star map reply is the only thing that fails the load.
	 */
	private static final String URL_GETSTARMAP = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=8&";
	/**
	 * Used by launchattack.update with the FA and FD fleet ids. Its reply is either empty, A0, D0,
	 * or battle data that is handed to the Simulator.
	 */
	private static final String URL_LAUNCHATTACK = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=9&";
	/**
	 * Used by modifyai.load with ID set to the ship id; any non-empty reply is forwarded as
	 * shipinfo.
	 */
	private static final String URL_GETAISLIDERVALUES = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=12&";
	/**
	 * Used by inspectfleet.load; a reply counts as fleet data only if it contains ':'.
	 */
	private static final String URL_GETFLEETINFO = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=14&";
	/**
	 * Used by research.update2 with PID and RID. The reply must be a research id from 0 to 15, or
	 * -1.
	 */
	private static final String URL_UPDATERESEARCH2 = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=46&";
	/**
	 * Used by research.load2; any non-empty reply is forwarded as researchinfo.
	 */
	private static final String URL_GETRESEARCHINFO2 = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=45&";
	/**
	 * Called after a local simulation with FA, FD and RS. Only the reply T makes the attack
	 * successful and triggers the replay upload.
	 */
	private static final String URL_UPLOADBATTLERESULT = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=44&";
	/**
	 * Used by launchattack.load with GID; the reply becomes the callsigns extra, or none when it
	 * is empty.
	 */
	private static final String URL_GETTEAMS = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=52&";
	/**
	 * Used by ingamefrontmenu.load with GID and PID; a non-empty reply is attached to that
	 * broadcast as battlelist.
	 */
	private static final String URL_GETBATTLEDOWNLOADLINKS = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=47&";
	
	/**
	 * The only public endpoint here; testlogin() uses it, and the server answers with success or
	 * fail.
	 */
	public static final String URL_TESTLOGIN = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=5&";
	/**
	 * Used by the newuser branch with username, password and screen name; the reply must be
	 * exactly true or false.
	 */
	private static final String URL_REGISTER = "http://gamehost.example/convergence/game_php_pg_server2/pg_upload.php?data=6&";
	
	/**
	 * Cached handle to the game-preferences file used by saveprefs and getprefs. It is loaded
	 * lazily on first use and then reused.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Editor from the latest saveprefs call; every save takes a new one from prefs.
	 */
	private SharedPreferences.Editor prefsedit = null;
	/**
	 * Plain credentials loaded by getuser() from the com.cylara.geosword preferences file.
	 * testlogin() blanks both on a fail reply, and that makes notloggedin() return true.
	 */
	private String username = "";
	private String userpass = "";
	/**
	 * URL-encoded forms appended to every authenticated request. They match the plain fields only
	 * after encodeuserdetails() has run, which getuser() and the fail branch of testlogin() both
	 * do.
	 */
	private String encodedusername = "";
	private String encodeduserpass = "";
	/**
	 * Set by testlogin() on a worker thread and read by that same worker right after getuser().
	 * Volatile makes the latest write visible to whichever thread reads it next. It separates an
	 * unreachable or garbled server from rejected credentials.
	 */
	private volatile boolean weberror = false;
	/**
	 * True only after the most recent testlogin() got exactly success. notloggedin() reports the
	 * user as logged in only when this is set and the credentials are not both blank.
	 */
	private volatile boolean loginsuccess = false;
	
	/**
	 * Values for the authenticationerror extra, and for joingame's failurereasoncode on a login
	 * failure. 1 is sent when testlogin() saw neither success nor fail. 2 is sent when the
	 * credentials were rejected or blank.
	 */
	public static final int LOGIN_WEB_ERROR = 1;
	public static final int LOGIN_NOT_FOUND = 2;
	
	//Fail reason codes for join games
	public static final int JOINERROR_GAMEFULL = 5;
	/**
	 * Sent when the join reply starts with badp.
	 */
	public static final int JOINERROR_BADPASS = 6;
	/**
	 * Sent when the join reply starts with here.
	 */
	public static final int JOINERROR_CONTINUE = 11; //already in game
	
	//Fail reason codes for create games
	public static final int CREATEERROR_TOOMANY = 8;
	
	//Fail reason codes for entering game
	public static final int JOINERROR_GAMEOVER = 7;
	
	/**
	 * Generic failure code for data requests. It is used when a reply is empty, lacks the expected
	 * shape, or a result upload is not acknowledged.
	 */
	public static final int NETWORK_GENERALERROR = 10;
	
	/**
	 * No setup is needed at creation. Preferences are opened on demand by getuser(), setuser() and
	 * getprefs().
	 */
	@Override
	public void onCreate() {
	}
	
	/**
	 * Returning null means the service cannot be bound. It is driven only by start intents and
	 * answers through broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	/**
	 * Rebuilds both encoded credential fields from username and userpass, passing the password
	 * through encryptpassword() first. It must run after any change to the plain fields, or
	 * requests keep sending the old encoded values.
	 */
	private void encodeuserdetails()
	{
		encodedusername = Uri.encode(username);
		encodeduserpass = Uri.encode(encryptpassword(userpass));
		Log.d(TAG, "Encode User Details:" + encodedusername);
	}

	//The password is currently sent unchanged
	private String encryptpassword(String pass) {
		return pass;
	}

	/**
	 * Loads the stored credentials, encodes them and checks them against the server, so afterwards
	 * loginsuccess and weberror describe the stored account. It makes a blocking network call,
	 * which is why every caller runs inside a worker thread. Missing keys default to empty
	 * strings, and testlogin() still sends those.
	 */
	private void getuser()
	{
	    // Credentials live in the com.cylara.geosword preferences file, which is separate from the
	    // stdgameprefs file used by saveprefs and getprefs.
	    SharedPreferences settings = getSharedPreferences("com.cylara.geosword", Context.MODE_PRIVATE);
	    // Restore preferences
		username = settings.getString("com.cylara.geosword.username", "");
		userpass = settings.getString("com.cylara.geosword.userpass", "");
		Log.d(TAG, "getuser() Username:" + username);
		
		// Encoding must come before testlogin(), because testlogin() builds its URL from the
		// encoded fields, not the plain ones.
		encodeuserdetails();
		this.testlogin();
	}
	
	/**
	 * Writes only username and password and leaves any stored callsign in place; login and logout
	 * use it, and logout passes two empty strings. commit() writes synchronously, so a getuser()
	 * right afterwards reads the new values.
	 */
	private void setuser(String newusername, String newuserpass)
	{
		//Save Shared Preferences
		SharedPreferences settings = getSharedPreferences("com.cylara.geosword", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("com.cylara.geosword.username", newusername);
        editor.putString("com.cylara.geosword.userpass", newuserpass);
        editor.commit();

        Log.d(TAG, "Set User:" + newusername);
	}
	
	/**
	 * Same as the two-argument form but also stores the callsign; only a successful registration
	 * calls it.
	 */
	private void setuser(String newusername, String newuserpass, String newcallsign)
	{
		//Save Shared Preferences
		SharedPreferences settings = getSharedPreferences("com.cylara.geosword", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("com.cylara.geosword.username", newusername);
        editor.putString("com.cylara.geosword.userpass", newuserpass);
        editor.putString("com.cylara.geosword.callsign", newcallsign);
        editor.commit();

        Log.d(TAG, "Set User:" + newusername + " " + newcallsign);
	}
	
	//Tests to see if it is possible to login using the information provided by the user
		private void testlogin() {
			// Sends the already-encoded credentials. If getuser() loaded empty strings, the
			// request still goes out with empty values.
			String url = URL_TESTLOGIN + "encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
			
			//Should only be a couple of characters as server is just echoing success/fail
			String result = HTTPGet.GetURL(url);
			Log.d(TAG, "testlogin() - result:" + result);
			
			// Cleared first so an error from an earlier request cannot carry over into this
			// result; only the unexpected-reply branch sets it again.
			weberror = false;
			
			// Exact matches only: a reply with extra text, such as success followed by whitespace,
			// falls through to the web-error branch.
			if (result.equals("success"))
			{
				loginsuccess = true;
			}
			else if (result.equals("fail"))
			{
				// Blanks only the in-memory credentials, not the stored ones, so notloggedin()
				// takes its blank branch until getuser() reloads them. Re-encoding keeps the
				// encoded fields in step with the blank plain ones.
				username = "";
				userpass = "";
				encodeuserdetails();
				loginsuccess = false;
			}
			else
			{
				// Any other reply, such as an error page or an empty body, counts as a server
				// problem rather than bad credentials.
				loginsuccess = false;
				weberror = true;
			}
		}
		
		//Returns whether the user is NOT logged in.  
		//Will be true either if username and password are blank OR if testlogin() was tried for 
		//these details and was FALSE.
		private boolean notloggedin() {
			// Both blank means nothing was stored, or testlogin() blanked them after a fail, so no
			// flag is consulted. If only one is blank, for example user a with an empty password,
			// the answer falls to loginsuccess.
			if ((username.equals("")) && (userpass.equals("")))
			{
				Log.d(TAG, "notloggedin() - true, not logged in");
				return true;
			}
			else
			{
				if (loginsuccess)
				{
					Log.d(TAG, "notloggedin() - false - user is logged in");
					return false;
				}
				else
				{
					Log.d(TAG, "notloggedin() - true, not logged in");
					return true;
				}
			}
		}
		
	/**
	 * Rejects any empty field, checking name, then password, then screen name, and logs the first
	 * blank one. Login passes the non-empty string null as the third argument, so there only name
	 * and password can fail.
	 */
	private boolean validuserinfo(String name, String pass, String screenname) {

		if (name.equals(""))
		{
			Log.d(TAG, "validuserinfo() name blank");
			return false;
		}
		
		if (pass.equals(""))
		{
			Log.d(TAG, "validuserinfo() pass blank");
			return false;
		}
		
		if (screenname.equals(""))
		{
			Log.d(TAG, "validuserinfo() screenname blank");
			return false;
		}
		
		//If name, password and screen name are not blank, it's a valid userinfo
		Log.d(TAG, "validuserinfo() all good");
		return true;
	}
	
	/**
	 * Runs on the main thread, so branches only read extras and validate here, and start new
	 * threads for network calls and simulation. Each action is tested with an independent if;
	 * since the action strings are distinct, at most one branch runs per intent.
	 */
	@Override
	public int onStartCommand (Intent intent,
            int flags, 
            int startId)
	{
		// The action is compared with equals in every branch below, so the intent is expected to
		// carry one.
		String action = intent.getAction();
		Log.d(TAG, "onStartCommand() action = " + action);
		
		//Need to be careful here regarding synchronization.
		//onStartCommand is run on the main thread, not the inner thread here...
		
		final long uid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid", -1);
		
		// Nothing is broadcast when the server is alive, so receivers treat silence as success.
		// Mapping a null reply to empty makes an unreachable server and any body other than ALIVE
		// both count as dead.
		if (action.equals("com.cylara.geosword.common.UploadService.isserveralive"))
		{
			//Broadcasts only if the server did not answer ALIVE
			final int startIdCopy = startId;
			// The thread is needed because HTTPGet.GetURL blocks. startIdCopy and uid are final so
			// the anonymous Runnable can capture them.
			new Thread(new Runnable() { public void run() {
				//If there is an unhandled error (e.g. web error) then result will be null.
				String result = HTTPGet.GetURL(URL_ALIVE);
				if (result == null)
				{
					result = "";
				}
				
				if (!result.equals("ALIVE"))
				{
					// The serverdeadresult extra is always true here; the broadcast itself carries
					// the news.
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.MainMenuActivity.serverdead");
					broadcastintent.putExtra("com.cylara.geosword.activities.MainMenuActivity.serverdeadresult", true);
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					// stopSelf(startId) stops the service only if no newer start request has
					// arrived since. Overlapping requests therefore keep it running until the one
					// with the latest id finishes.
					stopSelf(startIdCopy);
				}
				else
				{
					stopSelf(startIdCopy);
				}
				
			}}).start();
		}
		
		// Validation runs before any thread is started, so blank input is answered synchronously
		// with REGISTER_BAD_CREDENTIALS and no server call.
		if (action.equals("com.cylara.geosword.common.UploadService.newuser"))
		{
			final String newusername = intent.getStringExtra("com.cylara.geosword.activities.AuthenticateActivity.newusername");
			final String newuserpass = intent.getStringExtra("com.cylara.geosword.activities.AuthenticateActivity.newuserpass");
			final String newscreenname = intent.getStringExtra("com.cylara.geosword.activities.AuthenticateActivity.newscreenname");
			final int startIdCopy = startId;
			
			if (!validuserinfo(newusername, newuserpass, newscreenname))
			{
				Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.newuser");
				broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", false);
				broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.reason", REGISTER_BAD_CREDENTIALS);
				broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
				sendBroadcast(broadcastintent);
				stopSelf(startIdCopy);
			}
			else
			{
				new Thread(new Runnable() { public void run() {
					// Each field is URL-encoded on its own, so characters such as & or = inside a
					// name cannot split the query into extra parameters.
					String encodednewusername = Uri.encode(newusername);
					String encodednewuserpass = Uri.encode(newuserpass);
					String encodednewscreenname = Uri.encode(newscreenname);
					String url = URL_REGISTER + "encodedusername=" + encodednewusername + "&encodeduserpass=" + encodednewuserpass + "&encodedscreenname=" + encodednewscreenname;
				
					//Should only be a couple of characters as server is just echoing success/fail
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "new user - result:" + result);
					
					// A missing reply becomes empty, so the equals checks below fall into the
					// REGISTER_WEB_ERROR branch.
					if (result == null)
					{
						result = "";
					}
					
					// Only on exactly true are the details saved, callsign included, so a later
					// getuser() finds them. The new account is not checked with testlogin() here.
					if (result.equals("true"))
					{
						//Success - save the new user details
						setuser(newusername, newuserpass, newscreenname);
						
						Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.newuser");
						broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
						sendBroadcast(broadcastintent);
						stopSelf(startIdCopy);
					}
					else
					{
						//Failure
						if (result.equals("false"))
						{
							Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.newuser");
							broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", false);
							broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.reason", REGISTER_INVALID_USER);
							broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
							sendBroadcast(broadcastintent);
							stopSelf(startIdCopy);
						}
						else
						{
							//Server did not respond true / false
							Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.newuser");
							broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", false);
							broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.reason", REGISTER_WEB_ERROR);
							broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
							sendBroadcast(broadcastintent);
							stopSelf(startIdCopy);
						}
					}
				}}).start();
			}
		}
		
		// Credentials are stored before they are verified, because getuser() reads them back from
		// preferences. On a fail reply only the in-memory copy is blanked, so the stored values
		// remain until the next login or logout.
		if (action.equals("com.cylara.geosword.common.UploadService.login"))
		{
			final String newusername = intent.getStringExtra("com.cylara.geosword.activities.AuthenticateActivity.username");
			final String newuserpass = intent.getStringExtra("com.cylara.geosword.activities.AuthenticateActivity.userpass");
			final int startIdCopy = startId;
			
			if (validuserinfo(newusername, newuserpass, "null"))
			{
				new Thread(new Runnable() { public void run() {
					//Save details for future use
					setuser(newusername, newuserpass);
					//Run getuser to execute testlogin (which updates the loginsuccess variable)
					getuser();
					
					// loginsuccess and weberror are read right after getuser() on this same
					// thread, so they describe this login attempt.
					if (loginsuccess)
					{
						//Successful login - can perform actions.
						Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.login");
						broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
						sendBroadcast(broadcastintent);
						stopSelf(startIdCopy);
					}
					else
					{
						// weberror separates an unreachable or garbled server, sent as
						// LOGIN_WEB_ERROR, from a fail reply, sent as LOGIN_NOT_FOUND.
						if (weberror)
						{
							//Unsuccessful due to server error
							Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.login");
							broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", false);
							broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.reason", LOGIN_WEB_ERROR);
							broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
							sendBroadcast(broadcastintent);
							stopSelf(startIdCopy);
						}
						else
						{
							//Unsuccessful login if testlogin with these credentials returned fail.
							Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.login");
							broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", false);
							broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.reason", LOGIN_NOT_FOUND);
							broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
							sendBroadcast(broadcastintent);
							stopSelf(startIdCopy);
						}
					}
				}}).start();
			}
			else
			{
				// A blank name or password is answered synchronously with LOGIN_NOT_FOUND, the
				// same code as a server rejection. The stored credentials stay unchanged because
				// setuser() is never reached.
				Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.login");
				broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", false);
				broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.reason", LOGIN_NOT_FOUND);
				broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
				sendBroadcast(broadcastintent);
				stopSelf(startIdCopy);
			}
		}
		
		// Logout needs no server call: it blanks the stored username and password on the main
		// thread and leaves the callsign key as it is. Every later getuser() then loads blanks, so
		// notloggedin() returns true.
		if (action.equals("com.cylara.geosword.common.UploadService.logout"))
		{
			setuser("","");
			Intent broadcastintent = new Intent("com.cylara.geosword.activities.AuthenticateActivity.logout");
			broadcastintent.putExtra("com.cylara.geosword.activities.AuthenticateActivity.resultcode", true);
			broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
			sendBroadcast(broadcastintent);
			final int startIdCopy = startId;
			stopSelf(startIdCopy);
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.enterthewarzone"))
		{
			// -1 for gameid and 0 for teamid are the defaults when the extras are absent. Either
			// one is treated as a malformed request and answered at once with resultcode false and
			// no reason.
			final int gameid = intent.getIntExtra("com.cylara.geosword.common.UploadService.enterthewarzone.gameid", -1);
			final int teamid = intent.getIntExtra("com.cylara.geosword.common.UploadService.enterthewarzone.teamid", 0);
			final int startIdCopy = startId;
			
			if ((gameid == -1) || (teamid == 0))
			{
				Intent broadcastintent = new Intent("com.cylara.geosword.activities.PreGameLobbyActivity.entergame");
				broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.resultcode", false);
				broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
				sendBroadcast(broadcastintent);
				stopSelf(startIdCopy);
			}
			else
			{
				new Thread(new Runnable() { public void run() {
					//Check user is logged in
					getuser();
					// Blank or rejected credentials stop the request before the enter-game call;
					// weberror picks which authenticationerror code the lobby receives.
					if (notloggedin())
					{
						Intent broadcastintent = new Intent("com.cylara.geosword.activities.PreGameLobbyActivity.entergame");
						broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.resultcode", false);
						//There are 2 reasons the user is not logged in - server error or incorrect password
						if (weberror)
						{
							broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.authenticationerror", LOGIN_WEB_ERROR);
						}
						else
						{
							broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.authenticationerror", LOGIN_NOT_FOUND);
						}
						broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
						sendBroadcast(broadcastintent);
						stopSelf(startIdCopy);
					}
					else
					{
						// Credentials come first and then gameid and teamid, giving a query ending
						// in gameid=12&teamid=3 for game 12 and team 3.
						String url = URL_ENTERGAME + "encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
						url = url + "&gameid=" + gameid + "&teamid=" + teamid;
					
						String result = HTTPGet.GetURL(url);
						Log.d(TAG, "enter game - result:" + result);

						// Mapping null to empty lets the prefix checks below run; an empty reply
						// then lands in the generic failure branch with no reason code.
						if (result == null)
						{
							result = "";
						}
						
						Intent broadcastintent = new Intent("com.cylara.geosword.activities.PreGameLobbyActivity.entergame");
						
						// A reply starting with true carries the player id right after it, so
						// true42 gives playerid 42. If the tail does not decode, playerid stays -1
						// and the request is still reported as a success.
						if (result.indexOf("true") == 0)
						{
							int playerid = -1;
							try {
								playerid = Integer.decode(result.substring(4));
							} catch (Exception e) { }
							
							Log.d(TAG, "PlayerID:" + playerid);
							
							//Success - done inside pre-game lobby activity
							broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.resultcode", true);
							broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teamid", teamid);
							broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.playerid", playerid);
						}
						else
						{
							// A reply starting with X means the chosen team is taken. resultcode
							// is still true, but teamid and playerid are -1 and the next five
							// characters go out as the teams extra, so X10100 sends 10100.
							if (result.startsWith("X"))
							{
								//Team already taken
								Log.i(TAG, "team taken already");
								broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.resultcode", true);
								broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teamid", -1);
								broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.playerid", -1);
								broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teams", result.substring(1, 6));
							}
							else
							{
								//Failure - full, ende or server error
								broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.resultcode", false);
								// Failure keeps teamid at -1 so a receiver reading the team cannot
								// mistake a refused entry for a joined one.
								broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.teamid", -1);
							
								// Only full and ende get a reason code; any other reply is sent
								// with resultcode false and no failurereasoncode extra at all.
								if (result.equals("full"))
								{
									broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.failurereasoncode", JOINERROR_GAMEFULL);
								}
							
								if (result.equals("ende"))
								{
									broadcastintent.putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.failurereasoncode", JOINERROR_GAMEOVER);
								}
							}
						}
						
						// uid is added after the branch-specific extras, so every outcome,
						// including the team-taken case, is tagged for the requester.
						broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
						sendBroadcast(broadcastintent);
						stopSelf(startIdCopy);
					}
				}}).start();
			}
		}
		
		// Null extras become empty strings so the checks below can use equals safely. An empty
		// game name starts no thread, sends no broadcast and does not call stopSelf for this
		// start.
		if (action.equals("com.cylara.geosword.common.UploadService.joingame"))
		{
			final String gamename = intent.getStringExtra("com.cylara.geosword.common.UploadService.gamename");
			final String gamepassword = intent.getStringExtra("com.cylara.geosword.common.UploadService.gamepassword");
			final int startIdCopy = startId;
			
			final String password;
			if (gamepassword == null)
			{
				password = "";
			}
			else
			{
				password = gamepassword;
			}
			final String gname;
			if (gamename == null)
			{
				gname = "";
			}
			else
			{
				gname = gamename;
			}
			
			if (!gname.equals(""))
			{
				new Thread(new Runnable() { public void run() {
					//Double check login details (may have gone offline recently)
					getuser();
					
					// Unlike other branches, a login failure here is sent twice, as
					// failurereasoncode and as authenticationerror, both with the same value.
					if (notloggedin())
					{
						//Reason 1 = web error when contacting login server
						//Reason 2 = username or password wrong
						Intent broadcastintent = new Intent("com.cylara.geosword.activities.JoinOnlineGameActivity.joingame");
						broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.resultcode", false);
						
						if (weberror)
						{
							broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.failurereasoncode", LOGIN_WEB_ERROR);
							broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.authenticationerror", LOGIN_WEB_ERROR);
						}
						else
						{
							broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.failurereasoncode", LOGIN_NOT_FOUND);
							broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.authenticationerror", LOGIN_NOT_FOUND);
						}
						
						broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
						sendBroadcast(broadcastintent);
						stopSelf(startIdCopy);
					}
					else
					{
						// Only the game name is encoded here, because the credential fields are
						// already encoded. The gamepassword parameter is left out entirely when
						// the password is empty.
						String url = URL_JOINGAME + "gamename=" + Uri.encode(gname) + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
						if (!password.equals(""))
						{
							url = url + "&gamepassword=" + Uri.encode(password);
						}
						
						String result = HTTPGet.GetURL(url);
						Log.d(TAG, "join game - result:" + result);
						
						String[] teaminfo = null;
						
						Intent broadcastintent = new Intent("com.cylara.geosword.activities.JoinOnlineGameActivity.joingame");
						
						//teaminfo - only necessary if successful
						if (result.indexOf("true") == 0)
						{
							//Strip the leading "true"
							teaminfo = result.substring(4).split(":");
							// The text after true is split on ':' and the ninth field is decoded
							// as the game id. For example, nine fields with 17 last gives gameid
							// 17. The whole array is sent along as teaminfo.
							int gameid = Integer.decode(teaminfo[8]);
							
							//Success
							broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.resultcode", true);
							broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.gameid", gameid);
							broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.teaminfo", teaminfo);
							broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
							sendBroadcast(broadcastintent);
							stopSelf(startIdCopy);
						}
						else
						{
							//Failure
							if (result.indexOf("full") == 0)
							{
								//Game full
								broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.resultcode", false);
								// Each failure sets gameid to -1, so receivers get the same extra
								// set on every failure path.
								broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.gameid", -1);
								broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.failurereasoncode", JOINERROR_GAMEFULL);
								broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
								sendBroadcast(broadcastintent);
								stopSelf(startIdCopy);
							}
							else
							{
								// indexOf(...) == 0 is a prefix test, so a longer reply such as
								// badpass still matches. full is tested first, then badp, then
								// here.
								if (result.indexOf("badp") == 0)
								{
									//Bad Password
									broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.resultcode", false);
									broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.gameid", -1);
									broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.failurereasoncode", JOINERROR_BADPASS);
									broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
									sendBroadcast(broadcastintent);
									stopSelf(startIdCopy);
								}
								else
								{
									if (result.indexOf("here") == 0)
									{
										//Already in the game
										broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.resultcode", false);
										broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.gameid", -1);
										broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.failurereasoncode", JOINERROR_CONTINUE);
										broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
										sendBroadcast(broadcastintent);
										stopSelf(startIdCopy);
									}
									else
									{
										//Server error
										int resultcode = 0;
										// Any other reply is tried as a number in Integer.decode
										// syntax, so 12 and 0x0C both forward 12 and non-numeric
										// text keeps 0. teaminfo is still null on this path, so
										// that extra is present but null.
										try
										{
											resultcode = Integer.decode(result);
										} catch (Exception e) { ; }
										broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.resultcode", false);
										broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.gameid", -1);
										broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.failurereasoncode", resultcode);
										broadcastintent.putExtra("com.cylara.geosword.activities.JoinOnlineGameActivity.teaminfo", teaminfo);
										broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
										sendBroadcast(broadcastintent);
										stopSelf(startIdCopy);
									}
								}
							}
						}
					}
				}}).start();
			}
		}
		
		// All numeric settings default to 0 when missing and are sent as given. The password is
		// read only when gameprivate equals 1, so a password extra on a public game is ignored.
		if (action.equals("com.cylara.geosword.common.UploadService.makenewgame"))
		{
			final int startIdCopy = startId;
			
			//Get the game settings to upload to the server
			final int numteams = intent.getIntExtra("com.cylara.geosword.common.UploadService.numteams", 0);
			final int numfleets = intent.getIntExtra("com.cylara.geosword.common.UploadService.numfleets", 0);
			final int minexp = intent.getIntExtra("com.cylara.geosword.common.UploadService.minexp", 0);
			final int maxexp = intent.getIntExtra("com.cylara.geosword.common.UploadService.maxexp", 0);
			final int maxplayers = intent.getIntExtra("com.cylara.geosword.common.UploadService.maxplayers", 0);
			final int gameprivate = intent.getIntExtra("com.cylara.geosword.common.UploadService.gameprivate", 0);
			final String gamename = intent.getStringExtra("com.cylara.geosword.common.UploadService.gamename");
			String ps = "";
			if (gameprivate == 1)
			{
				ps = intent.getStringExtra("com.cylara.geosword.common.UploadService.gamepassword");
			}
			final String password = ps;

			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				// The login check happens before the URL is built, so a failed check never reaches
				// the create endpoint.
				if (notloggedin())
				{
					// On this login-failure path only authenticationerror is set.
					// failurereasoncode appears only on the server-reply path, so which extra is
					// present tells the two apart.
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.CreateOnlineGameActivity.makenewgame");
					broadcastintent.putExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					// Settings come first, then fixed enddate and mytime values, the encoded game
					// name, the credentials and finally the optional password. Four teams and two
					// fleets, for example, start numteams=4&numfleets=2.
					String url = URL_NEWGAME + "numteams=" + numteams + "&numfleets=" + numfleets + "&minexp=" + minexp + "&maxexp=" + maxexp + "&maxplayers=" + maxplayers + "&gameprivate=" + gameprivate;
					url += "&enddate=7&mytime=7";
					url += "&gamename=" + Uri.encode(gamename);
				
					url += "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					
					//If is a private game, will need to add in an additional parameter with the password
					if (!password.equals(""))
					{
						url += "&gamepassword=" + Uri.encode(password);
					}
					
				
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "create game - result:" + result);
					
					// gameid is only a flag: it becomes 1 when the reply contains ':'. The whole
					// reply string, not a number, is then sent as the gameid extra.
					int gameid = -1;
					
					//A successful answer contains ':' separated game data
					if (result.contains(":"))
					{
						gameid = 1;
					}
				
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.CreateOnlineGameActivity.makenewgame");
					
					if (gameid != -1)
					{
						//Game created and you are player of the game
						broadcastintent.putExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.gameid", result);
						broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
						sendBroadcast(broadcastintent);
						stopSelf(startIdCopy);
					}
					else
					{
						//Error launching game
						broadcastintent.putExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.resultcode", false);
						// Only many gets a reason code; every other failure carries resultcode
						// false alone.
						if (result.equals("many"))
						{
							//You are playing too many games now.
							broadcastintent.putExtra("com.cylara.geosword.activities.CreateOnlineGameActivity.failurereasoncode", CREATEERROR_TOOMANY);
						}
						broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
						sendBroadcast(broadcastintent);
						stopSelf(startIdCopy);
					}
				}
			}}).start();
		}
		
		// Runs without a login check and sends no broadcast; its only output is the per-game lists
		// stored through saveprefs. If either list extra is missing, nothing happens and stopSelf
		// is not called for this start.
		if (action.equals("com.cylara.geosword.common.UploadService.ingamefrontmenu.getbattles"))
		{
			final int startIdCopy = startId;
			
			final int gameid = intent.getIntExtra("com.cylara.geosword.common.UploadService.gameid", 0);
			final String battlelist = intent.getStringExtra("com.cylara.geosword.common.UploadService.battlefiles");
			final String battledesc = intent.getStringExtra("com.cylara.geosword.common.UploadService.battlefilesdesc");
			
			Log.i(TAG, "battle list in service:" + battlelist);
			
			if ((battlelist != null) && (battledesc != null))
			{
				Log.i(TAG, "battlelist should not be null");
				
				new Thread(new Runnable() { public void run() {
					// Files and descriptions are parallel lists split on ':', so entry i of one
					// belongs to entry i of the other. A trailing ':' adds no empty last entry,
					// because split drops trailing empty strings.
					String[] battlefiles = battlelist.split(":");
					String[] battlearraydesc = battledesc.split(":");
					
					Log.i(TAG, "entering battle list thread");
					
					if (battlefiles != null)
					{
						Log.i(TAG, "battlefiles not null");
						
						// Only files that download are added to the lists saved below, each
						// followed by ':'; a failed download leaves its slot false and adds
						// nothing.
						boolean[] successful = new boolean[battlefiles.length];
						String goodfiles = "";
						String gooddesc = "";
						for (int i=0; i<battlefiles.length;i++)
						{
							successful[i] = false; //until file is successfully downloaded
							String downloadlink = battlefiles[i];
							String downloaddesc = battlearraydesc[i];
							
							Log.i(TAG, "getfrom web starting");
							Log.i(TAG, "downloadlink:" + downloadlink);
							Log.i(TAG, "downloadfrom:" + "http://gamehost.example/convergence/battle_replays/" + downloadlink);
							//Download from server
							if (!downloadlink.equals(""))
							{
								// Empty entries are skipped. GetFileFromWeb.GetFile is given the
								// bare entry and the battle_replays address built from it, and
								// returns whether the fetch worked.
								successful[i] = GetFileFromWeb.GetFile(downloadlink, "http://gamehost.example/convergence/battle_replays/" + downloadlink);
								if (successful[i])
								{
									Log.i(TAG, "successful download");
									goodfiles += downloadlink + ":";
									gooddesc += downloaddesc + ":";
								}
								else
								{
									Log.i(TAG, "unsuccessful download");
								}
							}
						}
						
						// New names are appended to what is already stored for this game, keeping
						// the ':'-terminated format: stored a.rep: plus new b.rep: gives
						// a.rep:b.rep:. Nothing is written when every download failed, and a file
						// fetched twice is appended twice.
						if (goodfiles.length() > 0)
						{
							Log.i(TAG, "goodfiles ok");
							// Keys end with the game id, so each game keeps its own file and
							// description lists; a missing gameid extra uses 0.
							String files = getprefs("com.cylara.geosword.downloadedbattles_" + gameid, "");
							files = files + goodfiles;
							saveprefs("com.cylara.geosword.downloadedbattles_" + gameid, files);
							String descs = getprefs("com.cylara.geosword.downloadedbattlesdesc_" + gameid, "");
							descs = descs + gooddesc;
							saveprefs("com.cylara.geosword.downloadedbattlesdesc_" + gameid, descs);
							Log.i(TAG, "prefs should have saved");
						}
						else
						{
							Log.i(TAG, "no goodfiles");
						}
					}
					
					stopSelf(startIdCopy);
				}}).start();
			}
		}
		
		// Fetches the star map and then the player's battle download list, one after the other on
		// the same thread.
		if (action.equals("com.cylara.geosword.common.UploadService.ingamefrontmenu.load"))
		{
			final int gameid = intent.getIntExtra("com.cylara.geosword.common.UploadService.gameid", 0);
			final int playerid = intent.getIntExtra("com.cylara.geosword.common.UploadService.playerid", 0);
			final int startIdCopy = startId;	
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				if (notloggedin())
				{
					// A login failure leaves out starmap and battlelist entirely; only resultcode,
					// authenticationerror and uid are sent.
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.InGameFrontMenuActivity.load");
					broadcastintent.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_GETSTARMAP + "gameid=" + gameid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String starmapresult = HTTPGet.GetURL(url);
					Log.d(TAG, "get starmap - result:" + starmapresult);
					
					//Also get the player-specific battle list
					url = URL_GETBATTLEDOWNLOADLINKS + "GID=" + gameid + "&PID=" + playerid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String battlelist = HTTPGet.GetURL(url);
					Log.d(TAG, "Battle list - result:" + battlelist);

				
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.InGameFrontMenuActivity.load");
					
					// Only the star map decides success. An empty battle list does not fail the
					// load; the battlelist extra is simply left out.
					if (starmapresult.equals(""))
					{
						//Error downloading starmap - server error
						broadcastintent.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						//Successfully downloaded starmap
						broadcastintent.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.starmap", starmapresult);
						
						if (!battlelist.equals(""))
						{
							broadcastintent.putExtra("com.cylara.geosword.activities.InGameFrontMenuActivity.battlelist", battlelist);
						}
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.inspectfleet.load"))
		{
			final int playerid = intent.getIntExtra("com.cylara.geosword.common.UploadService.playerid", 0);
			final int startIdCopy = startId;	
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				// Same login gate as the other branches, answered on the InspectFleetActivity load
				// action.
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.InspectFleetActivity.load");
					broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_GETFLEETINFO + "ID=" + playerid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String fleetresult = HTTPGet.GetURL(url);
					Log.d(TAG, "fleet - result:" + fleetresult);

				
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.InspectFleetActivity.load");
					
					// Two cases share NETWORK_GENERALERROR: an empty reply, and a non-empty reply
					// without ':', such as a single error word.
					if (fleetresult.equals(""))
					{
						//Error downloading fleet - server error
						broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						if (fleetresult.contains(":"))
						{
							//Successfully downloaded fleet info
							broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.resultcode", true);
							broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.fleetinfo", fleetresult);
						}
						else
						{
							//Error downloading fleet - server error
							broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.resultcode", false);
							broadcastintent.putExtra("com.cylara.geosword.activities.InspectFleetActivity.failurereasoncode", NETWORK_GENERALERROR);
						}
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.research.load2"))
		{
			final int playerid = intent.getIntExtra("com.cylara.geosword.common.UploadService.playerid", 0);
			final int startIdCopy = startId;	
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				// Login problems are reported on the ResearchActivity load action, with no
				// researchinfo extra.
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ResearchActivity.load");
					broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_GETRESEARCHINFO2 + "ID=" + playerid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "research info - result:" + result);
				
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ResearchActivity.load");
					
					// Any non-empty reply counts as success; its format is not checked here.
					if (result.equals(""))
					{
						//Error downloading research info - server error
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						//Successfully downloaded research info
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.researchinfo", result);
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.research.update2"))
		{
			final int startIdCopy = startId;
			final int playerid = intent.getIntExtra("com.cylara.geosword.common.UploadService.playerid", 0);
			final String researchid = intent.getStringExtra("com.cylara.geosword.common.UploadService.researchid");
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				// Update failures caused by login use the ResearchActivity update action, the same
				// action a server reply is later sent on.
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ResearchActivity.update");
					broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_UPDATERESEARCH2 + "PID=" + playerid + "&RID=" + researchid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "update research - result:" + result);

					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ResearchActivity.update");
				
					// Accepts only the exact decimal strings 0 through 15 or -1, so 07 or 16 count
					// as a server error. An accepted reply is decoded back to an int for the
					// researchid extra: 7 becomes 7 and -1 stays -1.
					boolean found = false;
					for (int id=0;id<16;id++)
					{
						if (result.equals(Integer.toString(id)))
						{
							found = true;
						}
					}
					if ((found) || (result.equals("-1")))
					{
						//Either one of the 16 research ids or -1
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.researchupdated",true);
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.researchid", Integer.decode(result));
					}
					else
					{
						//Server error
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.ResearchActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		// Three requests run in sequence: attack targets, star map and team names. A failed one
		// does not stop the ones after it.
		if (action.equals("com.cylara.geosword.common.UploadService.launchattack.load"))
		{
			final int playerid = intent.getIntExtra("com.cylara.geosword.common.UploadService.playerid", 0);
			final int gameid = intent.getIntExtra("com.cylara.geosword.common.UploadService.gameid", 0);
			final int startIdCopy = startId;	
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.LaunchAttackActivity.load");
					broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_GETPOTENTIALFLEETSTOATTACK + "ID=" + playerid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String targetsresult = HTTPGet.GetURL(url);
					Log.d(TAG, "get targets - result:" + targetsresult);

					url = URL_GETSTARMAP + "gameid=" + gameid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String starmapresult = HTTPGet.GetURL(url);
					Log.d(TAG, "starmap - result:" + starmapresult);
					
					url = URL_GETTEAMS + "GID=" + gameid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String teamnameresult = HTTPGet.GetURL(url);
					Log.d(TAG, "starmap - result:" + teamnameresult);
					
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.LaunchAttackActivity.load");
					
					// Only the star map gates success. Empty target or team replies are replaced
					// by none, so the receiver always gets a non-empty marker instead of an empty
					// string.
					if (starmapresult.equals(""))
					{
						//Error downloading starmap - server error
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						//Successfully downloaded starmap - targets could be empty
						
						//If downloaded successfully but there were no targets...
						if (targetsresult.equals(""))
						{
							targetsresult = "none";
						}
						
						if (teamnameresult.equals(""))
						{
							teamnameresult = "none";
						}
						
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.attacktargets", targetsresult);
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.starmap", starmapresult);
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.callsigns", teamnameresult);
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		// The x and y coordinates default to -1 and are not sent with the attack request; they are
		// only appended to a simulated battle result.
		if (action.equals("com.cylara.geosword.common.UploadService.launchattack.update"))
		{
			final int fleetatt = intent.getIntExtra("com.cylara.geosword.common.UploadService.myfleetid",0);
			final int fleetdef = intent.getIntExtra("com.cylara.geosword.common.UploadService.enemyfleetid",0);
			final int xcoord = intent.getIntExtra("com.cylara.geosword.common.UploadService.xcoord",-1);
			final int ycoord = intent.getIntExtra("com.cylara.geosword.common.UploadService.ycoord",-1);
			final int startIdCopy = startId;	
			
			Log.i(TAG,"Begin Launch Attack:0s");
			// Start time for the three phase timings logged below: fetch, simulation and upload.
			final long starttiming = System.currentTimeMillis();
			
			new Thread(new Runnable() { public void run() {
				
				//Check user is logged in
				getuser();
				
				// Attack launches check login like every other authenticated request, so an
				// expired account never reaches the attack endpoint.
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.LaunchAttackActivity.update");
					broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_LAUNCHATTACK + "FA=" + fleetatt + "&FD=" + fleetdef;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
				
					// The logged URL omits the credentials; the request itself includes them.
					Log.d(TAG, "url=" + URL_LAUNCHATTACK + "FA=" + fleetatt + "&FD=" + fleetdef);
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "launch attack - result:" + result);
					
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.LaunchAttackActivity.update");
					
					// These three values carry a completed battle past the shared broadcast, so
					// the replay upload can run after it.
					boolean successful = false; //Set to true when both parts done successfully.
					String battleoutcome = "";
					String filetoupload = ""; //file is saved as this name
					
					if (result.equals(""))
					{
						//Error launching attack
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						// A0 and D0 are complete answers from the server. They are broadcast at
						// once and the thread returns, which skips the simulation, the result
						// upload and the shared broadcast at the end.
						if (result.equals("A0"))
						{
							broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", true);
							broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.attresult", "A0");
							broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
							sendBroadcast(broadcastintent);
							stopSelf(startIdCopy);
							return;
						}
						else
						{
							if (result.equals("D0"))
							{
								broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", true);
								broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.attresult", "D0");
								broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
								sendBroadcast(broadcastintent);
								stopSelf(startIdCopy);
								return;
							}
							else
							{
								String attships = "";
								
								// First phase: milliseconds from the start to the server reply.
								// Logs use whole seconds, so 2500 ms prints 2s and anything up to
								// 1000 ms prints the less-than-one-second line.
								long elapsedtime = System.currentTimeMillis() - starttiming;
								if (elapsedtime > 1000)
								{
									Log.i(TAG,"Time taken to retrieve db info:" + (elapsedtime / 1000) + "s.");
								}
								else
								{
									Log.i(TAG,"Time taken to retrieve db info:less than 1 second.");
								}
								
								Log.d(TAG,"Got to here - battle needs calculating....");
								
								long fetchtime = elapsedtime;
								String opath = Config.getStorageFolder(UploadService.this);
								// The raw server reply and the storage folder go to the Simulator;
								// the last argument is false here and true in map3d.update.
								Simulator sim = new Simulator(result, opath, UploadService.this, false);
								
								String battlefile = sim.getBattleFile();
								String battleresult = sim.getBattleResult();
								
								// Coordinates are appended only to a non-empty result, as decimal
								// text with no separator. x 3 and y 12 add 312, and the defaults
								// add -1-1.
								if (battleresult.length() > 0)
								{
									battleresult += Integer.toString(xcoord) + Integer.toString(ycoord);
								}
								
								// Second phase: total elapsed time minus the fetch time. With the
								// reply at 2000 ms and the simulation done at 5000 ms, this gives
								// 3000.
								elapsedtime = System.currentTimeMillis() - starttiming - elapsedtime;
								if (elapsedtime > 1000)
								{
									Log.i(TAG,"Time taken to calculate simulation result:" + (elapsedtime / 1000) + "s.");
								}
								else
								{
									Log.i(TAG,"Time taken to calculate simulation result:less than 1 second.");
								}
								
								//Post results of battle back to the server
								String url2 = URL_UPLOADBATTLERESULT + "FA=" + fleetatt + "&FD=" + fleetdef + "&RS=" + battleresult;
								// The same battleresult string is sent again as RS when the replay
								// file is uploaded.
								url2 += "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
							
								Log.d(TAG, "url2=" + URL_UPLOADBATTLERESULT + "FA=" + fleetatt + "&FD=" + fleetdef + "&RS=" + battleresult);
								String result2 = HTTPGet.GetURL(url2);
								Log.d(TAG, "battle result server response:" + result2);
								
								// Third phase: total minus fetch time minus simulation time.
								// Continuing the example, an answer at 6500 ms gives 6500 - 2000 -
								// 3000 = 1500, and this upload time is what the elapsedtime extra
								// carries on success.
								elapsedtime = System.currentTimeMillis() - starttiming - fetchtime - elapsedtime;
								if (elapsedtime > 1000)
								{
									Log.i(TAG,"Time taken to upload simulation result:" + (elapsedtime / 1000) + "s.");
								}
								else
								{
									Log.i(TAG,"Time taken to upload simulation result:less than 1 second.");
								}
								
								// Only the reply T counts as accepted; anything else reports
								// NETWORK_GENERALERROR and skips the replay upload.
								if (result2.equals("T"))
								{
									//Send the battle result, attships and battlefile back
									broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", true);
									broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.attresult", battleresult);
									// attships is always an empty string in this code.
									broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.attships", attships);
									broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.battlefile", battlefile);
									broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.elapsedtime", elapsedtime);
									
									successful = true;
									filetoupload = battlefile;
									battleoutcome = battleresult;
								}
								else
								{
									//Error uploading the result
									broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.resultcode", false);
									broadcastintent.putExtra("com.cylara.geosword.activities.LaunchAttackActivity.failurereasoncode", NETWORK_GENERALERROR);
								}
							}
						}
					}
					
					// This one broadcast covers the empty-reply failure, the accepted result and
					// the unacknowledged result.
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					
					//Do this after the broadcasting about success or failure
					if (successful)
					{
						//Upload the replay file
						long elapsedtime = System.currentTimeMillis();
						// The replay upload runs after the broadcast, so the activity learns the
						// outcome without waiting for it. stopSelf is called only after the
						// upload, keeping the service alive until the file is sent or fails.
						sendthefile(filetoupload, fleetatt, fleetdef, battleoutcome);
						elapsedtime = System.currentTimeMillis() - elapsedtime;
						
						if (elapsedtime > 1000)
						{
							Log.i(TAG,"Time taken to upload replay:" + (elapsedtime / 1000) + "s.");
						}
						else
						{
							Log.i(TAG,"Time taken to upload replay:less than 1 second.");
						}
	
					}
					
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.shipdetails.load"))
		{
			final int shipid = intent.getIntExtra("com.cylara.geosword.common.UploadService.shipid", 0);
			final int startIdCopy = startId;	
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				// Ship detail loads are gated by the same login check, answered on the
				// ShipActivity load action.
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ShipActivity.load");
					broadcastintent.putExtra("com.cylara.geosword.activities.ShipActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ShipActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ShipActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_GETSHIPINFO + "ID=" + shipid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "get ship info - result:" + result);
					
					//Get weapons too
					url = URL_GETSHIPARMAMENTS + "ID=" + shipid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String weaponsresult = HTTPGet.GetURL(url);
					Log.d(TAG, "weapons - result:" + weaponsresult);
					
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ShipActivity.load");
					
					// Info and armaments are fetched separately with the same ID, and either reply
					// being empty fails the whole load.
					if (result.equals("") || weaponsresult.equals(""))
					{
						//Error downloading ship info - server error
						broadcastintent.putExtra("com.cylara.geosword.activities.ShipActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.ShipActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						//Successfully downloaded ship info
						broadcastintent.putExtra("com.cylara.geosword.activities.ShipActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.activities.ShipActivity.shipinfo", result);
						broadcastintent.putExtra("com.cylara.geosword.activities.ShipActivity.weaponinfo", weaponsresult);
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.modifyai.load"))
		{
			final int shipid = intent.getIntExtra("com.cylara.geosword.common.UploadService.shipid", 0);
			final int startIdCopy = startId;	
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				// The slider load checks login first and reports problems on the ModifyAIActivity
				// load action.
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ModifyAIActivity.load");
					broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_GETAISLIDERVALUES + "ID=" + shipid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "get slider - result:" + result);
					
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ModifyAIActivity.load");
					
					// Any non-empty reply is forwarded unparsed as shipinfo.
					if (result.equals(""))
					{
						//Error downloading slider values - server error
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.shipinfo", result);
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.map3d.load"))
		{
			final int startIdCopy = startId;	
			
			new Thread(new Runnable() { public void run() {
				//No encodedusername and encodeduserpass are required because it will just load data on the different planets
				String result = HTTPGet.GetURL(URL_GETWORLDCAMPAIGN);
				Log.d(TAG, "get skirmish results:" + result);
					
				Intent broadcastintent = new Intent("com.cylara.geosword.activities.Map3DActivity.load");
				// Any non-empty reply is forwarded unparsed as planets.
				if (result.equals(""))
				{
					//Error downloading planets - server error
					broadcastintent.putExtra("com.cylara.geosword.activities.Map3DActivity.resultcode", false);
					broadcastintent.putExtra("com.cylara.geosword.activities.Map3DActivity.failurereasoncode", NETWORK_GENERALERROR);
				}
				else
				{
					broadcastintent.putExtra("com.cylara.geosword.activities.Map3DActivity.resultcode", true);
					broadcastintent.putExtra("com.cylara.geosword.activities.Map3DActivity.planets", result);
				}
					
				broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
				sendBroadcast(broadcastintent);
				stopSelf(startIdCopy);	
			}}).start();
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.map3d.update"))
		{
			//No login is required because the fleet data is built into the app
			final int startIdCopy = startId;	
			final int teamid = intent.getIntExtra("com.cylara.geosword.common.UploadService.worldattack.teamid", 0);
	
			// teamid 0, the default when the extra is missing, starts nothing: there is no
			// broadcast and no stopSelf for this start.
			if (teamid != 0)
			{
				new Thread(new Runnable() { public void run() {
				//Built-in fleet data for each of the 5 teams, fleets separated by "ZZ:"
				final String team1 = 
					"0|1|7500|1|16|1.75|1.5|0.008|0.004|7500|675|0|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|21|-20|22|8|-1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|22|20|-1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|22|32|-1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|22|44|-1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|22|56|-1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|22|8|1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|22|20|1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|22|32|1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|22|44|1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|22|56|1|1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|-2|8|-1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|-2|20|-1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|-2|32|-1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|-2|44|-1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-20|-2|56|-1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|-2|8|1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|-2|20|1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|-2|32|1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|-2|44|1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|20|-2|56|1|-1|0|100|0.7|4|3|3|0|0|1|0|0|40|0|0|0|0.02|15|800|1|-8|-12|114|0|0|1|100|0.8|2|0|0|0|0|5|0|0|1|1|0|0|0.02|15|800|2|350|1|0|ZZ:1|2|3000|1|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|1|24|1.5|60|0|0|1|100|0.8|4|0|0|0|0|3|0|0|1|1|0|0|0.02|15|800|2|250|0|0|ZZ:2|2|3000|1|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|1|24|1.5|60|0|0|1|100|0.8|4|0|0|0|0|3|0|0|1|1|0|0|0.02|15|800|2|250|0|0|ZZ:3|2|3000|1|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|1|24|1.5|60|0|0|1|100|0.8|4|0|0|0|0|3|0|0|1|1|0|0|0.02|15|800|2|250|0|0|ZZ:4|3|150|1|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|4|-9|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|9|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|-8|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|8|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|30|0|0|ZZ:5|3|150|1|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|4|-9|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|9|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|-8|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|8|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|30|0|0|ZZ:6|3|150|1|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|4|-9|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|9|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|-8|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|8|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|30|0|0|ZZ:7|3|150|1|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|4|-9|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|9|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|-8|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|8|-2|0|0|0|1|100|0.8|9|7|7|0|0|4|4|4|40|0|0|0|0.02|15|800|1|30|0|0|ZZ:8|4|50|1|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|-7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:9|4|50|1|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|-7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:10|4|50|1|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|-7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:11|4|50|1|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|-7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:12|4|50|1|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|-7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:13|4|50|1|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|-7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:14|4|50|1|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|-7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:15|4|50|1|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|-7.2|-1.7|7.5|0|0|1|100|0.8|3|9|9|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:";
				
				// Every team string ends with ZZ:, so two of them can be joined end to end without
				// an extra separator.
				final String team2 = 
					"0|1|7500|2|16|1.75|1.5|0.008|0.004|7500|675|0|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|1|0|-3.2|90|0|0|1|100|0.75|10|0|0|0|0|3|0|0|1|1|0|0|0.02|15|800|2|350|1|0|ZZ:1|2|3000|2|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|-10|8|14|0|0|1|100|0.5|5|5|5|100|100|2|0|0|20|0|1|1|0.02|15|800|3|10|8|14|0|0|1|100|0.5|5|5|5|100|100|2|0|0|20|0|1|1|0.02|15|800|3|4|-1|33|0|0|1|100|0.8|1|0|0|0|0|4|0|0|1|1|0|0|0.02|15|800|2|-16|-2|24|0|0|1|100|0.8|4|7|7|0|0|3|0|0|20|0|0|0|0.02|15|800|1|16|-2|24|0|0|1|100|0.8|4|7|7|0|0|3|0|0|20|0|0|0|0.02|15|800|1|250|0|0|ZZ:2|2|3000|2|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|-10|8|14|0|0|1|100|0.5|5|5|5|100|100|2|0|0|20|0|1|1|0.02|15|800|3|10|8|14|0|0|1|100|0.5|5|5|5|100|100|2|0|0|20|0|1|1|0.02|15|800|3|4|-1|33|0|0|1|100|0.8|1|0|0|0|0|4|0|0|1|1|0|0|0.02|15|800|2|-16|-2|24|0|0|1|100|0.8|4|7|7|0|0|3|0|0|20|0|0|0|0.02|15|800|1|16|-2|24|0|0|1|100|0.8|4|7|7|0|0|3|0|0|20|0|0|0|0.02|15|800|1|250|0|0|ZZ:3|2|3000|2|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|-10|8|14|0|0|1|100|0.5|5|5|5|100|100|2|0|0|20|0|1|1|0.02|15|800|3|10|8|14|0|0|1|100|0.5|5|5|5|100|100|2|0|0|20|0|1|1|0.02|15|800|3|4|-1|33|0|0|1|100|0.8|1|0|0|0|0|4|0|0|1|1|0|0|0.02|15|800|2|-16|-2|24|0|0|1|100|0.8|4|7|7|0|0|3|0|0|20|0|0|0|0.02|15|800|1|16|-2|24|0|0|1|100|0.8|4|7|7|0|0|3|0|0|20|0|0|0|0.02|15|800|1|250|0|0|ZZ:4|3|150|2|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-1|4.5|0|0|1|100|0.8|12|5|5|0|0|12|8|8|44|0|0|0|0.02|15|800|1|5|-1|4.5|0|0|1|100|0.8|12|5|5|0|0|12|8|8|44|0|0|0|0.02|15|800|1|30|0|0|ZZ:5|3|150|2|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-1|4.5|0|0|1|100|0.8|12|5|5|0|0|12|8|8|44|0|0|0|0.02|15|800|1|5|-1|4.5|0|0|1|100|0.8|12|5|5|0|0|12|8|8|44|0|0|0|0.02|15|800|1|30|0|0|ZZ:6|3|150|2|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-1|4.5|0|0|1|100|0.8|12|5|5|0|0|12|8|8|44|0|0|0|0.02|15|800|1|5|-1|4.5|0|0|1|100|0.8|12|5|5|0|0|12|8|8|44|0|0|0|0.02|15|800|1|30|0|0|ZZ:7|3|150|2|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-1|4.5|0|0|1|100|0.8|12|5|5|0|0|12|8|8|44|0|0|0|0.02|15|800|1|5|-1|4.5|0|0|1|100|0.8|12|5|5|0|0|12|8|8|44|0|0|0|0.02|15|800|1|30|0|0|ZZ:8|4|50|2|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:9|4|50|2|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:10|4|50|2|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:11|4|50|2|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:12|4|50|2|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:13|4|50|2|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:14|4|50|2|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:15|4|50|2|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|3.75|-1|6.5|0|0|1|100|0.8|3|7|7|0|0|5|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:";
				
				final String team3 = 
					"0|1|7500|3|16|1.75|1.5|0.008|0.004|7500|675|0|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|7|-28|-6|60|0|0|1|100|0.75|7|0|0|20|20|5|0|0|1|1|0|0|0.02|15|800|2|24|-8|20|0|0|1|100|0.75|22|22|22|0|0|15|0|0|20|0|0|0|0.02|15|800|4|-24|-8|20|0|0|1|100|0.75|22|22|22|0|0|15|0|0|20|0|0|0|0.02|15|800|4|44|-2|0|0|0|1|100|0.75|55|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|-44|-2|0|0|0|1|100|0.75|55|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|44|-6|0|0|0|1|100|0.75|55|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|-44|-6|0|0|0|1|100|0.75|55|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|350|1|0|ZZ:1|2|3000|3|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|7|24|0|45|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|-24|0|45|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|24|-7.5|48|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|-24|-7.5|48|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|10|-15|70|0|0|1|100|0.8|18|22|22|0|0|15|0|0|20|0|0|0|0.02|15|800|4|-10|-15|70|0|0|1|100|0.8|18|22|22|0|0|15|0|0|20|0|0|0|0.02|15|800|4|-47|1|-14|0|0|1|100|0.8|7|0|0|20|20|5|0|0|1|1|0|0|0.02|15|800|2|250|0|0|ZZ:2|2|3000|3|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|7|24|0|45|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|-24|0|45|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|24|-7.5|48|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|-24|-7.5|48|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|10|-15|70|0|0|1|100|0.8|18|22|22|0|0|15|0|0|20|0|0|0|0.02|15|800|4|-10|-15|70|0|0|1|100|0.8|18|22|22|0|0|15|0|0|20|0|0|0|0.02|15|800|4|-47|1|-14|0|0|1|100|0.8|7|0|0|20|20|5|0|0|1|1|0|0|0.02|15|800|2|250|0|0|ZZ:3|2|3000|3|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|7|24|0|45|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|-24|0|45|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|24|-7.5|48|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|-24|-7.5|48|0|0|1|100|0.8|45|60|60|0|0|15|0|0|60|0|0|0|0.02|15|800|4|10|-15|70|0|0|1|100|0.8|18|22|22|0|0|15|0|0|20|0|0|0|0.02|15|800|4|-10|-15|70|0|0|1|100|0.8|18|22|22|0|0|15|0|0|20|0|0|0|0.02|15|800|4|-47|1|-14|0|0|1|100|0.8|7|0|0|20|20|5|0|0|1|1|0|0|0.02|15|800|2|250|0|0|ZZ:4|3|150|3|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|3|2|0|1.25|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|-2|0|1.25|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|4.5|-2|1.25|0|0|1|100|0.5|48|23|23|8|8|5|10|10|80|0|1|1|0.02|15|800|3|30|0|0|ZZ:5|3|150|3|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|3|2|0|1.25|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|-2|0|1.25|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|4.5|-2|1.25|0|0|1|100|0.5|48|23|23|8|8|5|10|10|80|0|1|1|0.02|15|800|3|30|0|0|ZZ:6|3|150|3|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|3|2|0|1.25|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|-2|0|1.25|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|4.5|-2|1.25|0|0|1|100|0.5|48|23|23|8|8|5|10|10|80|0|1|1|0.02|15|800|3|30|0|0|ZZ:7|3|150|3|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|3|2|0|1.25|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|-2|0|1.25|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|4.5|-2|1.25|0|0|1|100|0.5|48|23|23|8|8|5|10|10|80|0|1|1|0.02|15|800|3|30|0|0|ZZ:8|4|50|3|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|20|0|0|ZZ:9|4|50|3|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|20|0|0|ZZ:10|4|50|3|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|20|0|0|ZZ:11|4|50|3|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|20|0|0|ZZ:12|4|50|3|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|20|0|0|ZZ:13|4|50|3|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|20|0|0|ZZ:14|4|50|3|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|20|0|0|ZZ:15|4|50|3|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|-5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|5|-2.75|0|0|0|1|100|0.8|13|7|7|0|0|10|0|0|38|0|0|0|0.02|15|800|4|20|0|0|ZZ:";
				
				final String team4 = 
					"0|1|7500|4|16|1.75|1.5|0.008|0.004|7500|675|0|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|7|4|-10|21|0|0|1|100|0.65|9|2|2|100|100|1|0|0|50|0|0|0|0.02|15|800|1|-4|-10|21|0|0|1|100|0.65|9|2|2|100|100|1|0|0|50|0|0|0|0.02|15|800|1|20|-12|21|0|0|1|100|0.65|9|2|2|100|100|1|0|0|50|0|0|0|0.02|15|800|1|-20|-12|21|0|0|1|100|0.65|9|2|2|100|100|1|0|0|50|0|0|0|0.02|15|800|1|15|7.5|16|0|0|1|100|0.65|9|2|2|100|100|1|0|0|50|0|0|0|0.02|15|800|1|-15|7.5|16|0|0|1|100|0.65|9|2|2|100|100|1|0|0|50|0|0|0|0.02|15|800|1|-10|-3|80|0|0|1|100|0.8|3|1|1|0|0|7|0|0|1|0|0|0|0.02|15|800|6|350|1|0|ZZ:1|2|3000|4|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|3|16|15|52|0|0|1|100|0.55|5|2|2|75|75|1|0|0|50|0|0|0|0.02|15|800|1|-16|15|52|0|0|1|100|0.55|5|2|2|75|75|1|0|0|50|0|0|0|0.02|15|800|1|-3|4|80|0|0|1|100|0.8|2|1|1|0|0|5|0|0|1|0|0|0|0.02|15|800|6|250|0|0|ZZ:2|2|3000|4|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|3|16|15|52|0|0|1|100|0.55|5|2|2|75|75|1|0|0|50|0|0|0|0.02|15|800|1|-16|15|52|0|0|1|100|0.55|5|2|2|75|75|1|0|0|50|0|0|0|0.02|15|800|1|-3|4|80|0|0|1|100|0.8|2|1|1|0|0|5|0|0|1|0|0|0|0.02|15|800|6|250|0|0|ZZ:3|2|3000|4|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|3|16|15|52|0|0|1|100|0.55|5|2|2|75|75|1|0|0|50|0|0|0|0.02|15|800|1|-16|15|52|0|0|1|100|0.55|5|2|2|75|75|1|0|0|50|0|0|0|0.02|15|800|1|-3|4|80|0|0|1|100|0.8|2|1|1|0|0|5|0|0|1|0|0|0|0.02|15|800|6|250|0|0|ZZ:4|3|150|4|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|-4.5|3.75|1.5|0|0|1|100|0.65|5|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|4.5|3.75|1.5|0|0|1|100|0.65|5|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-9|-2|3.5|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|9|-2|3.5|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|-5|-2|16|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|5|-2|16|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|30|0|0|ZZ:5|3|150|4|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|-4.5|3.75|1.5|0|0|1|100|0.65|5|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|4.5|3.75|1.5|0|0|1|100|0.65|5|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-9|-2|3.5|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|9|-2|3.5|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|-5|-2|16|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|5|-2|16|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|30|0|0|ZZ:6|3|150|4|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|-4.5|3.75|1.5|0|0|1|100|0.65|5|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|4.5|3.75|1.5|0|0|1|100|0.65|5|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-9|-2|3.5|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|9|-2|3.5|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|-5|-2|16|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|5|-2|16|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|30|0|0|ZZ:7|3|150|4|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|-4.5|3.75|1.5|0|0|1|100|0.65|5|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|4.5|3.75|1.5|0|0|1|100|0.65|5|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-9|-2|3.5|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|9|-2|3.5|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|-5|-2|16|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|5|-2|16|0|0|1|100|0.8|6|8|8|0|0|9|1|1|38|0|0|0|0.02|15|800|1|30|0|0|ZZ:8|4|50|4|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:9|4|50|4|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:10|4|50|4|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:11|4|50|4|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:12|4|50|4|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:13|4|50|4|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:14|4|50|4|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:15|4|50|4|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|-4.5|3|-2|0|0|1|100|0.65|3|13|13|30|30|0|0|0|50|0|1|1|0.02|15|800|3|9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-9|0|6|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|-2|0.5|12|0|0|1|100|0.8|4|6|6|0|0|10|1|1|38|0|0|0|0.02|15|800|1|20|0|0|ZZ:";
				
				final String team5 = 
					"0|1|7500|5|16|1.75|1.5|0.008|0.004|7500|675|0|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|16|20|-8|0|0|1|100|0.73|8|4|4|0|0|4|2|2|37|0|0|0|0.02|15|800|6|-16|20|-8|0|0|1|100|0.73|8|4|4|0|0|4|2|2|37|0|0|0|0.02|15|800|6|46|-5|18|0|0|1|100|0.73|6|0|0|0|0|1|0|0|1|1|0|0|0.02|15|800|2|-46|-5|18|0|0|1|100|0.73|8|4|4|0|0|4|2|2|37|0|0|0|0.02|15|800|6|52|-5|0|0|0|1|100|0.73|8|4|4|0|0|4|2|2|37|0|0|0|0.02|15|800|6|-52|-5|0|0|0|1|100|0.73|8|4|4|0|0|4|2|2|37|0|0|0|0.02|15|800|6|350|1|0|ZZ:1|2|3000|5|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|4|43|2|20|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|-43|2|20|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|17.5|-3|46|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|-17.5|-3|46|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|250|0|0|ZZ:2|2|3000|5|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|4|43|2|20|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|-43|2|20|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|17.5|-3|46|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|-17.5|-3|46|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|250|0|0|ZZ:3|2|3000|5|12|2|1.5|0.01|0.005|3000|563|1|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|4|43|2|20|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|-43|2|20|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|17.5|-3|46|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|-17.5|-3|46|0|0|1|100|0.8|13|7|7|0|0|3|1|1|47|0|0|0|0.02|15|800|6|250|0|0|ZZ:4|3|150|5|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4|3|-6|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|-4|3|-6|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|3|3|-8|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|-3|3|-8|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|1|-1|8|0|0|1|100|0.8|5|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|5|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|30|0|0|ZZ:5|3|150|5|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4|3|-6|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|-4|3|-6|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|3|3|-8|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|-3|3|-8|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|1|-1|8|0|0|1|100|0.8|5|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|5|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|30|0|0|ZZ:6|3|150|5|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4|3|-6|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|-4|3|-6|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|3|3|-8|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|-3|3|-8|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|1|-1|8|0|0|1|100|0.8|5|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|5|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|30|0|0|ZZ:7|3|150|5|2|3|2.5|0.103125|0.009375|150|375|2|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|6|4|3|-6|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|-4|3|-6|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|3|3|-8|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|-3|3|-8|0|0|-1|100|0.5|3|8|8|15|15|3|1|1|38|0|0|0|0.02|15|800|1|1|-1|8|0|0|1|100|0.8|5|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|5|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|30|0|0|ZZ:8|4|50|5|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|20|0|0|ZZ:9|4|50|5|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|20|0|0|ZZ:10|4|50|5|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|20|0|0|ZZ:11|4|50|5|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|20|0|0|ZZ:12|4|50|5|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|20|0|0|ZZ:13|4|50|5|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|20|0|0|ZZ:14|4|50|5|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|20|0|0|ZZ:15|4|50|5|1|4|2.5|0.1875|0.028125|50|300|3|200|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|5|2|1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|-1|-1|8|0|0|1|100|0.8|2|8|8|0|0|1|0|0|38|0|0|0|0.02|15|800|6|20|0|0|ZZ:";
				
								
				// result starts empty and gets the player's own team first; a teamid outside 1 to
				// 5 leaves it empty at this point.
				String result = "";
				
				if (teamid == 1)
				{
					result = team1;
				}
				if (teamid == 2)
				{
					result = team2;
				}
				if (teamid == 3)
				{
					result = team3;
				}
				if (teamid == 4)
				{
					result = team4;
				}
				if (teamid == 5)
				{
					result = team5;
				}
				
				//Now fight against a random team that is not this team
				Random rand = new Random();
				// nextInt(5) + 1 draws 1 to 5, and the loop redraws until the draw differs from
				// teamid. For teamid 3, each draw is accepted with probability 4 in 5.
				int eteamid = rand.nextInt(5) + 1;
				while (eteamid == teamid)
				{
					eteamid = rand.nextInt(5) + 1;
				}
				
				// The enemy team is appended after the player's team, so the Simulator receives
				// the two teams in that order.
				if (eteamid == 1)
				{
					result += team1;
				}
				if (eteamid == 2)
				{
					result += team2;
				}
				if (eteamid == 3)
				{
					result += team3;
				}
				if (eteamid == 4)
				{
					result += team4;
				}
				if (eteamid == 5)
				{
					result += team5;
				}
				
				Log.d(TAG, "Skirmish:result:" + result);
					
				Intent broadcastintent = new Intent("com.cylara.geosword.activities.Map3DActivity.update");
				if (!result.equals(""))
				{
					//Simulate the battle
					String opath = Config.getStorageFolder(UploadService.this);
					Log.i(TAG,"simulating");
					// No server is contacted. Unlike launchattack.update, the last argument is
					// true, and only the battle file path goes into the broadcast.
					Simulator sim = new Simulator(result, opath, UploadService.this, true);
					
					String battlefile = sim.getBattleFile();
					String battleresult = sim.getBattleResult();
					
					if (battleresult.length() > 0)
					{
						// Two zeros are appended where the online attack appends its coordinates.
						battleresult += "00";
					}
					
					broadcastintent.putExtra("com.cylara.geosword.activities.Map3DActivity.resultcode", true);
					broadcastintent.putExtra("com.cylara.geosword.activities.Map3DActivity.battlefile", battlefile);
				}
				else
				{
					//No team data
					broadcastintent.putExtra("com.cylara.geosword.activities.Map3DActivity.resultcode", false);
					broadcastintent.putExtra("com.cylara.geosword.activities.Map3DActivity.failurereasoncode", NETWORK_GENERALERROR);
				}
				
				broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
				sendBroadcast(broadcastintent);
				stopSelf(startIdCopy);	
			}}).start();
			}
		}
		
		// All four values default to 0 when missing and are sent as plain integers.
		if (action.equals("com.cylara.geosword.common.UploadService.modifyai.update"))
		{
			final int shipid = intent.getIntExtra("com.cylara.geosword.common.UploadService.shipid", 0);
			final int playerid = intent.getIntExtra("com.cylara.geosword.common.UploadService.playerid", 0);
			final int geindex = intent.getIntExtra("com.cylara.geosword.common.UploadService.geindex", 0);
			final int valint = intent.getIntExtra("com.cylara.geosword.common.UploadService.valint", 0);
			final int startIdCopy = startId;	
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				// The slider change needs a verified login before the server is asked to store it.
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ModifyAIActivity.update");
					broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					// Query order is valint, geindex, pid, sid and then the credentials, for
					// example valint=60&geindex=2&pid=5&sid=9.
					String url = URL_SETAISLIDERVALUE + "valint=" + valint + "&geindex=" + geindex + "&pid=" + playerid + "&sid=" + shipid;
					url = url + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "set slider - result:" + result);
					
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ModifyAIActivity.update");
					
					// Success needs the exact reply T; an empty reply or any other text is
					// NETWORK_GENERALERROR.
					if (!result.equals("T"))
					{
						//Error updating ship - server error
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ModifyAIActivity.resultcode", true);
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);	
				}
			}}).start();
		}
		
		if (action.equals("com.cylara.geosword.common.UploadService.continue.load"))
		{
			final int startIdCopy = startId;
			
			new Thread(new Runnable() { public void run() {
				//Check user is logged in
				getuser();
				// The games list is only requested after a verified login; failures use the
				// ContinueGameActivity load action.
				if (notloggedin())
				{
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ContinueGameActivity.load");
					broadcastintent.putExtra("com.cylara.geosword.activities.ContinueGameActivity.resultcode", false);
					//There are 2 reasons the user is not logged in - server error or incorrect password
					if (weberror)
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ContinueGameActivity.authenticationerror", LOGIN_WEB_ERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ContinueGameActivity.authenticationerror", LOGIN_NOT_FOUND);
					}
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}
				else
				{
					String url = URL_GETMYONLINEGAMES + "&encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass;
				
					//Download may become several lines long
					String result = HTTPGet.GetURL(url);
					Log.d(TAG, "get my games - result:" + result);
					
					Intent broadcastintent = new Intent("com.cylara.geosword.activities.ContinueGameActivity.load");
					
					// Any non-empty reply counts as success; the games list is not checked here.
					if (result.equals(""))
					{
						//Error downloading games - server error
						broadcastintent.putExtra("com.cylara.geosword.activities.ContinueGameActivity.resultcode", false);
						broadcastintent.putExtra("com.cylara.geosword.activities.ContinueGameActivity.failurereasoncode", NETWORK_GENERALERROR);
					}
					else
					{
						broadcastintent.putExtra("com.cylara.geosword.activities.ContinueGameActivity.resultcode", true);
						broadcastintent.putExtra("com.cylara.geosword.activities.ContinueGameActivity.games", result);
					}
					
					broadcastintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
					sendBroadcast(broadcastintent);
					stopSelf(startIdCopy);
				}	
				}
			}).start();
		}
		
		//Do not restart the service if it dies
		return Service.START_NOT_STICKY;
	}

	/**
	 * Nothing to release here. Worker threads are not tracked, and a running thread continues
	 * after the service is destroyed.
	 */
	@Override
	public void onDestroy() {
	}
	
	/**
	 * Uploads a replay file with one multipart POST and only logs the reply. The fleet ids, battle
	 * result and credentials go in the query string and the file goes in the body. It blocks the
	 * launch-attack worker until the upload ends or a 5000 ms limit expires.
	 */
	private void sendthefile(String filename, int fleetatt, int fleetdef, String battlerecord)
	{
		DefaultHttpClient dhnd = new DefaultHttpClient();
		
    	HttpParams httpParameters = new BasicHttpParams();
    	// Set the timeout in milliseconds until a connection is established.
    	int timeoutConnection = 5000;
    	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    	// Set the default socket timeout (SO_TIMEOUT) 
    	int timeoutSocket = 5000;
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    	// httpClient carries the two timeout parameters, and it is the client that executes the
    	// request below.
    	HttpClient httpClient = new DefaultHttpClient(httpParameters);
    	    	
        HttpPost httppost = new HttpPost("http://gamehost.example/convergence/game_php_pg_server2/pg_ep4_transfer.php?encodedusername=" + encodedusername + "&encodeduserpass=" + encodeduserpass + "&FA=" + fleetatt + "&FD=" + fleetdef + "&RS=" + battlerecord);
        // The boundary is built once and used both in the Content-type header and by the builder,
        // so the two agree. The timestamp makes it differ between uploads.
        String boundary = "-------------" + System.currentTimeMillis();
        
        //Requires setting headers and content type for multipart entity in order to work
        httppost.setHeader("Content-type", "multipart/form-data; boundary="+boundary);
        try
        {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Browser-compatible mode writes parts the way a browser form post does.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.setBoundary(boundary);
           
            // filename is the path from the Simulator's getBattleFile(). The file is read when the
            // request is written, so a missing file shows up as an IOException from execute.
            File file = new File(filename);
            
            FileBody fb = new FileBody(file);
            //The server reads the upload from the "file" part
            builder.addPart("file", fb);
           
            // Build the multipart request entity and set it to the request.
            httppost.setEntity(builder.build());
         
            // The reply body is decoded as UTF-8 and only logged; the upload's success or failure
            // is not reported to any activity.
            HttpResponse response = httpClient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            
            String responsestr = EntityUtils.toString(resEntity, HTTP.UTF_8);
            
            Log.i(TAG, "WEB RESPONSE:" + responsestr);
        }
        catch (IOException e)
        {
        	// Only IOException is caught, which covers connection, timeout and file-read failures.
        	// The caller continues either way and then stops the service.
        	e.printStackTrace();
        	Log.e(TAG, "ERROR SENDING FILE");
        }
	}
	
	/**
	 * Stores one string in the stdgameprefs file. commit() writes synchronously, so a getprefs
	 * call right afterwards returns the new value.
	 */
	public void saveprefs(String name, String value)
	{
		if (prefs == null)
		{
			prefs = getSharedPreferences("com.cylara.geosword.common.stdgameprefs", Context.MODE_PRIVATE);
		}
		prefsedit = prefs.edit();
		prefsedit.putString(name, value);
		prefsedit.commit();
	}
	
	/**
	 * Returns defvalue when the key is absent; getbattles passes empty, so the first append starts
	 * from nothing.
	 */
	public String getprefs(String name, String defvalue)
	{
		if (prefs == null)
		{
			prefs = getSharedPreferences("com.cylara.geosword.common.stdgameprefs", Context.MODE_PRIVATE);
		}
		return prefs.getString(name, defvalue);
	}
}
