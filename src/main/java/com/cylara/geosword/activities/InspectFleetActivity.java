/*
 * Shows one player's fleet as sixteen ship icons in four groups, with a build countdown per group,
 * and routes the player to the attack, ship-detail and AI screens. setup reads the game, player,
 * team and fleet ids from the launching intent and paints any fleet string cached in preferences.
 * Outside the world campaign it then asks UploadService for fresh data through requestlist. The
 * receiver from setreceiver accepts only replies that carry this screen's uid, reparses the colon-
 * and pipe-separated string into parallel arrays, repaints the icons and caches the string again.
 * A handler ticks once a second to run the countdowns, and onChangeActivity clears goingback
 * before finishing so that onPause does not also navigate back.
 */
package com.cylara.geosword.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylara.geosword.R;
import com.cylara.geosword.common.MyHandler;
import com.cylara.geosword.common.StandardGameMenuActivity;
import com.cylara.geosword.common.UploadCompleteBroadcastReceiver;
import com.cylara.geosword.common.UploadService;

public class InspectFleetActivity extends StandardGameMenuActivity {

    /**
     * The only message code the handler acts on. Each handled tick posts the next one 1000 ms
     * later, which forms a one-second loop; onPause stops it and onResume starts it again.
     */
    private static final int UPDATETIMER = 0;
    private static final String TAG = "com.cylara.geosword.activities.InspectFleetActivity";

    /**
     * -1 means the id was not in the intent. The preference writes in setup and the attack
     * button's route to the attack screen are skipped while any of the ids they need is still -1.
     */
    private int gameid = -1;
    private int playerid = -1;
    private int teamid = -1;
    private int fleetid = -1;
    /**
     * Set by a group button's click just before onChangeActivity runs, then passed on as extras to
     * the ship screen or the AI screen.
     */
    private int shipid = -1;
    private int shiptypeid = -1;

    /**
     * Parallel arrays filled by parsing the fleet string. The fleet-level arrays hold one entry
     * per fleet. The ship-level arrays hold 16 entries per fleet, with ship k of fleet f at index
     * f*16+k; for example, ship 3 of fleet 1 is at index 19.
     */
    private int[] fleetids = null;
    private String[] fleetnames = null;
    private int[] shipids = null;
    private int[] shiptypeids = null;
    private int[] currenthp = null;
    private float[] build = null;
    private int[] aigroupids = null;
    private int[] buildtimes = null;

    /**
     * Overwritten by the third field of each fleet's first row. After a server reply it is also
     * used as part of the preference key under which it is saved.
     */
    private String aisliders = "5555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555";

    /**
     * Both parse paths build this adapter from fleetnames only while it is still null, so later
     * parses do not replace it.
     */
    private ArrayAdapter<String> fleetadapter = null;
    private Button btnlaunchattack = null;
    /**
     * Index 0..3 maps to ship types 1..4, following the cap, crs, bmb, fgt order noted in setup.
     * The detail and AI buttons of the same index work on the same group.
     */
    private Button[] btnshipdetail = null;
    private Button[] btngroupai = null;

    /**
     * One countdown label per ship type. A label is visible only while the matching b*time counter
     * is above zero.
     */
    private TextView txtcapclock = null;
    private TextView txtcrsclock = null;
    private TextView txtbmbclock = null;
    private TextView txtfgtclock = null;

    /**
     * Remaining ticks of each group's countdown; the handler takes one off per second. Each is set
     * to the largest buildtimes value among the ships of that type in the first 16 slots.
     */
    private int bcaptime = 0;
    private int bcrstime = 0;
    private int bbmbtime = 0;
    private int bfgttime = 0;

    private ProgressBar progwheel = null;
    private TextView txtrepairs = null;

    /**
     * Sixteen icon buttons, indexed like the first fleet's ship slots. setup disables them, so
     * they only show the state of each ship.
     */
    private Button[] imgicons = null;

    /**
     * goingback is true when finishing should return to the previous menu through onPause; every
     * forward route in onChangeActivity clears it first. waiting is true while a load request is
     * outstanding: it blocks a second requestlist and stops the countdowns from re-requesting.
     */
    private volatile boolean goingback = true;
    private volatile boolean waiting = false;

    /**
     * The cached fleet string that setup drew from. The receiver compares each server reply
     * against it so it can skip reparsing when nothing changed.
     */
    private String currentfleetinfo = "";
    /**
     * Set only in the receiver's full parse, when any shown ship is not ready. Nothing in this
     * class clears it, and while it is true the repairs label is made visible.
     */
    private volatile boolean anyshipsbeingrepaired = false;

    /**
     * Non-null exactly while registered. setreceiver registers only when this is null, and onPause
     * unregisters it and then nulls it, so calls from both setup and onResume register only once.
     */
    private UploadCompleteBroadcastReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setup() {
        // Builds the whole screen. onCreate itself only defers to the base class.
        setContentView(R.layout.activity_inspectfleet);
        mainview = findViewById(R.id.frmlay_inspectfleet);

        // In the world campaign no receiver is registered and no server load is requested. The
        // ship and AI screens then receive only the type, team and campaign flag, without game or
        // player ids.
        worldcampaign = getIntent().getBooleanExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", false);

        // The receiver is registered before the requestlist call at the end of setup, so the reply
        // to that request has a listener by the time it can arrive.
        if (!worldcampaign) setreceiver();

        gameid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.gameid", -1);
        playerid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.playerid", -1);
        fleetid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.fleetid", -1);
        teamid = getIntent().getIntExtra("com.cylara.geosword.common.UploadService.teamid", -1);

        // When the intent carried all four ids, this fleet is marked with "1" under a key that
        // ends in the fleet id.
        if (gameid != -1 && playerid != -1 && fleetid != -1 && teamid != -1) {
            // remember this fleet for the player
            saveprefs("game_data_fleetids_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_" + Integer.toString(teamid) + "_"
                    + Integer.toString(fleetid), "1");
        }

        // When no fleet id came in, the code falls back to the last fleet id the receiver saved
        // under game_data_ifleet_ for this game, player and team, and marks that fleet the same
        // way.
        if (gameid != -1 && playerid != -1 && teamid != -1 && fleetid == -1) {
            // try to get the fleetid from previous selection
            String myfleetid = getprefs("game_data_ifleet_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_"
                    + Integer.toString(teamid), "none");
            if (!myfleetid.equals("none")) {
                // Integer.decode also accepts 0x-prefixed hex and treats a leading zero as octal.
                // The receiver stores the value with Integer.toString, so a plain decimal is
                // expected here; a malformed value throws NumberFormatException.
                fleetid = Integer.decode(myfleetid);

                saveprefs("game_data_fleetids_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_"
                        + Integer.toString(teamid) + "_" + Integer.toString(fleetid), "1");
            }
        }

        progwheel = (ProgressBar) findViewById(R.id.progressbar1);
        // The wheel stays visible until a receiver reply with a matching uid hides it, whether
        // that reply reports success or failure.
        if (!worldcampaign) progwheel.setVisibility(View.VISIBLE);

        txtrepairs = (TextView) findViewById(R.id.txtrepairs);
        txtrepairs.setTypeface(font);

        txtcapclock = (TextView) findViewById(R.id.txtcapbuildtime);
        txtcrsclock = (TextView) findViewById(R.id.txtcrsbuildtime);
        txtbmbclock = (TextView) findViewById(R.id.txtbmbbuildtime);
        txtfgtclock = (TextView) findViewById(R.id.txtfgtbuildtime);

        btnback = (Button) findViewById(R.id.btnback4);
        btnback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeping goingback true lets onPause, which sees that the activity is finishing,
                // open the previous menu: route 10 in the world campaign, route 0 otherwise.
                goingback = true;
                InspectFleetActivity.this.finish();
            }
        });

        // create a handler to receive screen update requests
        this.handler = new MyHandler() {
            @Override
            public void handleMessage(Message msg) {
                // The view updates are wrapped in runOnUiThread because they touch views and
                // counters that setup and the receiver's UI runnables also change.
                if (msg.what == UPDATETIMER) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stuff that updates the UI

                            if (bcaptime > 0) {
                                // A group counts down only while it is positive. The tick that
                                // moves it from 1 to 0 starts a fresh load unless one is pending;
                                // later ticks just keep its label hidden.
                                bcaptime--;
                                txtcapclock.setText(InspectFleetActivity.this.timetotext(bcaptime));
                                txtcapclock.setVisibility(View.VISIBLE);
                                txtcapclock.invalidate();

                                if (bcaptime == 0 && !waiting) {
                                    // If several groups reach zero on the same tick, the first
                                    // call sets waiting, so the later `!waiting` tests fail and
                                    // only one request is sent.
                                    requestlist();
                                }
                            } else {
                                txtcapclock.setVisibility(View.INVISIBLE);
                            }

                            if (bcrstime > 0) {
                                bcrstime--;
                                txtcrsclock.setText(InspectFleetActivity.this.timetotext(bcrstime));
                                txtcrsclock.setVisibility(View.VISIBLE);
                                txtcrsclock.invalidate();

                                if (bcrstime == 0 && !waiting) {
                                    requestlist();
                                }
                            } else {
                                txtcrsclock.setVisibility(View.INVISIBLE);
                            }

                            if (bbmbtime > 0) {
                                bbmbtime--;
                                txtbmbclock.setText(InspectFleetActivity.this.timetotext(bbmbtime));
                                txtbmbclock.setVisibility(View.VISIBLE);
                                txtbmbclock.invalidate();

                                if (bbmbtime == 0 && !waiting) {
                                    requestlist();
                                }
                            } else {
                                txtbmbclock.setVisibility(View.INVISIBLE);
                            }

                            if (bfgttime > 0) {
                                bfgttime--;
                                txtfgtclock.setText(InspectFleetActivity.this.timetotext(bfgttime));
                                txtfgtclock.setVisibility(View.VISIBLE);
                                txtfgtclock.invalidate();

                                if (bfgttime == 0 && !waiting) {
                                    requestlist();
                                }
                            } else {
                                txtfgtclock.setVisibility(View.INVISIBLE);
                            }

                            // set up the next handler
                            try {
                                // The tick reschedules itself with a new message. The loop ends
                                // only when onPause removes every message, and onResume starts it
                                // again.
                                Message msg = new Message();
                                msg.what = UPDATETIMER;
                                handler.sendMessageDelayed(msg, 1000);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        };

        btnlaunchattack = (Button) findViewById(R.id.btnattack);
        // Outside the campaign, launching stays disabled until a parsed reply shows at least one
        // ready ship in the first 16 slots. In the campaign it is left enabled.
        if (!worldcampaign) btnlaunchattack.setEnabled(false);
        btnlaunchattack.setTypeface(font);
        btnlaunchattack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Route 1 needs valid fleet, game and player ids. In the campaign the button goes
                // to route 11 instead.
                if (fleetid != -1 && gameid != -1 && playerid != -1) onChangeActivity(1);
                if (worldcampaign) onChangeActivity(11);
            }
        });

        btnshipdetail = new Button[4];
        btngroupai = new Button[4];
        // Sixteen icons match the 16 ship slots per fleet that the parser reads.
        imgicons = new Button[16];
        imgicons[0] = (Button) findViewById(R.id.imghpicon1);
        imgicons[1] = (Button) findViewById(R.id.imghpicon2);
        imgicons[2] = (Button) findViewById(R.id.imghpicon3);
        imgicons[3] = (Button) findViewById(R.id.imghpicon4);
        imgicons[4] = (Button) findViewById(R.id.imghpicon5);
        imgicons[5] = (Button) findViewById(R.id.imghpicon6);
        imgicons[6] = (Button) findViewById(R.id.imghpicon7);
        imgicons[7] = (Button) findViewById(R.id.imghpicon8);
        imgicons[8] = (Button) findViewById(R.id.imghpicon9);
        imgicons[9] = (Button) findViewById(R.id.imghpicon10);
        imgicons[10] = (Button) findViewById(R.id.imghpicon11);
        imgicons[11] = (Button) findViewById(R.id.imghpicon12);
        imgicons[12] = (Button) findViewById(R.id.imghpicon13);
        imgicons[13] = (Button) findViewById(R.id.imghpicon14);
        imgicons[14] = (Button) findViewById(R.id.imghpicon15);
        imgicons[15] = (Button) findViewById(R.id.imghpicon16);

        for (int i = 0; i < 16; i++) {
            // Icons are display-only, so clicks on them are disabled.
            imgicons[i].setEnabled(false);
        }

        // 0 = cap
        // 1 = crs
        // 2 = bmb
        // 3 = fgt

        btnshipdetail[0] = (Button) findViewById(R.id.btnship1);
        // Each group button uses its group's first ship slot: 0, 1, 4 and 8. This matches the
        // campaign icon layout of one type-1 ship, three type-2, four type-3 and eight type-4
        // ships.
        btnshipdetail[1] = (Button) findViewById(R.id.btnship2);
        btnshipdetail[2] = (Button) findViewById(R.id.btnship5);
        btnshipdetail[3] = (Button) findViewById(R.id.btnship9);
        btngroupai[0] = (Button) findViewById(R.id.btnship1ai);
        btngroupai[1] = (Button) findViewById(R.id.btnship2ai);
        btngroupai[2] = (Button) findViewById(R.id.btnship5ai);
        btngroupai[3] = (Button) findViewById(R.id.btnship9ai);

        // Outside the campaign, both button sets start disabled, because their click handlers read
        // shipids, which exists only after a parse; each parse path enables them. The AI buttons
        // start deactivated until the aiset preference is checked.
        for (int i = 0; i < 4; i++) {
            if (!worldcampaign) btnshipdetail[i].setEnabled(false);
            if (!worldcampaign) btngroupai[i].setEnabled(false);
            btngroupai[i].setActivated(false);

            // setId replaces the layout id with the index 0..3 so that the shared listener can
            // tell the groups apart through v.getId(). After this, the layout ids no longer find
            // these buttons with findViewById.
            btnshipdetail[i].setId(i);
            btnshipdetail[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside the campaign, the index picks the group's first ship slot and type;
                    // for example, mid 2 gives shipids[4] with type 3. In the campaign the type is
                    // mid + 1 and no ship id is set.
                    int mid = v.getId();
                    if (!worldcampaign) {
                        if (mid == 0) {
                            shipid = shipids[0];
                            shiptypeid = 1;
                        }
                        if (mid == 1) {
                            shipid = shipids[1];
                            shiptypeid = 2;
                        }
                        if (mid == 2) {
                            shipid = shipids[4];
                            shiptypeid = 3;
                        }
                        if (mid == 3) {
                            shipid = shipids[8];
                            shiptypeid = 4;
                        }
                    } else {
                        shiptypeid = mid + 1;
                    }

                    // Route 12 is the campaign ship screen and route 2 the normal one; both finish
                    // this activity.
                    if (worldcampaign)
                        onChangeActivity(12);
                    else
                        onChangeActivity(2);
                }
            });

            btngroupai[i].setId(i);
            btngroupai[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same index-to-slot mapping as the detail buttons, but opens the AI
                    // screen through route 13 or route 3.
                    int mid = v.getId();
                    if (!worldcampaign) {
                        if (mid == 0) {
                            shipid = shipids[0];
                            shiptypeid = 1;
                        }
                        if (mid == 1) {
                            shipid = shipids[1];
                            shiptypeid = 2;
                        }
                        if (mid == 2) {
                            shipid = shipids[4];
                            shiptypeid = 3;
                        }
                        if (mid == 3) {
                            shipid = shipids[8];
                            shiptypeid = 4;
                        }
                    } else {
                        shiptypeid = mid + 1;
                    }

                    if (worldcampaign)
                        onChangeActivity(13);
                    else
                        onChangeActivity(3);
                }
            });
        }
        // The cache key uses the fleet id as it stands now, taken from the intent or from
        // game_data_ifleet_. "none" means nothing has been cached for this game, player, team and
        // fleet.
        String fleetinfo = getprefs("game_data_shipdata_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_"
                + Integer.toString(teamid) + "_" + Integer.toString(fleetid), "none");
        // Kept so that a server reply identical to the cached data does not trigger a full
        // repaint.
        currentfleetinfo = fleetinfo;
        if (!fleetinfo.equals("none")) {
            // we have cached fleet data for this player
            String[] rows = fleetinfo.substring(0, fleetinfo.length() - 1).split(":");
            // reset
            int fi = 0;
            int si = 0;
            // The final character of the string is dropped before splitting rows on ':' and fields
            // on '|'. Each fleet takes 16 rows. Its first row holds the fleet id, name and AI
            // slider string, followed by six ship fields: ship id, type, hp, build fraction, AI
            // group and build time. The other 15 rows hold only those six fields. For example, 32
            // rows give numfleets 2 and ship arrays of 32 slots.
            int numfleets = rows.length / 16;
            Log.d(TAG, "RowsLength:" + rows.length);
            Log.d(TAG, "Num Fleets:" + numfleets);

            if (rows.length > 0) {

                // do this now as we know exactly how big the datasets are for this query
                fleetids = new int[numfleets];
                fleetnames = new String[numfleets];
                shipids = new int[numfleets * 16];
                shiptypeids = new int[numfleets * 16];
                currenthp = new int[numfleets * 16];
                aigroupids = new int[numfleets * 16];
                build = new float[numfleets * 16];
                buildtimes = new int[numfleets * 16];

                for (int i = 0; i < rows.length; i++) {
                    // The pipe is escaped because split takes a regular expression.
                    String[] fields = rows[i].split("\\|");

                    if (fields.length > 0) {
                        // check to see if we have a new fleet or not
                        if (i % 16 == 0) {
                            // we have a new fleet
                            fleetids[fi] = Integer.decode(fields[0]);
                            fleetnames[fi] = fields[1];
                            aisliders = fields[2];

                            // In a fleet's first row the ship fields are shifted by three, so
                            // fields[3] here matches fields[0] in the other rows.
                            shipids[(fi * 16) + si] = Integer.decode(fields[3]);
                            shiptypeids[(fi * 16) + si] = Integer.decode(fields[4]);
                            currenthp[(fi * 16) + si] = Integer.decode(fields[5]);
                            build[(fi * 16) + si] = Float.parseFloat(fields[6]);
                            aigroupids[(fi * 16) + si] = Integer.decode(fields[7]);
                            buildtimes[(fi * 16) + si] = Integer.decode(fields[8]);
                        } else {
                            shipids[(fi * 16) + si] = Integer.decode(fields[0]);
                            shiptypeids[(fi * 16) + si] = Integer.decode(fields[1]);
                            currenthp[(fi * 16) + si] = Integer.decode(fields[2]);
                            build[(fi * 16) + si] = Float.parseFloat(fields[3]);
                            aigroupids[(fi * 16) + si] = Integer.decode(fields[4]);
                            buildtimes[(fi * 16) + si] = Integer.decode(fields[5]);
                        }
                    }

                    // Row 15 of each block ends a fleet: fi moves on and si resets. For example, i
                    // = 17 lands at fi 1, si 1, which is array index 17.
                    if (i % 16 == 15) {
                        fi = fi + 1;
                        si = 0;
                    } else {
                        si = si + 1;
                    }
                }

                boolean canlaunch = false;

                // Parsed ship ids now exist, so both button sets are enabled.
                for (int i = 0; i < 4; i++) {
                    btnshipdetail[i].setEnabled(true);
                    btngroupai[i].setEnabled(true);
                    // The key ends with i + 1, the same value onChangeActivity(3) writes as
                    // shiptypeid. When the preference is unset it defaults to "0", which activates
                    // the button; after the AI screen has been opened for that type, the key holds
                    // "1".
                    String ss = getprefs("game_data_aiset_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_" + Integer.toString(teamid)
                            + "_" + Integer.toString(fleetid) + "_" + Integer.toString(i + 1), "0");
                    if (ss != null && ss.equals("0")) btngroupai[i].setActivated(true);
                }

                if (canlaunch) btnlaunchattack.setEnabled(true);

                if (fleetadapter == null) {
                    // Fleet names fill a standard Android spinner drop-down adapter.
                    fleetadapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, fleetnames);
                }

                // Running maxima of build time per ship type, copied into the countdown counters
                // after the loop.
                int mcaptime = 0;
                int mcrstime = 0;
                int mbmbtime = 0;
                int mfgttime = 0;

                for (int i = 0; i < 16; i++) {
                    // work out the countdown times and the production bars
                    // always take the first fleetid we get
                    fleetid = fleetids[0];

                    // For example, type-1 ships with build times 30, 90 and 0 leave mcaptime at
                    // 90, so the cap countdown starts at 90 ticks.
                    if (shiptypeids[i] == 1) {
                        if (buildtimes[i] > mcaptime) mcaptime = buildtimes[i];
                    }
                    if (shiptypeids[i] == 2) {
                        if (buildtimes[i] > mcrstime) mcrstime = buildtimes[i];
                    }
                    if (shiptypeids[i] == 3) {
                        if (buildtimes[i] > mbmbtime) mbmbtime = buildtimes[i];
                    }
                    if (shiptypeids[i] == 4) {
                        if (buildtimes[i] > mfgttime) mfgttime = buildtimes[i];
                    }

                    // teamid picks the drawable family. With a teamid outside 1..5, the icons keep
                    // their layout background.
                    if (teamid == 1) {
                        if (shiptypeids[i] == 1) {
                            // A ship is ready when hp is above zero and build is exactly 0 or at
                            // least 1; ready ships get the *_1 image. Otherwise the build quartile
                            // picks the image: build 0.6 fails < 0.25 and < 0.5 but passes < 0.75,
                            // giving *_2_2. A ship with hp 0 and build 0 gets the *_2 image.
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_1_1_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_1_1_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_1_1_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_1_1_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_1_1_1);
                        }

                        if (shiptypeids[i] == 2) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_1_2_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_1_2_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_1_2_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_1_2_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_1_2_1);
                        }

                        if (shiptypeids[i] == 3) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_1_3_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_1_3_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_1_3_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_1_3_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_1_3_1);

                        }

                        if (shiptypeids[i] == 4) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_1_4_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_1_4_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_1_4_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_1_4_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_1_4_1);

                        }
                    }

                    // Team 2 uses the same readiness and quartile rules with the ship_2 drawables.
                    if (teamid == 2) {
                        if (shiptypeids[i] == 1) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_2_1_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_2_1_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_2_1_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_2_1_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_2_1_1);
                        }

                        if (shiptypeids[i] == 2) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_2_2_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_2_2_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_2_2_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_2_2_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_2_2_1);
                        }

                        if (shiptypeids[i] == 3) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_2_3_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_2_3_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_2_3_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_2_3_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_2_3_1);
                        }

                        if (shiptypeids[i] == 4) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_2_4_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_2_4_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_2_4_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_2_4_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_2_4_1);
                        }
                    }

                    // Team 3 uses the same rules with the ship_3 drawables.
                    if (teamid == 3) {
                        if (shiptypeids[i] == 1) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_3_1_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_3_1_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_3_1_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_3_1_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_3_1_1);
                        }

                        if (shiptypeids[i] == 2) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_3_2_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_3_2_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_3_2_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_3_2_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_3_2_1);
                        }

                        if (shiptypeids[i] == 3) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_3_3_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_3_3_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_3_3_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_3_3_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_3_3_1);
                        }

                        if (shiptypeids[i] == 4) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_3_4_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_3_4_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_3_4_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_3_4_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_3_4_1);
                        }
                    }

                    // Team 4 uses the same rules with the ship_4 drawables.
                    if (teamid == 4) {
                        if (shiptypeids[i] == 1) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_4_1_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_4_1_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_4_1_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_4_1_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_4_1_1);
                        }

                        if (shiptypeids[i] == 2) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_4_2_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_4_2_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_4_2_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_4_2_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_4_2_1);
                        }

                        if (shiptypeids[i] == 3) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_4_3_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_4_3_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_4_3_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_4_3_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_4_3_1);
                        }

                        if (shiptypeids[i] == 4) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_4_4_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_4_4_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_4_4_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_4_4_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_4_4_1);
                        }
                    }

                    // Team 5 uses the same rules with the ship_5 drawables.
                    if (teamid == 5) {
                        if (shiptypeids[i] == 1) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_5_1_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_5_1_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_5_1_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_5_1_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_5_1_1);
                        }

                        if (shiptypeids[i] == 2) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_5_2_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_5_2_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_5_2_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_5_2_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_5_2_1);
                        }

                        if (shiptypeids[i] == 3) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_5_3_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_5_3_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_5_3_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_5_3_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_5_3_1);
                        }

                        if (shiptypeids[i] == 4) {
                            if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_5_4_2);
                                else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_5_4_2_3);
                                else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_5_4_2_2);
                                else imgicons[i].setBackgroundResource(R.drawable.ship_5_4_2_1);
                            } else imgicons[i].setBackgroundResource(R.drawable.ship_5_4_1);
                        }
                    }

                    // Icons are shown and redrawn even when no type branch matched, in which case
                    // they keep their earlier background.
                    imgicons[i].setVisibility(View.VISIBLE);
                    imgicons[i].invalidate();
                }

                // These copies start the per-second countdowns in the handler.
                bcaptime = mcaptime;
                bcrstime = mcrstime;
                bbmbtime = mbmbtime;
                bfgttime = mfgttime;
            }
        } else {
            // no cached fleet data for this player
            if (!worldcampaign) {
                // With no cached data outside the campaign, a team-specific video resource is
                // chosen and the video surface and wait text are shown until data arrives.
                if (teamid == 1) bvidresid = R.raw.fltmovt1;

                if (teamid == 2) bvidresid = R.raw.fltmovt2;

                if (teamid == 3) bvidresid = R.raw.fltmovt3;

                if (teamid == 4) bvidresid = R.raw.fltmovt4;

                if (teamid == 5) bvidresid = R.raw.fltmovt5;

                // Passed to the base class along with the video fields, which this class does not
                // play itself.
                bhidevidonfinish = true;

                bvideo = (SurfaceView) findViewById(R.id.surfacevidfleet);
                bvideo.setVisibility(View.VISIBLE);

                txtwait = (TextView) findViewById(R.id.txtpleasewait1);
                txtwait.setTypeface(font);
                txtwait.setVisibility(View.VISIBLE);
            }

            if (worldcampaign) {
                // A campaign fleet with no cache is drawn as a fixed layout: slot 0 is type 1,
                // slots 1–3 type 2, slots 4–7 type 3 and slots 8–15 type 4, all with ready images.
                for (int i = 0; i < 16; i++) {
                    if (teamid == 1) {
                        if (i == 0) imgicons[i].setBackgroundResource(R.drawable.ship_1_1_1);
                        if (i > 0 && i < 4) imgicons[i].setBackgroundResource(R.drawable.ship_1_2_1);
                        if (i > 3 && i < 8) imgicons[i].setBackgroundResource(R.drawable.ship_1_3_1);
                        if (i > 7) imgicons[i].setBackgroundResource(R.drawable.ship_1_4_1);
                    }

                    if (teamid == 2) {
                        if (i == 0) imgicons[i].setBackgroundResource(R.drawable.ship_2_1_1);
                        if (i > 0 && i < 4) imgicons[i].setBackgroundResource(R.drawable.ship_2_2_1);
                        if (i > 3 && i < 8) imgicons[i].setBackgroundResource(R.drawable.ship_2_3_1);
                        if (i > 7) imgicons[i].setBackgroundResource(R.drawable.ship_2_4_1);
                    }

                    if (teamid == 3) {
                        if (i == 0) imgicons[i].setBackgroundResource(R.drawable.ship_3_1_1);
                        if (i > 0 && i < 4) imgicons[i].setBackgroundResource(R.drawable.ship_3_2_1);
                        if (i > 3 && i < 8) imgicons[i].setBackgroundResource(R.drawable.ship_3_3_1);
                        if (i > 7) imgicons[i].setBackgroundResource(R.drawable.ship_3_4_1);
                    }

                    if (teamid == 4) {
                        if (i == 0) imgicons[i].setBackgroundResource(R.drawable.ship_4_1_1);
                        if (i > 0 && i < 4) imgicons[i].setBackgroundResource(R.drawable.ship_4_2_1);
                        if (i > 3 && i < 8) imgicons[i].setBackgroundResource(R.drawable.ship_4_3_1);
                        if (i > 7) imgicons[i].setBackgroundResource(R.drawable.ship_4_4_1);
                    }

                    if (teamid == 5) {
                        if (i == 0) imgicons[i].setBackgroundResource(R.drawable.ship_5_1_1);
                        if (i > 0 && i < 4) imgicons[i].setBackgroundResource(R.drawable.ship_5_2_1);
                        if (i > 3 && i < 8) imgicons[i].setBackgroundResource(R.drawable.ship_5_3_1);
                        if (i > 7) imgicons[i].setBackgroundResource(R.drawable.ship_5_4_1);
                    }

                    imgicons[i].setVisibility(View.VISIBLE);
                    imgicons[i].invalidate();
                }
            }
        }// end of else

        // The request goes out after the cached data has been painted, so the screen shows the
        // older data while the reply is pending.
        if (!worldcampaign) requestlist();
    }

    @SuppressLint("InlinedApi")
    private void requestlist() {
        // Only one load may be outstanding. Any call made while waiting is refused with a toast.
        if (waiting) {
            newtoast("Please wait....trying to talk to database");
        } else {
            // waiting is set before the service starts and is cleared only by the receiver,
            // whether the reply reports success or failure.
            waiting = true;
            // send some stuff to the server
            Intent serviceintent = new Intent(this, UploadService.class);
            // FLAG_INCLUDE_STOPPED_PACKAGES exists only from API level 12, hence the version
            // check.
            if (android.os.Build.VERSION.SDK_INT >= 12) {
                serviceintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            serviceintent.setAction("com.cylara.geosword.common.UploadService.inspectfleet.load");
            serviceintent.putExtra("com.cylara.geosword.common.UploadService.playerid", playerid);
            // uid is echoed back in the reply; the receiver drops any broadcast whose uid differs.
            serviceintent.putExtra("com.cylara.geosword.common.UploadService.uniqueid", uid);
            startService(serviceintent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!worldcampaign) {
            // onPause unregisters and nulls the receiver, so it has to be registered again on
            // every resume.
            setreceiver();
            // A reload is started here only when the player is logged in and the login status
            // changed; otherwise the request from setup stands.
            if (this.isloggedin() && this.loginstatuschanged()) {
                requestlist();
            }
        }

        // resume on the handler
        Message msg = new Message();
        msg.what = UPDATETIMER;
        // Restarts the one-second tick that onPause removed.
        handler.sendMessageDelayed(msg, 1000);
        setuphelp(R.string.htt_fleet,R.string.htxt_fleet,R.string.htt_fleet);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering while paused means replies that arrive in the background are not received.
        // The reference is nulled so that setreceiver registers again.
        if (receiver != null) unregisterReceiver(receiver);
        receiver = null;

        // Passing null removes every pending tick, which freezes the countdowns while the screen
        // is paused.
        handler.removeCallbacksAndMessages(null);

        // Only a finish that no forward route claimed (goingback still true) falls back to the
        // previous menu.
        if (this.isFinishing() && goingback) {
            // this is called if we are going back to the last activity
            if (worldcampaign)
                onChangeActivity(10);
            else
                onChangeActivity(0);
        }
    }

    @Override
    public void onChangeActivity(int id) {

        super.onChangeActivity(id);

        // Each route clears goingback before finish, so the onPause that follows does not also
        // start the previous menu.
        if (id == 1) {
            goingback = false;
            // The attack screen receives the game, player, fleet and team ids.
            startActivity(new Intent(this, LaunchAttackActivity.class).putExtra("com.cylara.geosword.common.UploadService.gameid", gameid).putExtra("com.cylara.geosword.common.UploadService.playerid", playerid)
                    .putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid).putExtra("com.cylara.geosword.common.UploadService.teamid", teamid));
            finish();
        }
        if (id == 2) {
            goingback = false;
            Log.d(TAG, "ShipTypeID:" + shiptypeid);
            // The normal ship screen gets the game, player, ship, type, fleet and team ids, with
            // fromai 0.
            startActivity(new Intent(this, ShipActivity.class).putExtra("com.cylara.geosword.common.UploadService.gameid", gameid).putExtra("com.cylara.geosword.common.UploadService.playerid", playerid)
                    .putExtra("com.cylara.geosword.common.UploadService.shipid", shipid).putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid).putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid)
                    .putExtra("com.cylara.geosword.common.UploadService.teamid", teamid).putExtra("com.cylara.geosword.common.UploadService.fromai", 0));
            finish();
        }
        if (id == 3) {
            goingback = false;
            startActivity(new Intent(this, ModifyAIActivity.class).putExtra("com.cylara.geosword.common.UploadService.gameid", gameid).putExtra("com.cylara.geosword.common.UploadService.playerid", playerid).
                    putExtra("com.cylara.geosword.common.UploadService.shipid", shipid).putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid)
                    .putExtra("com.cylara.geosword.common.UploadService.teamid", teamid).putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid));
            // Writing "1" for this type means its AI button is no longer activated the next time
            // this screen reads the aiset key.
            saveprefs("game_data_aiset_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_" + Integer.toString(teamid) + "_"
                    + Integer.toString(fleetid) + "_" + Integer.toString(shiptypeid), "1");
            finish();
        }
        if (id == 0) {
            goingback = false;
            // Route 0 is the back target outside the campaign: the in-game menu with game, player
            // and team ids.
            startActivity(new Intent(this, InGameFrontMenuActivity.class).putExtra("com.cylara.geosword.common.UploadService.gameid", gameid).putExtra("com.cylara.geosword.common.UploadService.playerid", playerid)
                    .putExtra("com.cylara.geosword.common.UploadService.teamid", teamid));
            finish();
        }
        if (id == 10) {
            goingback = false;
            // Route 10 is the back target in the campaign: the main menu, which gets no extras.
            startActivity(new Intent(this, MainMenuActivity.class));
            finish();
        }
        if (id == 11) {
            goingback = false;
            // Route 11 is the campaign's attack path and passes only the team id to the 3D map.
            startActivity(new Intent(this, Map3DActivity.class).putExtra("com.cylara.geosword.common.UploadService.teamid", teamid));
            finish();
        }
        if (id == 12) {
            goingback = false;
            Log.d(TAG, "ShipTypeID:" + shiptypeid);
            // The campaign ship screen receives only the type, fleet, team, fromai and campaign
            // flag.
            startActivity(new Intent(this, ShipActivity.class).putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid).putExtra("com.cylara.geosword.common.UploadService.fleetid", fleetid)
                    .putExtra("com.cylara.geosword.common.UploadService.teamid", teamid).putExtra("com.cylara.geosword.common.UploadService.fromai", 0)
                    .putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", true));
            finish();
        }
        if (id == 13) {
            goingback = false;
            // The campaign AI screen receives only the team, type and campaign flag, and no aiset
            // preference is written.
            startActivity(new Intent(this, ModifyAIActivity.class).putExtra("com.cylara.geosword.common.UploadService.teamid", teamid).putExtra("com.cylara.geosword.common.UploadService.shiptypeid", shiptypeid)
                    .putExtra("com.cylara.geosword.activities.PreGameLobbyActivity.worldcampaign", true));
            finish();
        }
    }

    private void setreceiver() {
        if (receiver == null) {
            // The receiver is created only when none is held, which prevents a second
            // registration.
            receiver = new UploadCompleteBroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "Fleet Info Receiver Received");

                    // A missing result code counts as a failure.
                    boolean success = intent.getBooleanExtra("com.cylara.geosword.activities.InspectFleetActivity.resultcode", false);
                    // A missing uid reads as -1.
                    long tuid = intent.getLongExtra("com.cylara.geosword.common.UploadService.uniqueid", -1L);

                    // This reply belongs to another request and is ignored.
                    if (tuid != uid) {
                        Log.i(TAG, "uid does not match");
                        return;
                    }

                    // Only replies that match this screen's uid get past the check above.
                    if (success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progwheel.setVisibility(View.INVISIBLE);
                            }
                        });

                        Log.d(TAG, "Fleet Info Success");

                        // The reply's fleet string uses the same format that setup parses from the
                        // cache.
                        String fleetinfo = intent.getStringExtra("com.cylara.geosword.activities.InspectFleetActivity.fleetinfo");
                        // When the string is unchanged, nothing is reparsed; the arrays filled in
                        // setup from the same string decide whether launch is enabled.
                        if (fleetinfo.equals(currentfleetinfo)) {

                            // determine if we can start a game now
                            for (int i1 = 0; i1 < 16; i1++) {
                                // A ship counts as ready under the same hp and build test used for
                                // the icons.
                                if (currenthp[i1] > 0 && (build[i1] == 0.0f || build[i1] >= 1.0f)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnlaunchattack.setEnabled(true);
                                        }
                                    });

                                    // One ready ship is enough to enable launch.
                                    break;
                                }
                            }
                        } else {
                            Log.d(TAG, "Fleet Info - Inspect Fleet Receiver:" + fleetinfo);

                            // Parsing runs on the UI thread because it updates views. It also
                            // reassigns the shared arrays that the click handlers read.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The parse matches setup's: the last character is dropped,
                                    // and there are 16 rows per fleet with a longer first row.
                                    String[] rows = fleetinfo.substring(0, fleetinfo.length() - 1).split(":");
                                    // reset
                                    int fi = 0;
                                    int si = 0;
                                    int numfleets = rows.length / 16;
                                    Log.d(TAG, "RowsLength:" + rows.length);
                                    Log.d(TAG, "Num Fleets:" + numfleets);

                                    if (rows.length > 0) {

                                        // do this now as we know exactly how big the datasets are for this query
                                        fleetids = new int[numfleets];
                                        fleetnames = new String[numfleets];
                                        shipids = new int[numfleets * 16];
                                        shiptypeids = new int[numfleets * 16];
                                        currenthp = new int[numfleets * 16];
                                        aigroupids = new int[numfleets * 16];
                                        build = new float[numfleets * 16];
                                        buildtimes = new int[numfleets * 16];

                                        for (int i = 0; i < rows.length; i++) {
                                            String[] fields = rows[i].split("\\|");

                                            if (fields.length > 0) {
                                                // check to see if we have a new fleet or not
                                                if (i % 16 == 0) {
                                                    // we have a new fleet
                                                    fleetids[fi] = Integer.decode(fields[0]);
                                                    fleetnames[fi] = fields[1];
                                                    aisliders = fields[2];

                                                    shipids[(fi * 16) + si] = Integer.decode(fields[3]);
                                                    shiptypeids[(fi * 16) + si] = Integer.decode(fields[4]);
                                                    currenthp[(fi * 16) + si] = Integer.decode(fields[5]);
                                                    build[(fi * 16) + si] = Float.parseFloat(fields[6]);
                                                    aigroupids[(fi * 16) + si] = Integer.decode(fields[7]);
                                                    buildtimes[(fi * 16) + si] = Integer.decode(fields[8]);
                                                } else {
                                                    shipids[(fi * 16) + si] = Integer.decode(fields[0]);
                                                    shiptypeids[(fi * 16) + si] = Integer.decode(fields[1]);
                                                    currenthp[(fi * 16) + si] = Integer.decode(fields[2]);
                                                    build[(fi * 16) + si] = Float.parseFloat(fields[3]);
                                                    aigroupids[(fi * 16) + si] = Integer.decode(fields[4]);
                                                    buildtimes[(fi * 16) + si] = Integer.decode(fields[5]);
                                                }
                                            }

                                            if (i % 16 == 15) {
                                                fi = fi + 1;
                                                si = 0;
                                            } else {
                                                si = si + 1;
                                            }
                                        }

                                        // determine if we can start a game now
                                        boolean canlaunch = false;

                                        // Launch is allowed if any of the first 16 slots holds a
                                        // ready ship.
                                        for (int i = 0; i < 16; i++) {
                                            if (currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f)) {
                                                canlaunch = true;
                                            }
                                        }

                                        // Buttons are enabled and the AI activation is reread
                                        // exactly as in setup.
                                        for (int i = 0; i < 4; i++) {
                                            btnshipdetail[i].setEnabled(true);
                                            btngroupai[i].setEnabled(true);

                                            String ss = getprefs(
                                                    "game_data_aiset_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_"
                                                            + Integer.toString(teamid) + "_" + Integer.toString(fleetid) + "_" + Integer.toString(i + 1),
                                                    "0");
                                            if (ss != null && ss.equals("0")) btngroupai[i].setActivated(true);
                                        }

                                        if (canlaunch) btnlaunchattack.setEnabled(true);

                                        if (fleetadapter == null) {
                                            fleetadapter = new ArrayAdapter<String>(InspectFleetActivity.this, android.R.layout.simple_spinner_dropdown_item,
                                                    fleetnames);
                                        }

                                        int mcaptime = 0;
                                        int mcrstime = 0;
                                        int mbmbtime = 0;
                                        int mfgttime = 0;

                                        // The loop sets the countdown maxima and icons as in
                                        // setup, and also records any ship that is not ready.
                                        for (int i = 0; i < 16; i++) {
                                            // work out the countdown times and the production bars
                                            // always take the first fleetid we get
                                            fleetid = fleetids[0];

                                            if (shiptypeids[i] == 1) {
                                                if (buildtimes[i] > mcaptime) mcaptime = buildtimes[i];
                                            }
                                            if (shiptypeids[i] == 2) {
                                                if (buildtimes[i] > mcrstime) mcrstime = buildtimes[i];
                                            }
                                            if (shiptypeids[i] == 3) {
                                                if (buildtimes[i] > mbmbtime) mbmbtime = buildtimes[i];
                                            }
                                            if (shiptypeids[i] == 4) {
                                                if (buildtimes[i] > mfgttime) mfgttime = buildtimes[i];
                                            }

                                            if (teamid == 1) {
                                                if (shiptypeids[i] == 1) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        // In every team and type branch, a ship that is not
                                                        // ready also sets the repairs flag.
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_1_1_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_1_1_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_1_1_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_1_1_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_1_1_1);
                                                }

                                                if (shiptypeids[i] == 2) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_1_2_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_1_2_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_1_2_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_1_2_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_1_2_1);
                                                }

                                                if (shiptypeids[i] == 3) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_1_3_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_1_3_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_1_3_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_1_3_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_1_3_1);

                                                }

                                                if (shiptypeids[i] == 4) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_1_4_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_1_4_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_1_4_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_1_4_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_1_4_1);

                                                }
                                            }

                                            if (teamid == 2) {
                                                if (shiptypeids[i] == 1) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_2_1_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_2_1_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_2_1_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_2_1_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_2_1_1);

                                                }

                                                if (shiptypeids[i] == 2) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_2_2_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_2_2_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_2_2_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_2_2_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_2_2_1);

                                                }

                                                if (shiptypeids[i] == 3) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_2_3_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_2_3_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_2_3_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_2_3_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_2_3_1);

                                                }

                                                if (shiptypeids[i] == 4) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_2_4_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_2_4_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_2_4_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_2_4_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_2_4_1);

                                                }
                                            }

                                            if (teamid == 3) {
                                                if (shiptypeids[i] == 1) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_3_1_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_3_1_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_3_1_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_3_1_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_3_1_1);

                                                }

                                                if (shiptypeids[i] == 2) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_3_2_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_3_2_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_3_2_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_3_2_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_3_2_1);

                                                }

                                                if (shiptypeids[i] == 3) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_3_3_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_3_3_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_3_3_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_3_3_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_3_3_1);

                                                }

                                                if (shiptypeids[i] == 4) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_3_4_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_3_4_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_3_4_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_3_4_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_3_4_1);

                                                }
                                            }

                                            if (teamid == 4) {
                                                if (shiptypeids[i] == 1) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_4_1_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_4_1_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_4_1_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_4_1_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_4_1_1);

                                                }

                                                if (shiptypeids[i] == 2) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_4_2_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_4_2_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_4_2_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_4_2_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_4_2_1);

                                                }

                                                if (shiptypeids[i] == 3) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_4_3_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_4_3_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_4_3_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_4_3_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_4_3_1);

                                                }

                                                if (shiptypeids[i] == 4) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_4_4_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_4_4_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_4_4_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_4_4_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_4_4_1);

                                                }
                                            }

                                            if (teamid == 5) {
                                                if (shiptypeids[i] == 1) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_5_1_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_5_1_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_5_1_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_5_1_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_5_1_1);

                                                }

                                                if (shiptypeids[i] == 2) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_5_2_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_5_2_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_5_2_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_5_2_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_5_2_1);

                                                }

                                                if (shiptypeids[i] == 3) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_5_3_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_5_3_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_5_3_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_5_3_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_5_3_1);

                                                }

                                                if (shiptypeids[i] == 4) {
                                                    if (!(currenthp[i] > 0 && (build[i] == 0.0f || build[i] >= 1.0f))) {
                                                        anyshipsbeingrepaired = true;

                                                        if (build[i] < 0.25) imgicons[i].setBackgroundResource(R.drawable.ship_5_4_2);
                                                        else if (build[i] < 0.5) imgicons[i].setBackgroundResource(R.drawable.ship_5_4_2_3);
                                                        else if (build[i] < 0.75) imgicons[i].setBackgroundResource(R.drawable.ship_5_4_2_2);
                                                        else imgicons[i].setBackgroundResource(R.drawable.ship_5_4_2_1);
                                                    } else imgicons[i].setBackgroundResource(R.drawable.ship_5_4_1);

                                                }
                                            }

                                            imgicons[i].setVisibility(View.VISIBLE);
                                            imgicons[i].invalidate();
                                        }

                                        // The fresh countdowns replace whatever was left of the
                                        // old ones.
                                        bcaptime = mcaptime;
                                        bcrstime = mcrstime;
                                        bbmbtime = mbmbtime;
                                        bfgttime = mfgttime;
                                    }

                                    // save datasets to preferences
                                    saveprefs("game_data_ifleet_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_"
                                            + Integer.toString(teamid), Integer.toString(fleetid));
                                    // The previous call and this one store the fleet id chosen in
                                    // the loop and the raw string under a key that includes it.
                                    // setup reads these keys the next time it runs.
                                    saveprefs(
                                            "game_data_shipdata_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_"
                                                    + Integer.toString(teamid) + "_" + Integer.toString(fleetid),
                                            fleetinfo);
                                    // The AI slider string appears in both the key and the value.
                                    saveprefs("game_data_aidata_" + Integer.toString(gameid) + "_" + Integer.toString(playerid) + "_" + Integer.toString(teamid)
                                            + "_" + aisliders, aisliders);

                                    // The repairs label is shown if any ship in this or an earlier
                                    // parse was not ready.
                                    if (anyshipsbeingrepaired) txtrepairs.setVisibility(View.VISIBLE);
                                }// end of run()
                            }); // end of runOnUiThread
                        }// end of else

                        // These flags are cleared on the receiving thread right after the parse
                        // has been posted, so a countdown reaching zero can request again.
                        goingback = true;
                        waiting = false;
                    } else {
                        // On failure the screen keeps its current data, and the flags reset so
                        // that a retry is possible.
                        Log.d(TAG, "Failure fleet info");

                        goingback = true;
                        waiting = false;

                        // The uid already matched above, so the wheel is hidden in every failure
                        // that reaches this point.
                        if (tuid == uid) // only stop the display if the uid matches
                        {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progwheel.setVisibility(View.INVISIBLE);
                                }
                            });
                        }

                        int authenticationerror = intent.getIntExtra("com.cylara.geosword.activities.InspectFleetActivity.authenticationerror", -1);

                        // A LOGIN_NOT_FOUND code sends the player to the base class login; every
                        // other failure only shows a toast.
                        if (authenticationerror == UploadService.LOGIN_NOT_FOUND) {
                            login();
                        } else {
                            newtoast("Something went wrong during the upload process.");
                        }
                    }
                }
            };
            // The receiver listens only for the InspectFleetActivity.load action.
            registerReceiver(receiver, new IntentFilter("com.cylara.geosword.activities.InspectFleetActivity.load"));
        }
    }

    /**
     * Formats a tick count as unpadded minutes, a colon and two-digit seconds. For example, 125
     * gives "2:05", 45 gives "0:45" and 600 gives "10:00". The countdowns call it only with values
     * of 0 or more.
     */
    private String timetotext(int timeremaining) {
        String timetext = "";
        if (timeremaining >= 60) {
            // For non-negative input, flooring the division by 60.0 equals integer division; for
            // example, 125 / 60.0 = 2.08 gives 2.
            int minutes = (int) Math.floor(timeremaining / 60.0);
            timetext += minutes + ":";
        } else timetext += "0" + ":";

        // Seconds below 10 get a leading zero, so 5 becomes "05".
        if (timeremaining % 60 < 10) {
            timetext += "0" + (timeremaining % 60);
        } else timetext += (timeremaining % 60);

        return timetext;
    }

}// end of activity
